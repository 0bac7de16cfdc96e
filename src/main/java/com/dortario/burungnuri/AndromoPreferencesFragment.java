package com.dortario.burungnuri;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Empty body satisfies the abstract base method.
	 */
	@Override
	public final void a() {
	}
}
