/*
 * Checks the two places where login data is kept. A password saved for one computer of an
 * account's list goes into one file under the app's "logininfo" directory, and its plain text must
 * not appear in that file. Reopening the computer's password screen fills the password back in and
 * shows the delete button, and deleting after confirming clears both. The fill-in list reached
 * from the login screen shows the saved URL, account name and masked password. fillIn and value
 * find a row by its label and read its value. Deleting the password row empties the password but
 * keeps the name on the login screen.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.nio.file.Files;

/** The password kept for one computer of the list, and the fill-in list of saved logins. */
@RunWith(RobolectricTestRunner.class)
public class SavedLoginTest extends WebTest {
	@Test
	public void rowStoresItsPasswordEncryptedAndDeletesIt() throws Exception {
		web.markPaid("alice");
		App app = App.openList(url, "alice", "alice-pw1");
		app.openKeptPassword("Office PC");
		// With nothing saved yet, the delete button is hidden rather than disabled.
		assertEquals(View.GONE, app.screen().findViewById(R.id.delete_btn).getVisibility());
		app.type(R.id.complogin_input_password, "desk-pw1");
		app.click(R.id.save_btn);
		// Exactly one file is expected for one computer's saved password.
		File[] kept = app.ui.getDir("logininfo", 0).listFiles();
		assertEquals(1, kept.length);
		// This only proves the typed text is not stored as-is in the default charset. It does not
		// test how the file is encoded.
		assertFalse(new String(Files.readAllBytes(kept[0].toPath())).contains("desk-pw1"));

		app.openKeptPassword("Office PC");
		assertEquals("desk-pw1", app.text(R.id.complogin_input_password));
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.delete_btn).getVisibility());
		app.click(R.id.delete_btn);
		// Deleting asks for confirmation, and the latest alert dialog is that question.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.openKeptPassword("Office PC");
		assertEquals("", app.text(R.id.complogin_input_password));
		assertEquals(View.GONE, app.screen().findViewById(R.id.delete_btn).getVisibility());
	}

	/** The fill-in row with this name. */
	static View fillIn(App app, String name) {
		// Rows are matched by the exact text of their item_name label. A missing row fails with an
		// AssertionError that names the label.
		ViewGroup list = app.screen().findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.item_name)).getText().toString().equals(name))
				return list.getChildAt(i);
		throw new AssertionError(name);
	}

	static String value(View row) {
		return ((TextView) row.findViewById(R.id.item_value)).getText().toString();
	}

	@Test
	public void fillInListShowsSavedLoginAndDeleteClearsOne() {
		web.markPaid("alice");
		App first = App.openList(url, "alice", "alice-pw1");
		// The first activity is paused, as leaving the app would, before a second launch reads
		// what was kept.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(first.ui);
		App app = App.launchToLoginScreen();
		assertEquals("alice-pw1", app.text(R.id.login_input_password));
		app.click(R.id.login_auto_btn);
		app.waitFor(() -> app.showing(R.id.fillinListScreen));
		assertEquals(url, value(fillIn(app, "Locator URL")));
		assertEquals("alice", value(fillIn(app, "Account name")));
		View password = fillIn(app, "Account password");
		// The password shows as twelve asterisks, not the nine characters of "alice-pw1", so the
		// mask does not give away its length.
		assertEquals("************", value(password));
		// Deleting takes two taps: minus shows the row's delete button, then del clears the value.
		password.findViewById(R.id.minus_btn).performClick();
		password.findViewById(R.id.del_btn).performClick();
		assertEquals("Not saved", value(password));
		app.click(R.id.close_btn);
		app.waitFor(() -> app.showing(R.id.loginScreen));
		// After closing the list the account name stays, while the deleted password leaves its
		// field empty.
		assertEquals("alice", app.text(R.id.login_input_name));
		assertEquals("", app.text(R.id.login_input_password));
	}
}
