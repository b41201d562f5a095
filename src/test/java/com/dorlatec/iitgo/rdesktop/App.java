package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app as a device would: the launcher, then the UIScreens it starts for a result. */
final class App {
	final rdesktop launcher;
	final UIScreens ui;

	/** An app whose UIScreens is already running; launcher is null where no launcher started it. */
	App(rdesktop launcher, UIScreens ui) {
		this.launcher = launcher;
		this.ui = ui;
	}

	/** Starts the launcher activity and the login activity it asks for. */
	static App launch() {
		return launch(null);
	}

	/** Starts the launcher activity with this intent and the login activity it asks for. */
	static App launch(Intent intent) {
		rdesktop launcher = Robolectric.buildActivity(rdesktop.class, intent).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
		UIScreens ui = Robolectric.buildActivity(UIScreens.class, next).setup().get();
		App app = new App(launcher, ui);
		app.waitFor(() -> app.screen() != null);
		return app;
	}

	/** Launches and waits for the login screen. */
	static App launchToLoginScreen() {
		App app = launch();
		app.waitFor(() -> app.showing(R.id.loginScreen));
		return app;
	}

	/** Logs in by account through the login and URL screens, giving this locator URL; returns after its Go. */
	static App loginByAccount(String url, String account, String password) {
		App app = launchToLoginScreen();
		app.type(R.id.login_input_name, account);
		app.type(R.id.login_input_password, password);
		app.click(R.id.login_go_btn);
		app.enterUrl(url);
		return app;
	}

	/** Logs in by account and waits until the computer list shows its rows. */
	static App openList(String url, String account, String password) {
		App app = loginByAccount(url, account, password);
		app.waitFor(() -> app.showing(R.id.computerListScreen) && !app.names().isEmpty());
		return app;
	}

	/** Switches the login screen to computer names and looks this one up at the locator URL; returns after its Go. */
	static App findComputer(String url, String computer) {
		App app = launchToLoginScreen();
		app.click(R.id.to_another_mode_btn);
		app.waitFor(() -> app.showing(R.id.loginScreen) && app.state(R.id.login_input) == 1);
		app.type(R.id.login_computer_name, computer);
		app.click(R.id.login_go_btn);
		app.enterUrl(url);
		return app;
	}

	/** Waits for the URL screen, types the locator URL and presses Go. */
	void enterUrl(String url) {
		waitFor(() -> showing(R.id.inputUrlScreen));
		type(R.id.url, url);
		click(R.id.go_btn);
	}

	/** Runs the main looper until the condition holds (the app's workers run meanwhile). */
	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 40000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Types text into a field of the current screen. */
	void type(int fieldId, String text) {
		((TextView) screen().findViewById(fieldId)).setText(text);
	}

	/** The text of a view of the current screen. */
	String text(int viewId) {
		return ((TextView) screen().findViewById(viewId)).getText().toString();
	}

	/** Presses a control of the current screen, on the UI thread as a touch would. */
	void click(int viewId) {
		screen().findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	Screen screen() {
		return ui.mainAnimator == null ? null : ui.mainAnimator.getDisplayedChild();
	}

	/** The screen is the current one; MainAnimator makes it so before it posts the change of view. */
	boolean current(int screenId) {
		return screen() == Screen.findById(ui, screenId);
	}

	/** The screen is current and its view, with its state, is on display. */
	boolean showing(int screenId) {
		return current(screenId) && screen().getView() != null && screen().getView().getParent() == ui.mainAnimator;
	}

	/** The displayed child of a ViewAnimator of the current screen. */
	int state(int animatorId) {
		return ((ViewAnimator) screen().findViewById(animatorId)).getDisplayedChild();
	}

	/** The nicknames on the computer list's rows as shown, top to bottom. */
	List<String> names() {
		ListView list = screen().findViewById(R.id.comp_list_view);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.nickname)).getText().toString());
		return names;
	}

	/** Opens the kept-password screen from this computer's row of the list. */
	void openKeptPassword(String computer) {
		waitFor(() -> showing(R.id.computerListScreen));
		ListView list = screen().findViewById(R.id.comp_list_view);
		list.getChildAt(names().indexOf(computer)).findViewById(R.id.login_info).performClick();
		waitFor(() -> showing(R.id.loginInfoScreen));
	}

	/** Taps the computer list's row of this computer. */
	void tapRow(String name) {
		ListView list = screen().findViewById(R.id.comp_list_view);
		int i = names().indexOf(name);
		assertTrue(name + " not listed", i >= 0);
		list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
	}

	/** Taps the row with this text in the current screen's radio group. */
	void tapOption(String text) {
		ViewGroup group = screen().findViewById(R.id.radio_group);
		for (int i = 0; i < group.getChildCount(); i++)
			if (text.equals(((TextView) group.getChildAt(i).findViewById(R.id.text)).getText().toString()))
				group.getChildAt(i).performClick();
	}

	/** The host connection the login activity hands back with RESULT_OK. */
	ConnectionInfo connected() {
		waitFor(() -> ui.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ui).getResultCode());
		RetState state = shadowOf(ui).getResultIntent().getParcelableExtra("com.dorlatec.retState");
		return state.connectionInfo;
	}
}
