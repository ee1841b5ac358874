/*
 * Robolectric tests that open the Audio144626 player through PlayerTestSupport, which also
 * supplies the AudioService the screen binds to. Each test drives the screen with taps, clicks and
 * menu choices, then checks both the views and the service's state. The @Before method builds the
 * support object with a track duration of 90000 ms, keeps its service and opened activity, and
 * clears the application's record of started services. The tests cover playback, pause, next and
 * previous, shuffle and repeat, track info, sharing and the ringtone permission flow. Each result
 * is checked on the service the screen talks to, not only on the activity.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.meldetec.teloletbusmajulancar.PlayerTestSupport.idle;
import static com.meldetec.teloletbusmajulancar.PlayerTestSupport.mountExternalStorage;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Audio144626 player, opened from the launcher and bound to a real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144626Test {

	/**
	 * The titles are written out here rather than read from resources, so they must match the
	 * bundled titles in list order; entry i is row i.
	 */
	private static final String[] TITLES = { "Telolet Horn 550 Hz", "Telolet Horn 660 Hz", "Telolet Horn 770 Hz" };

	private final Application app = RuntimeEnvironment.getApplication();
	private PlayerTestSupport<Audio144626> support;
	private AudioService service;
	private Audio144626 activity;

	@Before
	public void openFromLauncher() {
		// The last argument is the duration every track reports, which is why the seek bar maximum
		// below is 90000 and the total time reads "1:30".
		support = new PlayerTestSupport<>(Audio144626.class, 3, 90000);
		service = support.service;
		activity = support.open();
		// bindService is recorded as a start; what follows is the screen's own commands
		shadowOf(app).clearStartedServices();
	}

	@Test
	public void listsItsThreeBundledTracks() {
		for (int i = 0; i < TITLES.length; i++) {
			// Each row's title view must show the title at the same index, so the list keeps the
			// bundled order.
			assertEquals(TITLES[i], ((TextView) support.row(i).findViewById(R.id.title_text)).getText().toString());
		}
		// The list holds exactly three rows, and row() gives null one past the last of them.
		assertNull(support.row(3));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		assertTrue(support.shown(R.id.play));
		support.tap(1);
		assertTrue(service.isPlaying());
		assertEquals(TITLES[1], service.getCurrentItem().title);
		assertFalse(support.shown(R.id.play));
		assertTrue(support.shown(R.id.pause));
		assertEquals(TITLES[1], support.text(R.id.track_title));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(90000, seekBar.getMax());
		// 90000 ms is 90 s, one minute and thirty seconds, which formats as "1:30".
		assertEquals("1:30", support.text(R.id.time_total));
	}

	@Test
	public void pauseNextAndPreviousGoThroughTheService() {
		support.tap(0);
		support.click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(support.shown(R.id.play));
		assertFalse(support.shown(R.id.pause));
		support.click(R.id.next);
		assertEquals(TITLES[1], support.text(R.id.track_title));
		// Next on a paused track leaves the service playing the new track, not paused.
		assertTrue(service.isPlaying());
		support.click(R.id.prev);
		assertEquals(TITLES[0], support.text(R.id.track_title));
		// Previous from the second track lands back on index 0 of the service's playlist.
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatChangeThePlaylistAndSurviveRecreatingTheScreen() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		Playlist playlist = service.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		// The repeat indicator steps ONE_TRACK to ALL_TRACKS, and one click on the shuffle
		// indicator turns SHUFFLE into SEQUENTIAL.
		support.click(R.id.indicator_repeat);
		support.click(R.id.indicator_shuffle);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		// A second shuffle click turns it back on, so the service ends with shuffle on and repeat
		// all, which the recreated menu must show.
		support.click(R.id.indicator_shuffle);

		// Recreating builds a new activity; idle lets it rebind before its toolbar menu is read,
		// so the checked items come from the service's playlist.
		activity = support.controller.recreate().get();
		idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOnARowShowsItsTitleAndDescription() throws Exception {
		// Running AsyncTask work on the calling thread lets the track-info lookup finish during
		// the menu choice, so one idle is enough before the dialog is read.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		support.chooseFromRowMenu(2, 6);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(TITLES[2], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// The description is compared with a literal, so a change to the bundled description text
		// must be mirrored here.
		assertEquals("The highest horn tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void shareSendsTheListeningToText() {
		// No row is tapped first, yet the shared text must name the first track.
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.listening_to, TITLES[0]), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtoneWithWriteSettingsAndStorageGrantedReachesSetRingtoneService() throws Exception {
		// With both permissions already present, no dialog appears and the service starts directly
		// from the menu choice.
		support.grantWriteSettingsAndStorage();
		support.chooseFromRowMenu(1, 1);
		idle();
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		// The fallback 0 is not TYPE_RINGTONE, so an intent without this extra fails the check.
		assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", 0));
		AudioItem item = intent.getParcelableExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM");
		assertEquals(TITLES[1], item.title);
	}

	@Test
	public void ringtoneWithoutPermissionsAsksForWriteSettingsThenStorageThenSetsIt() throws Exception {
		mountExternalStorage();
		// MODE_ERRORED leaves write settings denied, so the screen must ask first; its dialog's
		// positive button opens the system write-settings screen.
		support.writeSettings(AppOpsManager.MODE_ERRORED);
		support.chooseFromRowMenu(1, 1);
		idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		// Write settings becomes allowed before the result arrives, so the screen goes on to
		// request storage and must not start the ringtone service yet.
		support.writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(shadowOf(app).peekNextStartedService());

		// Storage is granted both in the shadow and in the results array. Only after this
		// hand-delivered result does the ringtone service start.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(SetRingtoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
