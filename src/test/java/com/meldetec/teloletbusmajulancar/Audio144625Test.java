/*
 * Exercises Audio144625 with a live AudioService whose shadow MediaPlayer reports every source as
 * 1500 ms long and records it in played. Tests click rows and buttons, then call deliver so the
 * service handles the screen's commands, and check both the service and the views. Unlike the
 * other player tests, AsyncTasks keep their normal executor here, so the track-info test waits on
 * the task itself. The ringtone tests read started services through startedServices, which drains
 * the queue and skips the audio START intents.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.meldetec.teloletbusmajulancar.PlayerTestSupport.idle;
import static com.meldetec.teloletbusmajulancar.PlayerTestSupport.mountExternalStorage;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player Audio144625, opened from the launcher and bound to a real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144625Test {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each entry is one source the player was asked to open, so the list size counts prepares.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();
	private PlayerTestSupport<Audio144625> support;
	private AudioService service;
	private Audio144625 activity;

	/** The bundled tones last 1.5 s, and the sources played are kept; the screen is opened through the launcher's third entry. */
	@Before
	public void openFromTheLauncher() {
		support = new PlayerTestSupport<>(Audio144625.class, 2, 1500);
		// Replaces the media info provider after the support object is built; the 0 in MediaInfo
		// means preparation takes no time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(1500, 0);
		});
		service = support.service;
		activity = support.open();
	}

	@Test
	public void listsItsThreeTracks() {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertEquals("Telolet A", ((TextView) support.row(0).findViewById(R.id.title_text)).getText().toString());
		assertEquals("A high horn tone", ((TextView) support.row(2).findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		support.row(1).performClick();
		deliver();
		assertTrue(service.isPlaying());
		assertEquals("Telolet B", service.getCurrentItem().title);
		// One source was played, so tapping the row opened only that track.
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
		support.row(0).performClick();
		deliver();
		activity.findViewById(R.id.pause).performClick();
		deliver();
		// Each click is followed by deliver, because the service acts on a command only once it is
		// served.
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		activity.findViewById(R.id.next).performClick();
		deliver();
		assertEquals("Telolet B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		activity.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals("Telolet A", service.getCurrentItem().title);
		// Prev resumes playback, even though pause came before next.
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsChangeThePlaylistAndSurviveRecreation() {
		// Kept to check that this same Playlist object changes, and later that recreation yields a
		// different one.
		Playlist playlist = service.getPlaylist();
		// One click from the opening state gives SHUFFLE.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		activity.findViewById(R.id.indicator_repeat).performClick();
		// From ONE_TRACK, the repeat indicator moves on to ALL_TRACKS.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

		// the service forgets the list, so the new screen hands over the one it builds itself
		service.setPlaylist(null);
		support.controller.recreate();
		idle();
		Playlist rebuilt = service.getPlaylist();
		// A new Playlist object still carries SHUFFLE and ALL_TRACKS, so the modes outlive both
		// the old list and the old screen.
		assertNotSame(playlist, rebuilt);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, rebuilt.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, rebuilt.repeatMode);
	}

	@Test
	public void trackInfoOnARowShowsItsTitleAndDescription() throws Exception {
		support.chooseTitledFromRowMenu(1, R.string.audio_context_menu_track_info);
		// The info task runs on a real background thread here, so the test waits up to 10 s for
		// it, then idles so the dialog can be shown.
		activity.infoTask.get(10, TimeUnit.SECONDS);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Telolet B", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A middle horn tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void shareSendsTheListeningToText() {
		support.row(1).performClick();
		deliver();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Telolet B"), sent.getStringExtra(Intent.EXTRA_TEXT));
		// Sharing from a row's menu uses that row's title, even though row 1 is the one playing.
		support.chooseTitledFromRowMenu(2, R.string.audio_context_menu_share);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(activity.getString(R.string.listening_to, "Telolet C"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneWithBothPermissionsReachesSetRingtoneService() {
		mountExternalStorage();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		support.chooseTitledFromRowMenu(0, R.string.audio_context_menu_ringtone);
		assertRingtoneServiceStartedFor("Telolet A", RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void setAsAlarmWithoutPermissionsAsksForWriteSettingsThenStorage() {
		mountExternalStorage();
		// Write-settings is denied, so the confirmation's positive button opens the settings
		// screen for a result.
		support.writeSettings(AppOpsManager.MODE_ERRORED);
		support.chooseTitledFromRowMenu(2, R.string.audio_context_menu_alarm_sound);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		support.writeSettings(AppOpsManager.MODE_ALLOWED);
		// Returning from settings with writing allowed leads to the storage request, and no
		// service has started yet.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(startedServices().isEmpty());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is handed to the activity by hand, with the request code it asked
		// with, to finish the flow.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertRingtoneServiceStartedFor("Telolet C", RingtoneManager.TYPE_ALARM);
	}

	/**
	 * Checks the first service started since the last drain: it must be SetRingtoneService,
	 * carrying the item's title, the player's audio folder and the given type.
	 */
	private void assertRingtoneServiceStartedFor(String title, int type) {
		Intent intent = startedServices().get(0);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		AudioItem item = intent.getParcelableExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM");
		assertEquals(title, item.title);
		assertEquals("Audio144625/playlist_607783_417767_144625",
				intent.getStringExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(type, intent.getIntExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", -1));
	}

	/** Hands the commands the screen sent to AudioService to it and lets it prepare and broadcast; it started no other service. */
	private void deliver() {
		support.serve();
		assertTrue(support.otherServices.isEmpty());
	}

	/** The services started since the last call, without the bind intents Robolectric also lists. */
	private List<Intent> startedServices() {
		List<Intent> intents = new ArrayList<Intent>();
		// Each getNextStartedService call removes an intent, so this empties the queue, and a
		// later call sees only newer starts.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (!"com.meldetec.teloletbusmajulancar.audio.action.START".equals(intent.getAction()))
				intents.add(intent);
		return intents;
	}
}
