package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The saved logins, one LoginInfo per computer certificate id, each kept as a file in the app's
 * private storage.
 */
class LoginInfoList {
	private final File dir;

	LoginInfoList(Context ctx) {
		dir = ctx.getDir("logininfo", Context.MODE_PRIVATE);
	}

	private File fileOf(String certId) {
		return new File(dir, Uri.encode(certId) + ".xml");
	}

	void saveLoginInfo(String certId, ScreenParams p) {
		LoginInfo info = LoginInfo.createLoginInfo(certId, p);
		try (FileOutputStream os = new FileOutputStream(fileOf(certId))) {
			if (!info.save(os)) {
				Log.w(Config.TAG, "Cannot save login info for " + certId);
			}
		} catch (IOException e) {
			Log.w(Config.TAG, e);
		}
	}

	void deleteLoginInfo(String certId) {
		fileOf(certId).delete();
	}

	/** Returns the login saved for certId, or null if there is none. */
	LoginInfo findLoginInfo(String certId) {
		File f = fileOf(certId);
		if (!f.exists()) {
			return null;
		}
		try (FileInputStream is = new FileInputStream(f)) {
			return LoginInfo.load(is);
		} catch (IOException e) {
			Log.w(Config.TAG, e);
			return null;
		}
	}
}
