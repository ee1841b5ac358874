/*
 * Checks the launcher screen and its options menu. It covers the application class in use, the
 * eight-entry list with its first and last titles, and the About and Settings screens the menu
 * items start. Each started activity is taken from the shadow's record and built from that intent,
 * so the target screen gets exactly what the launcher sent.
 */
package com.meldetec.teloletbusmajulancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

	@Test
	public void startsThroughTheApplicationAndListsTheEightScreens() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
		// The static resources must be available once the application exists.
		assertNotNull(AndromoApplication.getAppResources());
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		// Eight entries, the first titled as the audio screen and the last as the gallery.
		assertEquals(8, list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// the README's start command shows these
			System.out.println("launcher entry: " + list.getAdapter().getItem(i));
		}
		assertEquals(launcher.getString(R.string.Audio144621_activity_title), list.getAdapter().getItem(0));
		assertEquals(launcher.getString(R.string.Gallery89306_activity_title), list.getAdapter().getItem(7));
	}

	@Test
	public void optionsMenuOpensAboutWithNameVersionAndBuild() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ShadowActivity shadow = Shadows.shadowOf(launcher);
		// clickMenuItem selects the About item of the launcher's options menu; the About screen is
		// then built from the captured intent.
		shadow.clickMenuItem(R.id.about);
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());

		AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
		String appName = about.getString(R.string.app_name);
		assertTrue(String.valueOf(about.getSupportActionBar().getTitle()).contains(appName));
		// Both version views must show the app's version, and the build view also its build number
		// after a slash.
		assertTrue(((TextView) about.findViewById(R.id.app_version)).getText().toString().contains("5.0.3"));
		assertTrue(((TextView) about.findViewById(R.id.build_version)).getText().toString().contains("5.0.3/386"));
	}

	@Test
	public void optionsMenuOpensSettingsWithThePreferencesFragment() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ShadowActivity shadow = Shadows.shadowOf(launcher);
		shadow.clickMenuItem(R.id.settings);
		Intent intent = shadow.getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// The preferences fragment must fill the content view of the Settings screen.
		assertTrue(settings.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AndromoPreferencesFragment);
	}
}
