/*
 * Saves an edited text limit: the value is parsed, kept on SettingsActivity, shown as the summary,
 * flagged as a change and written as "limit-text" in the "aa" preferences that MainActivity reads.
 */
package com.prisanex.checkmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

class LimitChangeListener implements Preference.OnPreferenceChangeListener {
	final SettingsActivity activity;

	LimitChangeListener(SettingsActivity settingsActivity) {
		activity = settingsActivity;
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Input that is not a number leaves -1, which is shown and saved as is.
		int limit = -1;
		try {
			limit = Integer.parseInt(newValue.toString());
		} catch (NumberFormatException ex) {
		}
		activity.limitText = limit;
		preference.setSummary("" + activity.limitText + " symbols");
		activity.changed = true;
		try {
			SharedPreferences sp = activity.getSharedPreferences("aa", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt("limit-text", activity.limitText);
			ed.commit();
		} catch (Exception ex) {

		}

		// Returning true lets the preference accept the value.
		return true;
	}

}
