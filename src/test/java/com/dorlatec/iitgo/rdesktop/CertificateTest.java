/*
 * Tests for client certificates, run against the url and web server of WebTest. makeP12 runs the
 * JDK's keytool to build each PKCS#12 file. The certificate is then installed in one of three
 * ways: through the manager and install screens, through the ViewCert activity, or directly
 * through the KeystoreManager singleton. rows reads row labels from the current screen's radio
 * group, so an empty string means no labelled rows. The host-certificate test resets the
 * singleton's alias in a finally block, because that state outlives the test.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Managing client certificates, installing one, and the certificate a host asks for. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest extends WebTest {
	@Test
	public void installFromCardListAndRemove() throws Exception {
		// Storage is marked mounted before phone.p12 is written there, since the install screen is
		// expected to list that file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File p12 = makeP12(new File(Environment.getExternalStorageDirectory(), "phone.p12"), "phone-1", "p12-pw");
		App app = launchInCertificateMode(url + "cse/");
		app.click(R.id.dig_cert_btn);
		app.waitFor(() -> app.showing(R.id.certManagerScreen));
		// With no certificate installed, the manager shows its error message and keeps remove
		// disabled.
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.error_msg).getVisibility());
		assertFalse(app.screen().findViewById(R.id.remove_btn).isEnabled());
		app.click(R.id.add_btn);
		app.waitFor(() -> app.showing(R.id.certInstallScreen));
		assertEquals("phone.p12", rows(app));
		app.click(R.id.install_btn);
		app.waitFor(() -> app.showing(R.id.certPasswordScreen));
		app.type(R.id.cert_password, "wrong-pw");
		app.click(R.id.go_btn);
		// After a wrong password, the message animator switches to child 1 and the file stays in
		// place.
		app.waitFor(() -> app.state(R.id.message) == 1);
		assertTrue(p12.exists());
		app.type(R.id.cert_password, "p12-pw");
		app.click(R.id.go_btn);
		app.waitFor(() -> app.showing(R.id.certManagerScreen));
		// A single row whose label is the CN on two lines; the source file is gone after a
		// successful install.
		assertEquals("phone-1\nphone-1", rows(app));
		assertFalse(p12.exists());

		app.click(R.id.remove_btn);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> app.screen().findViewById(R.id.error_msg).getVisibility() == View.VISIBLE);
		assertEquals("", rows(app));
	}

	@Test
	public void installThroughViewCert() throws Exception {
		// The file goes into a "mail" subfolder, which mkdirs in makeP12 creates.
		File pfx = makeP12(new File(RuntimeEnvironment.getApplication().getCacheDir(), "mail/office.pfx"), "phone-2", "pfx-pw");
		ActivityController<ViewCert> view = Robolectric.buildActivity(ViewCert.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(pfx))).setup();
		assertTrue(view.get().textPleaseEnter.getText().toString().contains("office.pfx"));
		App app = viewCert(view, "pfx-pw");
		assertEquals("phone-2\nphone-2", rows(app));
		assertFalse(pfx.exists());
		app.click(R.id.close_btn);
		app.waitFor(app.ui::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(app.ui).getResultCode());
		// Hands the finished UIScreens result back to ViewCert. ViewCert should then show the
		// success dialog and start rdesktop.
		shadowOf(view.get()).receiveResult(app.ui.getIntent(), Activity.RESULT_OK, null);
		assertEquals("The certificate has been successfully installed",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(rdesktop.class.getName(), shadowOf(view.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void viewCertWithWrongPasswordReportsFailure() throws Exception {
		File pfx = makeP12(new File(RuntimeEnvironment.getApplication().getCacheDir(), "office.pfx"), "phone-2", "pfx-pw");
		App app = viewCert(Robolectric.buildActivity(ViewCert.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(pfx))).setup(), "wrong-pw");
		// A failed install shows one toast that joins the two error strings with a newline. No row
		// is added and the file is kept.
		assertEquals(app.ui.getString(R.string.err_cert_install_failed1) + "\n" + app.ui.getString(R.string.err_cert_install_failed2),
				ShadowToast.getTextOfLatestToast());
		assertEquals("", rows(app));
		assertTrue(pfx.exists());
	}

	@Test
	public void hostAskingForCertificateGetsTheChosenOne() throws Exception {
		try {
			web.markPaid("cert-pc");
			App app = launchInCertificateMode(url + "cse/");
			File dir = RuntimeEnvironment.getApplication().getCacheDir();
			for (String cn : new String[] { "phone-1", "phone-2" })
				assertTrue(SessionManager.KeystoreManager.getInstance().installCertificate(app.ui,
						Uri.fromFile(makeP12(new File(dir, cn + ".p12"), cn, "cert-pw")), "cert-pw"));
			app.type(R.id.login_computer_name, "cert-pc");
			app.click(R.id.login_go_btn);
			app.waitFor(() -> app.showing(R.id.certSelectScreen));
			assertEquals(0, app.state(R.id.message));
			app.tapOption("phone-1\nphone-1");
			app.click(R.id.cert_continue_btn);
			// Choosing phone-1 keeps the selection screen open with message child 1; only phone-2
			// moves on to the computer login screen.
			app.waitFor(() -> app.showing(R.id.certSelectScreen) && app.state(R.id.message) == 1);
			app.tapOption("phone-2\nphone-2");
			app.click(R.id.cert_continue_btn);
			app.waitFor(() -> app.showing(R.id.comploginScreen));
		} finally {
			// Clears the chosen alias on the shared singleton so later tests start without one.
			SessionManager.KeystoreManager.getInstance().setCertAlias(null, null);
		}
	}

	/** Types the password into ViewCert, grants the storage permission and runs the UIScreens it starts. */
	private static App viewCert(ActivityController<ViewCert> view, String password) {
		view.get().password.setText(password);
		view.get().findViewById(R.id.go_btn).performClick();
		// ViewCert asks for the storage permission before it reads the file.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(view.get()).getLastRequestedPermission().requestedPermissions[0]);
		// The grant is delivered between pause and resume, as it would be around a system
		// permission dialog.
		view.pause();
		view.get().onRequestPermissionsResult(555, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		view.resume();
		Intent next = shadowOf(view.get()).getNextStartedActivityForResult().intent;
		// Launcher is null because ViewCert, not rdesktop, started this UIScreens.
		App app = new App(null, Robolectric.buildActivity(UIScreens.class, next).setup().get());
		app.waitFor(() -> app.showing(R.id.certManagerScreen));
		return app;
	}

	private static App launchInCertificateMode(String locator) {
		// commit writes these values synchronously, so the login screen reads the locator, the cse
		// flag and the login type when it launches.
		RuntimeEnvironment.getApplication().getSharedPreferences("rdesktop.UIScreens", 0).edit()
				.putString("prefs_url", locator).putBoolean("prefs_cse", true).putInt("prefs_loginType", 2).commit();
		return App.launchToLoginScreen();
	}

	/** The labels of the current screen's list rows, one per line. */
	private static String rows(App app) {
		ViewGroup group = app.screen().findViewById(R.id.radio_group);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView text = group.getChildAt(i).findViewById(R.id.text);
			// Rows without a text view are skipped. Labels are joined with a newline between them.
			if (text != null)
				s.append(s.length() > 0 ? "\n" : "").append(text.getText());
		}
		return s.toString();
	}

	/** A PKCS#12 file with one self-signed key entry, made by the JDK's keytool. */
	private static File makeP12(File file, String cn, String password) throws Exception {
		file.getParentFile().mkdirs();
		// Runs the running JDK's keytool with the same password for store and key; the CN equals
		// the alias, so the labels repeat it.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", cn,
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn, "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", password, "-keypass", password).inheritIO().start();
		// A nonzero keytool exit code fails the test before the file is used.
		assertEquals(0, p.waitFor());
		return file;
	}
}
