/*
 * Robolectric tests for the Audio144629 player, built on PlayerTestSupport with a 1500 ms track
 * duration and titles from the Audio144629_track_titles array. setUp only creates the support
 * object and keeps its service and the titles. Every test opens the screen itself, so permission
 * state can be set before the activity starts. Each test performs one user action path: listing,
 * playback controls, shuffle and repeat across recreation, the track-info dialog, sharing, or
 * setting a ringtone. It then checks the AudioService's state and the views. The track-info test
 * waits on the activity's trackInfoTask future rather than polling.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.meldetec.teloletbusmajulancar.PlayerTestSupport.idle;
import static com.meldetec.teloletbusmajulancar.PlayerTestSupport.mountExternalStorage;
import static com.meldetec.teloletbusmajulancar.PlayerTestSupport.text;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/**
 * The player Audio144629 opened from the launcher, bound to a real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144629Test {

	/**
	 * Every track reports this length in milliseconds, and the seek bar maximum is expected to
	 * equal it.
	 */
	private static final int DURATION = 1500;

	private final Application app = RuntimeEnvironment.getApplication();
	private PlayerTestSupport<Audio144629> support;
	private AudioService service;
	private String[] titles;

	@Before
	public void setUp() {
		// every bundled tone is known to the player shadow: 1.5 s, prepared at once
		support = new PlayerTestSupport<>(Audio144629.class, 5, DURATION);
		service = support.service;
		// Reading titles from resources keeps the tests independent of the array's wording and
		// length.
		titles = app.getResources().getStringArray(R.array.Audio144629_track_titles);
	}

	@Test
	public void launcherEntryOpensTheScreenListingItsTracks() {
		Audio144629 activity = support.open();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The adapter has exactly one row per title, so an extra or missing track fails here.
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			// Row i shows title i, so the list keeps the array's order.
			assertEquals(titles[i], text(support.row(i), R.id.title_text));
		}
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		Audio144629 activity = support.open();
		support.tap(1);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(titles[1], service.getCurrentItem().title);
		assertTrue(support.shown(R.id.pause));
		assertFalse(support.shown(R.id.play));
		// The controls' title follows the service's current item, the tapped second row.
		assertEquals(titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		// The seek bar is enabled once a track is prepared, and its maximum is the 1500 ms track
		// length.
		assertEquals(DURATION, seekBar.getMax());
	}

	@Test
	public void pauseNextAndPreviousGoThroughTheService() {
		Audio144629 activity = support.open();
		support.tap(0);
		support.click(R.id.pause);
		// The service enters Paused, and the play and pause buttons swap visibility in response.
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertTrue(support.shown(R.id.play));
		assertFalse(support.shown(R.id.pause));

		support.click(R.id.next);
		assertEquals(titles[1], service.getCurrentItem().title);
		// Next moves both the service and the on-screen title to the second track.
		assertEquals(titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
		support.click(R.id.prev);
		assertEquals(titles[0], service.getCurrentItem().title);
		// After pause, next, then previous, the service is playing the first track, so skipping
		// does not keep the paused state.
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsSurviveRecreation() {
		support.open();
		ActivityController<Audio144629> controller = support.controller;
		shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
		// From the playlist's default, one repeat-indicator click must give ONE_TRACK, which the
		// next assertion requires.
		controller.get().findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

		// The controller now holds a new activity; idle lets it bind to the service and build its
		// menu before the menu is read.
		controller.recreate();
		idle();
		Audio144629 activity = controller.get();
		Menu menu = support.optionsMenu();
		// The checked items must come from the modes kept by the service, not from the old
		// activity.
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		// The indicator toggles shuffle off, and the menu item sets repeat all; both must change
		// the same playlist.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOnARowShowsItsTitleAndDescription() throws Exception {
		Audio144629 activity = support.open();
		support.chooseFromRowMenu(2, 6);
		// the asset's tag reader runs; its answer opens the info dialog
		activity.trackInfoTask.get(10, TimeUnit.SECONDS);
		// The future's completion alone does not show the dialog; idle lets the result posted to
		// the main looper run.
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(titles[2], text(dialog.getWindow().getDecorView(), R.id.title_text));
		// The description must be the entry at the same index as the title, so the two arrays stay
		// aligned.
		assertEquals(app.getResources().getStringArray(R.array.Audio144629_track_descriptions)[2],
				text(dialog.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void shareSendsTheListeningToText() {
		Audio144629 activity = support.open();
		support.tap(0);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneWithPermissionsReachesSetRingtoneService() throws Exception {
		// Both permissions are in place before open, so the menu choice goes straight to the
		// service.
		support.grantWriteSettingsAndStorage();
		support.open();
		support.chooseFromRowMenu(1, 1);
		// serve() runs before otherServices is read, and exactly one start is expected.
		support.serve();
		assertEquals(1, support.otherServices.size());
		Intent intent = support.otherServices.get(0);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		AudioItem item = intent.getParcelableExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM");
		assertEquals(titles[1], item.title);
		// The folder extra is an exact string; renaming the asset folder means changing it here.
		assertEquals("Audio144629/playlist_607783_417767_144629",
				intent.getStringExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void setAsRingtoneWithoutPermissionsAsksForThem() throws Exception {
		mountExternalStorage();
		// Write settings is refused, so the menu choice must show the request dialog first.
		support.writeSettings(AppOpsManager.MODE_ERRORED);
		Audio144629 activity = support.open();
		support.chooseFromRowMenu(1, 1);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The settings screen is started for a result; the flow resumes only through
		// onActivityResult.
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

		support.writeSettings(AppOpsManager.MODE_ALLOWED);
		// Request code 50 is passed as given, with result code 0, RESULT_CANCELED. The storage
		// request still follows, so the next step depends on the write-settings state allowed just
		// above.
		activity.onActivityResult(50, 0, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// The grant uses the same request code and permission list the activity asked with.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		support.serve();
		// The ringtone service starts only after both permissions are in place.
		assertEquals(SetRingtoneService.class.getName(), support.otherServices.get(0).getComponent().getClassName());
	}
}
