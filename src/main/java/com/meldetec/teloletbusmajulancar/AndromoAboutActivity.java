/*
 * Builds an about screen. The layout's toolbar becomes the action bar, with an up arrow and a
 * title formatted from the app name. Several text views are filled from format strings, and
 * optional sections are hidden or shown. Each view is looked up and null-checked, so a layout that
 * lacks an id simply skips that step. Tapping up closes the screen.
 */
package com.meldetec.teloletbusmajulancar;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about_layout);
		
		// The toolbar is optional; without it the action bar comes from the theme, if there is
		// one, and the null check below covers both cases.
		this.toolbar = ((Toolbar) findViewById(R.id.toolbar));
		if (this.toolbar != null) {
			setSupportActionBar(this.toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);

			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			String title = getString(R.string.about_dialog_title, getString(R.string.app_name));
			actionBar.setTitle(title);
		}

		String versionDateString = "5.0.3/386";
		
		TextView versionView = (TextView) findViewById(R.id.app_version);
		if (versionView != null) {
			String version = ActivityLauncher.getVersionName(this);
			// Passed through Html.fromHtml so that markup in the format string renders as styling
			// rather than as literal tags.
			versionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, version)));
		}

		TextView developedByView = (TextView) findViewById(R.id.app_developer);
		if (developedByView != null) {
			// Html.fromHtml renders the bold tag in the argument, and the view is made visible
			// whatever the layout's default is.
			developedByView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>indonesia</b>")));
			developedByView.setVisibility(View.VISIBLE);
		}

		TextView versionDateView = (TextView) findViewById(R.id.build_version);
		if (versionDateView != null) {
			versionDateView.setText(getString(R.string.about_dialog_build_version, versionDateString));
		}

		TextView copyrightView = (TextView) findViewById(R.id.copyright);
		if (copyrightView != null) {
			copyrightView.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		// The notice and the three views after the separator are hidden, while the separator is
		// forced visible.
		View noticeView = findViewById(R.id.analytics_notice);
		if (noticeView != null) {
			noticeView.setVisibility(View.GONE);
		}

		View separatorView = findViewById(R.id.about_separator);
		if (separatorView != null) {
			separatorView.setVisibility(View.VISIBLE);
		}

		View aboutView = findViewById(R.id.about_andromo);
		if (aboutView != null) {
			aboutView.setVisibility(View.GONE);
		}

		View logoView = findViewById(R.id.andromo_logo);
		if (logoView != null) {
			logoView.setVisibility(View.GONE);
		}

		View bannerView = findViewById(R.id.andromo_banner);
		if (bannerView != null) {
			bannerView.setVisibility(View.GONE);
		}

		TextView textView = (TextView) findViewById(R.id.custom_text);
		if (textView != null) {
			textView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			// Up finishes the activity, and the item is still passed to the superclass, whose
			// result is returned.
			case android.R.id.home:
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
