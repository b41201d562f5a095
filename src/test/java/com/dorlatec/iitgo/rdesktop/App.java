package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Drives the app as a device would: the launcher, then the UIScreens it starts for a result. */
final class App {
	final rdesktop launcher;
	final UIScreens ui;

	private App(rdesktop launcher, UIScreens ui) {
		this.launcher = launcher;
		this.ui = ui;
	}

	/** Starts the launcher activity and the login activity it asks for. */
	static App launch() {
		rdesktop launcher = Robolectric.buildActivity(rdesktop.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivityForResult().intent;
		UIScreens ui = Robolectric.buildActivity(UIScreens.class, next).setup().get();
		App app = new App(launcher, ui);
		app.waitFor(() -> app.screen() != null);
		return app;
	}

	/** Runs the main looper until the condition holds (the app's workers run meanwhile). */
	void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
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

	/** Presses a control of the current screen, on the UI thread as a touch would. */
	void click(int viewId) {
		screen().findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	Screen screen() {
		return ui.mainAnimator == null ? null : ui.mainAnimator.getDisplayedChild();
	}

	boolean showing(int screenId) {
		return screen() == Screen.findById(ui, screenId);
	}

	/** The displayed child of a ViewAnimator of the current screen. */
	int state(int animatorId) {
		return ((ViewAnimator) screen().findViewById(animatorId)).getDisplayedChild();
	}
}
