/*
 * Preference fragment whose onCreatePreferences adds no preferences and does nothing.
 */
package com.mellazo.qsas.s3rawy;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {

    }
}
