/*
 * Walks the error page shown for an offline computer: Cancel back to login and Retry once it is
 * on, Wake up from the list, and Wake up refused for a computer that disallows it.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The error page's Retry, Wake up and Cancel. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPageTest extends WebTest {
	@Test
	public void cancelThenRetryOnceTheComputerIsOn() {
		web.markPaid("home-pc");
		App app = App.findComputer(url, "home-pc");
		// home-pc starts offline, so finding it shows the error page rather than the login form.
		app.waitFor(() -> app.showing(R.id.error_page));
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.retry_btn).getVisibility());
		app.click(R.id.cancel_btn);
		app.waitFor(() -> app.showing(R.id.loginScreen));
		// Cancel returns to the login screen in its first state.
		assertEquals(0, app.state(R.id.login_text));
		app.click(R.id.login_go_btn);
		app.waitFor(() -> app.showing(R.id.error_page));
		// The computer is switched on only after the second error page, so only Retry can reach
		// the login form.
		data.computer("home-pc").put("online", "yes");
		app.click(R.id.retry_btn);
		app.waitFor(() -> app.showing(R.id.comploginScreen));
	}

	@Test
	public void wakeUpFromTheListsErrorPage() {
		web.markPaid("alice");
		App app = App.openList(url, "alice", "alice-pw1");
		// Office PC goes offline after the list loaded, so its row still looks online and the tap
		// finds it off.
		data.computer("Office PC").put("online", "no");
		app.tapRow("Office PC");
		app.waitFor(() -> app.showing(R.id.error_page));
		app.click(R.id.wakeup_btn);
		app.waitFor(() -> app.showing(R.id.wakingUp_page));
		// The "check now" button is enabled on the waking-up page.
		assertEquals(true, app.screen().findViewById(R.id.checknow_btn).isEnabled());
	}

	@Test
	public void wakeUpRefusedForAComputerThatDoesNotAllowIt() {
		App app = App.findComputer(url, "lab-pc");
		app.waitFor(() -> app.showing(R.id.error_page));
		app.click(R.id.wakeup_btn);
		// A refused wake-up stays on the error page and only shows this toast.
		assertEquals("Failed to wakeup", ShadowToast.getTextOfLatestToast());
	}
}
