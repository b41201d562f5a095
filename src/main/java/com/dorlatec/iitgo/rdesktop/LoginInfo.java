/*
 * Holds remote-desktop login settings as plain string properties, copies them to and from a
 * ScreenParams, and persists them as XML in which each value is encrypted with a Cipher and then
 * Base64-encoded. createLoginInfo builds an instance from a ScreenParams, save writes it out, load
 * reads it back, and fillWithLoginInfo copies the values into a ScreenParams again. save and load
 * set up the cipher the same way, so load can decrypt what save wrote.
 */
package com.dorlatec.iitgo.rdesktop;

import android.util.Base64;

import com.dorlatec.iitgo.crypt.Cipher;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

class LoginInfo {

	/**
	 * The login count and its time are stored together, and only when the count is positive.
	 */
	private static final String LOGIN_TIMES_PROP = "loginTimes";
	private static final String LOGIN_TIMES_TIME_PROP = "loginTimesTime";

	private static final String COMPUTER_NAME_PROP = "computerName";

	private static final String USER_NAME_PROP = "userName";

	private static final String PASSWORD_PROP = "password";

	private static final String WAKEUP_PASSWORD_PROP = "wakeupPassword";

	private static final String CERT_PROP = "certificate_id";

	/**
	 * Values here are plain text keyed by the *_PROP names; they are encrypted only while save
	 * writes them and decrypted while load reads them.
	 */
	private Properties props;

	private static final String PASSPHRASE = "PASSPHRASE_PLACEHOLDER";

	/**
	 * setProperty skips null fields, so they stay absent instead of reaching Properties, which
	 * rejects null values.
	 */
	public static LoginInfo createLoginInfo(String certId, ScreenParams screenParams) {
		LoginInfo li = new LoginInfo();

		li.setProperty(CERT_PROP, certId);

		li.setProperty(COMPUTER_NAME_PROP, screenParams.computerName);

		li.setProperty(USER_NAME_PROP, screenParams.userName);

		li.setProperty(PASSWORD_PROP, screenParams.password);

		li.setProperty(WAKEUP_PASSWORD_PROP, screenParams.wakeupPassword);

		if (screenParams.webLogin != null) {
			int loginTimes = screenParams.webLogin.getLoginTimes();
			if (loginTimes > 0) {
				li.setProperty(LOGIN_TIMES_PROP, Integer.toString(loginTimes));
				li.setProperty(LOGIN_TIMES_TIME_PROP, Long.toString(screenParams.webLogin.getLoginTimesTime()));
			}
		}

		return li;
	}

	public LoginInfo() {
		this.props = new Properties();
	}

	/**
	 * Overwrites the four credential fields, setting a field to null where its property is absent;
	 * the login count is restored only when webLogin exists and both the count and its time parse.
	 */
	public void fillWithLoginInfo(ScreenParams screenParams) {
		screenParams.computerName = props.getProperty(COMPUTER_NAME_PROP);

		screenParams.userName = props.getProperty(USER_NAME_PROP);

		screenParams.password = props.getProperty(PASSWORD_PROP);

		screenParams.wakeupPassword = props.getProperty(WAKEUP_PASSWORD_PROP);

		if (screenParams.webLogin != null) {
			int loginTimes = 0;
			try {
				// A missing count makes parseInt throw NumberFormatException, which leaves
				// loginTimes at 0.
				loginTimes = Integer.parseInt(props.getProperty(LOGIN_TIMES_PROP));
			} catch (NumberFormatException e) {
				// no such numeric property
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			if (loginTimes > 0) {
				try {
					// If the time is missing or malformed, setLoginTimes is not called, so the
					// count is never applied without its time.
					long loginTimesTime = Long.parseLong(props.getProperty(LOGIN_TIMES_TIME_PROP));
					screenParams.webLogin.setLoginTimes(loginTimes, loginTimesTime);
				} catch (NumberFormatException e) {
					// no such numeric property
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Clears only the four credential fields; webLogin is left untouched.
	 */
	public static void cleanLoginInfo(ScreenParams screenParams) {
		screenParams.computerName = null;
		screenParams.userName = null;
		screenParams.password = null;
		screenParams.wakeupPassword = null;
	}

	String getCertificate() {
		return props.getProperty(CERT_PROP);
	}

	/**
	 * Save properties to an XML file.
	 * 
	 * @param os
	 *            OutputStream for XML file.
	 * @return <code>true</code> on success, <code>false</code> on fail.
	 */
	public boolean save(OutputStream os) {
		Properties newProps;

		try {
			Cipher cipher = Cipher.getInstance((byte) 31);
			cipher.setKey(PASSPHRASE);
			newProps = new Properties();
			for (Enumeration<?> em = props.propertyNames(); em.hasMoreElements(); ) {
				String key = (String)em.nextElement();
				String val = props.getProperty(key);
				// Null and empty values are dropped, so an empty string saved here is absent after
				// load.
				if (val != null && val.length() > 0) {
					byte[] res = cipher.encrypt(val.getBytes());
					newProps.setProperty(key, android.util.Base64.encodeToString(res, Base64.DEFAULT));
				}
			}

			newProps.storeToXML(os, null);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Load properties from XML file.
	 * 
	 * @param is
	 *            Input stream with XML file.
	 * @return LoginInfo object with loaded properties.
	 */
	public static LoginInfo load(InputStream is) {
		// Every stored value must decode and decrypt; one bad value makes the whole load return
		// null instead of a partial result.
		LoginInfo loginInfo = new LoginInfo();

		try {
			Cipher cipher = Cipher.getInstance((byte) 31);
			cipher.setKey(PASSPHRASE);
			Properties properties = new Properties();
			properties.loadFromXML(is);
			for (Enumeration<?> em = properties.propertyNames(); em.hasMoreElements(); ) {
				String key = (String)em.nextElement();
				String val = properties.getProperty(key);

				loginInfo.setProperty(key, new String(cipher.decrypt(android.util.Base64.decode(val, Base64.DEFAULT))));
			}
		} catch (Exception e) {
			return null;
		}

		return loginInfo;
	}

	/**
	 * Returns the previous value for the key, or null; a null value leaves any existing entry in
	 * place.
	 */
	private String setProperty(String key, String value) {
		if (value == null) {
			return null;
		}

		return (String)props.setProperty(key, value);
	}
}
