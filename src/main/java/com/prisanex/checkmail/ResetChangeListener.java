/*
 * Restores text limit to 200 and preload size to 50 on SettingsActivity, in the matching summaries
 * and in the "aa" store, and flags the change; font size is left as it is.
 */
package com.prisanex.checkmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class ResetChangeListener implements Preference.OnPreferenceChangeListener {
	final SettingsActivity activity;

	ResetChangeListener(SettingsActivity settingsActivity) {
		activity = settingsActivity;
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {

		activity.changed = true;
		activity.limitText = 200;
		// findPreference may return null for a key, so each summary update is guarded.
		Preference p = activity.findPreference("limit-text");
		if (p != null)
			p.setSummary("" + activity.limitText + " symbols");
		activity.readLines = 50;
		p = activity.findPreference("read-lines");
		if (p != null)
			p.setSummary("" + activity.readLines + " lines");

		try {
			SharedPreferences sp = activity.getSharedPreferences("aa", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt("limit-text", activity.limitText);
			ed.putInt("read-lines", activity.readLines);
			ed.commit();
		} catch (Exception ex) {

		}
		// Returning true lets the preference accept the value.
		return true;
	}
}
