/*
 * Taps an online computer in the account's list and checks which password its login asks for, and
 * that a desktop password saved through the list's keep-password screen lets the tap connect
 * without asking.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connecting to an online computer of the list, with and without a saved login. */
@RunWith(RobolectricTestRunner.class)
public class ListConnectTest extends SessionTest {
	@Test
	public void withoutSavedLoginAsksMyDesktopPasswordAndRejectsTheLoginPassword() throws Exception {
		d = new SessionDriver();
		App app = d.tapFromList("alice", "alice-pw1", "Office PC");
		assertEquals(0, app.state(R.id.message));
		// The computer's login password is refused here (state 1); only the "my desktop" password
		// is accepted.
		app.type(R.id.complogin_input_password, "office-pw1");
		app.click(R.id.complogin_go_btn);
		app.waitFor(() -> app.state(R.id.message) == 1);
		app.type(R.id.complogin_input_password, "desk-pw1");
		app.click(R.id.complogin_go_btn);
		ConnectionInfo c = app.connected();
		assertEquals("alice", c.username);
		assertEquals("Office PC", c.computerName);
		// The desktop must also open with this connection.
		d.connect().desktop();
	}

	@Test
	public void withSavedLoginConnectsStraightAway() throws Exception {
		d = new SessionDriver();
		d.web.markPaid("alice");
		App app = d.app = App.openList(d.locator, "alice", "alice-pw1");
		// Saves relay-pc's desktop password before the row is tapped.
		app.openKeptPassword("relay-pc");
		app.type(R.id.complogin_input_password, "desk-pw5");
		app.click(R.id.save_btn);
		app.waitFor(() -> app.showing(R.id.computerListScreen));
		boolean[] asked = { false };
		app.tapRow("relay-pc");
		// The flag keeps any moment the password screen was current, since it may flash by before
		// the screen finishes.
		app.waitFor(() -> (asked[0] |= app.current(R.id.comppasswordScreen)) || app.ui.isFinishing());
		assertFalse(asked[0]);
		assertEquals("relay-pc", app.connected().computerName);
	}
}
