/*
 * Gives every screen the same start-up order in onCreate. The subclass sets its layout, then the
 * layout's toolbar becomes the action bar, then the Up arrow is turned on if the subclass reports
 * a reachable parent or a detail screen. Subclasses change this only by overriding the small
 * hooks, which default to false or empty, except the toolbar hook, which defaults to true.
 * Pressing Up finishes the screen instead of starting a parent.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the {@link #setContentView()} hook, sets up
 * its toolbar and offers Up navigation when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity's parent screens exist in this app.
	 */
	public static class ParentChecker {

		/**
		 * Checks the screen's parent names in order and stops at the first class that loads. A
		 * name with no dot gets the app's package name and a dot in front. A screen that is not an
		 * AndromoActivity, or one with an empty list, gives false.
		 */
		public boolean isReachable(Activity activity, String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				try {
					Class.forName(name.indexOf('.') < 0 ? activity.getPackageName() + "." + name : name);
					return true;
				} catch (ClassNotFoundException e) {
					// try the next parent
				}
			}
			return false;
		}
	}

	/**
	 * True only after onCreate turned on the Up arrow, and onOptionsItemSelected handles home only
	 * then.
	 */
	private boolean upEnabled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup, because R.id.toolbar is found in the layout set
		// here.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && (isParentReachable() || isDetailActivity())) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			upEnabled = true;
		}
	}

	/** Sets this screen's layout. */
	protected abstract void setContentView();

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Called with the toolbar's background and foreground colours; -1 means no colour. */
	protected void onToolbarSwatchReady(int background, int foreground) {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/** Lets a subclass's menu pass through to the base menu; no base items are added. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && upEnabled) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
