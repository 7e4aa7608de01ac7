/*
 * Tests of SettingsActivity. A changed text limit travels back to MainActivity as an activity
 * result and reshapes its previews. A font size entry is clamped or defaulted, reset restores the
 * stored defaults, and Back without a change returns RESULT_CANCELED.
 */
package com.prisanex.checkmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MailTestBase {

	private static SettingsActivity open(Intent intent) {
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	private static void change(SettingsActivity settings, String key, Object value) {
		Preference p = settings.findPreference(key);
		// Calls the change listener directly, as the preference would on a user edit, so any
		// checking inside it runs.
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private static int back(SettingsActivity settings) {
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The result code is read from the shadow after Back finishes the activity.
		return shadowOf(settings).getResultCode();
	}

	@Test
	public void newTextLimitReachesTheMainScreen() throws Exception {
		deliver("Fox", "The quick brown fox jumps over the lazy dog", 0, "");
		MainActivity main = start(ACCOUNT);
		assertTrue(screenText(main).contains("Text: The quick brown fox jumps over the lazy dog"));
		ShadowActivity shadow = shadowOf(main);
		// Menu item 1 starts settings for a result. The captured intent is used both to open it
		// and to hand its result back.
		shadow.clickMenuItem(1);
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		SettingsActivity settings = open(intent);
		change(settings, "limit-text", "12");
		// Handing the result back makes MainActivity apply the new limit of 12, and settle lets
		// any check it starts finish.
		shadow.receiveResult(intent, back(settings), null);
		settle();
		String screen = screenText(main);
		assertTrue(screen, screen.contains("Text: The quick br…"));
	}

	@Test
	public void fontSizeIsKeptInRangeAndResetRestoresDefaults() {
		SettingsActivity settings = open(null);
		// 250 is above the range and is held at 100, while a non-number gives 1.
		change(settings, "font-size", "250");
		assertEquals(100, settings.fontSize);
		change(settings, "font-size", "big");
		assertEquals(1, settings.fontSize);
		change(settings, "limit-text", "12");
		change(settings, "read-lines", "3");
		((ChangeTriggerPreference) settings.getPreferenceScreen().getPreference(3)).onClick();
		SettingsActivity reopened = open(null);
		assertEquals(200, reopened.limitText);
		assertEquals(50, reopened.readLines);
		assertEquals(1, reopened.fontSize);
	}

	@Test
	public void backWithoutChangeReturnsNoResult() {
		// Nothing was changed, so RESULT_CANCELED is expected.
		assertEquals(Activity.RESULT_CANCELED, back(open(null)));
	}
}
