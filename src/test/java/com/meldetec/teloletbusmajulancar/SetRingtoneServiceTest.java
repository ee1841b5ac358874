/*
 * Runs the ringtone service against Robolectric's media store and ringtone settings. A bundled
 * asset is copied into the store and made the default ringtone, and a live stream is refused. A
 * receiver registered before each test records the result broadcasts in the order they arrive.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String S = "com.meldetec.teloletbusmajulancar.SetRingtoneService.";
	private static final String FOLDER = "Audio144621/playlist_607783_417767_144621";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> results = new ArrayList<String>();

	/** Registers for the results as Audio144621's SetRingtoneReceiver does. */
	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
		filter.addAction(S + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	@Test
	public void setsABundledTrackAsTheRingtoneAndReportsIt() throws Exception {
		run(new AudioItem("horn_mid.wav", "Telolet Mid", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

		assertEquals(S + "RINGTONE_SET", results.get(0));
		// The default ringtone setting now points at the new media store row.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		Cursor row = context.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE }, null, null, null);
		assertTrue(row.moveToFirst());
		// The display name is the track title plus the extension of the asset's file name; the row
		// lies under the ringtones directory and is flagged as a ringtone.
		assertEquals("Telolet Mid.wav", row.getString(0));
		assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_RINGTONES));
		assertEquals(1, row.getInt(2));
		row.close();
		InputStream copy = context.getContentResolver().openInputStream(ringtone);
		// The 30000-byte buffer must hold the whole asset; one read returning the asset's length
		// shows the copy has the same size.
		byte[] bytes = new byte[30000];
		// The asset is found under the folder extra joined with the item's file name.
		AssetFileDescriptor asset = context.getAssets().openFd(FOLDER + "/horn_mid.wav");
		assertEquals(asset.getLength(), copy.read(bytes));
		asset.close();
		copy.close();
	}

	@Test
	public void refusesALiveStream() {
		run(new AudioItem("http://127.0.0.1/live", "Radio", null, AudioItem.TrackType.STREAM), RingtoneManager.TYPE_ALARM);

		// A stream is not copied, so no alarm default is set and the only broadcast is ERROR.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
		assertEquals(S + "ERROR", results.get(0));
	}

	/** Sends the extras as Audio144621.setSound does and runs the job. */
	private void run(AudioItem item, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(S + "AUDIO_ITEM", item);
		intent.putExtra(S + "AUDIO_FOLDER", FOLDER);
		intent.putExtra(S + "RINGTONE_TYPE", type);
		// onHandleIntent runs on the test thread, and idling the main looper then delivers the
		// queued broadcasts to the receiver.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
