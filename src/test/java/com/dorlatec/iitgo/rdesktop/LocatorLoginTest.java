package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Data;
import standin.WebStandIn;

/** J2, J3, J23, J24: the locator URL, account login, membership page and account logout. */
@RunWith(RobolectricTestRunner.class)
public class LocatorLoginTest {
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

	/** Types account and password and presses Go: with no locator URL stored, the URL screen opens. */
	private static App urlScreen(String account, String password) {
		App app = App.launch();
		app.waitFor(() -> app.showing(R.id.loginScreen));
		app.type(R.id.login_input_name, account);
		app.type(R.id.login_input_password, password);
		app.click(R.id.login_go_btn);
		app.waitFor(() -> app.showing(R.id.inputUrlScreen));
		return app;
	}

	private App accountLogin(String account, String password) {
		App app = urlScreen(account, password);
		app.type(R.id.url, url);
		app.click(R.id.go_btn);
		return app;
	}

	@Test
	public void locatorUrlIsCheckedAndKept() {
		App app = urlScreen("alice", "alice-pw1");
		app.type(R.id.url, url + "iServer/html/");
		app.click(R.id.go_btn);
		app.waitFor(() -> app.showing(R.id.error_page));
		assertTrue(((TextView) app.screen().findViewById(R.id.not_found_text)).getText().toString().contains(url + "iServer/html/"));
		app.click(R.id.cancel_btn);
		app.waitFor(() -> app.showing(R.id.inputUrlScreen));
		app.type(R.id.url, url.substring("https://".length()));
		app.click(R.id.go_btn);
		app.waitFor(() -> app.showing(R.id.membership_status_screen));
		assertEquals(url, app.ui.prefs_url);
	}

	@Test
	public void accountLoginShowsItsComputers() {
		web.markPaid("alice");
		App app = accountLogin("alice", "alice-pw1");
		app.waitFor(() -> app.showing(R.id.computerListScreen));
		assertEquals(Set.of("Office PC", "home-pc", "lab-pc", "relay-pc", "secure-pc"), names(app));
	}

	@Test
	public void wrongAccountPasswordGivesLoginError() {
		web.markPaid("alice");
		App app = accountLogin("alice", "wrong");
		app.waitFor(() -> app.showing(R.id.loginScreen) && app.state(R.id.login_text) == 2);
	}

	@Test
	public void expiredMembershipShowsStatusPage() {
		App app = accountLogin("alice", "alice-pw1");
		app.waitFor(() -> app.showing(R.id.membership_status_screen));
		app.click(R.id.continue_btn);
		app.waitFor(() -> app.showing(R.id.loginScreen) && app.state(R.id.login_text) == 0);
		assertNull(prefsSession());
	}

	@Test
	public void logoutEndsTheAccountSession() throws Exception {
		web.markPaid("alice");
		App app = accountLogin("alice", "alice-pw1");
		app.waitFor(() -> app.showing(R.id.computerListScreen));
		String cookie = prefsSession();
		assertEquals("0", listAnswer(cookie));
		app.click(R.id.logout_btn);
		app.waitFor(() -> app.showing(R.id.loginScreen));
		assertNull(prefsSession());
		assertEquals("1", listAnswer(cookie));
	}

	/** X-IIT-Return of the computer list page asked with this session cookie. */
	private String listAnswer(String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "premium/comps_xml.php3").openConnection();
		c.setRequestProperty("Cookie", cookie);
		c.getInputStream().close();
		return c.getHeaderField("X-IIT-Return");
	}

	private static String prefsSession() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs_sessionids", Context.MODE_PRIVATE)
				.getString("prefs_server_session_id", null);
	}

	private static Set<String> names(App app) {
		ListView list = app.screen().findViewById(R.id.comp_list_view);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ComputerState) list.getAdapter().getItem(i)).getNickname());
		return names;
	}
}
