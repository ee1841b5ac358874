package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player Audio144625, opened from the launcher and bound to a real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144625Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<DataSource> played = new ArrayList<DataSource>();
	private AudioService service;
	private ActivityController<Audio144625> controller;
	private Audio144625 activity;

	/** The bundled tones last 1.5 s; the screen is opened through the launcher's third entry. */
	@Before
	public void openFromTheLauncher() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1500, 0);
		});
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent("com.meldetec.teloletbusmajulancar.audio.action.START")));
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		shadowOf(list).performItemClick(2);
		controller = Robolectric.buildActivity(Audio144625.class, shadowOf(launcher).getNextStartedActivity()).setup();
		activity = controller.get();
		idle();
	}

	@Test
	public void listsItsThreeTracks() {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertEquals("Telolet A", ((TextView) row(0).findViewById(R.id.title_text)).getText().toString());
		assertEquals("A high horn tone", ((TextView) row(2).findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		row(1).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Telolet B", service.getCurrentItem().title);
		assertEquals(1, played.size());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals("Telolet B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(1500, seekBar.getMax());
	}

	@Test
	public void pauseNextAndPreviousButtonsDriveTheService() {
		row(0).performClick();
		deliver();
		activity.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		activity.findViewById(R.id.next).performClick();
		deliver();
		assertEquals("Telolet B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		activity.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals("Telolet A", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsChangeThePlaylistAndSurviveRecreation() {
		Playlist playlist = service.getPlaylist();
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

		// the service forgets the list, so the new screen hands over the one it builds itself
		service.setPlaylist(null);
		controller.recreate();
		idle();
		Playlist rebuilt = service.getPlaylist();
		assertNotSame(playlist, rebuilt);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, rebuilt.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, rebuilt.repeatMode);
	}

	@Test
	public void trackInfoOnARowShowsItsTitleAndDescription() throws Exception {
		contextItem(1, R.string.audio_context_menu_track_info);
		activity.infoTask.get(10, TimeUnit.SECONDS);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Telolet B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A middle horn tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void shareSendsTheListeningToText() {
		row(1).performClick();
		deliver();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Telolet B"), sent.getStringExtra(Intent.EXTRA_TEXT));
		contextItem(2, R.string.audio_context_menu_share);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.listening_to, "Telolet C"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneWithBothPermissionsReachesSetRingtoneService() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextItem(0, R.string.audio_context_menu_ringtone);
		assertRingtoneServiceStartedFor("Telolet A", RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void setAsAlarmWithoutPermissionsAsksForWriteSettingsThenStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextItem(2, R.string.audio_context_menu_alarm_sound);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(startedServices().isEmpty());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertRingtoneServiceStartedFor("Telolet C", RingtoneManager.TYPE_ALARM);
	}

	private void assertRingtoneServiceStartedFor(String title, int type) {
		Intent intent = startedServices().get(0);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		AudioItem item = intent.getParcelableExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM");
		assertEquals(title, item.title);
		assertEquals("Audio144625/playlist_607783_417767_144625",
				intent.getStringExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(type, intent.getIntExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private View row(int position) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Builds the row's context menu through its own listener and selects the entry titled titleRes. */
	private void contextItem(int position, int titleRes) {
		View row = row(position);
		RoboMenu menu = new RoboMenu(activity);
		ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> method.getDeclaringClass() == ContextMenu.class ? proxy : method.invoke(menu, args));
		shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(contextMenu, row, null);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (activity.getString(titleRes).equals(item.getTitle().toString())) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no context menu entry " + activity.getString(titleRes));
	}

	/** Hands the commands the screen sent to AudioService to it and lets it prepare and broadcast. */
	private void deliver() {
		for (Intent intent : startedServices()) {
			assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
			service.onStartCommand(intent, 0, 1);
		}
		idle();
	}

	/** The services started since the last call, without the bind intents Robolectric also lists. */
	private List<Intent> startedServices() {
		List<Intent> intents = new ArrayList<Intent>();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (!"com.meldetec.teloletbusmajulancar.audio.action.START".equals(intent.getAction()))
				intents.add(intent);
		return intents;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
