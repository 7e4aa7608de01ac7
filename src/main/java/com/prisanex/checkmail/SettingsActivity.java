/*
 * Settings screen for font size, text limit, preload lines and a reset entry. onCreate reads the
 * current values from the "aa" preferences, with the same defaults and clamping as MainActivity.
 * It then builds preferences whose listeners write each change back to "aa" and set changed.
 * Finally it moves the platform's list view under a title row. On Back, changed decides whether
 * MainActivity reloads.
 */
package com.prisanex.checkmail;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Clamped to 1..100, with the screen-based default when nothing is saved.
	 */
	int fontSize;
	int limitText, readLines;
	boolean changed;

	private PreferenceScreen buildPreferenceScreen() {

		PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(this);

		EditTextPreference fontSz = new EditTextPreference(this);
		fontSz.setText("" + fontSize);
		// Not persistent, so the platform does not store these values itself; the listeners save
		// them as ints in "aa".
		fontSz.setPersistent(false);
		fontSz.setKey("font-size");
		fontSz.setTitle("Font size");
		fontSz.setSummary(fontSize + " px");
		fontSz.setDialogTitle("Font size");
		fontSz.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		rootScreen.addPreference(fontSz);
		fontSz.setOnPreferenceChangeListener(new FontSizePreferenceListener(this));

		EditTextPreference limit = new EditTextPreference(this);
		limit.setText("" + limitText);
		limit.setPersistent(false);
		limit.setKey("limit-text");
		limit.setTitle("Text limit");
		limit.setSummary("" + limitText + " symbols");
		limit.setDialogTitle("Text limit");
		limit.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		rootScreen.addPreference(limit);
		limit.setOnPreferenceChangeListener(new LimitChangeListener(this));

		EditTextPreference readLns = new EditTextPreference(this);
		readLns.setText("" + readLines);
		readLns.setPersistent(false);
		readLns.setKey("read-lines");
		readLns.setTitle("Preload size");
		readLns.setSummary("" + readLines + " lines");
		readLns.setDialogTitle("Preload size");
		readLns.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		rootScreen.addPreference(readLns);
		readLns.setOnPreferenceChangeListener(new ReadLinesChangeListener(this));

		// Its change listener restores text limit and preload size but leaves font size unchanged.
		ChangeTriggerPreference reset = new ChangeTriggerPreference(this);
		reset.setTitle("Reset to defaults");
		rootScreen.addPreference(reset);
		reset.setOnPreferenceChangeListener(new ResetChangeListener(this));
		return rootScreen;
	}

	/**
	 * Depth-first search that checks the group itself, then its children in order, and returns the
	 * first ListView or null.
	 */
	private View findListView(ViewGroup group) {

		View r = group;
		int i = 0;
		if (r instanceof ListView)
			return r;
		while (i < group.getChildCount()) {
			View child = group.getChildAt(i);
			i++;
			if (child instanceof ViewGroup) {
				r = findListView((ViewGroup) child);
				if (r != null)
					return r;
			}

		}
		return null;
	}

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setTitle("Settings");
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		double screenDiag = Math.sqrt(displaymetrics.widthPixels * displaymetrics.widthPixels + displaymetrics.heightPixels
				* displaymetrics.heightPixels);

		// Same formula as MainActivity, so the default font size matches on both screens.
		int baseSize = (int) (screenDiag + 300 * displaymetrics.density + 0.5);
		int padding = baseSize / 120;

		SharedPreferences sp = getSharedPreferences("aa", MODE_PRIVATE);
		fontSize = sp.getInt("font-size", 0);
		if (fontSize == 0)
			fontSize = baseSize / 68;
		if (fontSize > 100)
			fontSize = 100;
		if (fontSize < 1)
			fontSize = 1;
		limitText = sp.getInt("limit-text", 200);
		readLines = sp.getInt("read-lines", 50);

		setPreferenceScreen(buildPreferenceScreen());
		// Set to false after the screen is built, so only later edits turn it on.
		changed = false;

		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(Color.rgb(255, 255, 238));

		View tv = MessageParser.createTitleRow(this, "Settings", fontSize, padding);

		rootLayout.addView(tv);

		ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
		View lv = findListView(decorView);
		// Without a ListView the default layout stays and no title row is shown.
		if (lv == null)
			return;
		ViewGroup ll = (ViewGroup) lv.getParent();
		ViewGroup ll2 = ll;
		// When the list sits in a container inside a LinearLayout, that container is moved
		// instead, so the list's siblings move with it.
		if (ll.getParent() instanceof LinearLayout) {
			ll2 = (ViewGroup) ll.getParent();
			lv = ll;
		}

		ll2.setBackgroundColor(Color.rgb(255, 255, 238));
		lv.setBackgroundColor(Color.rgb(255, 255, 238));

		ll2.removeView(lv);

		// rootLayout takes the moved view's place at the end of ll2, below the title row it
		// already holds.
		ll2.addView(rootLayout);
		rootLayout.addView(lv);
	}

	/**
	 * RESULT_OK is returned only if a value changed, so MainActivity reloads only then.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (changed)
				setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
