/*
 * Sends keyboard input into an open session three ways and checks what the host received.
 * Committed IME text, key events carrying characters beyond ASCII, and special keys chosen through
 * OptionsActivity are used. sendFromOptions builds the options screen from the intent the launcher
 * started, picks the key in its dialog and hands the result back to the launcher. Only after that
 * does the key reach the host.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

/** Keyboard input reaches the host: typed text, the special keys and F-keys of the options list, Ctrl-Alt-Del. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest extends SessionTest {
	@Test
	public void typedTextSpecialKeysFKeysAndCtrlAltDelReachTheHost() throws Exception {
		d = new SessionDriver().open("Office PC");
		d.app.launcher.findViewById(R.id.keyboard_btn).performClick();
		type("Hello, World 42");
		// The text must reach the host, and some pixel in the strip from (26, 194) to (200, 212)
		// must turn dark, showing the host's redraw came back.
		d.app.waitFor(() -> d.host.typedText().equals("Hello, World 42") && darkIn(26, 194, 200, 212));
		// Events are counted from here so the ones sent by typing are skipped.
		int before = d.host.keyEvents().size();
		sendFromOptions("Esc");
		sendFromOptions("F5");
		// Each key gives two events, so two keys give four.
		d.app.waitFor(() -> d.host.keyEvents().size() == before + 4);
		// Each pair carries 1 and then 0 with the same key value; the first pair comes from Esc,
		// the second from F5.
		assertEquals("[1, 65307][0, 65307][1, 65474][0, 65474]",
				new ArrayList<>(d.host.keyEvents()).subList(before, before + 4).stream().map(Arrays::toString).collect(Collectors.joining()));
		sendFromOptions("Ctrl+Alt+Del");
		d.app.waitFor(() -> d.host.ctrlAltDel() == 1);
	}

	@Test
	public void charactersBeyondAsciiAreTypedAsAltAndNumpadDigits() throws Exception {
		d = new SessionDriver().open("Office PC");
		InputConnection ime = d.app.launcher.frame.onCreateInputConnection(new EditorInfo());
		for (String text : new String[] {"Grüße", "€"})
			ime.sendKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
		// The host sees the two strings joined in the order sent.
		d.app.waitFor(() -> d.host.typedText().equals("Grüße€"));
	}

	/** Text as the soft keyboard commits it to the desktop frame. */
	private void type(String text) {
		InputConnection ime = d.app.launcher.frame.onCreateInputConnection(new EditorInfo());
		// Commits the whole string at once, as a soft keyboard does for a finished word.
		ime.commitText(text, 1);
	}

	/**
	 * Scans the half-open rectangle [x0, x1) by [y0, y1).
	 */
	private boolean darkIn(int x0, int y0, int x1, int y1) {
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((d.pixel(x, y) >> 16 & 255) + (d.pixel(x, y) >> 8 & 255) + (d.pixel(x, y) & 255) < 192)
					return true;
		return false;
	}

	/** Opens the options, taps "Send a special key" and the key, and hands the result back as Android would. */
	private void sendFromOptions(String key) {
		d.app.launcher.findViewById(R.id.options_btn).performClick();
		// The options screen is built from the exact intent the launcher started for a result, so
		// its result can be matched back below.
		Intent started = shadowOf(d.app.launcher).getNextStartedActivityForResult().intent;
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, started).setup().get();
		ListView prefs = options.getListView();
		// Row 0 is "Send a special key"; clicking it opens its DialogPreference.
		prefs.performItemClick(null, 0, 0);
		Dialog dialog = ((DialogPreference) options.getPreferenceScreen().getPreference(0)).getDialog();
		ListView keys = find(dialog.getWindow().getDecorView(), ListView.class);
		// Rows are matched by their exact text; a key that is not listed leaves the options open,
		// and the check below fails.
		for (int i = 0; i < keys.getAdapter().getCount(); i++)
			if (keys.getAdapter().getItem(i).equals(key))
				keys.performItemClick(null, i, i);
		assertTrue(options.isFinishing());
		// Robolectric does not route the result by itself, so it is delivered to the launcher with
		// the original intent.
		shadowOf(d.app.launcher).receiveResult(started, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
	}

	/**
	 * Depth-first search returning the first view of the type, or null if there is none.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}
}
