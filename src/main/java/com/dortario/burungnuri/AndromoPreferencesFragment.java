/*
 * Preference fragment that loads no preferences: onCreatePreferences is empty, so nothing is added
 * to its screen.
 */
package com.dortario.burungnuri;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
