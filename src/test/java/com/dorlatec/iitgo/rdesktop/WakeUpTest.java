/*
 * Two Robolectric tests drive the app through its App helper against the web server WebTest starts
 * for each test. One wakes a computer from the account list and presses check now; the other wakes
 * one from the error page after a rejected wake password and confirms a reset. Each ends on a
 * connect screen.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Wake up an offline computer, its password, waiting/check now/reset, then connect. */
@RunWith(RobolectricTestRunner.class)
public class WakeUpTest extends WebTest {
	@Test
	public void wakeFromListCheckNowThenConnect() {
		web.markPaid("alice");
		App app = App.openList(url, "alice", "alice-pw1");
		app.tapRow("home-pc");
		app.waitFor(() -> app.showing(R.id.wakingUp_page));
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.reset_btn).getVisibility());
		app.click(R.id.checknow_btn);
		app.waitFor(() -> app.showing(R.id.online_page));
		// After check now, computer_or_nick is expected to be 1, while the reset path in the
		// second test expects 0, and the two reach different connect screens.
		assertEquals(1, app.state(R.id.computer_or_nick));
		app.click(R.id.connect_btn);
		app.waitFor(() -> app.showing(R.id.comppasswordScreen));
	}

	@Test
	public void wakeFromErrorPageWithPasswordResetThenConnect() {
		web.markPaid("home-pc");
		App app = App.findComputer(url, "home-pc");
		app.waitFor(() -> app.showing(R.id.error_page));
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.wakeup_btn).getVisibility());
		app.click(R.id.wakeup_btn);
		app.waitFor(() -> app.showing(R.id.wakeupPasswordScreen));
		app.type(R.id.wakeup_password, "wrong-pw");
		app.click(R.id.go_btn);
		// After the wrong password the test waits for the message state to turn 1, not for a page
		// change, because the retry below types into the same wakeup_password field.
		app.waitFor(() -> app.state(R.id.message) == 1);
		app.type(R.id.wakeup_password, "wake-pw2");
		app.click(R.id.go_btn);
		app.waitFor(() -> app.showing(R.id.wakingUp_page));
		app.click(R.id.reset_btn);
		// Reset asks for confirmation first, so the test presses the positive button of the newest
		// dialog to go on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> app.showing(R.id.online_page));
		assertEquals(0, app.state(R.id.computer_or_nick));
		app.click(R.id.connect_btn);
		app.waitFor(() -> app.showing(R.id.comploginScreen));
	}
}
