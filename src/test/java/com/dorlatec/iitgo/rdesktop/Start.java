package com.dorlatec.iitgo.rdesktop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import standin.Data;
import standin.StreamStandIn;
import standin.WebStandIn;

/**
 * The start command (not a test): starts the stand-ins, launches the app's launcher activity under
 * Robolectric as a device would, writes a screenshot of the first screen and names it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		Result r = new JUnitCore().run(Request.method(Start.class, "launch"));
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** The name of the screen showing: the R.id whose screen it is. */
	private static String screenName(App app) throws IllegalAccessException {
		for (Field f : R.id.class.getFields()) {
			if (Screen.findById(app.ui, f.getInt(null)) == app.screen())
				return f.getName();
		}
		return "?";
	}

	@Test
	public void launch() throws Exception {
		Data data = Data.load(new File("stubs/standin/data.txt"));
		WebStandIn web = new WebStandIn(data);
		StreamStandIn host = new StreamStandIn(data);
		System.out.println("web locator stand-in: " + web.start());
		host.start();
		System.out.println("stream host stand-in: " + StreamStandIn.host() + ":" + StreamStandIn.port());
		try {
			App app = App.launch();
			app.waitFor(() -> app.screen().getView().getWidth() > 0);
			View root = app.ui.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File("target/start-screen.png").getAbsoluteFile();
			try (FileOutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + screenName(app));
			System.out.println("screenshot: " + png);
		} finally {
			host.stop();
			web.stop();
		}
	}
}
