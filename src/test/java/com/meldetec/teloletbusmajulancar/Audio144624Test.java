/*
 * Checks the Audio144624 screen against a live AudioService. setUp opens the screen from the
 * launcher and calls serve, so the service has already taken the screen's first commands before
 * any test runs. Tests tap rows, click controls and choose from row menus, then compare service
 * state, visible views, and started activities and services. One test closes the screen fully and
 * opens a new one on the same service, to show that playback modes stay in the playlist.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.meldetec.teloletbusmajulancar.PlayerTestSupport.mountExternalStorage;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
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

@RunWith(RobolectricTestRunner.class)
public class Audio144624Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private PlayerTestSupport<Audio144624> support;
	private AudioService service;
	/**
	 * Replaced when the screen is restarted in the mode test.
	 */
	private Audio144624 activity;

	@Before
	public void setUp() {
		// AsyncTasks run inline on the calling thread, so their results land before the next
		// statement.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// every bundled tone plays for 1.5 s and prepares at once; the launcher lists this player second
		support = new PlayerTestSupport<>(Audio144624.class, 1, 1500);
		service = support.service;
		activity = support.open();
		// serve hands the commands the screen sent over to AudioService and lets the service act
		// on them; tests call it again after each step that sends more.
		support.serve();
	}

	@Test
	public void listsItsTracks() {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertEquals("Low horn", ((TextView) support.row(0).findViewById(R.id.title_text)).getText().toString());
		assertEquals("A high placeholder tone",
				((TextView) support.row(2).findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		support.tap(1);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Middle horn", service.getCurrentItem().title);
		assertEquals("Middle horn", support.text(R.id.track_title));
		assertTrue(support.shown(R.id.pause));
		assertTrue(!support.shown(R.id.play));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(1500, seekBar.getMax());
		assertTrue(seekBar.isEnabled());
	}

	@Test
	public void pauseNextAndPrevious() {
		support.tap(0);
		support.click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertTrue(support.shown(R.id.play));
		support.click(R.id.next);
		assertEquals("Middle horn", service.getCurrentItem().title);
		assertEquals("Middle horn", support.text(R.id.track_title));
		support.click(R.id.prev);
		assertEquals("Low horn", service.getCurrentItem().title);
		// Prev after next leaves the service playing, although the track was paused before, so
		// changing track resumes playback.
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatChangeThePlaylistAndSurviveRecreation() {
		support.tap(0);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

		// The indicators flip SHUFFLE to SEQUENTIAL and ALL_TRACKS to OFF; the next two clicks
		// give SHUFFLE and ONE_TRACK, the modes checked after the restart.
		support.click(R.id.indicator_shuffle);
		support.click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
		support.click(R.id.indicator_shuffle);
		support.click(R.id.indicator_repeat);

		// The new screen runs against the same AudioService object, so the modes are read from the
		// playlist that service holds.
		support.controller.pause().stop().destroy();
		activity = support.start();
		support.serve();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Calling onPrepareOptionsMenu directly refreshes the check marks from the current modes
		// before they are read.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void trackInfoShowsTheRowsTitleAndDescription() {
		// Opens row 2's long-press menu and picks track info; the dialog then shows that row's
		// title and description.
		support.longPressAndChoose(2, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("High horn", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A high placeholder tone",
				((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void shareSendsTheListeningToText() {
		// Share needs a current item, so row 0 is played first.
		support.tap(0);
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Low horn"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneReachesTheServiceWithGrantsAndAsksForThemWithout() {
		mountExternalStorage();
		// without write-settings the settings screen is asked for
		support.writeSettings(AppOpsManager.MODE_ERRORED);
		support.longPressAndChoose(1, R.string.audio_context_menu_ringtone);
		// The request is an appcompat AlertDialog, while the button constant comes from
		// android.app.AlertDialog; both take the value from DialogInterface.
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		support.serve();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// with write-settings but without storage the permission is requested
		support.writeSettings(AppOpsManager.MODE_ALLOWED);
		support.longPressAndChoose(1, R.string.audio_context_menu_ringtone);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// With storage granted as well, the same choice starts SetRingtoneService with type 1,
		// RingtoneManager.TYPE_RINGTONE.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		support.longPressAndChoose(1, R.string.audio_context_menu_ringtone);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", 0));
		assertNotNull(started.getParcelableExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM"));
	}
}
