/*
 * Drives the Audio144621 screen through PlayerTestSupport: each test opens it, acts on rows,
 * buttons and menus, then checks the screen against the bound AudioService, whose playlist,
 * playback state and current item the screen is expected to mirror. Async tasks run inline and the
 * looper is idled, so dialogs, started activities and started services can be read straight after
 * each action. The ringtone tests cover three paths: everything granted, storage not mounted, and
 * permissions missing.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;


import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Player Audio144621 opened from the launcher, bound to a real AudioService whose MediaPlayer is
 * the Robolectric shadow, every bundled tone lasting 1.5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144621Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private PlayerTestSupport<Audio144621> support;
	private AudioService service;

	@Before
	public void setUp() {
		// Every AsyncTask runs on the calling thread, so its result is already delivered when
		// execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Index 0 is the launcher entry that opens this player, and 1500 is the tone length in ms,
		// as in the other player tests.
		support = new PlayerTestSupport<>(Audio144621.class, 0, 1500);
		// writing settings then depends on the WRITE_SETTINGS grant
		support.writeSettings(AppOpsManager.MODE_DEFAULT);
		service = support.service;
	}

	@Test
	public void theLauncherEntryListsTheTracks() {
		Audio144621 player = support.open();
		assertEquals(3, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Telolet Mid", text(support.row(1), R.id.title_text));
		assertEquals("A low horn tone", text(support.row(2), R.id.description_text));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		Audio144621 player = support.open();
		support.tap(1);
		assertTrue(service.isPlaying());
		assertEquals("Telolet Mid", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
		assertEquals("Telolet Mid", text(player.getWindow().getDecorView(), R.id.track_title));
		SeekBar bar = (SeekBar) player.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1500, bar.getMax());
		// Advancing the main looper by 1000 ms moves the shadow player 1 s in: progress reaches at
		// least 1000, and TimeFormatter turns 1000 ms into "0:01".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(bar.getProgress() >= 1000);
		assertEquals("0:01", text(player.getWindow().getDecorView(), R.id.time_current));
		// the playing row's marker follows the service: play, then pause
		assertEquals(android.R.drawable.ic_media_play, marker(1));
		support.click(R.id.pause);
		assertEquals(android.R.drawable.ic_media_pause, marker(1));
	}

	/**
	 * Returns the resource that the row's state icon was built from, failing first if the icon is
	 * hidden.
	 */
	private int marker(int position) {
		ImageView icon = (ImageView) support.row(position).findViewById(R.id.state_icon);
		assertEquals(View.VISIBLE, icon.getVisibility());
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pauseNextAndPreviousGoThroughTheService() {
		Audio144621 player = support.open();
		support.tap(0);
		support.click(R.id.pause);
		// Pausing shows the play button again, and the service reports paused rather than stopped.
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
		support.click(R.id.next);
		// Next from row 0 while paused moves the service to row 1; prev then brings it back to
		// index 0.
		assertEquals("Telolet Mid", service.getCurrentItem().title);
		assertEquals("Telolet Mid", text(player.getWindow().getDecorView(), R.id.track_title));
		support.click(R.id.prev);
		assertEquals("Telolet High", service.getCurrentItem().title);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void nextWhileTheServicePlaysAnotherListOnlyMovesThisCursor() {
		Playlist other = new Playlist.PlaylistBuilder("Other/list", "Other")
				.addTracks(new String[]{"x.wav"}, null, null, new String[]{"asset"}).build();
		service.setPlaylist(other);
		Audio144621 player = support.open();
		support.click(R.id.next);
		assertTrue(service.isStopped());
		assertTrue(service.getPlaylist() == other);
		// Activation marks this screen's current row, apart from what the service holds.
		assertTrue(support.row(1).isActivated());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsSurviveRecreatingTheScreen() {
		Audio144621 player = support.open();
		shadowOf(player).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		support.click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		// Back to SHUFFLE, the shuffle mode the recreated screen must hand over.
		support.click(R.id.indicator_shuffle);
		shadowOf(player).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		// the indicator cycles ALL_TRACKS -> OFF -> ONE_TRACK
		support.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
		// Now ONE_TRACK, the repeat mode expected after recreation.
		support.click(R.id.indicator_repeat);

		// a fresh service holds no list, so the new screen hands over the one it builds
		AudioService fresh = support.bindService();
		// The modes checked on the fresh service can only come from the recreated screen, since
		// that service started without a list.
		support.controller.recreate();
		idle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, fresh.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, fresh.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOnARowShowsItsTitleAndDescription() {
		Audio144621 player = support.open();
		// Uses row 2's long-press menu; idling lets the info dialog be posted and shown.
		support.chooseTitledFromRowMenu(2, R.string.audio_context_menu_track_info);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals("Telolet Low", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A low horn tone", text(dialog.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void shareSendsTheListeningToTextOfTheTrack() {
		Audio144621 player = support.open();
		// Sharing uses the current item, so a row is played first.
		support.tap(1);
		shadowOf(player).clickMenuItem(R.id.share);
		Intent sent = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(player.getString(R.string.listening_to, "Telolet Mid"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneWithPermissionsReachesSetRingtoneService() {
		// With storage mounted and both permissions granted, the row menu goes straight to
		// SetRingtoneService.
		mountExternalStorage();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio144621 player = support.open();
		support.chooseTitledFromRowMenu(1, R.string.audio_context_menu_ringtone);
		idle();
		Intent started = support.nextStarted(SetRingtoneService.class);
		// Type 1 is RingtoneManager.TYPE_RINGTONE.
		assertEquals(1, started.getIntExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Telolet Mid", ((AudioItem) started.getParcelableExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM")).title);
	}

	@Test
	public void setAsRingtoneWithoutMountedStorageOnlyTellsSo() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio144621 player = support.open();
		// Drops the service starts made while opening, so the later null check sees only starts
		// caused by the menu choice.
		shadowOf(app).clearStartedServices();
		support.chooseTitledFromRowMenu(1, R.string.audio_context_menu_alarm_sound);
		idle();
		// Alarm sound was chosen, so the toast names that sound type, and no service is started.
		assertEquals(player.getString(R.string.unable_to_set_no_external_storage, player.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void setAsRingtoneWithoutPermissionsAsksForThem() {
		mountExternalStorage();
		Audio144621 player = support.open();
		support.chooseTitledFromRowMenu(1, R.string.audio_context_menu_ringtone);
		idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

		// back from the settings screen with writing allowed, storage is asked for next
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		// Delivering the settings result, now with writing allowed, makes the screen request
		// storage with request code 1.
		shadowOf(player).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);
	}
}
