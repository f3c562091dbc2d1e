/*
 * Fills the preference screen from a resource id passed in the intent, falling back to the default
 * file; the edited values go to the default shared preferences.
 */
package com.zenlatec.vfsclite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preferences resource given in the "PreferenceResources" extra, R.xml.preferences when
 * there is none. MainActivity reads the values again when it resumes.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, so the warning is silenced
	 * here.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(getIntent().getIntExtra("PreferenceResources", R.xml.preferences));
	}
}
