/*
 * A preference that holds no value of its own: a click only notifies its change listener, passing
 * null as the new value.
 */
package com.prisanex.checkmail;

import android.preference.Preference;

class ChangeTriggerPreference extends Preference {

	ChangeTriggerPreference(SettingsActivity context) {
		super(context);
	}

	@Override
	protected void onClick() {
		callChangeListener(null);
	}

}
