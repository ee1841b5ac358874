/*
 * Preference fragment with a final, empty onCreatePreferences, so subclasses cannot load
 * preferences there.
 */
package com.meldetec.teloletbusmajulancar;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
	}
}
