package com.dorlatec.iitgo.rdesktop;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.dorlatec.iitgo.R;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import standin.Data;
import standin.StreamStandIn;
import standin.WebStandIn;

/**
 * Drives a session: both stand-ins on one Data, the login by computer name through the real screens,
 * UIScreens' result handed back to the launcher as Android would, and the desktop session coming up.
 */
final class SessionDriver {
	final Data data = Data.load(new File("stubs/standin/data.txt"));
	final WebStandIn web = new WebStandIn(data);
	final StreamStandIn host;
	final String locator;
	App app;
	Picture picture;

	SessionDriver() throws Exception {
		locator = web.start();
		host = new StreamStandIn(data);
		try {
			host.start();
		} catch (Exception e) {
			host.stop();
			web.stop();
			throw e;
		}
	}

	/** Stores a session option as the options screen would (ListPreference values as strings). */
	SessionDriver option(String key, Object value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		(value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, String.valueOf(value))).commit();
		return this;
	}

	/** Logs in to the computer (its membership paid) by name with its user and password; returns at RESULT_OK. */
	SessionDriver login(String computer) {
		Map<String, String> c = data.computer(computer);
		web.markPaid(computer);
		app = App.findComputer(locator, computer);
		app.waitFor(() -> app.showing(R.id.comploginScreen));
		app.type(R.id.complogin_input_name, c.get("user"));
		app.type(R.id.complogin_input_password, c.get("password"));
		app.click(R.id.complogin_go_btn);
		app.waitFor(() -> app.ui.isFinishing());
		return this;
	}

	/** Logs in by account (its membership paid) and taps the computer on its list; returns with its password screen showing. */
	App tapFromList(String account, String password, String computer) {
		web.markPaid(account);
		App a = app = App.openList(locator, account, password);
		a.tapRow(computer);
		a.waitFor(() -> a.showing(R.id.comppasswordScreen));
		return a;
	}

	/** Hands UIScreens' result to the launcher, as Android does when UIScreens finishes; the picture replaces the GPU. */
	SessionDriver connect() {
		shadowOf(app.launcher).receiveResult(app.ui.getIntent(), shadowOf(app.ui).getResultCode(), shadowOf(app.ui).getResultIntent());
		render vc = vc();
		if (vc != null) {
			picture = new Picture(app.launcher, vc);
			picture.setCursorView(app.launcher.mainHandler, app.launcher.findViewById(R.id.cursor_view),
					app.launcher.findViewById(R.id.host_cursor_view), app.launcher.findViewById(R.id.cursor_shape_view), app.launcher.findViewById(R.id.bubble_view));
			vc.glView = picture;
		}
		return this;
	}

	/** Logs in, connects and waits until the first framebuffer update has been drawn. */
	SessionDriver open(String computer) {
		return login(computer).connect().desktop();
	}

	/** Waits until the first framebuffer update has been drawn. */
	SessionDriver desktop() {
		app.waitFor(() -> vc().bConnected && picture.desktop != null && host.updateRequests().size() >= 2);
		return this;
	}

	/** The session's render, once the desktop view exists. */
	render vc() {
		return app.launcher.frame.getChildAt(0) instanceof GLView ? ((GLView) app.launcher.frame.getChildAt(0)).vc : null;
	}

	/** The desktop pixel at (x, y) as the screen shows it (ARGB). */
	int pixel(int x, int y) {
		synchronized (picture) {
			return picture.desktop.getPixel(x, y);
		}
	}

	/** Ends the session and stops both stand-ins. */
	void stop() {
		try {
			if (app != null) {
				app.launcher.activityHolder.finishApplication();
				app.waitFor(() -> app.launcher.isFinishing());
			}
		} finally {
			host.stop();
			web.stop();
		}
	}

	/** Stands in for the GPU, which Robolectric lacks: paints what render hands GLView onto one bitmap of the desktop. */
	static final class Picture extends GLView {
		Bitmap desktop;
		private Canvas canvas;

		Picture(rdesktop a, render vc) {
			super(a, vc);
		}

		private Canvas canvas() {
			if (canvas == null) {
				desktop = Bitmap.createBitmap(vc.rfb.framebufferWidth, vc.rfb.framebufferHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(desktop);
			}
			return canvas;
		}

		@Override
		synchronized void opengl_drawRect(int color, int x, int y, int w, int h) {
			Paint p = new Paint();
			p.setColor(color);
			canvas().drawRect(x, y, x + w, y + h, p);
		}

		@Override
		synchronized void opengl_drawRect(Bitmap b, int x, int y, int w, int h, animatedMemoryImageSource s) {
			canvas().drawBitmap(b, new Rect(0, 0, w, h), new Rect(x, y, x + w, y + h), null);
		}
	}
}
