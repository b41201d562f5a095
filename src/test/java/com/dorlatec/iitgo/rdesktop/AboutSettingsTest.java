/*
 * Robolectric tests that drive the app through the App helper. The first test opens the about page
 * and reads the HTML loaded into its WebView. It checks that the page shows the version string and
 * that its link is handed to another activity as an ACTION_VIEW intent. The second test turns off
 * the hardware-acceleration switch and expects the activity to finish. It then launches the app
 * again and checks that the window flag and the switch both read the new value.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dorlatec.iitgo.R;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The about page shows the version and hands its link to an outside viewer; the hardware-acceleration switch is kept across starts. */
@RunWith(RobolectricTestRunner.class)
public class AboutSettingsTest {
	@Test
	public void aboutPageShowsAppVersionAndOpensItsLinkOutside() {
		App app = App.launchToLoginScreen();
		app.click(R.id.about_btn);
		app.waitFor(() -> app.showing(R.id.about_page));
		WebView wv = app.screen().findViewById(R.id.webview);
		String html = shadowOf(wv).getLastLoadData().data;
		String version = app.ui.getString(R.string.versionName);
		// The HTML is the assertion message, so a failure prints the whole page.
		assertTrue(html, html.contains("Version " + version + "</p>"));
		// Group 1 captures the first href value, without its quotes; for example, href="abc" gives
		// abc.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(html, link.find());
		// A true return means the WebView does not load the link itself, so the next lines look
		// for the activity started in its place.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link.group(1)));
		Intent view = shadowOf(app.ui).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link.group(1), view.getDataString());
	}

	@Test
	public void hardwareAccelerationSwitchIsReadBackAtNextStart() {
		App app = App.launchToLoginScreen();
		assertTrue(accelerated(app));
		app.click(R.id.settings_btn);
		app.waitFor(() -> app.showing(R.id.advancedSettingsScreen));
		CustomSwitch sw = app.screen().findViewById(R.id.settings_use_hardware_acceleration);
		assertTrue(sw.isChecked());
		sw.performClick();
		// This advances the main looper's clock by two seconds, so delayed posts run before
		// isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(app.ui.isFinishing());
		assertEquals("Closing I'm InTouchGo to apply changes ...", ShadowToast.getTextOfLatestToast());

		// A fresh launch in the same test must pick up the stored switch value, so both the window
		// flag and the switch should now be off.
		App next = App.launchToLoginScreen();
		assertFalse(accelerated(next));
		next.click(R.id.settings_btn);
		next.waitFor(() -> next.showing(R.id.advancedSettingsScreen));
		assertFalse(((CustomSwitch) next.screen().findViewById(R.id.settings_use_hardware_acceleration)).isChecked());
	}

	private static boolean accelerated(App app) {
		// A nonzero AND with FLAG_HARDWARE_ACCELERATED means the window has acceleration on.
		return (app.ui.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
	}
}
