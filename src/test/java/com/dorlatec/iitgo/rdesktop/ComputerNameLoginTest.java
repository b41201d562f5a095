package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Data;
import standin.StreamStandIn;
import standin.WebStandIn;

/** J4, J5, J6, J25: log in by computer name, the user/password form, the authenticator code, Stop. */
@RunWith(RobolectricTestRunner.class)
public class ComputerNameLoginTest {
	static final int[] DIGITS = { R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4, R.id.digit_5, R.id.digit_6 };
	WebStandIn web;
	String url;

	@Before
	public void startWeb() throws Exception {
		System.setProperty("standin.web.port", "0");
		web = new WebStandIn(Data.load(new File("stubs/standin/data.txt")));
		url = web.start();
	}

	@After
	public void stopWeb() {
		web.stop();
	}

	/** Finds the computer by name (locator URL given on the URL screen) and waits for its login form. */
	private App findComputer(String name) {
		web.markPaid(name);
		App app = App.launch();
		app.waitFor(() -> app.showing(R.id.loginScreen));
		app.click(R.id.to_another_mode_btn);
		app.waitFor(() -> app.state(R.id.login_input) == 1);
		app.type(R.id.login_computer_name, name);
		app.click(R.id.login_go_btn);
		app.waitFor(() -> app.showing(R.id.inputUrlScreen));
		app.type(R.id.url, url);
		app.click(R.id.go_btn);
		app.waitFor(() -> app.showing(R.id.comploginScreen) && app.state(R.id.message) == 0);
		return app;
	}

	private static void logIn(App app, String user, String password) {
		app.type(R.id.complogin_input_name, user);
		app.type(R.id.complogin_input_password, password);
		app.click(R.id.complogin_go_btn);
	}

	private static ConnectionInfo result(App app) {
		app.waitFor(() -> app.ui.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(app.ui).getResultCode());
		RetState state = shadowOf(app.ui).getResultIntent().getParcelableExtra("com.dorlatec.retState");
		return state.connectionInfo;
	}

	@Test
	public void computerNameAndPasswordGiveTheStreamAddress() {
		App app = findComputer("Office PC");
		logIn(app, "alice", "office-pw1");
		ConnectionInfo info = result(app);
		assertEquals(StreamStandIn.host(), info.userIpAddress);
		assertEquals(StreamStandIn.port(), info.directPort);
		assertEquals("Office PC", info.computerName);
	}

	@Test
	public void wrongComputerPasswordGivesFormError() {
		App app = findComputer("Office PC");
		logIn(app, "alice", "wrong");
		app.waitFor(() -> app.showing(R.id.comploginScreen) && app.state(R.id.message) == 1);
	}

	@Test
	public void authenticatorCodeIsChecked() {
		App app = findComputer("secure-pc");
		logIn(app, "alice", "secure-pw4");
		app.waitFor(() -> app.showing(R.id.googleAuthScreen));
		String right = WebStandIn.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis());
		typeCode(app, String.format("%06d", (Integer.parseInt(right) + 500000) % 1000000));
		app.waitFor(() -> app.screen().findViewById(R.id.error_text).getVisibility() == View.VISIBLE
				&& ((TextView) app.screen().findViewById(R.id.digit_6)).length() == 0);
		for (int id : DIGITS)
			assertEquals(0, ((TextView) app.screen().findViewById(id)).length());
		typeCode(app, WebStandIn.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis()));
		assertEquals("secure-pc", result(app).computerName);
	}

	@Test
	public void stopReturnsTheFormToItsFirstState() throws Exception {
		App app = findComputer("Office PC");
		CountDownLatch arrived = web.hold("/iServer/html/login.php");
		logIn(app, "alice", "office-pw1");
		assertTrue(arrived.await(20, TimeUnit.SECONDS));
		app.waitFor(() -> app.state(R.id.message) == 3);
		app.click(R.id.complogin_stop_btn);
		web.release("/iServer/html/login.php");
		app.waitFor(() -> app.state(R.id.message) == 0);
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.complogin_go_btn).getVisibility());
		assertTrue(app.showing(R.id.comploginScreen) && !app.ui.isFinishing());
	}

	private static void typeCode(App app, String code) {
		for (int i = 0; i < 6; i++)
			app.type(DIGITS[i], code.substring(i, i + 1));
		app.waitFor(() -> true);
	}
}
