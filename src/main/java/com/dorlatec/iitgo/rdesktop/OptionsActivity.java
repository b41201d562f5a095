package com.dorlatec.iitgo.rdesktop;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.dorlatec.iitgo.R;

/**
 * Session options screen: sound and picture options, monitor, the special-key list and the
 * password changes. rdesktop starts it for a result and reads the preferences back.
 */
public class OptionsActivity extends PreferenceActivity {

	public static final int REQUEST_CODE = OptionsActivity.class.hashCode();

	/** -1 disables the sound checkbox (a shared session refused sound). */
	static int soundCheckboxEnabled = 0;

	/** Labels of the special keys; specKeyCodes holds their key codes in the same order. */
	static String[] specKeys = {};
	/** 0xFFFF is sent with Ctrl+Alt held, which comctrl turns into Ctrl-Alt-Del. */
	static final int[] specKeyCodes = {0xFFFF, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_TAB,
			KeyEvent.KEYCODE_INSERT, KeyEvent.KEYCODE_FORWARD_DEL, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN};

	/** The session's web login, used by PasswordDialogPreference. */
	static SessionManager.WebLogin webLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		specKeys = getResources().getStringArray(R.array.spec_keys);
		addPreferencesFromResource(R.xml.options);
		if (soundCheckboxEnabled == -1)
			findPreference("sound").setEnabled(false);
	}

	/** Reads an int kept as a string (ListPreference); def when absent. */
	static int readIntPreference(SharedPreferences prefs, String key, int def) {
		return Integer.parseInt(prefs.getString(key, Integer.toString(def)));
	}
}
