/*
 * Changes the login and "my desktop" passwords through the session's options screen and checks the
 * server's data and the list login afterwards. openPassword builds OptionsActivity from the
 * launcher's started intent and clicks the preference row with the given key to open its dialog.
 * enter fills the dialog and reports whether OK is enabled. The server's hold and release keep one
 * request open while another runs, to test a change overlapping the session-alive check.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login and "my desktop" passwords changed from the session's options screen; the list's login asks the new one. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends SessionTest {
	/** Taps the options button of the session and the password row with this key; returns its dialog. */
	private AlertDialog openPassword(String key) {
		d.app.launcher.findViewById(R.id.options_btn).performClick();
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class,
				shadowOf(d.app.launcher).getNextStartedActivityForResult().intent).setup().get();
		// The list gets its adapter only after setup has bound the preferences.
		d.app.waitFor(() -> options.getListView().getAdapter() != null);
		ListView list = options.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object p = list.getAdapter().getItem(i);
			// Rows are matched by preference key, not title, so only the wanted row is clicked.
			if (p instanceof Preference && key.equals(((Preference) p).getKey()))
				list.performItemClick(null, i, i);
		}
		AlertDialog dialog = (AlertDialog) ((PasswordDialogPreference) options.findPreference(key)).getDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Types old, new and confirmation; returns whether OK is enabled. */
	private static boolean enter(AlertDialog dialog, String old, String password, String confirm) {
		((TextView) dialog.findViewById(R.id.old_password)).setText(old);
		((TextView) dialog.findViewById(R.id.new_password)).setText(password);
		((TextView) dialog.findViewById(R.id.new_password_confirm)).setText(confirm);
		return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
	}

	@Test
	public void changesLoginAndMyDesktopPassword() throws Exception {
		d = new SessionDriver().open("Office PC");
		AlertDialog login = openPassword("login_password");
		// A 5-character "short" leaves OK disabled even with a matching confirmation.
		assertFalse(enter(login, "office-pw1", "short", "short"));
		assertTrue(enter(login, "office-pw1", "office-pw9", "office-pw9"));
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.app.waitFor(() -> !login.isShowing());
		// Confirming sends the change to the server, whose data for the computer now holds the new
		// password.
		assertEquals("office-pw9", d.data.computer("Office PC").get("password"));

		AlertDialog desktop = openPassword("mydesktop_password");
		assertTrue(enter(desktop, "desk-pw1", "desk-pw9", "desk-pw9"));
		desktop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.app.waitFor(() -> !desktop.isShowing());
		assertEquals("desk-pw9", d.data.computer("Office PC").get("desktop"));

		// The session ends here so the list login below starts fresh.
		d.app.launcher.activityHolder.finishApplication();
		App list = d.tapFromList("alice", "alice-pw1", "Office PC");
		list.type(R.id.complogin_input_password, "desk-pw1");
		list.click(R.id.complogin_go_btn);
		// The old desktop password is refused (state 1), and the new one connects.
		list.waitFor(() -> list.state(R.id.message) == 1);
		list.type(R.id.complogin_input_password, "desk-pw9");
		list.click(R.id.complogin_go_btn);
		assertEquals("Office PC", list.connected().computerName);
	}

	@Test
	public void passwordChangeOutlastsSessionAliveCheck() throws Exception {
		// A timeout of 1 makes the session-alive check come soon; the property is cleared once the
		// session is open.
		System.setProperty("standin.session.timeout", "1");
		d = new SessionDriver().open("Office PC");
		System.clearProperty("standin.session.timeout");
		String alive = "/iServer/html/sessalive.php", option = "/iServer/html/option2.php";
		// The first alive check arrives and is held open.
		assertTrue(d.web.hold(alive).await(20, TimeUnit.SECONDS));
		// The change request is held before OK is clicked, so it cannot finish early.
		CountDownLatch change = d.web.hold(option);
		AlertDialog login = openPassword("login_password");
		enter(login, "office-pw1", "office-pw9", "office-pw9");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(change.await(20, TimeUnit.SECONDS));
		// the watchdog's check ends while the change waits for its answer
		d.web.release(alive);
		// A further alive check arrives while the change still waits.
		assertTrue(d.web.hold(alive).await(20, TimeUnit.SECONDS));
		d.web.release(option);
		// Once its answer is released, the change closes the dialog.
		d.app.waitFor(() -> !login.isShowing());
		// Releases the last held alive check.
		d.web.release(alive);
	}

	@Test
	public void wrongOldPasswordShowsErrorAndKeepsDialog() throws Exception {
		d = new SessionDriver().open("Office PC");
		AlertDialog login = openPassword("login_password");
		// OK is enabled because the entries pass the local checks; only the server refuses the old
		// password.
		assertTrue(enter(login, "wrong-pw", "office-pw9", "office-pw9"));
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView error = login.findViewById(R.id.error_msg1);
		d.app.waitFor(() -> error.getText().length() > 0 && error.isShown());
		assertEquals(login.getContext().getString(R.string.err_option_empty_or_bad_password1), error.getText().toString());
		assertTrue(login.isShowing());
		// The refused change leaves the stored password as it was.
		assertEquals("office-pw1", d.data.computer("Office PC").get("password"));
	}
}
