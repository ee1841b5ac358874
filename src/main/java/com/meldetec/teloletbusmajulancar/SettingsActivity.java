/*
 * Shows the preferences fragment as the whole content, adding it only on a fresh start, because
 * the fragment manager restores it after recreation.
 */
package com.meldetec.teloletbusmajulancar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the app's preferences fragment.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
		}
	}
}
