/*
 * Checks the locator URL the user types, account login with good and wrong passwords, the
 * membership page of an unpaid account, and logout. Logout is checked through the stored session
 * cookie, which is replayed against the computer-list page before and after.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorlatec.iitgo.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The locator URL, account login, membership page and account logout. */
@RunWith(RobolectricTestRunner.class)
public class LocatorLoginTest extends WebTest {
	@Test
	public void locatorUrlIsCheckedAndKept() {
		// A locator URL with a path is refused, and the error text quotes it.
		App app = App.loginByAccount(url + "iServer/html/", "alice", "alice-pw1");
		app.waitFor(() -> app.showing(R.id.error_page));
		assertTrue(app.text(R.id.not_found_text).contains(url + "iServer/html/"));
		app.click(R.id.cancel_btn);
		// The URL is entered without its scheme and is kept in prefs_url as the full https URL.
		app.enterUrl(url.substring("https://".length()));
		app.waitFor(() -> app.showing(R.id.membership_status_screen));
		assertEquals(url, app.ui.prefs_url);
	}

	@Test
	public void accountLoginShowsItsComputers() {
		web.markPaid("alice");
		App app = App.openList(url, "alice", "alice-pw1");
		// Compared as a set, since the list's order is tested elsewhere.
		assertEquals(Set.of("Office PC", "home-pc", "lab-pc", "relay-pc", "secure-pc"), new HashSet<>(app.names()));
	}

	@Test
	public void wrongAccountPasswordGivesLoginError() {
		web.markPaid("alice");
		App app = App.loginByAccount(url, "alice", "wrong");
		// Login state 2 is the wrong-password state.
		app.waitFor(() -> app.showing(R.id.loginScreen) && app.state(R.id.login_text) == 2);
	}

	@Test
	public void expiredMembershipShowsStatusPage() {
		// No markPaid, so the membership counts as expired and the status page appears.
		App app = App.loginByAccount(url, "alice", "alice-pw1");
		app.waitFor(() -> app.showing(R.id.membership_status_screen));
		app.click(R.id.continue_btn);
		app.waitFor(() -> app.showing(R.id.loginScreen) && app.state(R.id.login_text) == 0);
		// Leaving the status page stores no account session.
		assertNull(prefsSession());
	}

	@Test
	public void logoutEndsTheAccountSession() throws Exception {
		web.markPaid("alice");
		App app = App.openList(url, "alice", "alice-pw1");
		String cookie = prefsSession();
		// The server answers "0" while the session is alive and "1" once logout has ended it.
		assertEquals("0", listAnswer(cookie));
		app.click(R.id.logout_btn);
		app.waitFor(() -> app.showing(R.id.loginScreen));
		assertNull(prefsSession());
		assertEquals("1", listAnswer(cookie));
		// a logout with no account session stored sends nothing
		new SessionManager.WebLogin(app.ui).logoutSession();
	}

	/** X-IIT-Return of the computer list page asked with this session cookie. */
	private String listAnswer(String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "premium/comps_xml.php3").openConnection();
		c.setRequestProperty("Cookie", cookie);
		// Reading and closing the body completes the request, so the header can be read.
		c.getInputStream().close();
		return c.getHeaderField("X-IIT-Return");
	}

	private static String prefsSession() {
		// Returns null when no session id is stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs_sessionids", Context.MODE_PRIVATE)
				.getString("prefs_server_session_id", null);
	}
}
