package com.dorlatec.iitgo.rdesktop;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

/** J33 the timeout warning and the host ending the session; J34 disconnect back to the computer list. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {
	SessionDriver d;

	@After
	public void tearDown() {
		System.clearProperty("standin.session.timeout");
		if (d != null)
			d.stop();
	}

	/** Waits for the message box saying this string and presses one of its buttons. */
	private void answer(int message, int button) {
		String text = d.app.launcher.getString(message);
		AlertDialog[] box = new AlertDialog[1];
		d.app.waitFor(() -> (box[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && box[0].isShowing()
				&& text.equals(((TextView) box[0].findViewById(android.R.id.message)).getText().toString()));
		box[0].getButton(button).performClick();
	}

	private void waitForSessionEnd() {
		d.app.waitFor(() -> d.host.closed() && d.app.launcher.isFinishing());
	}

	@Test
	public void timeoutWarningYesKeepsSessionNoEndsIt() throws Exception {
		d = new SessionDriver().open("Office PC");
		int moves = d.host.pointerEvents().size();
		d.host.sessionEvent(4);
		answer(R.string.err_timeout_warning, BUTTON_POSITIVE);
		d.app.waitFor(() -> d.host.pointerEvents().size() > moves);
		assertFalse(d.host.closed() || d.app.launcher.isFinishing());
		d.host.sessionEvent(4);
		answer(R.string.err_timeout_warning, BUTTON_NEGATIVE);
		waitForSessionEnd();
	}

	@Test
	public void hostEndsSessionByMessage() throws Exception {
		d = new SessionDriver().open("Office PC");
		d.host.sessionEvent(7);
		answer(R.string.err_session_terminated, BUTTON_POSITIVE);
		waitForSessionEnd();
	}

	@Test
	public void hostEndsSessionBySessionAlive() throws Exception {
		System.setProperty("standin.session.timeout", "1");
		d = new SessionDriver().open("Office PC");
		d.web.endSession("Office PC");
		answer(R.string.err_session_expired, BUTTON_POSITIVE);
		waitForSessionEnd();
	}

	@Test
	public void disconnectReturnsToAccountsComputerList() throws Exception {
		d = new SessionDriver();
		openFromList("alice", "alice-pw1", "Office PC");
		d.app.launcher.onBackPressed();
		waitForSessionEnd();
		Intent bg;
		do
			bg = shadowOf(d.app.launcher).getNextStartedActivity();
		while (!bg.getComponent().getClassName().equals(BackgroundActivity.class.getName()));
		// on a device BackgroundActivity, in its own process, starts rdesktop again with these extras
		Intent restart = new Intent(d.app.launcher, rdesktop.class)
				.putExtra("com.dorlatec.saveAccount", (Parcelable) bg.getParcelableExtra("com.dorlatec.saveAccount"))
				.putExtra("com.dorlatec.accountSettings", (Parcelable) bg.getParcelableExtra("com.dorlatec.accountSettings"));
		rdesktop again = Robolectric.buildActivity(rdesktop.class, restart).setup().get();
		UIScreens ui = Robolectric.buildActivity(UIScreens.class, shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
		d.app.waitFor(() -> ui.mainAnimator.getDisplayedChild() == Screen.findById(ui, R.id.computerListScreen));
		assertEquals(Set.of("Office PC", "home-pc", "lab-pc", "relay-pc", "secure-pc"), names(ui));
	}

	/** Logs in by account, taps the computer on its list, gives its password, and waits for the desktop. */
	private void openFromList(String account, String password, String computer) {
		d.web.markPaid(account);
		App app = d.app = App.launch();
		app.waitFor(() -> app.showing(R.id.loginScreen));
		app.type(R.id.login_input_name, account);
		app.type(R.id.login_input_password, password);
		app.click(R.id.login_go_btn);
		app.waitFor(() -> app.showing(R.id.inputUrlScreen));
		app.type(R.id.url, d.locator);
		app.click(R.id.go_btn);
		app.waitFor(() -> app.showing(R.id.computerListScreen));
		ListView list = app.screen().findViewById(R.id.comp_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ComputerState) list.getAdapter().getItem(i)).getNickname().equals(computer))
				list.performItemClick(null, i, i);
		app.waitFor(() -> app.showing(R.id.comppasswordScreen));
		app.type(R.id.complogin_input_password, d.data.computer(computer).get("password"));
		app.click(R.id.complogin_go_btn);
		app.waitFor(() -> app.ui.isFinishing());
		d.connect();
		app.waitFor(() -> d.vc().bConnected && d.picture.desktop != null);
	}

	private static Set<String> names(UIScreens ui) {
		ListView list = ui.mainAnimator.getDisplayedChild().findViewById(R.id.comp_list_view);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ComputerState) list.getAdapter().getItem(i)).getNickname());
		return names;
	}
}
