package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8, J9: connecting to an online computer of the list, with and without a saved login. */
@RunWith(RobolectricTestRunner.class)
public class ListConnectTest extends WebTest {
	@Test
	public void withoutSavedLoginAsksMyDesktopPasswordAndRejectsWrongOne() {
		web.markPaid("alice");
		App app = App.openList(url, "alice", "alice-pw1");
		app.tapRow("Office PC");
		app.waitFor(() -> app.showing(R.id.comppasswordScreen));
		assertEquals(0, app.state(R.id.message));
		app.type(R.id.complogin_input_password, "not-it");
		app.click(R.id.complogin_go_btn);
		app.waitFor(() -> app.state(R.id.message) == 1);
		app.type(R.id.complogin_input_password, "office-pw1");
		app.click(R.id.complogin_go_btn);
		ConnectionInfo c = app.connected();
		assertEquals("alice", c.username);
		assertEquals("Office PC", c.computerName);
	}

	@Test
	public void withSavedLoginConnectsStraightAway() {
		web.markPaid("alice");
		App app = App.openList(url, "alice", "alice-pw1");
		app.openKeptPassword("relay-pc");
		app.type(R.id.complogin_input_password, "relay-pw5");
		app.click(R.id.save_btn);
		app.waitFor(() -> app.showing(R.id.computerListScreen));
		boolean[] asked = { false };
		app.tapRow("relay-pc");
		app.waitFor(() -> (asked[0] |= app.current(R.id.comppasswordScreen)) || app.ui.isFinishing());
		assertFalse(asked[0]);
		assertEquals("relay-pc", app.connected().computerName);
	}
}
