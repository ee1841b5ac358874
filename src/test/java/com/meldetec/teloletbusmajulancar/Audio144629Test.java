package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The player Audio144629 opened from the launcher, bound to a real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144629Test {

	private static final int LAUNCHER_POSITION = 5;
	private static final int DURATION = 1500;

	private Application app;
	private AudioService service;
	private final List<Intent> otherServices = new ArrayList<Intent>();
	private String[] titles;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// every bundled tone is known to the player shadow: 1.5 s, prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent(app, AudioService.class)));
		titles = app.getResources().getStringArray(R.array.Audio144629_track_titles);
	}

	private ActivityController<Audio144629> open() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		list.performItemClick(null, LAUNCHER_POSITION, LAUNCHER_POSITION);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio144629.class.getName(), intent.getComponent().getClassName());
		ActivityController<Audio144629> controller = Robolectric.buildActivity(Audio144629.class, intent).setup();
		idle();
		return controller;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the started AudioService commands to the service; keeps the other started services. */
	private void serve() {
		idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, 1);
			} else {
				otherServices.add(intent);
			}
			idle();
		}
	}

	private static View row(Audio144629 activity, int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getLayoutManager().findViewByPosition(position);
	}

	/** Builds the row's context menu as a long press does, and selects the item of the group; the caller idles. */
	private static void chooseFromRowMenu(Audio144629 activity, int position, int group) throws Exception {
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(activity);
		row(activity, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no item of group " + group);
	}

	/** Settings.System.canWrite answers from the WRITE_SETTINGS app op. */
	private void allowWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean shown(Audio144629 activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void launcherEntryOpensTheScreenListingItsTracks() {
		Audio144629 activity = open().get();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(activity, i), R.id.title_text));
		}
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() {
		Audio144629 activity = open().get();
		row(activity, 1).performClick();
		serve();
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(titles[1], service.getCurrentItem().title);
		assertTrue(shown(activity, R.id.pause));
		assertFalse(shown(activity, R.id.play));
		assertEquals(titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(DURATION, seekBar.getMax());
	}

	@Test
	public void pauseNextAndPreviousGoThroughTheService() {
		Audio144629 activity = open().get();
		row(activity, 0).performClick();
		serve();
		activity.findViewById(R.id.pause).performClick();
		serve();
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertTrue(shown(activity, R.id.play));
		assertFalse(shown(activity, R.id.pause));

		activity.findViewById(R.id.next).performClick();
		serve();
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals(titles[1], text(activity.getWindow().getDecorView(), R.id.track_title));
		activity.findViewById(R.id.prev).performClick();
		serve();
		assertEquals(titles[0], service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsSurviveRecreation() {
		ActivityController<Audio144629> controller = open();
		shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
		controller.get().findViewById(R.id.indicator_repeat).performClick();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

		controller.recreate();
		idle();
		Audio144629 activity = controller.get();
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		activity.findViewById(R.id.indicator_shuffle).performClick();
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
	}

	@Test
	public void trackInfoOnARowShowsItsTitleAndDescription() throws Exception {
		Audio144629 activity = open().get();
		chooseFromRowMenu(activity, 2, 6);
		// the asset's tag reader runs; its answer opens the info dialog
		activity.trackInfoTask.get(10, TimeUnit.SECONDS);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(titles[2], text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals(app.getResources().getStringArray(R.array.Audio144629_track_descriptions)[2],
				text(dialog.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void shareSendsTheListeningToText() {
		Audio144629 activity = open().get();
		row(activity, 0).performClick();
		serve();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setAsRingtoneWithPermissionsReachesSetRingtoneService() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio144629 activity = open().get();
		chooseFromRowMenu(activity, 1, 1);
		serve();
		assertEquals(1, otherServices.size());
		Intent intent = otherServices.get(0);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		AudioItem item = intent.getParcelableExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_ITEM");
		assertEquals(titles[1], item.title);
		assertEquals("Audio144629/playlist_607783_417767_144629",
				intent.getStringExtra("com.meldetec.teloletbusmajulancar.SetRingtoneService.AUDIO_FOLDER"));
	}

	@Test
	public void setAsRingtoneWithoutPermissionsAsksForThem() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(false);
		Audio144629 activity = open().get();
		chooseFromRowMenu(activity, 1, 1);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());

		allowWriteSettings(true);
		activity.onActivityResult(50, 0, null);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		serve();
		assertEquals(SetRingtoneService.class.getName(), otherServices.get(0).getComponent().getClassName());
	}
}
