package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Audio144626 player, opened from the launcher and bound to a real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144626Test {

	private static final String[] TITLES = { "Telolet Horn 550 Hz", "Telolet Horn 660 Hz", "Telolet Horn 770 Hz" };

	private Application app;
	private AudioService service;
	private ActivityController<Audio144626> controller;
	private Audio144626 activity;

	@Before
	public void openFromLauncher() {
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		list.performItemClick(null, 3, 3);
		controller = Robolectric.buildActivity(Audio144626.class, shadowOf(launcher).getNextStartedActivity()).setup();
		activity = controller.get();
		idle();
		// bindService is recorded as a start; what follows is the screen's own commands
		shadowOf(app).clearStartedServices();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the commands the screen started to the service, as the system would. */
	private void deliverCommands() {
		Intent command;
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(command.getComponent().getClassName())) {
				service.onStartCommand(command, 0, 1);
			}
			idle();
		}
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
		deliverCommands();
	}

	private View row(int position) {
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Builds a row's context menu as a long press does, and picks the entry of the given group. */
	private void chooseFromRowMenu(int position, int group) throws Exception {
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(android.content.Context.class).newInstance(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu entry of group " + group);
	}

	private void setWriteSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void listsItsThreeBundledTracks() {
		for (int i = 0; i < TITLES.length; i++) {
			assertEquals(TITLES[i], ((TextView) row(i).findViewById(R.id.title_text)).getText().toString());
		}
		assertNull(row(3));
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		assertTrue(visible(R.id.play));
		row(1).performClick();
		idle();
		deliverCommands();
		assertTrue(service.isPlaying());
		assertEquals(TITLES[1], service.getCurrentItem().title);
		assertFalse(visible(R.id.play));
		assertTrue(visible(R.id.pause));
		assertEquals(TITLES[1], text(R.id.track_title));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(90000, seekBar.getMax());
		assertEquals("1:30", text(R.id.time_total));
	}

	@Test
	public void pauseNextAndPreviousGoThroughTheService() {
		row(0).performClick();
		idle();
		deliverCommands();
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		click(R.id.next);
		assertEquals(TITLES[1], text(R.id.track_title));
		assertTrue(service.isPlaying());
		click(R.id.prev);
		assertEquals(TITLES[0], text(R.id.track_title));
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatChangeThePlaylistAndSurviveRecreatingTheScreen() {
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		Playlist playlist = service.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
		click(R.id.indicator_repeat);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		click(R.id.indicator_shuffle);

		activity = controller.recreate().get();
		idle();
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOnARowShowsItsTitleAndDescription() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		chooseFromRowMenu(2, 6);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals(TITLES[2], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("The highest horn tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void shareSendsTheListeningToText() {
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(activity.getString(R.string.listening_to, TITLES[0]), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void ringtoneWithWriteSettingsAndStorageGrantedReachesSetRingtoneService() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		chooseFromRowMenu(1, 1);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_RINGTONE, intent.getIntExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.RINGTONE_TYPE", 0));
		AudioItem item = intent.getParcelableExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM");
		assertEquals(TITLES[1], item.title);
	}

	@Test
	public void ringtoneWithoutPermissionsAsksForWriteSettingsThenStorageThenSetsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		chooseFromRowMenu(1, 1);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(shadowOf(app).peekNextStartedService());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(SetRingtoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
