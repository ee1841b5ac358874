package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio144624Test {

	private Application app;
	private AudioService service;
	private Intent screenIntent;
	private ActivityController<Audio144624> controller;
	private Audio144624 activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// every bundled tone plays for 1.5 s and prepares at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service.onBind(new Intent(app, AudioService.class)));

		// the launcher lists this player second and opens it
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		list.performItemClick(null, 1, 1);
		screenIntent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio144624.class.getName(), screenIntent.getComponent().getClassName());
		open();
	}

	private void open() {
		controller = Robolectric.buildActivity(Audio144624.class, screenIntent).setup();
		activity = controller.get();
		idle();
	}

	/** Runs the looper and hands every command the screen started to the bound AudioService. */
	private void idle() {
		ShadowApplication shadowApp = shadowOf(app);
		shadowOf(Looper.getMainLooper()).idle();
		Intent command;
		while ((command = shadowApp.peekNextStartedService()) != null
				&& command.getComponent().getClassName().equals(AudioService.class.getName())) {
			service.onStartCommand(shadowApp.getNextStartedService(), 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private RecyclerView rows() {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	private View row(int position) {
		return rows().findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Long-presses a row and picks the context-menu entry with the given title. */
	private void contextMenu(int position, int titleRes) {
		assertTrue(row(position).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		String title = activity.getString(titleRes);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + title);
	}

	private void allowWriteSettings(int mode) {
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void listsItsTracks() {
		RecyclerView recycler = rows();
		assertEquals(3, recycler.getAdapter().getItemCount());
		assertEquals("Low horn", ((TextView) row(0).findViewById(R.id.title_text)).getText().toString());
		assertEquals("A high placeholder tone",
				((TextView) row(2).findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		row(1).performClick();
		idle();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Middle horn", service.getCurrentItem().title);
		assertEquals("Middle horn", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertTrue(!shown(R.id.play));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertEquals(1500, seekBar.getMax());
		assertTrue(seekBar.isEnabled());
	}

	@Test
	public void pauseNextAndPrevious() {
		row(0).performClick();
		idle();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertTrue(shown(R.id.play));
		click(R.id.next);
		assertEquals("Middle horn", service.getCurrentItem().title);
		assertEquals("Middle horn", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Low horn", service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatChangeThePlaylistAndSurviveRecreation() {
		row(0).performClick();
		idle();
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);

		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void trackInfoShowsTheRowsTitleAndDescription() {
		contextMenu(2, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("High horn", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("A high placeholder tone",
				((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void shareSendsTheListeningToText() {
		row(0).performClick();
		idle();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Low horn"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneReachesTheServiceWithGrantsAndAsksForThemWithout() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// without write-settings the settings screen is asked for
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		contextMenu(1, R.string.audio_context_menu_ringtone);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// with write-settings but without storage the permission is requested
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		contextMenu(1, R.string.audio_context_menu_ringtone);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		contextMenu(1, R.string.audio_context_menu_ringtone);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", 0));
		assertNotNull(started.getParcelableExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM"));
	}
}
