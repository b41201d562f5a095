/*
 * Exercises login by computer name: the user and password form, the six-digit authenticator
 * screen, and Stop while a request is pending. findComputer marks the computer paid and waits for
 * an empty form. logIn fills in the form and submits it. app.connected() then yields the
 * ConnectionInfo the app produced. The server's hold and release let a test freeze one request
 * path, so it can act while that request is still open.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StreamStandIn;
import standin.WebStandIn;

/** Log in by computer name, the user/password form, the authenticator code, Stop. */
@RunWith(RobolectricTestRunner.class)
public class ComputerNameLoginTest extends WebTest {
	/**
	 * One single-digit field per position of the code, in the order typeCode fills them.
	 */
	static final int[] DIGITS = { R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4, R.id.digit_5, R.id.digit_6 };

	/** Finds the computer (its membership paid) by name and waits for its login form. */
	private App findComputer(String name) {
		web.markPaid(name);
		App app = App.findComputer(url, name);
		// Message state 0 is the form's first state, the one Stop must restore.
		app.waitFor(() -> app.showing(R.id.comploginScreen) && app.state(R.id.message) == 0);
		return app;
	}

	private static void logIn(App app, String user, String password) {
		app.type(R.id.complogin_input_name, user);
		app.type(R.id.complogin_input_password, password);
		app.click(R.id.complogin_go_btn);
	}

	@Test
	public void computerNameAndPasswordGiveTheStreamAddress() {
		App app = findComputer("Office PC");
		logIn(app, "alice", "office-pw1");
		ConnectionInfo info = app.connected();
		// The stream address and port come from the login answer.
		assertEquals(StreamStandIn.host(), info.userIpAddress);
		assertEquals(StreamStandIn.port(), info.directPort);
		assertEquals("Office PC", info.computerName);
	}

	@Test
	public void wrongComputerPasswordGivesFormError() {
		App app = findComputer("Office PC");
		logIn(app, "alice", "wrong");
		// The form stays on screen with message state 1 instead of connecting.
		app.waitFor(() -> app.showing(R.id.comploginScreen) && app.state(R.id.message) == 1);
	}

	@Test
	public void authenticatorCodeIsChecked() {
		App app = findComputer("secure-pc");
		logIn(app, "alice", "secure-pw4");
		app.waitFor(() -> app.showing(R.id.googleAuthScreen));
		// The code is computed from the shared secret and the current time, just as the server
		// checks it.
		String right = WebStandIn.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis());
		// Adding 500000 modulo 1000000 always gives a different six-digit code. For example,
		// 654321 becomes 154321, and %06d keeps a leading zero, as in 034567.
		typeCode(app, String.format("%06d", (Integer.parseInt(right) + 500000) % 1000000));
		// A wrong code shows the error and clears the last digit field; the loop below checks that
		// every field is empty.
		app.waitFor(() -> app.screen().findViewById(R.id.error_text).getVisibility() == View.VISIBLE
				&& app.text(R.id.digit_6).isEmpty());
		for (int id : DIGITS)
			assertEquals("", app.text(id));
		// The right code is computed again in case time has moved on since the first one.
		typeCode(app, WebStandIn.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis()));
		assertEquals("secure-pc", app.connected().computerName);
	}

	@Test
	public void stopReturnsTheFormToItsFirstState() throws Exception {
		App app = findComputer("Office PC");
		// The latch counts down when the login request reaches the server, which withholds its
		// answer until release.
		CountDownLatch arrived = web.hold("/iServer/html/login.php");
		logIn(app, "alice", "office-pw1");
		assertTrue(arrived.await(20, TimeUnit.SECONDS));
		// Message state 3 is shown while the answer is pending.
		app.waitFor(() -> app.state(R.id.message) == 3);
		app.click(R.id.complogin_stop_btn);
		// Stop ends the request the host has not answered yet
		app.waitFor(() -> app.state(R.id.message) == 0);
		// The held request is released only after Stop has reset the form, so the late answer must
		// not change it.
		web.release("/iServer/html/login.php");
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.complogin_go_btn).getVisibility());
		// Stop leaves the form open and does not finish the screen.
		assertTrue(app.showing(R.id.comploginScreen) && !app.ui.isFinishing());
	}

	/**
	 * Types one character into each of the six fields; the code must be at least six characters
	 * long.
	 */
	private static void typeCode(App app, String code) {
		for (int i = 0; i < 6; i++)
			app.type(DIGITS[i], code.substring(i, i + 1));
		app.waitFor(() -> true);
	}
}
