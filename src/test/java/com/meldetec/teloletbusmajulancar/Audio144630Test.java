/*
 * Robolectric tests for the Audio144630 player, built on PlayerTestSupport with a 1500 ms track
 * duration and titles read per call through the titles helper. Each test opens the screen itself
 * and acts on it through clicks, menu items and long-press context choices, then checks the
 * AudioService, the views, toasts, dialogs and started intents. The shuffle and repeat test also
 * destroys the screen and the service and binds a fresh service, proving the modes outlive both.
 * The ringtone checks share assertRingtoneServiceStarted, which reads the next SetRingtoneService
 * intent from the support object and compares its item, folder and type extras.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.meldetec.teloletbusmajulancar.PlayerTestSupport.idle;
import static com.meldetec.teloletbusmajulancar.PlayerTestSupport.mountExternalStorage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio144630 player, opened from the launcher and bound to a real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144630Test {

	/**
	 * Every ringtone intent, whichever row or type, must carry this exact folder string.
	 */
	private static final String FOLDER = "Audio144630/playlist_607783_417767_144630";

	private final Application app = RuntimeEnvironment.getApplication();
	private PlayerTestSupport<Audio144630> support;
	private AudioService service;

	/** Each bundled tone lasts 1.5 s; bindService connects to one AudioService instance; the player is the launcher's seventh entry. */
	@Before
	public void bindToARealService() {
		support = new PlayerTestSupport<>(Audio144630.class, 6, 1500);
		service = support.service;
	}

	@Test
	public void listsTheTracksAndTappingARowPlaysItWithTheControlsFollowing() {
		Audio144630 player = support.open();
		RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
		// The array is read from the player's own resources, and the adapter must hold one row per
		// title.
		String[] titles = titles(player);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		assertEquals(titles[1], ((TextView) support.row(1).findViewById(R.id.title_text)).getText().toString());
		// Nothing has played yet, so the seek bar starts disabled; tapping a row enables it.
		assertFalse(player.findViewById(R.id.seekbar).isEnabled());

		support.tap(1);
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
		assertEquals(titles[1], ((TextView) player.findViewById(R.id.track_title)).getText().toString());
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(1500, seekBar.getMax());
		// 1500 ms is 1.5 s, and the total shows "0:01", so the half second is dropped rather than
		// rounded up.
		assertEquals("0:01", ((TextView) player.findViewById(R.id.time_total)).getText().toString());
	}

	@Test
	public void pauseNextAndPreviousGoThroughTheService() {
		Audio144630 player = support.open();
		support.tap(0);

		support.click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.pause).getVisibility());

		support.click(R.id.next);
		assertEquals(titles(player)[1], service.getCurrentItem().title);
		assertEquals(titles(player)[1], ((TextView) player.findViewById(R.id.track_title)).getText().toString());
		// The activated row marks the current track, so next moves the highlight to row 1.
		assertTrue(support.row(1).isActivated());

		support.click(R.id.prev);
		assertEquals(titles(player)[0], service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsChangeThePlaylistAndSurviveRecreation() {
		Audio144630 player = support.open();
		shadowOf(player).clickMenuItem(R.id.shuffle_mode_on);
		// The menu sets shuffle on and repeat all, the starting point for the indicator cycle
		// below.
		shadowOf(player).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

		// the repeat indicator steps ALL_TRACKS, OFF, ONE_TRACK; the shuffle indicator toggles
		player.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		// This second repeat click steps OFF to ONE_TRACK; the new screen later must show that
		// mode.
		player.findViewById(R.id.indicator_repeat).performClick();
		player.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		// Turning shuffle off shows a toast with the shuffle-off string.
		assertEquals(player.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		// Shuffle goes back on, so SHUFFLE and ONE_TRACK are the last modes chosen.
		player.findViewById(R.id.indicator_shuffle).performClick();

		// a new screen on a new service builds its playlist with the modes last chosen
		support.controller.pause().stop().destroy();
		// The service is destroyed too, so the modes on the new playlist cannot come from the old
		// service's memory.
		support.serviceController.destroy();
		service = support.bindService();
		Audio144630 again = support.open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		ImageView repeat = (ImageView) again.findViewById(R.id.indicator_repeat);
		// The repeat indicator's icon is chosen from the mode, the repeat-one drawable for
		// ONE_TRACK.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void trackInfoOnARowShowsItsTitleAndDescription() throws Exception {
		Audio144630 player = support.open();
		support.longPressAndChoose(2, R.string.audio_context_menu_track_info);
		// The wait runs only when the player holds a task, and then for at most 10 s.
		if (player.trackInfoTask != null) {
			player.trackInfoTask.get(10, TimeUnit.SECONDS);
		}
		// idle lets the task's result, posted to the main looper, open the dialog.
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(titles(player)[2], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(player.getResources().getStringArray(R.array.Audio144630_track_descriptions)[2],
				((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void shareSendsTheListeningToTextOfThePlayingTrackAndOfARow() {
		Audio144630 player = support.open();
		support.tap(0);
		shadowOf(player).clickMenuItem(R.id.share);
		Intent sent = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Share from the menu names the track the service is playing, here the first.
		assertEquals(player.getString(R.string.listening_to, titles(player)[0]), sent.getStringExtra(Intent.EXTRA_TEXT));

		support.longPressAndChoose(2, R.string.audio_context_menu_share);
		sent = shadowOf(player).getNextStartedActivity();
		// Share from a row's context menu names that row, track 2, even though track 0 is playing.
		assertEquals(player.getString(R.string.listening_to, titles(player)[2]), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneWithWriteSettingsAndStorageGrantedReachesSetRingtoneService() {
		support.grantWriteSettingsAndStorage();
		Audio144630 player = support.open();
		support.longPressAndChoose(1, R.string.audio_context_menu_ringtone);
		// Row 1's ringtone entry must produce an intent with row 1's item and TYPE_RINGTONE.
		assertRingtoneServiceStarted(player, 1, RingtoneManager.TYPE_RINGTONE);
		// the alarm entry is request code 3 but ringtone type 4
		support.longPressAndChoose(2, R.string.audio_context_menu_alarm_sound);
		assertRingtoneServiceStarted(player, 2, RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void setAsRingtoneWithoutThePermissionsAsksForThemFirst() {
		mountExternalStorage();
		// MODE_IGNORED is enough for write settings to count as not granted, and storage is denied
		// outright, so both requests must follow.
		support.writeSettings(AppOpsManager.MODE_IGNORED);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio144630 player = support.open();
		support.longPressAndChoose(1, R.string.audio_context_menu_ringtone);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's message is the write-settings request string, shown before anything is sent
		// to settings.
		assertEquals(player.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(player).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		support.writeSettings(AppOpsManager.MODE_ALLOWED);
		// receiveResult delivers RESULT_OK back to the player; write settings is already allowed,
		// so it moves on to storage.
		shadowOf(player).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(player).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
		// nextStarted gives null here because no SetRingtoneService start is recorded before
		// storage is granted.
		assertNull(support.nextStarted(SetRingtoneService.class));

		// The grant goes back with the player's own request code and permission list, and only
		// then is the service started.
		player.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		assertRingtoneServiceStarted(player, 1, RingtoneManager.TYPE_RINGTONE);
	}

	/**
	 * The titles are read afresh from resources on each call, so callers always compare against
	 * the current array.
	 */
	private static String[] titles(Audio144630 player) {
		return player.getResources().getStringArray(R.array.Audio144630_track_titles);
	}

	/** SetRingtoneService got the row's track, the playlist folder and the type. */
	private void assertRingtoneServiceStarted(Audio144630 player, int position, int type) {
		Intent intent = support.nextStarted(SetRingtoneService.class);
		// All three extras share this key prefix, so the keys read below are the prefix plus
		// AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE.
		String extra = "com.meldetec.teloletbusmajulancar.SetRingtoneService.";
		assertEquals(titles(player)[position], ((AudioItem) intent.getParcelableExtra(extra + "AUDIO_ITEM")).title);
		assertEquals(FOLDER, intent.getStringExtra(extra + "AUDIO_FOLDER"));
		// The fallback -1 matches no RingtoneManager type, so a missing extra fails instead of
		// passing by chance.
		assertEquals(type, intent.getIntExtra(extra + "RINGTONE_TYPE", -1));
	}
}
