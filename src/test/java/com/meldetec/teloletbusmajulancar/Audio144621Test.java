package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Player Audio144621 opened from the launcher, bound to a real AudioService whose MediaPlayer is
 * the Robolectric shadow, every bundled tone lasting 1.5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144621Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio144621> controller;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// writing settings then depends on the WRITE_SETTINGS grant
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
		service = bindableService();
	}

	/** A real service that the screen's bindService connects to. */
	private AudioService bindableService() {
		AudioService s = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), s.onBind(new Intent(app, AudioService.class)));
		return s;
	}

	private Audio144621 openFromLauncher() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		list.performItemClick(list, 0, 0);
		controller = Robolectric.buildActivity(Audio144621.class, shadowOf(launcher).getNextStartedActivity()).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the commands the screen started to the service, as the system would. */
	private void deliverCommands() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, 1);
			}
		}
		idle();
	}

	private static View row(Audio144621 player, int position) {
		RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tapRow(Audio144621 player, int position) {
		row(player, position).performClick();
		deliverCommands();
	}

	private void click(Audio144621 player, int id) {
		player.findViewById(id).performClick();
		deliverCommands();
	}

	/** Builds the row's context menu as a long press does and picks the entry with this title. */
	private static void chooseFromRowMenu(Audio144621 player, int position, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(player);
		row(player, position).createContextMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(player.getString(titleRes))) {
				chosen = menu.getItem(i);
			}
		}
		player.onContextItemSelected(chosen);
		idle();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void theLauncherEntryListsTheTracks() {
		Audio144621 player = openFromLauncher();
		assertEquals(3, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Telolet Mid", text(row(player, 1), R.id.title_text));
		assertEquals("A low horn tone", text(row(player, 2), R.id.description_text));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		Audio144621 player = openFromLauncher();
		tapRow(player, 1);
		assertTrue(service.isPlaying());
		assertEquals("Telolet Mid", service.getCurrentItem().title);
		assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
		assertEquals("Telolet Mid", text(player.getWindow().getDecorView(), R.id.track_title));
		SeekBar bar = (SeekBar) player.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1500, bar.getMax());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(bar.getProgress() >= 1000);
		assertEquals("0:01", text(player.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void pauseNextAndPreviousGoThroughTheService() {
		Audio144621 player = openFromLauncher();
		tapRow(player, 0);
		click(player, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
		click(player, R.id.next);
		assertEquals("Telolet Mid", service.getCurrentItem().title);
		assertEquals("Telolet Mid", text(player.getWindow().getDecorView(), R.id.track_title));
		click(player, R.id.prev);
		assertEquals("Telolet High", service.getCurrentItem().title);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void nextWhileTheServicePlaysAnotherListOnlyMovesThisCursor() {
		Playlist other = new Playlist.PlaylistBuilder("Other/list", "Other")
				.addTracks(new String[]{"x.wav"}, null, null, new String[]{"asset"}).build();
		service.setPlaylist(other);
		Audio144621 player = openFromLauncher();
		click(player, R.id.next);
		assertTrue(service.isStopped());
		assertTrue(service.getPlaylist() == other);
		assertTrue(row(player, 1).isActivated());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsSurviveRecreatingTheScreen() {
		Audio144621 player = openFromLauncher();
		shadowOf(player).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		click(player, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		click(player, R.id.indicator_shuffle);
		shadowOf(player).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		// the indicator cycles ALL_TRACKS -> OFF -> ONE_TRACK
		click(player, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
		click(player, R.id.indicator_repeat);

		// a fresh service holds no list, so the new screen hands over the one it builds
		AudioService fresh = bindableService();
		controller.recreate();
		idle();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, fresh.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, fresh.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOnARowShowsItsTitleAndDescription() {
		Audio144621 player = openFromLauncher();
		chooseFromRowMenu(player, 2, R.string.audio_context_menu_track_info);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals("Telolet Low", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A low horn tone", text(dialog.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void shareSendsTheListeningToTextOfTheTrack() {
		Audio144621 player = openFromLauncher();
		tapRow(player, 1);
		shadowOf(player).clickMenuItem(R.id.share);
		Intent sent = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(player.getString(R.string.listening_to, "Telolet Mid"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneWithPermissionsReachesSetRingtoneService() {
		ShadowEnvironment.setExternalStorageState("mounted");
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio144621 player = openFromLauncher();
		chooseFromRowMenu(player, 1, R.string.audio_context_menu_ringtone);
		Intent started = shadowOf(app).getNextStartedService();
		while (!SetRingtoneService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals(1, started.getIntExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Telolet Mid", ((AudioItem) started.getParcelableExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM")).title);
	}

	@Test
	public void setAsRingtoneWithoutMountedStorageOnlyTellsSo() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio144621 player = openFromLauncher();
		shadowOf(app).clearStartedServices();
		chooseFromRowMenu(player, 1, R.string.audio_context_menu_alarm_sound);
		assertEquals(player.getString(R.string.unable_to_set_no_external_storage, player.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void setAsRingtoneWithoutPermissionsAsksForThem() {
		ShadowEnvironment.setExternalStorageState("mounted");
		Audio144621 player = openFromLauncher();
		chooseFromRowMenu(player, 1, R.string.audio_context_menu_ringtone);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(player).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

		// back from the settings screen with writing allowed, storage is asked for next
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		shadowOf(player).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals(1, shadowOf(player).getLastRequestedPermission().requestCode);
	}
}
