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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.Data;
import standin.WebStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J16 manage client certificates; J17 install one; J18 the certificate a host asks for. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
	@Test
	public void installFromCardListAndRemove() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File p12 = makeP12(new File(Environment.getExternalStorageDirectory(), "phone.p12"), "phone-1", "p12-pw");
		App app = launchInCertificateMode("https://127.0.0.1:8443/cse/");
		app.click(R.id.dig_cert_btn);
		app.waitFor(() -> onDisplay(app, R.id.certManagerScreen));
		assertEquals(View.VISIBLE, app.screen().findViewById(R.id.error_msg).getVisibility());
		assertFalse(app.screen().findViewById(R.id.remove_btn).isEnabled());
		app.click(R.id.add_btn);
		app.waitFor(() -> onDisplay(app, R.id.certInstallScreen));
		assertEquals("phone.p12", rows(app.screen()));
		app.click(R.id.install_btn);
		app.waitFor(() -> onDisplay(app, R.id.certPasswordScreen));
		app.type(R.id.cert_password, "wrong-pw");
		app.click(R.id.go_btn);
		app.waitFor(() -> app.state(R.id.message) == 1);
		assertTrue(p12.exists());
		app.type(R.id.cert_password, "p12-pw");
		app.click(R.id.go_btn);
		app.waitFor(() -> onDisplay(app, R.id.certManagerScreen));
		assertEquals("phone-1\nphone-1", rows(app.screen()));
		assertFalse(p12.exists());

		app.click(R.id.remove_btn);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(() -> app.screen().findViewById(R.id.error_msg).getVisibility() == View.VISIBLE);
		assertEquals("", rows(app.screen()));
	}

	@Test
	public void installThroughViewCert() throws Exception {
		File pfx = makeP12(new File(RuntimeEnvironment.getApplication().getCacheDir(), "mail/office.pfx"), "phone-2", "pfx-pw");
		ActivityController<ViewCert> view = Robolectric.buildActivity(ViewCert.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(pfx))).setup();
		assertTrue(view.get().textPleaseEnter.getText().toString().contains("office.pfx"));
		UIScreens ui = viewCert(view, "pfx-pw");
		Screen manager = Screen.findById(ui, R.id.certManagerScreen);
		assertEquals("phone-2\nphone-2", rows(manager));
		assertFalse(pfx.exists());
		manager.findViewById(R.id.close_btn).performClick();
		until(ui::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(ui).getResultCode());
		shadowOf(view.get()).receiveResult(ui.getIntent(), Activity.RESULT_OK, null);
		assertEquals("The certificate has been successfully installed",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(rdesktop.class.getName(), shadowOf(view.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void viewCertWithWrongPasswordReportsFailure() throws Exception {
		File pfx = makeP12(new File(RuntimeEnvironment.getApplication().getCacheDir(), "office.pfx"), "phone-2", "pfx-pw");
		UIScreens ui = viewCert(Robolectric.buildActivity(ViewCert.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(pfx))).setup(), "wrong-pw");
		assertEquals(ui.getString(R.string.err_cert_install_failed1) + "\n" + ui.getString(R.string.err_cert_install_failed2),
				ShadowToast.getTextOfLatestToast());
		assertEquals("", rows(Screen.findById(ui, R.id.certManagerScreen)));
	}

	@Test
	public void hostAskingForCertificateGetsTheChosenOne() throws Exception {
		System.setProperty("standin.web.port", "0");
		WebStandIn web = new WebStandIn(Data.load(new File("stubs/standin/data.txt")));
		System.clearProperty("standin.web.port");
		String locator = web.start();
		try {
			web.markPaid("cert-pc");
			App app = launchInCertificateMode(locator + "cse/");
			File dir = RuntimeEnvironment.getApplication().getCacheDir();
			for (String cn : new String[] { "phone-1", "phone-2" })
				assertTrue(SessionManager.KeystoreManager.getInstance().installCertificate(app.ui,
						Uri.fromFile(makeP12(new File(dir, cn + ".p12"), cn, "cert-pw")), "cert-pw"));
			app.type(R.id.login_computer_name, "cert-pc");
			app.click(R.id.login_go_btn);
			app.waitFor(() -> onDisplay(app, R.id.certSelectScreen));
			assertEquals(0, app.state(R.id.message));
			choose(app, "phone-1\nphone-1");
			app.waitFor(() -> app.showing(R.id.certSelectScreen) && app.state(R.id.message) == 1);
			choose(app, "phone-2\nphone-2");
			app.waitFor(() -> onDisplay(app, R.id.comploginScreen));
		} finally {
			SessionManager.KeystoreManager.getInstance().setCertAlias(null, null);
			web.stop();
		}
	}

	private static void choose(App app, String label) {
		ViewGroup group = app.screen().findViewById(R.id.radio_group);
		for (int i = 0; i < group.getChildCount(); i++)
			if (label.equals(((TextView) group.getChildAt(i).findViewById(R.id.text)).getText().toString()))
				group.getChildAt(i).performClick();
		app.click(R.id.cert_continue_btn);
	}

	/** The screen is current and its view (with its state) is on display. */
	private static boolean onDisplay(App app, int screenId) {
		return app.showing(screenId) && app.screen().getView().getParent() == app.ui.mainAnimator;
	}

	/** Types the password into ViewCert, grants the storage permission and runs the UIScreens it starts. */
	private static UIScreens viewCert(ActivityController<ViewCert> view, String password) throws InterruptedException {
		view.get().password.setText(password);
		view.get().findViewById(R.id.go_btn).performClick();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(view.get()).getLastRequestedPermission().requestedPermissions[0]);
		view.pause();
		view.get().onRequestPermissionsResult(555, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		view.resume();
		UIScreens ui = Robolectric.buildActivity(UIScreens.class, shadowOf(view.get()).getNextStartedActivityForResult().intent).setup().get();
		Screen manager = Screen.findById(ui, R.id.certManagerScreen);
		until(() -> manager.getView() != null && manager.getView().getParent() == ui.mainAnimator);
		return ui;
	}

	private static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static App launchInCertificateMode(String locator) {
		RuntimeEnvironment.getApplication().getSharedPreferences("rdesktop.UIScreens", 0).edit()
				.putString("prefs_url", locator).putBoolean("prefs_cse", true).putInt("prefs_loginType", 2).commit();
		App app = App.launch();
		app.waitFor(() -> onDisplay(app, R.id.loginScreen));
		return app;
	}

	/** The labels of a screen's list rows, one per line. */
	private static String rows(Screen screen) {
		ViewGroup group = screen.findViewById(R.id.radio_group);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView text = group.getChildAt(i).findViewById(R.id.text);
			if (text != null)
				s.append(s.length() > 0 ? "\n" : "").append(text.getText());
		}
		return s.toString();
	}

	/** A PKCS#12 file with one self-signed key entry, made by the JDK's keytool. */
	private static File makeP12(File file, String cn, String password) throws Exception {
		file.getParentFile().mkdirs();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", cn,
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn, "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", password, "-keypass", password).inheritIO().start();
		assertEquals(0, p.waitFor());
		return file;
	}
}
