package com.dorlatec.iitgo.rdesktop;

import static com.dorlatec.iitgo.rdesktop.WakeUpTest.reach;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.dorlatec.iitgo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Data;
import standin.WebStandIn;

/** J20: the error page's Retry, Wake up and Cancel. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPageTest {
	Data data;
	WebStandIn web;
	String url;

	@Before
	public void startWeb() throws Exception {
		System.setProperty("standin.web.port", "0");
		data = Data.load(new File("stubs/standin/data.txt"));
		web = new WebStandIn(data);
		url = web.start();
	}

	@After
	public void stopWeb() {
		web.stop();
	}

	@Test
	public void cancelThenRetryOnceTheComputerIsOn() {
		web.markPaid("home-pc");
		App app = WakeUpTest.loginByName("home-pc", url);
		reach(app, R.id.error_page);
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.retry_btn).getVisibility());
		app.click(R.id.cancel_btn);
		reach(app, R.id.loginScreen);
		assertEquals(0, app.state(R.id.login_text));
		app.click(R.id.login_go_btn);
		reach(app, R.id.error_page);
		data.computer("home-pc").put("online", "yes");
		app.click(R.id.retry_btn);
		app.waitFor(() -> app.showing(R.id.comploginScreen));
	}

	@Test
	public void wakeUpFromTheListsErrorPage() {
		web.markPaid("alice");
		App app = WakeUpTest.loginByAccount(url);
		data.computer("Office PC").put("online", "no");
		ListView list = (ListView) app.screen().findViewById(R.id.comp_list_view);
		WakeUpTest.tapRow(list, "Office PC");
		reach(app, R.id.error_page);
		app.click(R.id.wakeup_btn);
		reach(app, R.id.wakingUp_page);
		assertEquals(true, app.screen().findViewById(R.id.checknow_btn).isEnabled());
	}

	@Test
	public void wakeUpRefusedForAComputerThatDoesNotAllowIt() {
		App app = WakeUpTest.loginByName("lab-pc", url);
		reach(app, R.id.error_page);
		app.click(R.id.wakeup_btn);
		assertEquals("Failed to wakeup", ShadowToast.getTextOfLatestToast());
	}
}
