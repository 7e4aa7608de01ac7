/*
 * Clamps a font size chosen on the settings screen to 1–100 and stores it on the owning
 * SettingsActivity. It shows the size as the preference summary, marks the activity as changed,
 * and saves the size under "font-size" in private shared preferences.
 */
package com.prisanex.checkmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;

/**
 * Обработчик изменения размера шрифта.
 */
class FontSizePreferenceListener implements Preference.OnPreferenceChangeListener {
  final SettingsActivity owner;

  FontSizePreferenceListener(SettingsActivity owner) {
    this.owner = owner;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // Text that is not an integer leaves -1 here, so it ends up as 1. For example, "abc" gives 1
    // and "250" gives 100.
    int fontSize = -1;
    try {
      fontSize = Integer.parseInt(newValue.toString());
    }
    catch(NumberFormatException ignored) {
    }

    if(fontSize < 1) {
      fontSize = 1;
    }
    else if(fontSize > 100) {
      fontSize = 100;
    }

    owner.fontSize = fontSize;
    preference.setSummary(owner.fontSize + " px");
    owner.changed = true;

    // A failure while saving is ignored, and the in-memory size and summary stay updated.
    try {
      SharedPreferences p = owner.getSharedPreferences("aa", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = p.edit();
      editor.putInt("font-size", owner.fontSize);
      editor.commit();
    }
    catch(Exception ignored) {
    }

    // Returning true lets the preference framework keep the new value.
    return true;
  }
}
