/*
 * Start screen that lists the titles from one string array. A tap looks up the class name at the
 * same position in a second array, loads that class by reflection from this package and starts it
 * as an activity. The options menu opens About and Settings.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the app's screens by title and opens the one tapped.
 */
public class LauncherActivity extends ActionBarListDashboardActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.launcher_main);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = getResources().getStringArray(R.array.launcher_titles);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The two arrays are matched by position, so they must keep the same length and order.
			// Example: tapping position 2 starts "<package>.<third class name>".
			Class<?> screen = Class.forName(getPackageName() + "." + getResources().getStringArray(R.array.launcher_classes)[position]);
			// Any class that is found gets started, so each name must be an activity declared in
			// the manifest, or startActivity throws.
			startActivity(new Intent(this, screen));
		} catch (ClassNotFoundException e) {
			// this screen is not part of the build
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.launcher_menu, menu);
		// Returning the base class's result lets the base class decide whether the menu is shown.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
