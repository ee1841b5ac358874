package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Audio144630 player, opened from the launcher and bound to a real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio144630Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	private ActivityController<Audio144630> controller;

	/** Each bundled tone lasts 1.5 s; bindService connects to one AudioService instance. */
	@Before
	public void bindToARealService() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		serviceController = Robolectric.buildService(AudioService.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent()));
	}

	@Test
	public void listsTheTracksAndTappingARowPlaysItWithTheControlsFollowing() {
		Audio144630 player = open();
		RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
		String[] titles = player.getResources().getStringArray(R.array.Audio144630_track_titles);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		assertEquals(titles[1], ((TextView) row(list, 1).findViewById(R.id.title_text)).getText().toString());
		assertFalse(player.findViewById(R.id.seekbar).isEnabled());

		row(list, 1).performClick();
		deliverToService();
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getCurrentItem().title);
		assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
		assertEquals(titles[1], ((TextView) player.findViewById(R.id.track_title)).getText().toString());
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(1500, seekBar.getMax());
		assertEquals("0:01", ((TextView) player.findViewById(R.id.time_total)).getText().toString());
	}

	/** Opens the player from its launcher entry, position 6. */
	private Audio144630 open() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView entries = (ListView) launcher.findViewById(R.id.list);
		entries.performItemClick(null, 6, 6);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Audio144630.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(Audio144630.class, intent).setup();
		idle();
		return controller.get();
	}

	private View row(RecyclerView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Hands the commands the screen started to AudioService, as the system would. */
	private void deliverToService() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				serviceController.withIntent(intent).startCommand(0, 1);
			}
			idle();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
