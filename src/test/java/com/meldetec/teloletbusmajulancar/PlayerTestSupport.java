/*
 * Shares the setup and gestures of the player-screen tests, parametrised by screen class, launcher
 * position and tone length. The constructor fixes every MediaPlayer source's duration and binds a
 * real AudioService for the screen's bindService to reach. open taps the launcher entry and starts
 * the screen. After that, click, tap and the menu helpers act on it, and serve() drains the
 * started-service queue, sending AudioService commands to the bound instance and keeping the rest
 * in otherServices. The main looper is idled after each step, and row() forces a layout so rows
 * exist to click.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the player tests share: a real AudioService bound in place of the system's, whose
 * MediaPlayer is the Robolectric shadow; the player opened from its launcher entry; the started
 * AudioService commands handed to the service; rows, context and options menus, and the grants
 * that setting a ringtone rests on.
 */
final class PlayerTestSupport<A extends Activity> {

	final Application app = RuntimeEnvironment.getApplication();
	/** The services other than AudioService that serve() met, in order. */
	final List<Intent> otherServices = new ArrayList<Intent>();
	private final Class<A> playerClass;
	/**
	 * Position in the launcher list whose click starts playerClass.
	 */
	private final int launcherPosition;
	/**
	 * Replaced on every bindService call, so serve() always reaches the newest service.
	 */
	ServiceController<AudioService> serviceController;
	AudioService service;
	ActivityController<A> controller;
	/** The intent the launcher entry started the player with. */
	Intent screenIntent;

	/** Every bundled tone lasts toneMillis and prepares at once; bindService connects to a real AudioService. */
	PlayerTestSupport(Class<A> playerClass, int launcherPosition, int toneMillis) {
		this.playerClass = playerClass;
		this.launcherPosition = launcherPosition;
		// Preparation delay 0, so a player prepares within one idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(toneMillis, 0));
		bindService();
	}

	/** A new real service that the screen's bindService connects to from now on. */
	AudioService bindService() {
		serviceController = Robolectric.buildService(AudioService.class).create();
		service = serviceController.get();
		// From now on, a bindService to AudioService is answered with this service's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(new Intent(app, AudioService.class)));
		return service;
	}

	/** Taps the player's launcher entry and starts the screen it asks for. */
	A open() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		// The launcher only records the start; the class is checked here before start() builds the
		// screen from the captured intent.
		list.performItemClick(null, launcherPosition, launcherPosition);
		screenIntent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(playerClass.getName(), screenIntent.getComponent().getClassName());
		return start();
	}

	/** Starts a new player screen with the launcher's intent. */
	A start() {
		// setup takes the screen from create through resume and makes it visible; the idle lets
		// its binding and posted work finish.
		controller = Robolectric.buildActivity(playerClass, screenIntent).setup();
		idle();
		return controller.get();
	}

	A player() {
		return controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the started AudioService commands to the service, as the system would; keeps the other started services. */
	void serve() {
		idle();
		Intent intent;
		// Loops until the queue is empty, idling after each intent, so commands that start more
		// services are served in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				// Every command goes in with flags 0 and start id 1.
				service.onStartCommand(intent, 0, 1);
			} else {
				otherServices.add(intent);
			}
			idle();
		}
	}

	/** The next started service of that class, passing over the others; null when there is none. */
	Intent nextStarted(Class<?> serviceClass) {
		Intent intent;
		// Intents of other classes are taken off the queue and dropped, unlike in serve(), which
		// keeps them.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	void click(int id) {
		// Serving right after the click means the AudioService command a button sends has run
		// before the caller checks.
		player().findViewById(id).performClick();
		serve();
	}

	void tap(int position) {
		row(position).performClick();
		serve();
	}

	/** Lays the track list out on a 480x800 screen and returns the row, null where there is none. */
	View row(int position) {
		RecyclerView list = (RecyclerView) player().findViewById(R.id.recycler);
		// An exact 480x800 measure and layout make the RecyclerView create its visible rows;
		// positions past the screen stay null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getLayoutManager().findViewByPosition(position);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	String text(int id) {
		return ((TextView) player().findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return player().findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Builds the row's context menu as a long press does, and selects the item of the group; the caller idles. */
	void chooseFromRowMenu(int position, int group) {
		choose(position, item -> item.getGroupId() == group, "of group " + group);
	}

	/** Builds the row's context menu as a long press does, and selects the item with this title; the caller idles. */
	void chooseTitledFromRowMenu(int position, int titleRes) {
		String title = player().getString(titleRes);
		choose(position, item -> title.equals(item.getTitle().toString()), title);
	}

	private void choose(int position, Predicate<MenuItem> wanted, String name) {
		ContextMenu menu;
		try {
			// Built by reflection because the class is framework-internal; a failure to construct
			// it fails the test.
			menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
					.getConstructor(Context.class).newInstance(player());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Only the first matching item is selected; if none matches, the test fails with the
			// group or title in the message.
			if (wanted.test(menu.getItem(i))) {
				player().onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		fail("no context menu item " + name);
	}

	/** Long-presses the row and picks the entry with this title from the context menu dialog. */
	void longPressAndChoose(int position, int titleRes) {
		// performLongClick must report the press as handled; the screen is expected to show an
		// AlertDialog list, and the entry is picked from it.
		assertTrue(row(position).performLongClick());
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		String title = player().getString(titleRes);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Entries are compared as strings, so any CharSequence item matches by its text.
			if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		fail("no context menu entry " + title);
	}

	/** The options menu as the player builds and prepares it. */
	Menu optionsMenu() {
		// Runs create, then prepare, so items the player hides or changes in prepare are in their
		// final state.
		Menu menu = new MenuBuilder(player());
		player().onCreateOptionsMenu(menu);
		player().onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Settings.System.canWrite answers from the WRITE_SETTINGS app op. */
	void writeSettings(int mode) {
		// Sets the mode for this process's uid and the app's package, which is the pair the check
		// reads.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	static void mountExternalStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** External storage is mounted, writing settings is allowed and writing storage granted. */
	void grantWriteSettingsAndStorage() {
		mountExternalStorage();
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
}
