package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.Data;
import standin.WebStandIn;

/** J8, J9: connecting to an online computer of the list, with and without a saved login. */
@RunWith(RobolectricTestRunner.class)
public class ListConnectTest {
	WebStandIn web;
	String url;

	@Before
	public void startWeb() throws Exception {
		web = ComputerListTest.web(Data.load(new File("stubs/standin/data.txt")));
		url = web.start();
	}

	@After
	public void stopWeb() {
		web.stop();
	}

	/** The host connection the login activity hands back with RESULT_OK. */
	static ConnectionInfo connected(App app) {
		app.waitFor(() -> app.ui.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(app.ui).getResultCode());
		RetState r = shadowOf(app.ui).getResultIntent().getParcelableExtra("com.dorlatec.retState");
		return r.connectionInfo;
	}

	@Test
	public void withoutSavedLoginAsksMyDesktopPasswordAndRejectsWrongOne() {
		App app = ComputerListTest.openList(url, "alice", "alice-pw1");
		ComputerListTest.tapRow(app, "Office PC");
		app.waitFor(() -> app.showing(R.id.comppasswordScreen));
		assertEquals(0, app.state(R.id.message));
		app.type(R.id.complogin_input_password, "not-it");
		app.click(R.id.complogin_go_btn);
		app.waitFor(() -> app.state(R.id.message) == 1);
		app.type(R.id.complogin_input_password, "office-pw1");
		app.click(R.id.complogin_go_btn);
		ConnectionInfo c = connected(app);
		assertEquals("alice", c.username);
		assertEquals("Office PC", c.computerName);
	}

	@Test
	public void withSavedLoginConnectsStraightAway() {
		App app = ComputerListTest.openList(url, "alice", "alice-pw1");
		ComputerListTest.row(app, "relay-pc").findViewById(R.id.login_info).performClick();
		app.waitFor(() -> app.showing(R.id.loginInfoScreen));
		app.type(R.id.complogin_input_password, "relay-pw5");
		app.click(R.id.save_btn);
		app.waitFor(() -> app.showing(R.id.computerListScreen));
		boolean[] asked = { false };
		ComputerListTest.tapRow(app, "relay-pc");
		app.waitFor(() -> (asked[0] |= app.showing(R.id.comppasswordScreen)) || app.ui.isFinishing());
		assertFalse(asked[0]);
		assertEquals("relay-pc", connected(app).computerName);
	}
}
