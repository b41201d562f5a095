package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dorlatec.iitgo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import standin.Data;
import standin.WebStandIn;

/** J12-J15: wake up an offline computer, its password, waiting/check now/reset, then connect. */
@RunWith(RobolectricTestRunner.class)
public class WakeUpTest {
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

	@Test
	public void wakeFromListCheckNowThenConnect() {
		web.markPaid("alice");
		App app = loginByAccount(url);
		ListView list = (ListView) app.screen().findViewById(R.id.comp_list_view);
		tapRow(list, "home-pc");
		reach(app, R.id.wakingUp_page);
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.reset_btn).getVisibility());
		app.click(R.id.checknow_btn);
		reach(app, R.id.online_page);
		assertEquals(1, app.state(R.id.computer_or_nick));
		app.click(R.id.connect_btn);
		app.waitFor(() -> app.showing(R.id.comppasswordScreen));
	}

	@Test
	public void wakeFromErrorPageWithPasswordResetThenConnect() {
		web.markPaid("home-pc");
		App app = loginByName("home-pc", url);
		reach(app, R.id.error_page);
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.wakeup_btn).getVisibility());
		app.click(R.id.wakeup_btn);
		reach(app, R.id.wakeupPasswordScreen);
		app.type(R.id.wakeup_password, "wrong-pw");
		app.click(R.id.go_btn);
		app.waitFor(() -> app.state(R.id.message) == 1);
		app.type(R.id.wakeup_password, "wake-pw2");
		app.click(R.id.go_btn);
		reach(app, R.id.wakingUp_page);
		app.click(R.id.reset_btn);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		reach(app, R.id.online_page);
		assertEquals(0, app.state(R.id.computer_or_nick));
		app.click(R.id.connect_btn);
		app.waitFor(() -> app.showing(R.id.comploginScreen));
	}

	/** Logs in as alice through the login and URL screens and waits for the computer list. */
	static App loginByAccount(String url) {
		App app = App.launch();
		app.type(R.id.login_input_name, "alice");
		app.type(R.id.login_input_password, "alice-pw1");
		app.click(R.id.login_go_btn);
		reach(app, R.id.inputUrlScreen);
		app.type(R.id.url, url);
		app.click(R.id.go_btn);
		reach(app, R.id.computerListScreen);
		return app;
	}

	/** Looks a computer up by name through the login and URL screens. */
	static App loginByName(String computer, String url) {
		App app = App.launch();
		app.click(R.id.to_another_mode_btn);
		reach(app, R.id.loginScreen);
		app.type(R.id.login_computer_name, computer);
		app.click(R.id.login_go_btn);
		reach(app, R.id.inputUrlScreen);
		app.type(R.id.url, url);
		app.click(R.id.go_btn);
		return app;
	}

	/** Waits for the screen, then lets its state and entry animation run. */
	static void reach(App app, int screenId) {
		app.waitFor(() -> app.showing(screenId));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	static void tapRow(ListView list, String nickname) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ComputerState) list.getAdapter().getItem(i)).getNickname().equals(nickname)) {
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		}
		fail(nickname + " not listed");
	}
}
