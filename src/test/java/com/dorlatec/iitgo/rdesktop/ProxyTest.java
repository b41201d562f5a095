package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import java.net.Authenticator;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ProxyStandIn;

/** With an HTTP proxy set for the system, the proxy dialog's credentials carry the locator requests. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest extends WebTest {
	private final ProxyStandIn proxy = new ProxyStandIn("proxy-user", "proxy-pw");
	private int proxyPort;

	@Before
	public void start() throws Exception {
		web.markPaid("Office PC");
		proxyPort = proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxyPort));
		// These preferences must be committed before App.launch, so the first screen already has
		// this locator URL.
		RuntimeEnvironment.getApplication().getSharedPreferences("rdesktop.UIScreens", 0).edit()
				.putString("prefs_url", url).putInt("prefs_loginType", 2).commit();
	}

	@After
	public void stop() throws Exception {
		// Both the http and https pairs are cleared, so no proxy setting leaks into later tests in
		// the same JVM.
		for (String p : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" })
			System.clearProperty(p);
		// The default Authenticator is JVM-wide, so answers given here would otherwise stay for
		// later tests.
		Authenticator.setDefault(null);
		// These statics outlive the app instance, and the next launch must start with no proxy
		// dialog recorded.
		UIScreens.PROXY_SAVED = UIScreens.PROXY_DIALOG_SHOWING = false;
		proxy.stop();
	}

	@Test
	public void dialogCredentialsCarryTheLocatorRequestThroughTheProxy() {
		App app = App.launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("127.0.0.1:" + proxyPort, shadowOf(dialog).getTitle().toString());
		answerAndGo(app, dialog, "proxy-pw");
		app.waitFor(() -> app.showing(R.id.comploginScreen));
		// getAuthority gives host:port of the locator URL, the target a CONNECT through the proxy
		// names. The list of tunnels is the failure message.
		assertTrue(proxy.tunnels.toString(), proxy.tunnels.contains(URI.create(url).getAuthority()));
	}

	@Test
	public void wrongProxyPasswordShowsProxyErrorAndAsksAgain() {
		App app = App.launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		answerAndGo(app, dialog, "wrong");
		// A dialog that differs from the first one shows that the app asked again after the error
		// page.
		app.waitFor(() -> app.showing(R.id.error_page) && ShadowDialog.getLatestDialog() != dialog);
		WebView page = app.screen().findViewById(R.id.webview);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(app.ui.getString(R.string.page_proxy_settings_invalid)));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(proxy.tunnels.isEmpty());
	}

	/** Answers the proxy dialog, then looks up "Office PC" on the login screen. */
	private static void answerAndGo(App app, AlertDialog dialog, String password) {
		((TextView) dialog.findViewById(R.id.proxy_username)).setText("proxy-user");
		((TextView) dialog.findViewById(R.id.proxy_password)).setText(password);
		// The dialog must be closed and the login screen showing before the computer name is
		// typed.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> !dialog.isShowing() && app.showing(R.id.loginScreen));
		app.type(R.id.login_computer_name, "Office PC");
		app.click(R.id.login_go_btn);
	}
}
