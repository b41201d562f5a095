package com.dorlatec.iitgo.rdesktop;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

/** The timeout warning and the host ending the session; disconnect back to the computer list. */
@RunWith(RobolectricTestRunner.class)
public class SessionEndTest extends SessionTest {
	@After
	public void clearTimeout() {
		System.clearProperty("standin.session.timeout");
	}

	/** Waits for the message box saying this string and presses one of its buttons. */
	private void answer(int message, int button) {
		// Pressing the button of the box found by its text makes sure the right dialog is
		// answered.
		box(message).getButton(button).performClick();
	}

	/** Waits for the message box saying this string. */
	private AlertDialog box(int message) {
		String text = d.app.launcher.getString(message);
		// A one-element array lets the polling lambda hand out the dialog found, since a lambda
		// cannot assign a local variable.
		AlertDialog[] box = new AlertDialog[1];
		// The latest alert dialog may be an older one or already closed, so both showing and the
		// exact message text must match.
		d.app.waitFor(() -> (box[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && box[0].isShowing()
				&& text.equals(((TextView) box[0].findViewById(android.R.id.message)).getText().toString()));
		return box[0];
	}

	private void waitForSessionEnd() {
		// Both conditions are required: the host seeing the connection closed, and the launcher
		// activity finishing.
		d.app.waitFor(() -> d.host.closed() && d.app.launcher.isFinishing());
	}

	@Test
	public void timeoutWarningYesKeepsSessionNoEndsIt() throws Exception {
		d = new SessionDriver().open("Office PC");
		// The count before the warning is the baseline. New pointer events after Yes show that the
		// session is still sending input.
		int moves = d.host.pointerEvents().size();
		d.host.sessionEvent(4);
		answer(R.string.err_timeout_warning, BUTTON_POSITIVE);
		d.app.waitFor(() -> d.host.pointerEvents().size() > moves);
		// Right after Yes, the session must be neither closed by the host nor finishing locally.
		assertFalse(d.host.closed() || d.app.launcher.isFinishing());
		d.host.sessionEvent(4);
		answer(R.string.err_timeout_warning, BUTTON_NEGATIVE);
		waitForSessionEnd();
	}

	@Test
	public void disconnectDuringTimeoutWarningClosesIt() throws Exception {
		d = new SessionDriver().open("Office PC");
		d.host.sessionEvent(4);
		AlertDialog warning = box(R.string.err_timeout_warning);
		// Back on the launcher is the user's disconnect, pressed while the warning is still
		// showing.
		d.app.launcher.onBackPressed();
		waitForSessionEnd();
		// The warning must close with the session and not stay behind over a finished activity.
		d.app.waitFor(() -> !warning.isShowing());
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
		// Other started activities are skipped until BackgroundActivity. If the queue runs out
		// first, getNextStartedActivity returns null and the test fails with an exception.
		do
			bg = shadowOf(d.app.launcher).getNextStartedActivity();
		while (!bg.getComponent().getClassName().equals(BackgroundActivity.class.getName()));
		// on a device BackgroundActivity, in its own process, starts rdesktop again with these extras
		Intent restart = new Intent(d.app.launcher, rdesktop.class)
				.putExtra("com.dorlatec.saveAccount", (Parcelable) bg.getParcelableExtra("com.dorlatec.saveAccount"))
				.putExtra("com.dorlatec.accountSettings", (Parcelable) bg.getParcelableExtra("com.dorlatec.accountSettings"));
		// The relaunch carries only the two extras, so the computer list must come back from them
		// alone.
		App again = App.launch(restart);
		// The list is awaited until it has names, because it fills after the screen appears.
		again.waitFor(() -> again.showing(R.id.computerListScreen) && !again.names().isEmpty());
		// A set is compared, so the order of the rows does not matter.
		assertEquals(Set.of("Office PC", "home-pc", "lab-pc", "relay-pc", "secure-pc"), new HashSet<>(again.names()));
	}

	/** Logs in by account, taps the computer on its list, gives its password, and waits for the desktop. */
	private void openFromList(String account, String password, String computer) {
		// tapFromList leaves the computer's password screen showing. The desktop password comes
		// from the "desktop" field of the data file.
		App app = d.tapFromList(account, password, computer);
		app.type(R.id.complogin_input_password, d.data.computer(computer).get("desktop"));
		app.click(R.id.complogin_go_btn);
		app.waitFor(() -> app.ui.isFinishing());
		// The launcher only connects once UIScreens' result has been handed to it. desktop then
		// waits for the first drawn update.
		d.connect().desktop();
	}
}
