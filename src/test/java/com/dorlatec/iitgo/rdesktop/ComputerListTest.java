package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.Data;
import standin.WebStandIn;

/** J7: the computer list of an account, sorted, filtered by group and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class ComputerListTest {
	Data data = Data.load(new File("stubs/standin/data.txt"));
	WebStandIn web;
	String url;

	@Before
	public void startWeb() throws Exception {
		web = web(data);
		url = web.start();
	}

	/** A web stand-in on a free port, alice's membership paid. */
	static WebStandIn web(Data data) {
		System.setProperty("standin.web.port", "0");
		WebStandIn web = new WebStandIn(data);
		web.markPaid("alice");
		return web;
	}

	@After
	public void stopWeb() {
		web.stop();
	}

	/** Logs in by account through the login and URL screens and waits for the computer list. */
	static App openList(String url, String account, String password) {
		App app = App.launch();
		app.type(R.id.login_input_name, account);
		app.type(R.id.login_input_password, password);
		app.click(R.id.login_go_btn);
		app.waitFor(() -> app.showing(R.id.inputUrlScreen));
		app.type(R.id.url, url);
		app.click(R.id.go_btn);
		app.waitFor(() -> app.showing(R.id.computerListScreen) && !rows(app).isEmpty());
		return app;
	}

	/** The nicknames on the list's rows as shown, top to bottom. */
	static List<String> rows(App app) {
		ListView list = app.screen().findViewById(R.id.comp_list_view);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.nickname)).getText().toString());
		return names;
	}

	/** Opens a chooser from the list and taps its row with this text. */
	static void choose(App app, int button, String option) {
		app.click(button);
		app.waitFor(() -> !app.showing(R.id.computerListScreen));
		ViewGroup group = app.screen().findViewById(R.id.radio_group);
		for (int i = 0; i < group.getChildCount(); i++)
			if (((TextView) group.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(option))
				group.getChildAt(i).performClick();
	}

	/** The row of this computer as shown. */
	static View row(App app, String name) {
		ListView list = app.screen().findViewById(R.id.comp_list_view);
		return list.getChildAt(rows(app).indexOf(name));
	}

	/** Taps the row of this computer. */
	static void tapRow(App app, String name) {
		ListView list = app.screen().findViewById(R.id.comp_list_view);
		int i = rows(app).indexOf(name);
		list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
	}

	void waitForRows(App app, String... names) {
		app.waitFor(() -> app.showing(R.id.computerListScreen) && rows(app).equals(List.of(names)));
	}

	@Test
	public void listSortsFiltersAndRefreshes() {
		App app = openList(url, "alice", "alice-pw1");
		waitForRows(app, "home-pc", "lab-pc", "Office PC", "relay-pc", "secure-pc");
		choose(app, R.id.sort_btn, "Nickname Z to A");
		waitForRows(app, "secure-pc", "relay-pc", "Office PC", "lab-pc", "home-pc");
		choose(app, R.id.sort_btn, "Online first");
		waitForRows(app, "Office PC", "relay-pc", "secure-pc", "home-pc", "lab-pc");

		data.computer("home-pc").put("online", "yes");
		data.computer("secure-pc").put("online", "no");
		ListView list = app.screen().findViewById(R.id.comp_list_view);
		long t = SystemClock.uptimeMillis();
		float pull = 100 * list.getResources().getDisplayMetrics().density;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 5 + pull / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 5 + pull, 0));
		waitForRows(app, "home-pc", "Office PC", "relay-pc", "lab-pc", "secure-pc");

		choose(app, R.id.sort_btn, "Offline first");
		waitForRows(app, "lab-pc", "secure-pc", "home-pc", "Office PC", "relay-pc");
		assertEquals("Sort: Offline", ((TextView) app.screen().findViewById(R.id.sort_btn)).getText().toString());
		choose(app, R.id.filter_btn, "Lab B");
		waitForRows(app, "lab-pc", "secure-pc");
		assertEquals("Lab B", ((TextView) app.screen().findViewById(R.id.filter_btn)).getText().toString());

		data.computer("lab-pc").put("online", "yes");
		app.click(R.id.refresh_btn);
		waitForRows(app, "secure-pc", "lab-pc");
	}
}
