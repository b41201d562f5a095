/*
 * Drives a paid account's computer list through its sort chooser, group filter, pull-down and
 * refresh button, and checks the exact order of row names after each step. Between steps the
 * server's data changes online states, so each new order shows that the list was fetched again
 * while the chosen sort and filter stayed in force.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The computer list of an account, sorted, filtered by group and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class ComputerListTest extends WebTest {
	/** Opens a chooser from the list and taps its row with this text. */
	private static void choose(App app, int button, String option) {
		// The chooser counts as open once the list screen is no longer current, and only then is
		// its row tapped.
		app.click(button);
		app.waitFor(() -> !app.current(R.id.computerListScreen));
		app.tapOption(option);
	}

	private static void waitForRows(App app, String... names) {
		// Names are compared in order, so the right set in the wrong order keeps waiting.
		app.waitFor(() -> app.showing(R.id.computerListScreen) && app.names().equals(List.of(names)));
	}

	@Test
	public void listSortsFiltersAndRefreshes() {
		web.markPaid("alice");
		App app = App.openList(url, "alice", "alice-pw1");
		// Names are sorted with case ignored, so "Office PC" falls between "lab-pc" and
		// "relay-pc".
		waitForRows(app, "home-pc", "lab-pc", "Office PC", "relay-pc", "secure-pc");
		choose(app, R.id.sort_btn, "Nickname Z to A");
		waitForRows(app, "secure-pc", "relay-pc", "Office PC", "lab-pc", "home-pc");
		choose(app, R.id.sort_btn, "Online first");
		// Office PC, relay-pc and secure-pc are online; each group keeps the name order.
		waitForRows(app, "Office PC", "relay-pc", "secure-pc", "home-pc", "lab-pc");

		data.computer("home-pc").put("online", "yes");
		data.computer("secure-pc").put("online", "no");
		ListView list = app.screen().findViewById(R.id.comp_list_view);
		long t = SystemClock.uptimeMillis();
		// A drag of 100 density-independent pixels, converted to pixels and made in two moves from
		// y 5 down to y 5 + pull.
		float pull = 100 * list.getResources().getDisplayMetrics().density;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 5 + pull / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 5 + pull, 0));
		// home-pc is now online and secure-pc offline, so Online first gives home-pc, Office PC,
		// relay-pc, then lab-pc, secure-pc.
		waitForRows(app, "home-pc", "Office PC", "relay-pc", "lab-pc", "secure-pc");

		choose(app, R.id.sort_btn, "Offline first");
		waitForRows(app, "lab-pc", "secure-pc", "home-pc", "Office PC", "relay-pc");
		assertEquals("Sort: Offline", app.text(R.id.sort_btn));
		choose(app, R.id.filter_btn, "Lab B");
		waitForRows(app, "lab-pc", "secure-pc");
		assertEquals("Lab B", app.text(R.id.filter_btn));

		data.computer("lab-pc").put("online", "yes");
		app.click(R.id.refresh_btn);
		// Refresh keeps both Offline first and Lab B, so lab-pc, now online, drops behind
		// secure-pc.
		waitForRows(app, "secure-pc", "lab-pc");
	}
}
