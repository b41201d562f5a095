/*
 * Starts the app from its launcher and checks the login screen it opens, online and with no active
 * network. Then it calls user-leaving and pause in the order a home-key press brings them, and
 * checks that login finishes while the launcher starts BackgroundActivity.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** The launcher opens the login screen, online or offline; the home key closes it and asks for a restart. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherOpensLoginScreenOnline() {
		App app = App.launch();
		app.waitFor(() -> app.showing(R.id.loginScreen));
		assertEquals(0, app.state(R.id.login_text));
	}

	@Test
	public void launcherOpensLoginScreenOfflineWithoutNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info the app treats the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		App app = App.launch();
		// The offline launch shows login state 3 instead of 0.
		app.waitFor(() -> app.showing(R.id.loginScreen) && app.state(R.id.login_text) == 3);
	}

	@Test
	public void homeKeyFinishesLoginAndAsksForRestart() {
		App app = App.launch();
		app.waitFor(() -> app.showing(R.id.loginScreen));
		// User-leaving comes before pause, the order Android uses for a home-key press.
		ShadowInstrumentation.getInstrumentation().callActivityOnUserLeaving(app.ui);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(app.ui);
		assertTrue(app.ui.isFinishing());
		app.waitFor(() -> {
			// Intents are taken from the launcher's queue one per poll until BackgroundActivity's
			// appears.
			Intent next = shadowOf(app.launcher).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(BackgroundActivity.class.getName());
		});
	}
}
