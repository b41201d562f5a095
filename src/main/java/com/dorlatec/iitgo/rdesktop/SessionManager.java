/*
 * Drives a remote-desktop client's conversation with a locator server and the target host over
 * HTTP, and watches the session once it is up. WebLogin runs the flows: account login, computer
 * lookup by name, URL or certificate, host login, the wake-up handshake and password changes. It
 * turns redirect targets, query parameters and X-IIT-* headers into the numeric retCode ranges it
 * defines. Each step builds one HttpReq, whose constructor performs the request on a fresh client
 * from getHttpsClient and which must then be closed; the static sessionCookie, localContext,
 * WebLogin.ctx and baseUrl are shared by all of them, so saveSessionId and the order of calls
 * decide which cookie the next request sends. KeystoreManager keeps imported PKCS#12 client keys
 * in an app-private keystore, and the alias chosen with setCertAlias is offered as client
 * certificate by clients built afterwards; the SessionManager thread polls the host's keep-alive
 * page, and CancelCmd lets the UI abort a request in flight.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.ProtocolException;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.MalformedChallengeException;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CookieStore;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeLayeredSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.conn.scheme.SocketFactory;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.auth.BasicScheme;
import cz.msebera.android.httpclient.impl.client.BasicAuthCache;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultRedirectHandler;
import cz.msebera.android.httpclient.impl.conn.tsccm.ThreadSafeClientConnManager;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.params.HttpProtocolParams;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class handles remote sessions (and also sessions with locator)
 * 
 */
public class SessionManager extends Thread {

	/**
	 * Only a value above zero turns on the HTTP client's debug logging in getHttpsClient.
	 */
	private static final int DEBUG = 0;
	/**
	 * Alias of the keystore entry to present as TLS client certificate. It is static and shared,
	 * written by KeystoreManager.setCertAlias and read each time getHttpsClient or
	 * SimpleSSLSocketFactory builds an SSL context; while it is null no client key is offered.
	 */
	static String csAlias;
	/**
	 * Overwritten by every SessionManager constructed; doHttpRequest and getHttpsClient fall back
	 * to it for reading the proxy preferences when WebLogin.ctx is null.
	 */
	public static Context ctx;
	/**
	 * Written by both the SessionManager and the WebLogin constructors. KeystoreManager opens its
	 * keystore file through this application's context, so one of them must exist before any
	 * keystore read or write.
	 */
	static Application application;
	public static Object sync = new Object();
	/**
	 * Latches to true once the holder reports a connection; nothing in this class resets it.
	 */
	boolean bConnected = false;
	String sURL;
	long iTimeOut;
	ActivityHolder activityHolder;
	private final WebLogin webLogin;

	/**
	 * The WebLogin passed here should be the one holding the host session, because run polls
	 * sessalive, which sends that instance's hostSessionId.
	 */
	SessionManager(String sURL, long iTimeOut, ActivityHolder activityHolder, WebLogin webLogin, Context ctx) {
		this.sURL = sURL;
		this.iTimeOut = iTimeOut;
		this.activityHolder = activityHolder;
		application = activityHolder.getApplication();
		this.webLogin = webLogin;
		SessionManager.ctx = ctx;
	}

	/**
	 * Two phases: poll every 2 seconds until the holder is connected, then poll the keep-alive URL
	 * every iTimeOut milliseconds. The first reply carrying a REASON shows a dialog and finishes
	 * the application; an interrupt during either sleep ends the thread with only a log entry.
	 */
	@Override
	public void run() {
		try {
			// wait until the remote session is connected
			while (!IsConnected()) {
				sleep(2000L);
			}
			// poll the host until it reports the session as closed
			while (true) {
				// -1 means no REASON was found, which includes a failed request, so network errors
				// do not end the session; any other value does.
				int reason = webLogin.sessalive(sURL);
				if (reason != -1) {
					// Reasons 2 and 3 pick the expired text and every other reason the
					// no-longer-valid text, e.g. REASON=3 shows the expired message and REASON=1
					// the other one.
					MessageBox.showMessageDialog(MessageBox.MB_OK,
							reason != 2 && reason != 3
							? activityHolder.getResources().getString(R.string.err_session_no_longer_valid)
							: activityHolder.getResources().getString(R.string.err_session_expired), activityHolder);
					activityHolder.finishApplication();
					return;
				}
				sleep(iTimeOut);
			}
		} catch (InterruptedException e) {
			Log.w(Config.TAG, e);
		}
	}

	/**
	 * Asks the holder only until its first true answer, then answers from the latched field.
	 */
	boolean IsConnected() {
		if (!bConnected) {
			bConnected = activityHolder.isConnected();
		}
		return bConnected;
	}

    /**
     * Singleton store for client keys imported from PKCS#12 files, kept in an app-private keystore
     * file. Entries are named subject CN, a slash, then issuer CN, and initKeyManagerFactory turns
     * one chosen entry into key managers for TLS client authentication.
     */
    public static class KeystoreManager {
        private static final String FILE_NAME = "Keystore.bks";
        /**
         * The same password protects the keystore file and every key entry written into it, and is
         * reused for the temporary store in initKeyManagerFactory; a file stored under another
         * password fails to load, and readKeystore then returns null.
         */
        private static final String PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

        /**
         * Created eagerly when the class loads, so getInstance needs no locking.
         */
        private static KeystoreManager instance = new KeystoreManager();

        /**
         * Serialises file access in readKeystore, writeKeystore and both installCertificate
         * methods; Java monitors are reentrant, so installCertificate may call readKeystore while
         * already holding it.
         */
        private Object sync = new Object();

        private KeystoreManager() {
        }

        public static KeystoreManager getInstance() {
            return instance;
        }

        /**
         * Takes effect for HTTP clients built after the call, because each client reads the shared
         * alias only while creating its SSL context.
         */
        public void setCertAlias(String aAlias, Context cntx) {
            csAlias = aAlias;
        }

        public String getCertAlias() {
            return csAlias;
        }

        /**
         * load(null) initialises an empty in-memory store of the platform default type; the method
         * returns null instead of throwing when the type is unavailable or loading fails.
         */
        public KeyStore createEmptyKeystore() {
            try {
                KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
                ks.load(null);
                return ks;
            } catch (GeneralSecurityException e) {
                Log.w(Config.TAG, e);
                return null;
            } catch (IOException e) {
                Log.w(Config.TAG, e);
                return null;
            }
        }

        /**
         * Loads the stored keystore under the lock. A missing file is not an error: an empty store
         * is created and written at once so later reads find a file. Any security or I/O failure,
         * such as a wrong password, is logged and gives null.
         */
        public KeyStore readKeystore() {
            synchronized (sync) {
                try {
                    KeyStore ks =  KeyStore.getInstance(KeyStore.getDefaultType());
                    FileInputStream fis = null;

                    try {
                        fis = application.getApplicationContext().openFileInput(FILE_NAME);
                        ks.load(fis, PASSWORD.toCharArray());
                    } catch (FileNotFoundException e) {
                        // no keystore yet: create an empty one
                        ks.load(null);
                        writeKeystore_internal(ks);
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {}
                        }
                    }

                    return ks;
                } catch (GeneralSecurityException e) {
                    Log.w(Config.TAG, e);
                } catch (IOException e) {
                    Log.w(Config.TAG, e);
                }
            }

            return null;
        }

        /**
         * Writes the given store over the file under the lock; true on success, false after
         * logging any failure.
         */
        public boolean writeKeystore(KeyStore ks) {
            synchronized (sync) {
                try {
                    writeKeystore_internal(ks);
                    return true;
                } catch (GeneralSecurityException e) {
                    Log.w(Config.TAG, e);
                } catch (IOException e) {
                    Log.w(Config.TAG, e);
                }
            }

            return false;
        }

        /**
         * Read-modify-write of one entry: reads the store, removes the named alias and writes the
         * whole store back. Returns false when the store cannot be read or the delete or the write
         * fails.
         */
        public boolean deleteCertificate(String aCert) {
            KeyStore ks = readKeystore();
            if (ks != null) {
                try {
                    ks.deleteEntry(aCert);
                    writeKeystore_internal(ks);
                    return true;
                } catch (IOException e) {
                    Log.w(Config.TAG, e);
                } catch (GeneralSecurityException e) {
                    Log.w(Config.TAG, e);
                }
            }

            return false;
        }

        /**
         * Imports every private-key entry of a PKCS#12 stream into the stored keystore. One
         * password opens both the PKCS#12 file and its keys; each entry is re-keyed under the
         * keystore password with a one-certificate chain, replacing an entry of the same name, and
         * the store is written once after the loop. The stream is closed here whatever the
         * outcome.
         */
        private boolean installCertificate_internal(InputStream p12Stream, String password) {
            boolean success = true;

            try {
                KeyStore ksP12 = KeyStore.getInstance("PKCS12");
                ksP12.load(p12Stream, password.toCharArray());
                KeyStore ks = readKeystore();
                if (ks != null) {
                    for (Enumeration<String> aliases = ksP12.aliases(); aliases.hasMoreElements();) {
                        String tempAlias = aliases.nextElement();

                        X509Certificate cert = (X509Certificate)ksP12.getCertificate(tempAlias);
                        Key ksKey = ksP12.getKey(tempAlias,password.toCharArray());
                        // Entries without a private key are skipped, so only key entries are
                        // imported.
                        if (ksKey == null) {
                            continue;
                        }

                        Map<String, String> subject = parseSubjectDN(cert);
                        Map<String, String> issuer = parseIssuerDN(cert);
                        // Example: subject 'CN=Client,O=Org' and issuer 'CN=RootCA,O=Org' give the
                        // alias 'Client/RootCA'. If a DN cannot be parsed before its CN pair is
                        // read, its CN slot still holds the whole DN string, so the alias falls
                        // back to the full DN.
                        String alias = subject.get("CN") + "/" + issuer.get("CN");
                        // Removing first makes a repeated import of the same certificate replace
                        // the earlier entry instead of adding a second one.
                        if (ks.containsAlias(alias)) {
                            ks.deleteEntry(alias);
                        }

                        if (ksKey != null) {
                            ks.setKeyEntry(alias, ksKey, PASSWORD.toCharArray(),
                                    new Certificate[] { cert });
                        } else {
                            ks.setCertificateEntry(alias, cert);
                        }
                    }

                    // One write covers all imported entries; when the stored keystore could not be
                    // read nothing is written and the result is false.
                    writeKeystore_internal(ks);
                } else {
                    success = false;
                }
            } catch (IOException e) {
                Log.w(Config.TAG, e);
                success = false;
            } catch (GeneralSecurityException e) {
                Log.w(Config.TAG, e);
                success = false;
            } finally {
                if (p12Stream != null) {
                    try {
                        p12Stream.close();
                    } catch (IOException e) {}
                }
            }

            return success;
        }

        /**
         * Opens the file path and delegates while holding the lock; a missing or unreadable file
         * gives false.
         */
        private boolean installCertificate(String p12FilePath, String password) {
            InputStream p12Stream = null;
            synchronized (sync) {
                try {
                    p12Stream = new FileInputStream(p12FilePath);
                    return installCertificate_internal(p12Stream, password);

                } catch (IOException e) {
                    Log.w(Config.TAG, e);
                    return false;
                } finally {
                    if (p12Stream != null) {
                        try {
                            p12Stream.close();
                        } catch (IOException e) {}
                    }
                }
            }
        }

        /**
         * Same as the path variant but reads through the content resolver, so content and file
         * URIs both work; a null stream from the resolver gives false.
         */
        public boolean installCertificate(Context cntx, Uri p12FileUri, String password) {
            InputStream p12Stream = null;
            synchronized (sync) {
                try {
                    p12Stream = cntx.getContentResolver().openInputStream(p12FileUri);
                    if (p12Stream == null) {
                        return false;
                    }

                    return installCertificate_internal(p12Stream, password);
                } catch (IOException e) {
                    Log.w(Config.TAG, e);
                    return false;
                } finally {
                    if (p12Stream != null) {
                        try {
                            p12Stream.close();
                        } catch (IOException e) {}
                    }
                }
            }
        }

        /**
         * Copies only the requested alias from the stored keystore into a fresh in-memory store
         * and initialises the factory with that store, so the resulting key managers can present
         * that one certificate and no other entry. Returns false when either store is unavailable,
         * the alias is absent or has no key, or initialisation throws.
         */
        public boolean initKeyManagerFactory(KeyManagerFactory kmf, String alias) {
            KeyStore ks = readKeystore();
            KeyStore akeyStore = createEmptyKeystore();
            if (ks != null && akeyStore != null) {
                try {
                    if (ks.containsAlias(alias)) {
                        X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
                        Key ksKey = ks.getKey(alias, PASSWORD.toCharArray());
                        if (ksKey != null) {
                            akeyStore.setKeyEntry(alias, ksKey, PASSWORD.toCharArray(),
                                    new Certificate[] { cert });
                            kmf.init(akeyStore, PASSWORD.toCharArray());
                            return true;
                        }
                    }
                } catch (KeyStoreException e) {
                    Log.w(Config.TAG, e);
                } catch (NoSuchAlgorithmException e) {
                    Log.w(Config.TAG, e);
                } catch (UnrecoverableKeyException e) {
                    Log.w(Config.TAG, e);
                }
            }

            return false;
        }

        /**
         * Replaces the file contents with the serialised store; failures go to the caller, and the
         * stream is closed either way.
         */
        private void writeKeystore_internal(KeyStore ks) throws IOException, GeneralSecurityException {
            FileOutputStream fos = null;

            try {
                fos = application.getApplicationContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
                ks.store(fos, PASSWORD.toCharArray());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {}
                }
            }
        }

        /**
         * Maps upper-cased attribute names to trimmed values from the subject's RFC 2253 name,
         * e.g. 'CN=Client,O=Org' gives CN to Client and O to Org. CN is preset to the whole DN so
         * callers still get a value if parsing fails early; parse errors are swallowed.
         */
        public static Map<String, String> parseSubjectDN(X509Certificate crt) {
            Map<String, String> result = new HashMap<String, String>();

            String dn = crt.getSubjectX500Principal().getName("RFC2253");
            result.put("CN", dn);

            try {
                result = parseDN_internal(dn, result);
            } catch (Exception e) {
                e.getStackTrace();
            }

            return result;
        }

        /**
         * Issuer counterpart of parseSubjectDN, with the same whole-DN fallback for CN.
         */
        public static Map<String, String> parseIssuerDN(X509Certificate crt) {
            Map<String, String> result = new HashMap<String, String>();

            String dn = crt.getIssuerX500Principal().getName("RFC2253");
            result.put("CN", dn);

            try {
                result = parseDN_internal(dn, result);
            } catch (Exception e) {
                e.getStackTrace();
            }

            return result;
        }

        /**
         * Walks key=value pairs from a tokenizer that also returns the delimiters '=', backslash
         * and comma as tokens. A value collects tokens up to an unescaped comma; a backslash is
         * dropped and the character after it kept, and an unescaped '=' inside a value is kept.
         * When a key repeats the later value wins, e.g. 'OU=a,OU=b' leaves OU mapped to b.
         */
        private static Map<String, String> parseDN_internal(String dn, Map<String, String> result)
                throws Exception {
            StringTokenizer st = new StringTokenizer(dn, "=\\,", true);
            while (st.hasMoreTokens()) {
                String k = st.nextToken();
                // Each pair must be a key token directly followed by '='; anything else aborts
                // with an exception.
                if (!st.hasMoreTokens() || !st.nextToken().equals("=")) {
                    throw new Exception("Incorrect dn (1): '"+dn+"'");
                }

                StringBuilder vsb = new StringBuilder();
                // A DN ending right after '=' makes nextToken throw NoSuchElementException, which
                // the callers' catch-all also absorbs.
                String p = st.nextToken();
                vsb.append(p);

                while (st.hasMoreTokens()) {
                    p = st.nextToken();
                    if (p.equals(",")) {
                        break;
                    }
                    // Trace for 'CN=A\,B': the tokens after '=' are A, backslash, comma, B; the
                    // comma is appended as text and so is the following B, giving 'A,B' instead of
                    // ending the value at the comma.
                    if (p.equals("\\")) {
                        // escaped character
                        if (!st.hasMoreTokens()) {
                            throw new Exception("Incorrect dn (2): '"+dn+"'");
                        }
                        p = st.nextToken();
                        vsb.append(p);
                        if (p.equals(",") || p.equals("=") || p.equals("\\")) {
                            if (!st.hasMoreTokens()) {
                                throw new Exception("Incorrect dn (3): '"+dn+"'");
                            }
                            p = st.nextToken();
                            vsb.append(p);
                        }
                    } else if (p.equals("=")) {
                        // An unescaped '=' inside a value is kept together with the token after
                        // it, so 'CN=a=b' yields the value a=b.
                        if (!st.hasMoreTokens()) {
                            throw new Exception("Incorrect dn (4): '"+dn+"'");
                        }
                        vsb.append(p);
                        p = st.nextToken();
                        vsb.append(p);
                    }
                }

                result.put(k.trim().toUpperCase(), vsb.toString().trim());

                // The value ended because the tokens ran out rather than at a comma, so no further
                // pair follows.
                if (!p.equals(",")) {
                    break;
                }
            }

            return result;
        }
    }

	/**
	 * Client side of the locator and host web pages. A usual order is accountLogin, then
	 * getComputerList or findComputerByCert, or findComputer by name, each of which sets loginUrl
	 * and baseUrl, followed by doLogin; the wake-up handshake runs startWakeup or
	 * startWakeupByCert first and then doWakeup, doReset or checkWakenUp. Results are reported
	 * through retCode: 0 success, -1 unknown, 1 to 7 HttpReq transport errors, and the 1000, 2000,
	 * 3000 and 4000 ranges for login, wake-up, account and page errors.
	 */
	public static class WebLogin {
		/**
		 * Static, so it is shared by every WebLogin and replaced by createFromAccountState. It
		 * ends in '/rdesktop/'; logout and both password changes resolve '../html/' against it,
		 * while verifyGoogleAuthCode resolves against it directly.
		 */
		private static String baseUrl;		// base URL for the remote host
		/**
		 * Relative script paths appended to locatorUrl; setScriptPaths recomputes all four from
		 * premiumMode and cseMode.
		 */
		private static String CONNECT2_PHP;
		private static String COMPS_PHP;
		private static String QRCHECKR_PHP;
		private static String WAKEUP_PHP;
		private static boolean premiumMode;
		private static boolean cseMode;
		/**
		 * Reconnection counter sent as LoginTimes by doLogin and refreshed from the
		 * X-IIT-LoginTimes header; a completed login sets it back to 0, and checkLoginTimes clears
		 * it once it is more than five minutes old.
		 */
		private static int loginTimes;
		private static long loginTimesTime;
		/**
		 * Computer name followed by locator URL from the last findComputer call.
		 */
		private static String savedComputerName;
		private boolean needGoogleAuth = false;
		/**
		 * Static request handle used by sessalive; sessalive closes it and sets it back to null
		 * before returning.
		 */
		public static HttpReq req;
		public static boolean isCreatingFirstReq = true;
		private String locatorUrl;
		/**
		 * Static context for the proxy preferences. It has to be set before any HttpReq is built;
		 * accountLogin and findComputer assign it, and the main GET constructor of HttpReq throws
		 * IOException while it is null.
		 */
		public static Context ctx;

		public int getLoginTimes() {
			return loginTimes;
		}
		
		public long getLoginTimesTime() {
			return loginTimesTime;
		}

		public static void setLoginTimesOnly(int times) {
			loginTimes = times;
		}
		
		public void setLoginTimes(int times, long loginTime) {
			loginTimes = times;
			loginTimesTime = loginTime;
		}
		
		/**
		 * Example: a non-zero count stamped at time T is cleared by a call made more than 300000
		 * ms, five minutes, after T; a count of 0 is left alone.
		 */
		public void checkLoginTimes() {
			if (loginTimes != 0 && System.currentTimeMillis()-loginTimesTime > 300000) {
				loginTimes = 0;
			}
		}
		
		/**
		 * Locator used when accountLogin or findComputer receives a null URL.
		 */
		public static final String defaultLocatorUrl = "https://locator.vendor.example/";
		public static final String defaultLocatorHost = "locator.vendor.example";
		
		public static final boolean useDebugLocator = false;
		public static final String debugLocatorHost = "203.0.113.79";
		public static final boolean replaceDebugHost = false;


		private String loginUrl = null;
		private String wakeupUrl = null;
		private String optionsUrl = null;
		private String computerName = null;
		private Map<String, String> loginParameters;

		/**
		 * Set by findComputer and findComputerByCert only when the page error is 'use wake-up' or
		 * 'computer not found' and the server also flagged wake-up as available.
		 */
		private boolean isWakeupEnabled = false;
		/**
		 * Remembered by doWakeup so doReset can resend it; while it is null the password field is
		 * left out of the form.
		 */
		private String wakeupPassword = null;
		// Session ID for requests made to the locator/server
		// (it doesn't have to be the locator, but usually is)
		private Cookie serverSessionId = null;
		// Session ID for connection to the host
		private Cookie hostSessionId = null;

		/**
		 * Result of the last operation: 0 success, -1 unknown, 1 to 7 an HttpReq ERR_* code,
		 * otherwise a code from one of the offset ranges below. getRetCode hands it to callers
		 * with 2010 mapped to 2003.
		 */
		private int retCode = -1;

		/**
		 * Wake-up handshake state: startWakeup and startWakeupByCert reset it to these initial
		 * values, every wake-up request echoes it back as form fields, and each response replaces
		 * it from the X-IIT-Token, -Certificate, -Step, -Vpro and -Random headers.
		 */
		private String token = "UNKNOWN";
		private String certificate = "UNKNOWN";
		private int step = -1;
		private int vpro = 0;
		private String random = "UNKNOWN";
		private int isreset = 0;
		/**
		 * Read from X-IIT-SkipWakeupPswd by startWakeup; -1 when the header is missing or not a
		 * number.
		 */
		public int skipWakeupPswd = 0;
		private String certificateSk = null;

		public static Object threadLock;

		public static boolean threadPaused = false;
		
		/**
		 * Recomputes the script paths so they follow the new flag.
		 */
		public static void setCse(boolean isCSE) {
			cseMode = isCSE;
			setScriptPaths();
		}
		
		/**
		 * In domobile builds premium mode is forced off whatever is passed; the script paths are
		 * recomputed either way.
		 */
		public static void setPremium(boolean isPremium) {
			premiumMode = Config.domobile ? false : isPremium;
			setScriptPaths();
		}
		
		/**
		 * Example: cseMode and premiumMode both true give 'premium/wakeup.php',
		 * 'premium/connect2.php' and 'premium/comps.php'; both false give 'wakeup.php3',
		 * 'premium/connects2.php3' and 'premium/comps_xml.php3'.
		 */
		private static void setScriptPaths() {
			WAKEUP_PHP = (premiumMode ? "premium/" : "") + (cseMode ? "wakeup.php" : "wakeup.php3");
			CONNECT2_PHP = cseMode ? "premium/connect2.php" : "premium/connects2.php3";
			COMPS_PHP = cseMode ? "premium/comps.php" : "premium/comps_xml.php3";
			QRCHECKR_PHP = "qrcheckr.php"; 
		}
		
		public static boolean isRunningMembership = false;
		public static boolean isRunningSettings = false;
		
		static {
			// Runs at class load, so the paths are set before any call, computed with both flags
			// false.
			setScriptPaths();
			threadLock = new Object();
		}

		public static final String zerocomDomain = ".vendor.example";
		public static final String PREF_SAVE_ACCOUNT = "com.dorlatec.saveAccount";
		
		/**
		 * Page errors parsed from a redirect URL are added to one of these bases, e.g. error=4
		 * from a host page becomes 4004, ERR_PHP_NEED_CERTIFICATE.
		 */
		public static final int ERR_OK = 0;
		// This error is generated by WebLogin
		private static final int ERR_LOGIN_BASE = 1000;
		public static final int ERR_LOGIN_FAILED = ERR_LOGIN_BASE + 1;
		public static final int ERR_LOGIN_ACCESS_NOT_GRANTED = ERR_LOGIN_BASE + 2;
		/**
		 * Account is locked.
		 */
		public static final int ERR_LOGIN_LOCKED = ERR_LOGIN_BASE + 3;

		// This error is generated by WebLogin
		private static final int ERR_WAKEUP_BASE = 2000;
		public static final int ERR_WAKEUP_INFO_FAILED = ERR_WAKEUP_BASE + 1;
		public static final int ERR_WAKEUP_NOT_ALLOWED = ERR_WAKEUP_BASE + 2;
		public static final int ERR_WAKEUP_NO_PROXY = ERR_WAKEUP_BASE + 3;
		public static final int ERR_WAKEUP_WRONG_MAC = ERR_WAKEUP_BASE + 4;
		public static final int ERR_WAKEUP_INVALID_LOGIN = ERR_WAKEUP_BASE + 5;
		public static final int ERR_WAKEUP_NOT_PURCHASED = ERR_WAKEUP_BASE + 6;
		public static final int ERR_WAKEUP_ALREADY_ONLINE = ERR_WAKEUP_BASE + 7;
		
		public static final int ERR_WAKEUP_ACCESS_LOCKED = ERR_WAKEUP_BASE + 444;
		public static final int ERR_WAKEUP_NO_PROXY_ex = 2010; // reported as ERR_WAKEUP_NO_PROXY by getRetCode()


		private static final int ERR_PHP_BASE = 4000;
		public static final int ERR_PHP_DB_ERROR = ERR_PHP_BASE + 1;
		public static final int ERR_PHP_USE_WAKEUP = ERR_PHP_BASE + 2;
		public static final int ERR_PHP_LOGIN_INVALID = ERR_PHP_BASE + 3;
		public static final int ERR_PHP_NEED_CERTIFICATE = ERR_PHP_BASE + 4;
		public static final int ERR_PHP_INVALID_CLIENT_MAC_ADDRESS = ERR_PHP_BASE + 5;
		public static final int ERR_PHP_COMPUTER_NOT_FOUND = ERR_PHP_BASE + 6;
		
		/**
		 * Equals ERR_PHP_BASE plus 123, the value processResult and findComputer assign when a
		 * host login page reports e=4.
		 */
		public static final int ERR_PHP_COMPUTER_OFFLINE = 4123;
		private static final int ERR_ACCOUNT_BASE = 3000;
		public static final int ERR_ACCOUNT_DB_ERROR = ERR_ACCOUNT_BASE + 1;
		public static final int ERR_ACCOUNT_WRONG_ACCOUNT_OR_PASSWORD = ERR_ACCOUNT_BASE + 2;
		public static final int ERR_ACCOUNT_EXPIRED = ERR_ACCOUNT_BASE + 3;
		
		/**
		 * ERR_PHP_BASE plus 666; treated like ERR_PHP_NEED_CERTIFICATE when deciding whether a
		 * certificate is needed.
		 */
		public static final int ERR_PHP_NEED_DIGITAL_AUTH = 4666;

		/**
		 * Static flag updated by any 200, 301 or 302 response that carries X-IIT-IgnoreRemember:
		 * '1' sets it, any other value clears it, and responses without the header leave it
		 * unchanged.
		 */
		public static boolean ignoreRememberPassword = false;
		
		/**
		 * @param cntx activity whose application is used for the keystore
		 */
		public WebLogin(Activity cntx) {
			SessionManager.application = cntx.getApplication();
		}
		
		/**
		 * Resets the per-target state at the start of checkLocator, accountLogin and findComputer;
		 * session cookies, baseUrl and locatorUrl are kept. With a proxy enabled it also drops the
		 * shared proxy context and static clients, so the next request rebuilds proxy
		 * authentication from the current preferences.
		 */
		private void init() {
			loginUrl = null;
			wakeupUrl = null;
			computerName = null;
			loginParameters = null;
			wakeupPassword = null;
			isWakeupEnabled = false;
			retCode = -1;
			
			SharedPreferences settings = ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
			int proxyStatus = settings.getInt("proxy_status", 0);
			
			if (proxyStatus==1 || proxyStatus==2) { 
				if (HttpReq.localContext != null) {
					HttpReq.localContext = null;
				}
				if (HttpReq.httpNonRedirectClient != null) {
					HttpReq.httpNonRedirectClient.getConnectionManager().shutdown();
					HttpReq.httpNonRedirectClient = null;
				}
				if (HttpReq.httpRedirectClient != null) {
					HttpReq.httpRedirectClient.getConnectionManager().shutdown();
					HttpReq.httpRedirectClient = null;
				}
			}
		}

		/**
		 * Checks if session connected to some remote machine is still alive.
		 * @param sessalivePActionPageUrl
		 * @return REASON code returned from host, or -1 if none
		 */
		public int sessalive(String sessalivePActionPageUrl) {
			// GETs the page with hostSessionId and reads exactly one character after 'REASON=' as
			// the code, e.g. 'REASON=3' gives 3 and 'REASON=12' gives 1; a missing marker, a
			// non-digit or an I/O failure gives -1.
			int retVal=-1;
			try {
				req=new HttpReq(sessalivePActionPageUrl, hostSessionId);
				String sRet = req.getAsString();
				req.close(); req=null;
				
				if (sRet!=null) {
					int idx=sRet.indexOf("REASON=");
					if (idx>=0) {
						String sReason = sRet.substring(idx+"REASON=".length(), idx+"REASON=".length()+1);
						try {
							retVal = Integer.parseInt(sReason);
						} catch (NumberFormatException e) {
							;//do nothing
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (req!=null) {
					req.close(); req=null;
				}
			}
			return retVal;
		}

		
		/**
		 * Checks if the given host url is a locator or not. Check is performed by reading "SMART_APP_SUPPORT" header.
		 * @param locatorURL	the locator/host url
		 * @param isLocator		this will contain the result "true" if locator is checked successfuly.
		 * @return		<b>true</b> if locator was checked successfuly, "isLocator" will be filled with the result (if contained by request parameter).<br/>
		 * 				<b>false</b> if and error occured during check (retCode will contain the error).
		 */
		public boolean checkLocator(String locatorURL, RetBoolean isLocator){
			
			if (locatorURL==null) return false;
			locatorUrl = locatorURL;
			// init runs after locatorUrl is assigned and does not clear it, so the new value
			// survives.
			init();
			
			boolean isLoc = false;
			
			// make sure last char of the url is '/'
			if (locatorUrl.charAt(locatorUrl.length()-1)!='/') {
				locatorUrl += '/';
			}
			
			int nStatus=-1;
			HttpReq httpReq = null;
			try {
				// Redirects are not followed, so only the first response is judged, and the null
				// cookie also resets the shared session cookie. checkSmartAppSupport may already
				// reject the reply with ERR_BAD_LOCATOR, which arrives here as an
				// HttpReqException.
				httpReq = new HttpReq(locatorUrl, (Cookie) null, 3*60*1000, true);
				httpReq.getLocation().toASCIIString();
				nStatus = HttpReq.ERR_BAD_LOCATOR; 
				
				// 'Locator' marks a locator, 'IIT-Locator' passes but reports false, and a missing
				// or other value leaves ERR_BAD_LOCATOR.
				String val = httpReq.getHeader("SMART_APP_SUPPORT");
				if (val != null) {
					if ("Locator".equalsIgnoreCase(val)) {
						isLoc = true;
						nStatus = 0;
					} else if ("IIT-Locator".equalsIgnoreCase(val)) {
						nStatus = 0;
					}
			    }
			} catch (HttpReqException e) {
				nStatus = e.getErrorCode();
			} catch (IOException e) {
				// do nothing (use nStatus=-1)
			} finally {
				if (httpReq != null) {
					httpReq.close();
				}
			}
			
			// isLocator is written only on success; on failure retCode holds the code.
			if (nStatus!=ERR_OK){				
				retCode = nStatus;
				return false;
			}else{
				if (isLocator!=null){
					isLocator.setValue(isLoc);
				}
				return true;
			}
		}

		/**
		 * Logs out currently connected session
		 */
		public void logoutSession(){
			// Uses the locator URL and 'name=value' cookie text saved by accountLogin, sends that
			// text as a raw Cookie header to the locator URL, and clears both preferences in the
			// finally block whether or not the request succeeded. Nothing is sent when no locator
			// was saved.
			SharedPreferences settings = ctx.getSharedPreferences("prefs_sessionids", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
			String serverSessionIdLocatorStr = settings.getString("prefs_server_session_id_locator", null);
			String serverSessionIdStr = settings.getString("prefs_server_session_id", null);
			
			// logout from the locator (not from the host!)
			HttpReq r = null;
			try {
				if (serverSessionIdLocatorStr != null) {
					// Redirects are not followed, and the response is not inspected beyond being
					// accepted.
					r = new HttpReq(serverSessionIdLocatorStr, serverSessionIdStr, 3 * 60 * 1000, true, null);
				}
			} catch (HttpReqException e) {
				e.getErrorCode();
			} catch (IOException e) {
				// do nothing
			} finally {
				editor.putString("prefs_server_session_id", null);
				editor.putString("prefs_server_session_id_locator", null);
				editor.commit();
				if (r != null) {
					r.close();
				}
			}
		}
		
		
		/**
		 * Logs in to the locator with the given account; on success the server
		 * session id is stored. Not available in domobile builds.
		 */
		public boolean accountLogin(String locatorURL, String account, String password, CancelCmd cancelCmd, Context cntx) {
			
			// Two requests: a GET of the locator root without redirects that has to be accepted,
			// then a POST of the credentials to the connect script, also without redirects, whose
			// Location target decides the outcome. Success stores the locator's session cookie in
			// serverSessionId and in preferences for logoutSession. cntx must be a UIScreens
			// whenever the server reports an expired certificate.
			if (Config.domobile) return false;
			
			ctx = cntx;
			init();
			
			locatorUrl = locatorURL;

			if (locatorUrl == null) {
				locatorUrl = defaultLocatorUrl;
			}
			
			locatorUrl = locatorUrl.trim().replace(" ", "");
			
			// make sure last char of the url is '/'
			if (locatorUrl.charAt(locatorUrl.length()-1)!='/') {
				locatorUrl += '/';
			}
			

			int nStatus=-1; //unknown error
			HttpReq httpReq = null;
			String responseUrl = null;
			try {
				httpReq = new HttpReq(locatorUrl, (Cookie) null, 3*60*1000, true, false, cancelCmd);
				responseUrl = httpReq.getLocation().toASCIIString();
				nStatus = 0;
			} catch (HttpReqException e) {
				nStatus = e.getErrorCode();
			} catch (IOException e) {
				// do nothing (use nStatus=-1)
			} finally {
				if (httpReq != null) {
					httpReq.close();
				}
			}

			if (nStatus != ERR_OK) {
				retCode = nStatus;
				return false;
			}
			
			if (responseUrl == null) {
				retCode = HttpReq.ERR_BAD_LOCATOR;
				return false;
			}

			List<BasicNameValuePair> params = makeParamList(
									"account", account,
									"password", password,
									"login", "login",
									"mode", "2",
									"isAppReq", "yes");

			String reqUrl = locatorUrl + CONNECT2_PHP;
			nStatus = -1; // unknown error
			int certExpired = 0;
			try {
				// nonRedirectHttpClient is true here, so getLocation returns the Location target
				// of the login response, with a relative target already resolved.
				httpReq = new HttpReq(reqUrl, params, (Cookie)null, 3*60*1000, true, cancelCmd);
				reqUrl = httpReq.getLocation().toASCIIString();
				nStatus = ERR_OK;
				// Publishes the locator's PHPSESSID as the shared cookie; it is read back below
				// only if the login succeeded.
				httpReq.saveSessionId();
				certExpired = getIntHeader(httpReq, "X-IIT-CERT-Expired", -1);
			} catch (HttpReqException e) {
				nStatus = e.getErrorCode();
			} catch (IOException e) {
				// do nothing (use defaults)
			} finally {
				if (httpReq != null) {
					httpReq.close();
				}
			}

			// An expired certificate switches the UI to the membership status screen and marks the
			// login screen expired; retCode keeps the -1 set by init.
			if (certExpired == 1) {
				// membership expired: show the membership status screen
				UIScreens cntxScreens = (UIScreens)cntx;
				Screen statusScreen = Screen.findById(cntxScreens, R.id.membership_status_screen);
				cntxScreens.mainAnimator.setDisplayedChild(statusScreen);
				((ScreenParams)Screen.findById(cntxScreens, R.id.loginScreen).getParams()).isExpired = true;
				return false;
			}

			if (nStatus != ERR_OK) {
				retCode = nStatus;
				return false;
			}

			int accountStatus = -1;
			// Landing on comps.php or comps.php3 without ret means the account is logged in;
			// mains.php or mains.php3 with ret=N carries an account error; any other page leaves
			// -1.
			if (reqUrl != null) {
				try {
					Uri uri = Uri.parse(reqUrl);
					
					String ret = uri.getQueryParameter("ret");
					String pageName = uri.getLastPathSegment();
					if (ret == null && ("comps.php3".equals(pageName) || "comps.php".equals(pageName))) {
						accountStatus = 0;
					} else if (ret != null && ("mains.php".equals(pageName) || "mains.php3".equals(pageName))) {
						try {
							accountStatus = Integer.parseInt(ret);
						} catch (NumberFormatException e1) {
							// keep accountStatus as wrong page error
						}
					}
				} catch (UnsupportedOperationException e) {
					// keep accountStatus as wrong page error
				} 
			}

			if (nStatus == 0 && accountStatus == 0) {
				if (cancelCmd != null && cancelCmd.isCancelled()) {
					return false;
				}
				serverSessionId = HttpReq.getSavedSessionId();
				SharedPreferences settings = ctx.getSharedPreferences("prefs_sessionids", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Stored as 'name=value' text so logoutSession can send it as a raw Cookie header.
				editor.putString("prefs_server_session_id", HttpReq.getSavedSessionId().getName()+"="+HttpReq.getSavedSessionId().getValue());
				editor.putString("prefs_server_session_id_locator", locatorUrl);
				editor.commit();
				return true;
			} else if (nStatus == HttpReq.ERR_BAD_LOCATOR) {
				return false;
			}else if (nStatus == 0) {
				// Example: ret=2 becomes 3002, ERR_ACCOUNT_WRONG_ACCOUNT_OR_PASSWORD; an
				// unrecognised landing page gives -1 + 3000 = 2999.
				accountStatus += ERR_ACCOUNT_BASE;
				retCode = accountStatus;
			}
			return false;
		}

		/**
		 * 	Returns list of computers for the current session (serverSessionId).
		 */
		ComputerState[] getComputerList(boolean refresh) {
			// Uses the locator session from accountLogin or from a restored account state.
			return getComputerList(serverSessionId, refresh);
		}

		/**
		 * 	Returns list of computers with refresh = true for the current session (serverSessionId).
		 */
		ComputerState[] getComputerList() {
			return getComputerList(serverSessionId, true);
		}
		
		ComputerState[] getComputerList(CancelCmd cmd) {
			return getComputerList(serverSessionId, true, cmd);
		}

		ComputerState[] getComputerList(Cookie sessionCookie, boolean refresh){
			return getComputerList(sessionCookie, refresh, null);
		}

		/**
		 * Fetches the computer list from the comps script, adding '?refresh=1' when refresh is
		 * set; in cse mode it POSTs isAppReq and unit_key, otherwise it GETs. Redirects are
		 * followed, and a null cookie means the shared saved cookie is sent. The XML is parsed
		 * only when X-IIT-Return is 0 and the final URL, query removed, still ends with the comps
		 * script; a null result without a transport error replaces any header value with
		 * ERR_NO_DATA.
		 */
		ComputerState[] getComputerList(Cookie sessionCookie, boolean refresh, CancelCmd cancelCmd) {
			if (Config.domobile) return null;
			retCode= -1;
			
			HttpReq req = null;
			String reqUrl = locatorUrl + COMPS_PHP;
			int nStatus = 0;
			
			if (refresh) {
				reqUrl += "?refresh=1";
			}
			ComputerState[] result = null;
			try {
				if (cseMode) {
					List<BasicNameValuePair> params = makeParamList("isAppReq", "yes",
																	"unit_key", "1000");
					if (sessionCookie == null) {
						req = new HttpReq(reqUrl, params, cancelCmd);
					} else {
						req = new HttpReq(reqUrl, params, sessionCookie, cancelCmd);
					}
				} else {
					if (sessionCookie == null) {
						req = new HttpReq(reqUrl, cancelCmd);
					} else {
						req = new HttpReq(reqUrl, sessionCookie, cancelCmd);
					}
				}
				// A cancel returns null with retCode still -1; the finally block closes the
				// request.
				if (cancelCmd != null && cancelCmd.isCancelled()) {
					return null;
				}
				retCode = getIntHeader(req, "X-IIT-Return", -1);
				try {
					String loc = req.getLocation().toASCIIString();
					if (loc != null) {
						// get rid of the parameters
						int pos = loc.indexOf('?');
						// Example: '.../premium/comps_xml.php3?refresh=1' is cut to
						// '.../premium/comps_xml.php3' before the suffix check.
						if (pos != -1) {
							loc = loc.substring(0, pos);
						}
						if (loc.endsWith(COMPS_PHP) && retCode == 0) {
							InputStream str = req.getAsInputStream();
							if (str != null) {
								result = ComputerState.parseXml(str);
								str.close();
							}
						}
					}
				} catch (HttpReqException e) {
					nStatus = e.getErrorCode();
				} catch (IOException e) {
					// do nothing (defaults are used)
				}
			} catch (HttpReqException e) {
				nStatus = e.getErrorCode();
			} catch (IOException e) {
				nStatus = -1;
			} finally {
				if (req != null) {
					req.close();
				}
			}
			
			// A transport error overrides whatever X-IIT-Return said.
			if (nStatus != 0) {
				retCode = nStatus;
				return null;
			}
			if (result == null) {
				// no computers found
				retCode = HttpReq.ERR_NO_DATA;
			}
			return result;
		}

		/**
		 * Looks up a computer by certificate through the locator session. The first GET is not
		 * followed, so its Location target is parsed: a login page with id and no error is a
		 * match, a mains page with error=N an error. On a match the login page is fetched once
		 * with a fresh session to read the user name from X-Username, that host session is logged
		 * out again, and loginUrl becomes the page URL with only the id parameter.
		 */
		public boolean findComputerByCert(String cert, RetBoolean needCertificate, RetVal<String> retUserName, CancelCmd cancelCmd){
			if (needCertificate!=null){
				needCertificate.setValue(false);
			}
			
			HttpReq httpReq = null;
			String reqUrl = locatorUrl + "premium/connects3.php3?cert="+cert;
			int nStatus = -1;
			String responseUrl = null;
			try {
				httpReq = new HttpReq(reqUrl, serverSessionId, true, cancelCmd); //this GET call must not redirect !
				responseUrl = httpReq.getLocation().toASCIIString();
				nStatus = 0;
			} catch (HttpReqException e) {
				nStatus = e.getErrorCode();
			} catch (IOException e) {
				// do nothing (responseUrl is null, use nStatus=-1)
			} finally {
				if (httpReq != null) {
					httpReq.close();
				}
			}
			
			retCode = nStatus;
			
			int pageStatus = -1;
			String name = null;
			boolean wakeupAvailable = false;
			if (responseUrl != null) {
				try {
					Uri uri = Uri.parse(responseUrl);
					name = uri.getQueryParameter("id");
					String errorStr = uri.getQueryParameter("error");
					String wakeupFlag = uri.getQueryParameter("wk");
					uri.getQueryParameter("sk");
					String pageName = uri.getLastPathSegment();
					if (name != null && errorStr == null && ("login.php".equals(pageName) || "login.php3".equals(pageName))) {
						pageStatus = 0;
						int indexOfPage = responseUrl.indexOf("/html/" + pageName);
						if (indexOfPage != -1) {
							// Example: '.../iServer/html/login.php?id=PC' yields baseUrl
							// '.../iServer/rdesktop/'.
							baseUrl = responseUrl.substring(0, indexOfPage) + "/rdesktop/";
						}
					} else if (errorStr != null && ("mains.php".equals(pageName) || "mains.php3".equals(pageName))) {
						try {
							pageStatus = Integer.parseInt(errorStr);
						} catch (NumberFormatException e) {}
						wakeupAvailable = "1".equals(wakeupFlag);
					}
				} catch (UnsupportedOperationException e) {
					// keep pageStatus as wrong page error
				}
			}
			
			// Example: error=2 becomes 4002, ERR_PHP_USE_WAKEUP; it replaces retCode only when the
			// transport succeeded.
			if (pageStatus > 0) {
				pageStatus += ERR_PHP_BASE;
				if (nStatus == 0) {
					retCode = pageStatus;
				}
			}
			
			if (nStatus == 0 && pageStatus == 0){
				//now login to remote host with this cookie
				String userName = null;
				try {
					// The null cookie clears the shared session cookie first; redirects are not
					// followed and the locator-header check on redirects is skipped for this host
					// URL.
					httpReq = new HttpReq(responseUrl, (Cookie)null, cancelCmd, true, true);
					
					// processResult rewrites retCode and may set baseUrl from this response's URL.
					if (processResult(httpReq)){
						String header = httpReq.getHeader("X-Username");
						httpReq.saveSessionId();
						hostSessionId = HttpReq.getSavedSessionId();
						userName = header;
					}	

				} catch (HttpReqException e) {
					retCode = e.getErrorCode();
				} catch (IOException e) {
					Log.w(Config.TAG, e);
				} finally {
					if (httpReq != null) {
						httpReq.close();
					}
				}
				
				// logout runs whether or not the user name was read, using baseUrl and the current
				// hostSessionId.
				logout();
				
				if (userName!=null && name!=null && !(cancelCmd!=null && cancelCmd.isCancelled() )){
					if (retUserName!=null){
						retUserName.setValue(userName);
					}
					loginUrl = Uri.parse(responseUrl).buildUpon().clearQuery().appendQueryParameter("id",name).build().toString();
					return true;
				}
				return false;
			}
			
			if (nStatus == HttpReq.ERR_BAD_LOCATOR) {
				isWakeupEnabled = false;
				return false;
			}
			
			if (needCertificate != null) {
				// A certificate is reported as needed for page errors 4004 or 4666, or when the
				// TLS handshake failed with ERR_BAD_CERTIFICATE.
				needCertificate.setValue(pageStatus == ERR_PHP_NEED_CERTIFICATE
						|| nStatus == HttpReq.ERR_BAD_CERTIFICATE
						|| pageStatus == ERR_PHP_NEED_DIGITAL_AUTH);
			}
			
			// Wake-up is offered only for page errors 4002 or 4006 when the server also sent wk=1.
			isWakeupEnabled = (pageStatus == ERR_PHP_USE_WAKEUP || pageStatus == ERR_PHP_COMPUTER_NOT_FOUND)
					&& wakeupAvailable;
			return false;
		}
		

		
		/**
		 * The parameter shadows the locatorUrl field, which this method leaves unchanged; only
		 * baseUrl, loginUrl and hostSessionId are written on success.
		 */
		public boolean findComputerByUrl(String locatorUrl, CancelCmd cancelCmd, RetBoolean isAlreadyMapped) {
			
			// Requests a login page with a fixed id: 2147483646 for https URLs and 2147483647
			// otherwise. The caller's URL has to end with '/', because nothing is inserted before
			// 'iServer'.
			String reqUrl = locatorUrl + "iServer/html/login.php?id="
			+ (locatorUrl.startsWith("https://")
				? (long)Integer.MAX_VALUE-1  
				: Integer.MAX_VALUE);
			int nStatus = -1;
			retCode=nStatus;
			
			int responseCode = -1;
			HttpReq r = null;
			try {
				// Redirects are followed with a 10-minute timeout; the null cookie resets the
				// shared session and makes this URL the one checkSmartAppSupport compares against.
				r = new HttpReq(reqUrl, (Cookie)null, 10*60*1000, cancelCmd); 
				reqUrl = r.getLocation().toASCIIString();
				// The host's session cookie becomes the shared one and is copied to hostSessionId
				// on success.
				r.saveSessionId();
				responseCode = 0;
			} catch (HttpReqException e) {
				responseCode = e.getErrorCode();
			} catch (IOException e) {
				// do nothing (use defaults: responseCode = -1)
			} finally {
				if (r != null) {
					r.close();
				}
			}
			
			if (responseCode != 0) {
				retCode = responseCode;
			}
			
			if (responseCode == 0 && reqUrl != null) {
				try {
					Uri uri = Uri.parse(reqUrl);
					String id = uri.getQueryParameter("id");
					// 'e' wins; 'error' is used only when 'e' is absent.
					String errorStr = uri.getQueryParameter("e");
					String error2Str = uri.getQueryParameter("error");
					if (errorStr == null) {
						errorStr = error2Str;
					}
					String pageName = uri.getLastPathSegment();
					if (id != null && errorStr == null && ("login.php".equals(pageName) || "login.php3".equals(pageName))) {
						// URL is in the format "http://host/iServer/html/login.php?id=.."
						nStatus = 0;
						
						int indexOfPage = reqUrl.indexOf("/html/" + pageName);
						if (indexOfPage != -1) {
							baseUrl = reqUrl.substring(0, indexOfPage) + "/rdesktop/";
						}
					} else if (errorStr != null) {
						try {
							nStatus = Integer.parseInt(errorStr);
						} catch (NumberFormatException e1) {
							// keep nStatus as wrong page error
						}
					}
				} catch (UnsupportedOperationException e) {
					// keep nStatus as wrong page error
				}
			}
			
			if (responseCode == 0 && nStatus == 0) {
				this.loginUrl = reqUrl;
				hostSessionId = HttpReq.getSavedSessionId(); //store the host session id
				
				return true;
			}
			
			// Example: e=4 gives 4004, and isAlreadyMapped then reports true.
			if (nStatus > 0) {
				nStatus += ERR_PHP_BASE;
				retCode = nStatus;
			}
			
			if (isAlreadyMapped!=null){
				isAlreadyMapped.setValue(nStatus == ERR_PHP_NEED_CERTIFICATE ||
						responseCode == HttpReq.ERR_BAD_CERTIFICATE ||
						nStatus == ERR_PHP_NEED_DIGITAL_AUTH);
			}
			
			return false;
		}
		
		/**
		 * A null locator means the default locator URL.
		 */
		public boolean findComputer(String computerName, Context cntx){
			return findComputer(null, computerName, cntx);
			
		}
		public boolean findComputer(String url, String computerName, Context cntx){
			return findComputer(url, computerName, null, cntx);
		}
		public boolean findComputer(String url, String computerName, RetBoolean needCertificate, Context cntx){
			return findComputer(url, computerName, needCertificate, (CancelCmd) null, cntx);
		}
		
		//returns true if 
		// 1. http error is OK and
		// 2. exit flag from server is 0
		private boolean processResult(HttpReq r){
			// Classifies the final URL of a host request. No 'error' and no 'e' means success and
			// sets baseUrl from the page path; mains.php or mains.php3 with error=N gives 4000+N;
			// a login page with e=4, 3 or 2 gives 4123, 4002 or 4006. Any other combination leaves
			// retCode -1 and returns false.
			String reqUrl = r.getLocation().toASCIIString();
			int nStatus = -1;
			retCode = -1;
			if (reqUrl == null) {
				return false;
			}
			
			Uri uri = Uri.parse(reqUrl);
			uri.getQueryParameter("id");
			String errorStr = uri.getQueryParameter("error");
			String eStr = uri.getQueryParameter("e");
			uri.getQueryParameter("wk");
			uri.getQueryParameter("lang");
			String pageName = uri.getLastPathSegment();
			if (errorStr == null && eStr == null) {

				int indexOfPage = reqUrl.indexOf("/html/" + pageName);
				if (indexOfPage != -1) {
					baseUrl = reqUrl.substring(0, indexOfPage) + "/rdesktop/";
				}

				nStatus = 0;
			
			} else if (errorStr != null && ("mains.php".equals(pageName) || "mains.php3".equals(pageName))) {
				try {
					nStatus = Integer.parseInt(errorStr);
				} catch (NumberFormatException e) {
					// keep nStatus as wrong page error
				}
			} else if (eStr != null && ("login.php".equals(pageName) || "login".equals(pageName))) {
				int intE = -1;
				try {
					intE = Integer.parseInt(eStr);
				} catch (NumberFormatException e) {
					intE = -1;
				}
				if (intE == 4) {
					// 123 plus ERR_PHP_BASE is 4123, ERR_PHP_COMPUTER_OFFLINE.
					nStatus = 123; // ERR_PHP_COMPUTER_OFFLINE
				} else if (intE == 3) {
					nStatus = 2; // ERR_PHP_USE_WAKEUP
				} else if (intE == 2) {
					nStatus = 6; // ERR_PHP_COMPUTER_NOT_FOUND
				}
			}

			if (nStatus > 0) {
				nStatus += ERR_PHP_BASE;
				retCode = nStatus;
			}
			
			if (nStatus != 0){
				return false;
			}else{
				retCode = 0;
				return true;
			}
		}

		
		/**
		 * Up to four requests in order: a GET of the locator with the URL-encoded name that is not
		 * followed, keeping its Location target and session cookie; a followed GET of that target,
		 * which sends the cookie just saved; parsing of the final host URL into success or a page
		 * error; and on success one more GET of the login page to check the membership
		 * certificate. loginUrl and computerName are set only on success, or computerName alone
		 * when wake-up becomes possible.
		 */
		public boolean findComputer(String locatorURL, String computerName, RetBoolean needCertificate, CancelCmd cancelCmd, Context cntx) {
			
			ctx = cntx;
			init();
			
			locatorUrl = locatorURL;
			if (locatorUrl==null){
				locatorUrl = defaultLocatorUrl;			
			}
			
			locatorUrl = locatorUrl.trim().replace(" ", "");
			
			// make sure last char of the url is '/'
			if (locatorUrl.charAt(locatorUrl.length()-1)!='/') {
				locatorUrl += '/';
			}
			
			// Records the last name and locator pair as one string.
			if (!(computerName + locatorUrl).equals(savedComputerName)) {
				savedComputerName = computerName + locatorUrl;
			}
			
			if (needCertificate!=null){
				needCertificate.setValue(false);
			}
			
			// Example: 'My PC' is encoded as 'My+PC', so the request asks for '?My+PC'; if
			// encoding fails the raw name is used.
			String encodedComputerName = computerName;
			try {
				encodedComputerName = URLEncoder.encode(computerName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {}
			
			// ask the locator where the computer is
			HttpReq r = null;
			String reqUrl = locatorUrl + "?" + encodedComputerName;
			int nStatus = -1;
			String responseUrl = null;
			Cookie locatorCookie = null;
			
			try {
				r = new HttpReq(reqUrl, (Cookie)null, 10*60*1000, true, false, cancelCmd); 
				responseUrl = r.getLocation().toASCIIString();
				// The raw cookie from the store rather than a SavedCookie copy, so its secure flag
				// is still available for the language check below.
				locatorCookie = r.getReceivedSessionId();
				// Has to come before the next request, which sends the shared saved cookie.
				r.saveSessionId();
				nStatus = 0;
			} catch (HttpReqException e) {
				nStatus = e.getErrorCode();
			} catch (IOException e) {
				// do nothing (use nStatus=-1)
			} finally {
				if (r != null) {
					r.close();
				}
			}
			
			if (cancelCmd != null && cancelCmd.isCancelled()) {
				return false;
			}
			retCode = nStatus;
			
			if (nStatus != 0 || responseUrl == null) {
				return false;
			}

			try {
				// Targets ending in connects.php3 get '&bcheck=1' appended before they are
				// followed.
				if ("connects.php3".equals(Uri.parse(responseUrl).getLastPathSegment())) {
					responseUrl = responseUrl + "&bcheck=1";
				}
			} catch (UnsupportedOperationException e) {}
			if (cancelCmd != null && cancelCmd.isCancelled()) {
				return false;
			}
			
			// follow the locator's answer to the host login page
			String hostUrl = null;
			try {
				// This overload follows redirects and sends the shared cookie saved above.
				// getReturnCode reports an X-IIT-Return seen on a redirect hop, and any positive
				// value ends the method with 4000 plus that value.
				r = new HttpReq(responseUrl, 10*60*1000, cancelCmd);
				hostUrl = r.getLocation().toASCIIString();
				int returnCode = r.getReturnCode();
				if (returnCode > 0) {
					retCode = returnCode + ERR_PHP_BASE;
					return false;
				}
				nStatus = 0;
			} catch (HttpReqException e) {
				nStatus = e.getErrorCode();
			} catch (IOException e) {
				// do nothing (keep nStatus)
			} finally {
				if (r != null) {
					r.close();
				}
			}
			
			if (cancelCmd != null && cancelCmd.isCancelled()) {
				return false;
			}

			retCode = nStatus;

			int nError = -1;
			boolean wakeupAvailable = false;
			if (hostUrl != null) {
				try {
					Uri url = Uri.parse(hostUrl);
					String name = url.getQueryParameter("id");
					String errorStr = url.getQueryParameter("error");
					String eStr = url.getQueryParameter("e");
					String wakeupFlag = url.getQueryParameter("wk");
					String lang = url.getQueryParameter("lang");
					String pageName = url.getLastPathSegment();
					if (name != null && errorStr == null && eStr == null && ("login.php".equals(pageName) || "login.php3".equals(pageName))) {
						// URL is in the format "http://host/iServer/html/login.php?id=.."
						nError = 0;
						int indexOfPage = hostUrl.indexOf("/html/" + pageName);
						if (indexOfPage != -1) {
							baseUrl = hostUrl.substring(0, indexOfPage) + "/rdesktop/";
						}
					} else if (errorStr != null && ("mains.php".equals(pageName) || "mains.php3".equals(pageName))) {
						// URL is in the format "http://host/mains.php?error=..&wk=1"; wk=1 means wake-up available
						try {
							nError = Integer.parseInt(errorStr);
						} catch (NumberFormatException e1) {
							// keep nError as wrong page error
						}
						wakeupAvailable = "1".equals(wakeupFlag);
					} else if (eStr != null && ("login.php".equals(pageName) || "login".equals(pageName))) {
						int intE = -1;
						try {
							intE = Integer.parseInt(eStr);
						} catch (NumberFormatException e1) {
							// keep nError as wrong page error
						}
						if (intE == 4) {
							nError = 123; // ERR_PHP_COMPUTER_OFFLINE
						} else if (intE == 3) {
							// Unlike processResult, e=3 also marks wake-up as available.
							nError = 2; // ERR_PHP_USE_WAKEUP
							wakeupAvailable = true;
						} else if (intE == 2) {
							nError = 6; // ERR_PHP_COMPUTER_NOT_FOUND
						}
					} else if (errorStr != null && hostUrl.contains("/?")) {
						try {
							nError = Integer.parseInt(errorStr);
						} catch (NumberFormatException e1) {
							// keep nError as wrong page error
						}
					}
					
					// A 'jp' language answer together with a secure locator cookie on the root
					// path switches premium mode off, which changes the wake-up script path.
					if (lang != null && "jp".equals(lang) && locatorCookie != null
							&& "/".equals(locatorCookie.getPath()) && locatorCookie.isSecure()) {
						setPremium(false);
					}
				} catch (UnsupportedOperationException e) {
					// keep nError as wrong page error
				}
			}

			// Example: error=6 gives 4006, which replaces retCode only when the transport
			// succeeded.
			if (nError > 0) {
				nError += ERR_PHP_BASE;
				if (nStatus == 0) {
					retCode = nError;
				}
			}

			if (nStatus == 0 && nError == 0) {
				loginUrl = hostUrl;
				// The URL-encoded form is kept because the wake-up requests paste it into URLs and
				// forms.
				this.computerName = encodedComputerName;
				
				// check whether the certificate of the membership expired
				boolean certExpired = false;
				try {
					// Only the X-IIT-CERT-Expired header matters here; failures of this extra
					// request are ignored and do not prevent success.
					r = new HttpReq(loginUrl, 10*60*1000, cancelCmd);
					if (getIntHeader(r, "X-IIT-CERT-Expired", -1) == 1) {
						// cntx must be a UIScreens; the cast happens even in domobile builds,
						// where only the screen switch is skipped.
						UIScreens cntxScreens = (UIScreens)cntx;
						if (!Config.domobile){
							Screen statusScreen = Screen.findById(cntxScreens, R.id.membership_status_screen);
							cntxScreens.mainAnimator.setDisplayedChild(statusScreen);
							((ScreenParams)Screen.findById(cntxScreens, R.id.loginScreen).getParams()).isExpired = true;
						}
						certExpired = true;
					}
				} catch (HttpReqException e) {
					e.getErrorCode();
				} catch (IOException e) {
					// do nothing
				} finally {
					if (r != null) {
						r.close();
					}
				}

				// An expired certificate turns a found computer into false while retCode stays 0.
				return !certExpired;
			}
			
			if (nStatus == HttpReq.ERR_BAD_LOCATOR){
				isWakeupEnabled = false;
				return false;
			}
			
			if (needCertificate!=null) {							
				needCertificate.setValue(nError == ERR_PHP_NEED_CERTIFICATE || 
						nStatus == HttpReq.ERR_BAD_CERTIFICATE ||
						nError == ERR_PHP_NEED_DIGITAL_AUTH);
			}

			isWakeupEnabled = (nError == ERR_PHP_USE_WAKEUP || nError == ERR_PHP_COMPUTER_NOT_FOUND)
					&& wakeupAvailable;
			
			if (isWakeupEnabled) {
				// Keeping the name lets the wake-up requests address this computer.
				this.computerName = encodedComputerName;
			}
			return false;
		}

		/**
		 * Returns the locator URL in use.
		 * 
		 * @return
		 */
		public String getLocator() {
			return locatorUrl;
		}

		public boolean checkWakeup() {
			return isWakeupEnabled;
		}
		
		/**
		 * Resends the wake-up form with isreset=1 and step 0, including the password remembered by
		 * doWakeup and the current handshake fields; null fields, such as a password that was
		 * never set, are left out. The response headers replace the handshake state, a positive
		 * X-IIT-Return is moved into the 2000 range, and an I/O failure leaves retCode -1.
		 */
		public boolean doReset() {
			retCode=-1; //unknown
			isreset = 1;
			step = 0;
			List<BasicNameValuePair> params = makeParamList(	"name", computerName,
																"pswd", wakeupPassword,
																"wakenow", "OK");
			params = addToParamList(params, 
									"token", token,
									"certificate", certificate,
									"step", String.valueOf(step),
									"isreset", String.valueOf(isreset),
									"login", computerName,
									"vpro", String.valueOf(vpro),
									"randommm", random);
			wakeupUrl = locatorUrl + WAKEUP_PHP + "?wk=1&isreset=" + isreset;
			HttpReq r = null;
			try {
				// POSTs to the wake-up URL with the name added to the query, sending the shared
				// saved cookie.
				r = new HttpReq(wakeupUrl + "&name=" + computerName, params);
				token = r.getHeader("X-IIT-Token");
				certificate = r.getHeader("X-IIT-Certificate");
				step = getIntHeader(r, "X-IIT-Step", -1);
				vpro = getIntHeader(r, "X-IIT-Vpro", 0);
				random = r.getHeader("X-IIT-Random");
				
				// Example: X-IIT-Return 7 becomes 2007, ERR_WAKEUP_ALREADY_ONLINE.
				retCode = getIntHeader(r, "X-IIT-Return", -1);
				if (retCode > 0) {
					retCode += ERR_WAKEUP_BASE;
				}
			} catch (IOException e) {
				// ignore
			} finally {
				if (r != null) {
					r.close();
				}
			}
			return retCode == 0;
		}
		
		/**
		 * Starts a new wake-up handshake: resets the state, GETs the wake-up script with isreset=0
		 * and the name, stores the headers, and saves the response's session cookie so later
		 * doWakeupRequest posts carry it. A missing X-IIT-Return or an I/O failure leaves -1 and
		 * returns false.
		 */
		public boolean startWakeup() {
			retCode=-1; //unknown
			token = "UNKNOWN";
			certificate = "UNKNOWN";
			step = -1;
			vpro = 0;
			random = "UNKNOWN";
			isreset = 0;
			// wakeupUrl keeps only wk and isreset; doWakeupRequest posts to it and sends the name
			// as a form field instead.
			wakeupUrl = locatorUrl + WAKEUP_PHP + "?wk=1&isreset=" + isreset;
			HttpReq r = null;
			try {
				r = new HttpReq(wakeupUrl + "&name=" + computerName);
				token = r.getHeader("X-IIT-Token");
				certificate = r.getHeader("X-IIT-Certificate");
				step = getIntHeader(r, "X-IIT-Step", -1);
				vpro = getIntHeader(r, "X-IIT-Vpro", 0);
				random = r.getHeader("X-IIT-Random");
				skipWakeupPswd = getIntHeader(r, "X-IIT-SkipWakeupPswd", -1);
				
				retCode = getIntHeader(r, "X-IIT-Return", -1);
				if (retCode > 0) {
					retCode += ERR_WAKEUP_BASE;
				}
				r.saveSessionId();
			} catch (IOException e) {
				Log.w(Config.TAG, e);
			} finally {
				if (r != null) {
					r.close();
				}
			}
			return retCode == 0;
		}
		
		public boolean doWakeup(String password) {
			// Remembered so doReset can resend it.
			wakeupPassword = password;
			return doWakeupRequest(makeParamList(	"name", computerName,
													"pswd", wakeupPassword,
													"wakenow", "OK"));
		}
		
		public boolean doWakeupWithoutPassword() {
			List<BasicNameValuePair> params = makeParamList( "name", computerName, 
														"wakenow", "OK" );
			// step is forced to 1 before it is sent with the handshake fields.
			step = 1;
			return doWakeupRequest(params);
		}
		
		/**
		 * Checks if the target host is alive
		 * @return
		 */
		public boolean isWakenUp() {
			// Reflects the most recent wake-up response, so it is meaningful only after one of the
			// wake-up requests.
			return retCode==0 && step==3;
		}
		
		/**
		 * 
		 * @return true if host is online
		 */
		public boolean checkWakenUp(){
			// Sends checknow instead of wakenow; the step header of the answer is what isWakenUp
			// tests afterwards.
			return doWakeupRequest(makeParamList("name", computerName, "checknow", "OK"));
		}
		
		/**
		 * Certificate variant of startWakeup: POSTs the certificate with the locator session to
		 * the wake-up script, following redirects with a 3-minute timeout. The certificate falls
		 * back to wakeupCert when the response lacks the header. Without an X-IIT-Return, a
		 * cse-mode landing on mains.php with error=N gives 4000+N; otherwise -1 remains.
		 */
		public boolean startWakeupByCert(String wakeupCert, CancelCmd cCmd) {

			retCode=-1; //unknown
			token = "UNKNOWN";
			certificate = "UNKNOWN";
			step = -1;
			vpro = 0;
			random = "UNKNOWN";
			isreset = 0;
			// No isreset or name in this URL; later doWakeupRequest posts go to it.
			wakeupUrl = locatorUrl + WAKEUP_PHP + "?wk=1";

			List<BasicNameValuePair> params = makeParamList( "wakeup", wakeupCert);
			String responseUrl = null;
			
			HttpReq r = null;
			try {
				r = new HttpReq(wakeupUrl, params, serverSessionId, 3*60*1000, false, cCmd);
				responseUrl = r.getLocation().toASCIIString();
				token = r.getHeader("X-IIT-Token");
				certificate = r.getHeader("X-IIT-Certificate", wakeupCert);
				step = getIntHeader(r, "X-IIT-Step", -1);
				vpro = getIntHeader(r, "X-IIT-Vpro", 0);
				random = r.getHeader("X-IIT-Random");
				retCode = getIntHeader(r, "X-IIT-Return", -1);
				if (retCode > 0) {
					retCode += ERR_WAKEUP_BASE;
				}
			} catch (IOException e) {
				Log.w(Config.TAG, e);
			} finally {
				if (r != null) {
					r.close();
				}
			}
			
			if (retCode == -1 && responseUrl!=null){
				String errorStr = null;
				String pageName = null;
				try {
					Uri uri = Uri.parse(responseUrl);
					errorStr = uri.getQueryParameter("error");
					pageName = uri.getLastPathSegment();
				} catch (UnsupportedOperationException e) {
					// set nStatus to unknown error
				}

				if (cseMode && "mains.php".equals(pageName) && errorStr != null) {					
					try {
						retCode = Integer.parseInt(errorStr);
					} catch (NumberFormatException e) {
						// keep retCode
						;
					}
				}

				if (retCode > 0) {
					retCode +=ERR_PHP_BASE;
				}
			}
			
			return retCode == 0;
		}
		
		public int getRetCode() {
			// Example: 2010 is reported as 2003, ERR_WAKEUP_NO_PROXY; every other code passes
			// through unchanged.
			return retCode == ERR_WAKEUP_NO_PROXY_ex ? ERR_WAKEUP_NO_PROXY : retCode;
		}
		
		public int getStep() {
			return step;
		}
		
		public boolean isVPRO() {
			return vpro == 1;
		}
		
		/**
		 * Shared by doWakeup, doWakeupWithoutPassword and checkWakenUp: adds the handshake fields
		 * to the given form, POSTs it to wakeupUrl with the shared cookie and replaces the state
		 * from the headers. A missing token or random header becomes null and is then left out of
		 * the next form, while a missing certificate header keeps the previous value. wakeupUrl
		 * has to be set by a start method first.
		 */
		private boolean doWakeupRequest(List<BasicNameValuePair> params) {
			params = addToParamList(params, 
					"token", token,
					"certificate", certificate,
					"step", String.valueOf(step),
					"isreset", String.valueOf(isreset),
					"login", computerName,
					"vpro", String.valueOf(vpro),
					"randommm", random);
			retCode=-1; //unknown
			HttpReq r = null;
			try {
				r = new HttpReq(wakeupUrl, params);
				token = r.getHeader("X-IIT-Token");
				certificate = r.getHeader("X-IIT-Certificate", certificate);
				step = getIntHeader(r, "X-IIT-Step", -1);
				vpro = getIntHeader(r, "X-IIT-Vpro", 0);
				random = r.getHeader("X-IIT-Random");
				retCode = getIntHeader(r, "X-IIT-Return", -1);
				if (retCode > 0) {
					retCode += ERR_WAKEUP_BASE;
				}
			} catch (IOException e) {
				Log.w(Config.TAG, e);
			} finally {
				if (r != null) {
					r.close();
				}
			}
			return retCode == 0;
		}
		
		public void logout() {
			if (baseUrl == null || ctx ==null) {
				return;
			}
			String url = null;
			try {
				// logout.php is on "html" subfolder
				url = new URL(new URL(baseUrl), "../html/").toExternalForm() + "logout.php";
			} catch (MalformedURLException e) {
				Log.w(Config.TAG, e);
				return;
			}
			HttpReq r = null;
			try {
				r = new HttpReq(url, hostSessionId, 3*1000);
			} catch (IOException e) {
				Log.w(Config.TAG, e);
			} finally {
				if (r != null) {
					r.close();
				}
			}
		}
		
		/**
		 * POSTs form1 of the options page with the host session: the new password twice, rm 1 or 0
		 * from allowSave, and form2's fields empty. X-IIT-Return 0 means success; a missing header
		 * or a failure leaves -1.
		 */
		public boolean changeLoginPassword(String currentPassword, String newPassword, boolean allowSave) {
			if (baseUrl == null) {
				return false;
			}
			try {
				optionsUrl = new URL(new URL(baseUrl), "../html/").toExternalForm() + "option2.php";
			} catch (MalformedURLException e1) {
				Log.w(Config.TAG, e1);
				return false;
			}

			List<BasicNameValuePair> params = makeParamList("old1", currentPassword,
															"new11", newPassword,
															"new12", newPassword,
															"rm", allowSave ? "1" : "0",
															"submit1", "submit",
															"old2", "",
															"new21", "",
															"new22", "",
															"en", "", 
															"wdevice", "b", 
															"email", "");
			
			String url = optionsUrl + "?f=form1";
			HttpReq r = null;
			retCode = -1;
			try {
				r = new HttpReq(url, params, hostSessionId);
				retCode = getIntHeader(r, "X-IIT-Return", -1);
			} catch (IOException e) {
				Log.w(Config.TAG, e);
			} finally {
				if (r != null) {
					r.close();
				}
			}
			return retCode == 0;
		}
		
		/**
		 * Same page as changeLoginPassword, but form2. form1's fields are sent empty and rm is 0.
		 */
		public boolean changeMyDesktopPassword(String currentPassword, String newPassword) {
			if (baseUrl == null) {
				return false;
			}
			try {
				optionsUrl = new URL(new URL(baseUrl), "../html/").toExternalForm() + "option2.php";
			} catch (MalformedURLException e1) {
				Log.w(Config.TAG, e1);
				return false;
			}

			List<BasicNameValuePair> params = makeParamList("old1", "",
															"new11", "",
															"new12", "",
															"rm", "0",
															"submit2", "submit",
															"old2", currentPassword,
															"new21", newPassword,
															"new22", newPassword,
															"en", "", 
															"wdevice", "b", 
															"email", "");
			
			String url = optionsUrl + "?f=form2";
			HttpReq r = null;
			retCode = -1;
			try {
				r = new HttpReq(url, params, hostSessionId);
				retCode = getIntHeader(r, "X-IIT-Return", -1);
			} catch (IOException e) {
				Log.w(Config.TAG, e);
			} finally {
				if (r != null) {
					r.close();
				}
			}
			return retCode == 0;
		}
		
		public boolean verifyGoogleAuthCode(String gaCode) {
			if (baseUrl == null) {
				return false;
			}
			String url = null;
			try {
				url = new URL(new URL(baseUrl), QRCHECKR_PHP).toExternalForm();
			} catch (MalformedURLException e) {
				Log.w(Config.TAG, e);
				return false;
			}
			url  += "?PHPSESSID=" + hostSessionId.getValue() + "&code=" + gaCode;
			HttpReq r = null;
			retCode = -1;
			try {
				r = new HttpReq(url, hostSessionId);
				String res = r.getHeader("X-IIT-TOTP-Check");
				Log.d(Config.TAG, "GA: " + res);
				return "true".equals(res);
			} catch (IOException e) {
				Log.w(Config.TAG, e);
			} finally {
				if (r != null) {
					r.close();
				}
			}
			return false;
		}
		
		public boolean isGoogleAuthRequired() {
			return needGoogleAuth;
		}

		/**
		 * 	Returns true if authentication is completed with success.
		 */
		public boolean doLogin(String user, String password, CancelCmd cancelCmd) {
			// POSTs the credentials and reconnection counter to loginUrl, following redirects with
			// the shared cookie and a 2-minute timeout. Success needs X-IIT-Return 0 plus an
			// X-IIT-data header: its parameters become loginParameters, their URL value becomes
			// baseUrl, and mainframe.php and rcmsg.php are then fetched with errors ignored.
			// Returns false when loginUrl was never set by a find method.
			if (loginUrl == null) {
				return false;
			}
			List<BasicNameValuePair> params = makeParamList(	"ssl", "1",
																"UserName", user,
																"PassWord", password, 
																"LoginTimes", String.valueOf(loginTimes),
																"isAppReq", "yes");

			retCode=-1; //unknown
			
			HttpReq r = null;
			String responseUrl = null;
			String mainParameters = null;
			try {

				r = new HttpReq(loginUrl, params, 2*60*1000, cancelCmd);
				responseUrl = r.getLocation().toASCIIString();
				retCode = getIntHeader(r, "X-IIT-Return", -1);
				if (retCode > 0) {
					// Example: X-IIT-Return 3 becomes 1003, ERR_LOGIN_LOCKED.
					retCode += ERR_LOGIN_BASE;
				}
				
				// get reconnection counter; continue on errors
				loginTimes = getIntHeader(r, "X-IIT-LoginTimes", 0);
				loginTimesTime = System.currentTimeMillis();
				mainParameters = r.getHeader("X-IIT-data");

				r.getHeader("X-Username");
				needGoogleAuth = getIntHeader(r, "X-IIT-GoogleAuthRequired", -1) == 1;
			} catch (HttpReqException e) {
				retCode = e.getErrorCode();
			} catch (IOException e) {
				Log.w(Config.TAG, e);
			} finally {
				if (r != null) {
					// Runs only when the request object was built, so the session cookie is saved
					// as hostSessionId even after a failed login; a constructor failure leaves the
					// previous hostSessionId.
					r.saveSessionId();
					if (HttpReq.getSavedSessionId() != null) {
						HttpReq.getSavedSessionId().getValue();
						hostSessionId = HttpReq.getSavedSessionId();
					}
					r.close();
				}
			}
			
			if (retCode == -1 && responseUrl != null) {
				String errorStr = null;
				String pageName = null;
				try {
					Uri uri = Uri.parse(responseUrl);
					errorStr = uri.getQueryParameter("e");
					pageName = uri.getLastPathSegment();
				} catch (UnsupportedOperationException e) {
					// set nStatus to unknown error
				}

				// Without a return header, a non-cse login page with e=2, 3 or 4 is reported as
				// ERR_PHP_USE_WAKEUP, 4002.
				if (!cseMode && errorStr != null && "login.php".equals(pageName)) {					
					int numErr = -1;
					try {
						numErr = Integer.parseInt(errorStr);
					} catch (NumberFormatException e) {
						// keep numErr
					}
					if (numErr == 2 || numErr == 3 || numErr == 4) {
						retCode = ERR_PHP_USE_WAKEUP;
					}
				}
			}
			
			if (cancelCmd != null && cancelCmd.isCancelled()) {
				return false;
			}
			
			if (retCode == 0) {
				if (mainParameters != null) {
					// parse the main parameters
					loginParameters = parseCmdLine(mainParameters);
					// The password is added under PASSWORD so getConnectionInfo passes it on.
					setUserPassword(password);
					
					// A missing URL parameter makes the resolution below throw
					// MalformedURLException, and the method still reports success.
					baseUrl = 	loginParameters.get("URL");
					if (cancelCmd != null && cancelCmd.isCancelled()) {
						return false;
					}
					
					String url = null;
					try {
						// mainframe.php url is "html" subfolder
						url = new URL(new URL(baseUrl), "../html/").toExternalForm() + "mainframe.php?from=login&mf=d";
					} catch (MalformedURLException e) {
						// we should always be logged in, don't report errors
						Log.w(Config.TAG, e);
						return true;
					}
					try {
						r = new HttpReq(url, cancelCmd);
					} catch (IOException e) {
						// we should always be logged in, don't report errors
						Log.w(Config.TAG, e);
					} finally {
						if (r != null) {
							r.close();
						}
					}
					
					if (cancelCmd != null && cancelCmd.isCancelled()) {
						return false;
					}
					
					// load remote user info
					url = null;
					try {
						// users profile is on "html" subfolder
						url = new URL(new URL(baseUrl), "../html/").toExternalForm() + "rcmsg.php";
					} catch (MalformedURLException e1) {
						Log.w(Config.TAG, e1);
						return true;
					}
					try {
						r = new HttpReq(url, cancelCmd);
					} catch (IOException e) {
						Log.w(Config.TAG, e);
					} finally {
						if (r != null) {
							r.close();
						}
					}
					
					if (cancelCmd != null && cancelCmd.isCancelled()) {
						return false;
					}
					
					// A completed login resets the reconnection counter.
					loginTimes = 0;
					return true;
					
				}
				
			}
			
			return false;
		}
		
		//helper methods
		private List<BasicNameValuePair> addToParamList(List<BasicNameValuePair> params, String... namesAndValues) {
			for (int i = 0; i < namesAndValues.length - 1; i+=2) {
				String name = namesAndValues[i];
				String value = namesAndValues[i + 1];
				if (value != null) {
					params.add(new BasicNameValuePair(name, value));
				}
			}
			return params;
		}
		
		private List<BasicNameValuePair> makeParamList(String... namesAndValues) {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			return addToParamList(params, namesAndValues);
		}
		
		private void setUserPassword(String password) {
			if (loginParameters != null) {
				loginParameters.put("PASSWORD", password);
			}
		}
		
		/**
		 * Connection parameters received at login.
		 * @return the connection info, or null if not logged in
		 */
		public ConnectionInfo getConnectionInfo() {
			return loginParameters != null ? ConnectionInfo.createFromMap(loginParameters) : null;
		}
		
		
		/**
		 * Splits a space-separated '-NAME value' line into a map. A leading '-' is stripped and
		 * the name upper-cased, while a name without '-' is kept as written; a name takes the next
		 * non-empty token as its value, even one starting with '-'. A value starting with a quote
		 * runs to the matching quote, so '-TITLE "My Desk"' gives TITLE mapped to My Desk; a name
		 * left without a value at the end is dropped.
		 */
		private static Map<String, String> parseCmdLine(String cmdLine) {
			HashMap<String, String> settings = new HashMap<String, String>();

			int i = -1;
			char quote = ' ';
			String paramName = null;
			StringBuffer cArg = null;
			for(;;) {
				String cStr;
				// i is one past the previous delimiter; quote is the delimiter searched for, a
				// space outside quotes or the opening quote character inside one.
				int endi = cmdLine.indexOf(quote, ++i);
				if (endi == -1) {
					cStr = cmdLine.substring(i);
				} else {
					cStr = cmdLine.substring(i, endi);
				}
				if (cStr.length() == 0 && quote == ' ') {
					// ignore empty arguments
					if (endi == -1) {
						break;
					}
					i = endi;
					continue;
				}
				
				if (paramName == null) {
					if (cStr.length() > 0) {
						// strip the leading '-' of a parameter name
						if (cStr.charAt(0) == '-') {
							cStr = cStr.substring(1).toUpperCase();
						}
						paramName = cStr;
					}
				} else {
					if (quote == ' ') {
						if (cStr.length() == 0) {
							cStr = null;
						} else {
							char firstChar = cStr.charAt(0);
							if (firstChar == '"' || firstChar == '\'') {
								if (cStr.charAt(cStr.length() - 1) == firstChar) {
									cStr = cStr.substring(1, cStr.length() - 1);
								} else {
									// quoted value containing spaces: read up to the closing quote
									cArg = new StringBuffer(cStr.substring(1));
									// The space consumed by indexOf is put back, and the next
									// search looks for the closing quote instead of a space.
									cArg.append(quote);
									quote = firstChar;
									if (endi == -1) {
										break;
									}
									i = endi;
									continue;
								}
							}
						}
					} else {
						// Joins the text up to the closing quote, e.g. 'My ' plus 'Desk', and
						// returns to space-separated mode.
						cArg.append(cStr);
						cStr = cArg.toString();
						quote = ' ';
					}
					if (cStr != null && quote == ' ') {
						settings.put(paramName, cStr);
						paramName = null;
					}
				}
				
				if (endi == -1) {
					break;
				}
				i = endi;
			}
			return settings;
		}
		
		/**
		 * Absent or non-numeric headers give the default, e.g. 'abc' and no header both return
		 * defaultValue.
		 */
		private static int getIntHeader(HttpReq httpReq, String name, int defaultValue) {
			String hdr = httpReq.getHeader(name);
			if (hdr == null) {
				return defaultValue;
			}
			try {
				int val = Integer.parseInt(hdr);
				return val;
			} catch (NumberFormatException e) {
				// use default value / ignore
				return defaultValue;
			}
		}
		
		/**
		 * Returns null when there is nothing to restore; otherwise snapshots the locator URL, both
		 * session cookies and the shared baseUrl.
		 */
		public Parcelable getAccountState() {
			if (serverSessionId == null && hostSessionId == null && baseUrl == null) {
				return null;
			}
			return new AccountState(locatorUrl, serverSessionId, hostSessionId, baseUrl);
		}
		
		/**
		 * Restores a snapshot into a new instance; baseUrl is static, so restoring replaces it for
		 * every WebLogin. A null or foreign Parcelable gives a plain new instance.
		 */
		public static WebLogin createFromAccountState(Activity cntx, Parcelable accountState) {
			if (accountState == null || !(accountState instanceof AccountState)) {
				return new WebLogin(cntx);
			}
			AccountState state = (AccountState)accountState;
			WebLogin result = new WebLogin(cntx);
			result.locatorUrl = state.locatorUrl;
			result.serverSessionId = state.sessionId;
			result.hostSessionId = state.hostSessionId;
			baseUrl = state.baseUrl;
			return result;
		}
		
		/**
		 * Parcel form of the account state; writeToParcel and readFromParcel must keep the order
		 * locatorUrl, sessionId, hostSessionId, baseUrl. Cookies are held as SavedCookie so they
		 * can be written as Parcelables.
		 */
		private static class AccountState implements Parcelable {
			String locatorUrl;
			HttpReq.SavedCookie sessionId;
			HttpReq.SavedCookie hostSessionId;
			String baseUrl;

			
			public AccountState(String locatorUrl, Cookie sessionId, Cookie hostSessionId, String baseUrl) {
				this.locatorUrl = locatorUrl;
				this.sessionId = HttpReq.SavedCookie.getSavedCookie(sessionId);
				this.hostSessionId = HttpReq.SavedCookie.getSavedCookie(hostSessionId);
				this.baseUrl = baseUrl;
			}

			public int describeContents() {
				return 0;
			}

			public void writeToParcel(Parcel out, int flags) {
				out.writeString(locatorUrl);
				out.writeParcelable(sessionId, flags);
				out.writeParcelable(hostSessionId, flags);
				out.writeString(baseUrl);
			}

			private void readFromParcel(Parcel in) {
				locatorUrl = in.readString();
				// This class's loader is used to find SavedCookie's CREATOR; a null cookie written
				// earlier reads back as null.
				sessionId = in.readParcelable(getClass().getClassLoader());
				hostSessionId = in.readParcelable(getClass().getClassLoader());
				baseUrl = in.readString();
			}
			
			public static final Parcelable.Creator<AccountState> CREATOR = new Parcelable.Creator<AccountState>() {

				public AccountState createFromParcel(Parcel in) {
					AccountState result = new AccountState();
					result.readFromParcel(in);
					return result;
				}

				public AccountState[] newArray(int size) {
					return new AccountState[size];
				}
				
			};
			
			public String toString() {
				return "[url=" + locatorUrl + " serverSessId=" + sessionId + " hostSessId=" + hostSessionId + " baseUrl=" + baseUrl + "]";
			}

			/**
			 * Used only by CREATOR, after which readFromParcel fills the fields.
			 */
			private AccountState() {}
		}
	}

	/**
	 * Each instance makes one HTTP request, run inside the constructor. Failures surface as
	 * IOException or HttpReqException. Each request has its own client; the proxy context and
	 * session cookie are static and shared by every request.
	 */
	public static class HttpReq {
		/**
		 * Transport error codes carried by HttpReqException and copied into WebLogin's retCode.
		 */
		public final static int ERR_OK = 0;
		// Unknown means a serious application error (has to be checked by the application)
		public final static int ERR_UNKNOWN_ERROR = -1;
		public final static int ERR_BAD_CERTIFICATE = 1;
		public final static int ERR_NO_CONNECTION = 2;
		public final static int ERR_BAD_SERVER_OR_SERVER_ERROR = 3;
		public final static int ERR_BAD_LOCATOR = 4;
		public final static int ERR_INVALID_SOFTWARE_VERSION = 5;
		public final static int ERR_NO_DATA = 6;
		public final static int ERR_PROXY_SETTINGS_INVALID = 7;

		public final static int defaultTimeout = 60*1000; //one minute
		/**
		 * Client built for this request alone; close shuts it down unless a proxy is enabled.
		 */
		public DefaultHttpClient httpClient;
		/**
		 * Static clients that init shuts down and clears when a proxy is enabled.
		 */
		public static DefaultHttpClient httpRedirectClient;
		public static DefaultHttpClient httpNonRedirectClient;
		/**
		 * Proxy authentication context built by the first request made while proxy_status is 1 or
		 * 2 and reused until init clears it; doHttpRequest passes it only when proxy_status is 1.
		 */
		public static HttpClientContext localContext;

		public HttpURLConnection urlConnection;
		
		/**
		 * Starts as the request URI, advances with each followed redirect, and holds the resolved
		 * Location target when redirects are off; getLocation returns it.
		 */
		URI redirectLocation = null; //redirect location after GET/POST
		/**
		 * All headers of the accepted response; getHeader searches them and finds nothing before a
		 * response was accepted.
		 */
		Header[] responseHeaders = null;

		/**
		 * Classification thrown with HttpReqException; doHttpRequest raises it from
		 * ERR_NO_CONNECTION to ERR_BAD_SERVER_OR_SERVER_ERROR and then to ERR_OK as the request
		 * gets further.
		 */
		private int httpError = ERR_OK;
		/**
		 * Set only by cookie-less constructors; checkSmartAppSupport demands a locator header when
		 * the judged URL equals it.
		 */
		private String locatorUrl = null;
		/**
		 * PHPSESSID found in this client's store after an accepted response; saveSessionId
		 * publishes it.
		 */
		private Cookie receivedCookie = null;
		HttpEntity entity;
		private int returnCode = -1; // X-IIT-Return seen while following a redirect
		/**
		 * Session cookie shared by all requests: constructors given a null cookie reset it to
		 * null, saveSessionId replaces it, and overloads without a cookie argument send it.
		 */
		static Cookie sessionCookie;
		private CancelCmd cancelCmd;

		/**
		 * Parcelable cookie copy keeping name, value, path and domain; other attributes are not
		 * carried and the secure flag is off. writeToParcel and createFromParcel use the order
		 * name, value, path, domain.
		 */
		public static class SavedCookie extends BasicClientCookie implements Parcelable {

			public static SavedCookie getSavedCookie(Cookie cookie) {
				if (cookie == null) {
					return null;
				} else if (cookie instanceof SavedCookie) {
					return (SavedCookie)cookie;
				} else {
					return new SavedCookie(cookie);
				}
			}
			
			public static SavedCookie getHostSessionCookie(String sessionId, String url) {
				Uri uri = Uri.parse(url);
				if (uri == null) {
					return null;
				}
				SavedCookie cookie = new SavedCookie("PHPSESSID", sessionId);
				cookie.setDomain(uri.getHost());
				cookie.setPath(uri.getPath());
				return cookie;
			}
			
			private  SavedCookie(Cookie cookie) {
				super(cookie.getName(), cookie.getValue());
				setPath(cookie.getPath());
				setDomain(cookie.getDomain());
				// Copies are never marked secure, so a caller that needs the original flag, as
				// findComputer does, reads the raw cookie from getReceivedSessionId.
				setSecure(false);
			}

			public int describeContents() {
				return 0;
			}

			public void writeToParcel(Parcel out, int flags) {
				out.writeString(getName());
				out.writeString(getValue());
				out.writeString(getPath());
				out.writeString(getDomain());
			}

			private static SavedCookie createFromParcel(Parcel in) {
				String name = in.readString();
				String value = in.readString();
				SavedCookie result = new SavedCookie(name, value);
				result.setPath(in.readString());
				result.setDomain(in.readString());
				return result;
			}
			
			public static final Parcelable.Creator<SavedCookie> CREATOR = new Parcelable.Creator<SavedCookie>() {

				public SavedCookie[] newArray(int size) {
					return new SavedCookie[size];
				}

				public SavedCookie createFromParcel(Parcel source) {
					return SavedCookie.createFromParcel(source);
				}
				
			};
			
			private SavedCookie(String name, String value) {
				super(name, value);
			}

			public String toString() {
				return "[" + super.getName() + '=' + super.getValue() + ' ' + super.getDomain() + ' ' + super.getPath() + ']';
			}
			
		}
		
		/**
		 * Constructor for HttpReq.
		 * 
		 * @param urlS
		 *            URL for the request.
		 * @throws IOException
		 *             if an error occurs reading or writing the connection.
		 */
		public HttpReq(String urlS) throws IOException {
			// Follows redirects and sends the shared session cookie.
			this(urlS, defaultTimeout);
		}

		/**
		 * An explicit cookie replaces the client's cookie store; redirects are followed and the
		 * locator-header check is on.
		 */
		public HttpReq(String urlS, Cookie cookie) throws IOException {
			this(urlS, cookie, defaultTimeout);
		}

		public HttpReq(String url, Cookie cookie, int timeout) throws IOException {
			this(url, cookie, timeout, (CancelCmd)null);
		}
		
		public HttpReq(String url, Cookie cookie, int timeout, CancelCmd cancelCmd) throws IOException {
			this(url, cookie, timeout, false, false, cancelCmd);
		}

		public HttpReq(String url, Cookie cookie, CancelCmd cancelCmd) throws IOException {
			this(url, cookie, defaultTimeout, cancelCmd);
		}

		public HttpReq(String url, Cookie cookie, CancelCmd cancelCmd, boolean noSmartAppCheck) throws IOException {
			this(url, cookie, defaultTimeout, false, noSmartAppCheck, cancelCmd);
		}
		
		public HttpReq(String url, Cookie cookie, CancelCmd cancelCmd, boolean doNotFollowRedirects, boolean noSmartAppCheck) throws IOException {
			this(url, cookie, defaultTimeout, doNotFollowRedirects, noSmartAppCheck, cancelCmd);
		}
		
		
		public HttpReq(String url, Cookie cookie, int timeout, boolean doNotFollowRedirects) throws IOException {
			this(url, cookie, timeout, doNotFollowRedirects, false, (CancelCmd)null);
		}

		public HttpReq(String url, Cookie cookie, boolean doNotFollowRedirects, CancelCmd cancelCmd) throws IOException {
			this(url, cookie, defaultTimeout, doNotFollowRedirects, false, cancelCmd);
		}

		/**
		 * Constructor for HttpReq.
		 * 
		 * @param urlS
		 *            URL for the request.
		 * @param timeout
		 * 			  Timeout for the request (both connection and request).
		 * @throws IOException
		 *             if an error occurs reading or writing the connection.
		 */
		public HttpReq(String urlS, int timeout) throws IOException {
			this(urlS, timeout, (CancelCmd) null);
		}
		
		public HttpReq(String urlS, CancelCmd cancelCmd) throws IOException {
			this(urlS, defaultTimeout,  cancelCmd);
		}

		public HttpReq(String urlS, boolean doNotFollowRedirects, CancelCmd cancelCmd) throws IOException {
			this(urlS, defaultTimeout, doNotFollowRedirects, cancelCmd);
		}
		
		public HttpReq(String urlS, int timeout, CancelCmd cancelCmd) throws IOException {
			this(urlS, timeout, false, cancelCmd);
		}
		
		/**
		 * GET constructor that leaves the shared cookie and locatorUrl untouched and sends the
		 * shared cookie. With proxy_status 1 or 2 the shared proxy context is created once, with
		 * preemptive Basic credentials for the configured proxy host; the request itself runs in
		 * httpGet before the constructor returns.
		 */
		public HttpReq(String url, int timeout, boolean noRedirect, CancelCmd cancelCmd) throws IOException {

			SharedPreferences settings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);

			int proxyStatus = settings.getInt("proxy_status", 0);

			if (proxyStatus==1||proxyStatus==2){

				httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);

				if (localContext==null){
					localContext = HttpClientContext.create();

					String username=settings.getString("pusername", "default");
					String password=settings.getString("ppassword", "default");

					String host=settings.getString("phost", "default");
					int port = settings.getInt("pport", 0);

					HttpHost httphost= new HttpHost(host, port);

					UsernamePasswordCredentials creds = 
						new UsernamePasswordCredentials(username, password);
					// The context's provider is this first client's own provider, so later
					// requests receive the credentials through the shared context.
					CredentialsProvider credsprovider = httpClient.getCredentialsProvider();

					credsprovider.setCredentials(
							new AuthScope(httphost),
							creds);

					// preemptive basic authentication at the proxy
					BasicScheme basicAuth = new BasicScheme();
					// Feeding a synthetic Proxy-Authenticate challenge puts the scheme in proxy
					// mode; cached for the proxy host, it lets the client send credentials with
					// the first request instead of after a 407.
					try {
						basicAuth.processChallenge(new BasicHeader(
								"Proxy-Authenticate",
								"BASIC realm=default"));
					} catch (MalformedChallengeException e) {
						e.printStackTrace();
					}

					BasicAuthCache authCache = new BasicAuthCache();
					authCache.put(httphost, basicAuth);

					localContext.setAuthCache(authCache);
					localContext.setCredentialsProvider(credsprovider);
				}
			}else{
				httpClient = getHttpsClient(timeout, noRedirect, cancelCmd);
			}

			entity = httpGet(url, sessionCookie);
		}

		/**
		 * Constructor for HttpReq.
		 * 
		 * @param locator
		 *            URL for the locator.
		 * @param cookie
		 *            cookie received by a previous request to the locator
		 * @param timeout
		 *            hard timeout for this request (connection and data transfer
		 *            combined)
		 * @param nonRedirectHttpClient
		 *            enable the client to not redirect automatically
		 * @throws IOException
		 *             if an error occurs reading or writing the connection.
		 */
		public HttpReq(String locator, Cookie cookie, int timeout
				, boolean nonRedirectHttpClient, boolean noSmartAppCheck, CancelCmd cancelCmd
				) throws IOException {

			// Main GET constructor. A null cookie starts a new session: the shared cookie is
			// cleared and this URL becomes the one checkSmartAppSupport compares against.
			// noSmartAppCheck skips the header check on redirect hops only; the accepted response
			// is still checked in doHttpRequest.
			if (cookie == null) {
				sessionCookie = null;
				locatorUrl = locator;
			}

			// Checked after the cookie reset, so a failing call still clears the shared cookie.
			if (WebLogin.ctx==null) {
				throw new IOException("Context doesn't exist");
			}

			SharedPreferences settings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);

			int proxyStatus = settings.getInt("proxy_status", 0);

			if (proxyStatus==1||proxyStatus==2){

				if (nonRedirectHttpClient){
					httpClient = getHttpsClient(timeout,true, noSmartAppCheck, cancelCmd);
				}else{
					httpClient = getHttpsClient(timeout,false, noSmartAppCheck, cancelCmd);
				}

				if (localContext==null){
					localContext = HttpClientContext.create();

					String username=settings.getString("pusername", "default");
					String password=settings.getString("ppassword", "default");

					String host=settings.getString("phost", "default");
					int port = settings.getInt("pport", 0);

					HttpHost httphost= new HttpHost(host, port);

					UsernamePasswordCredentials creds = 
						new UsernamePasswordCredentials(username, password);
					// Here the credentials go into a separate provider held by the shared context
					// rather than into the client's own.
					CredentialsProvider credsprovider = new BasicCredentialsProvider();

					credsprovider.setCredentials(
							new AuthScope(httphost),
							creds);

					BasicScheme basicAuth = new BasicScheme();
					try {
						basicAuth.processChallenge(new BasicHeader(
								"Proxy-Authenticate",
								"BASIC realm=default"));
					} catch (MalformedChallengeException e) {
						e.printStackTrace();
					}

					BasicAuthCache authCache = new BasicAuthCache();
					authCache.put(httphost, basicAuth);

					localContext.setAuthCache(authCache);
					localContext.setCredentialsProvider(credsprovider);
				}
			}else{
				httpClient = getHttpsClient(timeout, nonRedirectHttpClient, noSmartAppCheck, cancelCmd);
			}

			entity = httpGet(locator, cookie);
		}

		/**
		 * Constructor for HttpReq.
		 * 
		 * @param locator
		 *            Locator
		 * @param sessionCookie
		 *            value of the Cookie header sent with the request
		 * @param timeout
		 *            hard timeout for this request (connection and data transfer combined)
		 * @throws IOException
		 *             if an error occurs reading or writing the connection.
		 */
		public HttpReq(String locator, String sessionCookie, int timeout
				, boolean nonRedirectHttpClient, CancelCmd cancelCmd
				) throws IOException {

			// Sends the cookie text verbatim as a Cookie header instead of using the cookie store;
			// logoutSession passes the 'name=value' text saved in preferences.
			SharedPreferences settings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);

			int proxyStatus = settings.getInt("proxy_status", 0);

			if (proxyStatus==1||proxyStatus==2){

				if (nonRedirectHttpClient){
					httpClient = getHttpsClient(timeout,true, cancelCmd);
				}else{
					httpClient = getHttpsClient(timeout,false, cancelCmd);
				}

				if (localContext==null){
					localContext = HttpClientContext.create();

					String username=settings.getString("pusername", "default");
					String password=settings.getString("ppassword", "default");

					String host=settings.getString("phost", "default");
					int port = settings.getInt("pport", 0);

					HttpHost httphost= new HttpHost(host, port);

					UsernamePasswordCredentials creds = 
						new UsernamePasswordCredentials(username, password);
					CredentialsProvider credsprovider = new BasicCredentialsProvider();

					credsprovider.setCredentials(
							new AuthScope(httphost),
							creds);

					BasicScheme basicAuth = new BasicScheme();
					try {
						basicAuth.processChallenge(new BasicHeader(
								"Proxy-Authenticate",
								"BASIC realm=default"));
					} catch (MalformedChallengeException e) {
						e.printStackTrace();
					}

					BasicAuthCache authCache = new BasicAuthCache();
					authCache.put(httphost, basicAuth);

					localContext.setAuthCache(authCache);
					localContext.setCredentialsProvider(credsprovider);
				}
			}else{
				httpClient = getHttpsClient(timeout, nonRedirectHttpClient, cancelCmd);
			}

			entity = httpCallLogoutSession(locator, sessionCookie);
		}


		/**
		 * POST overloads without a cookie send the shared session cookie and follow redirects.
		 */
		public HttpReq(String urlS, List<? extends NameValuePair> postData) throws IOException {
			this(urlS, postData, defaultTimeout);
		}

		public HttpReq(String urlS, List<? extends NameValuePair> postData, int timeout) throws IOException {
			this(urlS, postData, timeout, (CancelCmd) null);
		}
		
		public HttpReq(String urlS, List<? extends NameValuePair> postData, int timeout, CancelCmd cancelCmd) throws IOException {

			this(urlS, postData, sessionCookie, timeout, false, cancelCmd);
		}

		/**
		 * Consumes the rest of the body so the connection is released; callers call this in
		 * finally blocks.
		 */
		public void close() {
			try {
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
			}
			SharedPreferences settings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);

			int proxyStatus = settings.getInt("proxy_status", 0);

			// with a proxy the client is kept for the following requests
			if (proxyStatus!=1 && proxyStatus!=2){
				httpClient.getConnectionManager().shutdown();
			}

		}
		
		public HttpReq(String urlS, List<? extends NameValuePair> postData, CancelCmd cancelCmd) throws IOException {

			this(urlS, postData, sessionCookie, defaultTimeout, false, cancelCmd);
		}

		/**
		 * 
		 * @param urlS
		 * @param postData
		 * @param cookie
		 * @throws IOException
		 */
		public HttpReq(String urlS, List<? extends NameValuePair> postData
				, Cookie cookie) throws IOException {
			this(urlS, postData, cookie, defaultTimeout, false, (CancelCmd)null);
		}

		public HttpReq(String urlS, List<? extends NameValuePair> postData
				, Cookie cookie, CancelCmd cancelCmd) throws IOException {
			this(urlS, postData, cookie, defaultTimeout, false, cancelCmd);
		}
		
		public HttpReq(String urlS, List<? extends NameValuePair> postData
				, Cookie cookie, int timeout, boolean nonRedirectHttpClient) throws IOException {
			this(urlS, postData, cookie, timeout, nonRedirectHttpClient, (CancelCmd)null);
		}
		
		public HttpReq(String urlS,
				List<? extends NameValuePair> postData
				, Cookie cookie, int timeout, boolean nonRedirectHttpClient,
				CancelCmd cancelCmd
				) throws IOException {

			// POST counterpart of the main GET constructor, with the same cookie reset and proxy
			// handling; httpPost sends the form.
			if (cookie == null) {
				sessionCookie = null;
				locatorUrl = urlS;
			}
			SharedPreferences settings = WebLogin.ctx.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);

			int proxyStatus = settings.getInt("proxy_status", 0);
			
			if (proxyStatus==1||proxyStatus==2){

				if (nonRedirectHttpClient){
					httpClient = getHttpsClient(timeout,true, cancelCmd);
				}else{
					httpClient = getHttpsClient(timeout,false,  cancelCmd);
				}

				if (localContext==null){
					localContext = HttpClientContext.create();

					String username=settings.getString("pusername", "default");
					String password=settings.getString("ppassword", "default");

					String host=settings.getString("phost", "default");
					int port = settings.getInt("pport", 0);

					HttpHost httphost= new HttpHost(host, port);

					UsernamePasswordCredentials creds = 
						new UsernamePasswordCredentials(username, password);
					CredentialsProvider credsprovider = httpClient.getCredentialsProvider();

					credsprovider.setCredentials(
							new AuthScope(httphost),
							creds);

					BasicScheme basicAuth = new BasicScheme();
					try {
						basicAuth.processChallenge(new BasicHeader(
								"Proxy-Authenticate",
								"BASIC realm=default"));
					} catch (MalformedChallengeException e) {
						e.printStackTrace();
					}

					BasicAuthCache authCache = new BasicAuthCache();
					authCache.put(httphost, basicAuth);

					localContext.setAuthCache(authCache);
					localContext.setCredentialsProvider(credsprovider);
				}
			}else{
				httpClient = getHttpsClient(timeout, nonRedirectHttpClient, cancelCmd);
			}

			entity = httpPost(urlS, postData, cookie);
		}

		/**
		 * Executes the request and accepts only 301, 302, or a 200 whose body streams; anything
		 * else throws HttpReqException with httpError. Example: a 404 throws with
		 * ERR_BAD_SERVER_OR_SERVER_ERROR (3), a refused connection with ERR_NO_CONNECTION (2), and
		 * a failure whose text mentions SSL with ERR_BAD_CERTIFICATE (1).
		 */
		private HttpEntity doHttpRequest(HttpUriRequest httpRequest)
		throws IOException {
			redirectLocation = httpRequest.getURI();
			// A cancel aborts this request, which closes its socket.
			if (cancelCmd != null) {
				// CancelCmd holds one Cancellable, so this abort hook replaces the
				// SimpleSSLSocketFactory hook registered in getHttpsClient; a cancel already
				// pending is applied at once by setCancellable.
				cancelCmd.setCancellable(new Cancellable() {
					public void cancel() {
						httpRequest.abort();
					}

					public boolean isCancelled() {
						return httpRequest.isAborted();
					}
				});
			}
			httpError = HttpReq.ERR_NO_CONNECTION;
			Context applicationContext = WebLogin.ctx;
			if (applicationContext == null){
				Log.v("proxy", "weblogin context null");
				applicationContext = SessionManager.ctx;
				if (applicationContext == null){
					Log.v("proxy", "session manager context null, ohoh ):");
				}
			}
			
			SharedPreferences preferences = applicationContext.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);

			int proxyStatus = preferences.getInt("proxy_status", 0);
			
			HttpResponse httpResponse = null;

			try {

				int port;
				URI uri = httpRequest.getURI();
				String scheme = uri.getScheme();

				if (uri.getPort()!=-1){
					port = uri.getPort();
				} else if ("https".equals(scheme)){
					port = 443;
				}else{
					port = 80;
				}

				String host;
				if (uri.getHost()!=null){
					host = uri.getHost();
				}else{
					host = uri.toURL().getHost();
				}

				HttpHost httpHost = new HttpHost(host,port,scheme);
				// Only status 1 uses the shared auth context; status 2 still goes through the
				// proxy route set in getHttpsClient, without preemptive credentials.
				if (proxyStatus == 1){
					httpResponse = httpClient.execute(httpHost, httpRequest, HttpReq.localContext);
				}else{
					httpResponse = httpClient.execute(httpHost, httpRequest);	
				}
				
			} catch (Throwable e){ //mainly catch exceptions
				Log.w(Config.TAG, e);
				if (e instanceof IOException && e.toString().contains("SSL")) {
					httpError = HttpReq.ERR_BAD_CERTIFICATE;
				}
				httpResponse = null;
			}

			if (httpResponse != null) {
				httpError = HttpReq.ERR_BAD_SERVER_OR_SERVER_ERROR;
				try {
					// May throw ProtocolException after setting httpError to ERR_BAD_LOCATOR,
					// ERR_PROXY_SETTINGS_INVALID or ERR_INVALID_SOFTWARE_VERSION; the catch below
					// keeps that code for the thrown exception.
					checkSmartAppSupport(httpResponse, "POST".equals(httpRequest.getMethod()), proxyStatus);
					
					StatusLine statusLine = httpResponse.getStatusLine();
					if (statusLine != null) {
						int statusCode = statusLine.getStatusCode();
						if (statusCode == 200 || 
							statusCode == 302 || 
							statusCode == 301) {
							HttpEntity responseEntity = httpResponse.getEntity();
					    
							responseHeaders = httpResponse.getAllHeaders();
							
							Header ignoreRememberHeader = httpResponse.getFirstHeader("X-IIT-IgnoreRemember");
							if (ignoreRememberHeader != null) {
								if ("1".equals(ignoreRememberHeader.getValue())) {
									WebLogin.ignoreRememberPassword = true;
								} else {
									WebLogin.ignoreRememberPassword = false;
								}
							}
					
							// Redirect statuses are returned even without a body; a 200 whose body
							// is absent or not streaming is consumed and rejected.
							if (statusCode != 200 ||
								responseEntity != null && responseEntity.isStreaming()) {
								
								receivedCookie = getSessionCookie(httpClient);
								httpError = HttpReq.ERR_OK;
								return responseEntity;
							} else {
								if (responseEntity != null) {
									responseEntity.consumeContent();
								}
							}
						}
					}
				} catch (ProtocolException e) { //if it failed here skip to the end
					Log.w(Config.TAG, e);
				}
			}
			
			throw new HttpReqException("Cannot execute HTTP request: " + httpRequest.toString(), httpError);
		}

		/**
		 * An unparseable URL becomes a plain IOException, not an HttpReqException, so callers
		 * treat it as unknown error -1. A given cookie replaces everything in the client's store.
		 */
		private HttpEntity httpGet(String url, Cookie cookie) throws IOException {
			HttpGet request;
			try {
				request = new HttpGet(url);
			} catch (IllegalArgumentException e) {
				Log.w(Config.TAG, e);
				throw new IOException("Invalid URL: \"" + url + "\" (" + e.toString() + ")");
			}
			request.setHeader("Pragma", "no-cache");
			request.setHeader("Cache-Control", "no-cache");
			if (cookie != null) {
				CookieStore cookieStore = httpClient.getCookieStore();
				cookieStore.clear();
				cookieStore.addCookie(cookie);
			}
			return doHttpRequest(request);
		}

		private HttpEntity httpCallLogoutSession(String url, String cookieHeader) throws IOException {
			HttpGet request;
			try {
				request = new HttpGet(url);
			} catch (IllegalArgumentException e) {
				Log.w(Config.TAG, e);
				throw new IOException("Invalid URL: \"" + url + "\" (" + e.toString() + ")");
			}
			request.setHeader("Cookie", cookieHeader);
			return doHttpRequest(request);
		}

		/**
		 * Form-encodes postData as the body; cookie handling matches httpGet.
		 */
		private HttpEntity httpPost(String url, List<? extends NameValuePair> postData, Cookie cookie) throws IOException {
			HttpPost request;
			try {
				request = new HttpPost(url);
			} catch (IllegalArgumentException e) {
				Log.w(Config.TAG, e);
				throw new IOException("Invalid URL: \"" + url + "\" (" + e.toString() + ")");
			}
			request.setEntity(new UrlEncodedFormEntity(postData));
			request.setHeader("Content-Type", "application/x-www-form-urlencoded");
			request.setHeader("Pragma", "no-cache");
			request.setHeader("Cache-Control", "no-cache");
			if (cookie != null) {
				CookieStore cookieStore = httpClient.getCookieStore();
				cookieStore.clear();
				cookieStore.addCookie(cookie);
			}
			return doHttpRequest(request);
		}

		/**
		 * Returns the first PHPSESSID with a domain straight from the store, unlike
		 * receivedCookie, which is a SavedCookie copy.
		 */
		public Cookie getReceivedSessionId() {
			if (httpClient != null && httpClient instanceof DefaultHttpClient) {
				List<Cookie> cookies = httpClient.getCookieStore().getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						if (cookie.getName().equals("PHPSESSID") && cookie.getDomain() != null) {
							return cookie;
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * A response without PHPSESSID saves null, clearing the shared cookie.
		 */
		public void saveSessionId() {
			sessionCookie = receivedCookie;
		}
		
		/**
		 * Reads the whole body; the entity can be read only once.
		 */
		public String getAsString() throws IOException {
			try {
				return EntityUtils.toString(entity);
			} catch (ParseException e) {
				throw new IOException(e.toString());				
			}
		}
		
		public byte[] getAsByteArray() throws IOException {
			return EntityUtils.toByteArray(entity);
		}
		
		public InputStream getAsInputStream() throws IOException {
			return entity.getContent();
		}
		
		/**
		 * Unknown (-1) and zero lengths both give 0.
		 */
		public long getContentLength() {
			if (entity != null) {
				long len = entity.getContentLength();
				if (len > 0) {
					return len;
				}
			}
			return 0;
		}
		
		public URI getLocation() {
			return redirectLocation;
		}
		
		public int getReturnCode() {
			return returnCode;
		}

		/**
		 * Runs for the accepted response and, unless noSmartAppCheck is set, for each redirect hop
		 * before redirectLocation advances. For a request that does not follow redirects,
		 * redirectLocation is already the Location target when the accepted response is judged. A
		 * URL equal to locatorUrl (unless that is a host login page) or a path such as '/' or
		 * '/mains.php' must carry 'Locator' or 'IIT-Locator'; a 200 from a path ending
		 * '/iserver/html/login.php', compared in lower case, must carry 'Yes'.
		 */
		private void checkSmartAppSupport(HttpResponse response, boolean postedData, int proxyStatus	) throws ProtocolException {
			if (redirectLocation != null) {
				String url = redirectLocation.toASCIIString();
				String urlPath = redirectLocation.getPath();
				redirectLocation.getHost();
				int statusCode = response.getStatusLine().getStatusCode();
				Header smartAppSupport = response.getFirstHeader("SMART_APP_SUPPORT");
				if ((locatorUrl != null && locatorUrl.equalsIgnoreCase(url) && locatorUrl.indexOf("/html/login.php?id=") == -1
						|| "/".equals(urlPath)
						|| "/mains.php".equals(urlPath)
						|| "connect.php".equals(urlPath) || "connect3.php".equals(urlPath)
						|| "/premium/connects2.php3".equals(urlPath)
						|| "/premium/comps_xml.php3".equals(urlPath)
						) &&
							(smartAppSupport == null ||
								(!"Locator".equals(smartAppSupport.getValue())
										&& !"IIT-Locator".equals(smartAppSupport.getValue())))) {
					// With proxy_status 1 the failure is reported as invalid proxy settings
					// instead.
					httpError = HttpReq.ERR_BAD_LOCATOR;
					if (proxyStatus==1){
						httpError = HttpReq.ERR_PROXY_SETTINGS_INVALID;
					}
					throw new ProtocolException("SMART_APP_SUPPORT:Locator");
				}
				Header appVersionHeader = response.getFirstHeader("X-IIT-Version");
				if (appVersionHeader != null) {
					appVersionHeader.getValue();
				}
				if (statusCode == 200 && urlPath != null && urlPath.toLowerCase().endsWith("/iserver/html/login.php")) {
					 if (smartAppSupport == null || !"Yes".equals(smartAppSupport.getValue())) {
						 httpError = HttpReq.ERR_INVALID_SOFTWARE_VERSION;
						 throw new ProtocolException("SMART_APP_SUPPORT:Host");
					 }
				}
			}
		}
		
		public String getHeader(String headerName, String defaultValue) {
			String res = getHeader(headerName);
			if (res == null) {
				return defaultValue;
			}
			return res;
		}
		
		/**
		 * Case-insensitive; the first matching header wins.
		 */
		public String getHeader(String headerName) {
			if (responseHeaders == null) {
				return null;
			}
			for (Header hdr: responseHeaders) {
				if (hdr.getName().equalsIgnoreCase(headerName)) {
					return hdr.getValue();
				}
			}
			return null;
		}
		
		public int getLastError(){
			return this.httpError;
		}

		
		public static Cookie getSavedSessionId(){
			return sessionCookie;
		}
		
		/**
		 * The first PHPSESSID with a domain, matched regardless of path, converted to a
		 * SavedCookie.
		 */
		private Cookie getSessionCookie(DefaultHttpClient httpClient) {
			List<Cookie> cookies = httpClient.getCookieStore().getCookies();
			for (Cookie cookie : cookies){
				if (cookie.getName().equals("PHPSESSID") && cookie.getDomain()!=null){
					return SavedCookie.getSavedCookie(cookie); //!! DO NOT CONSIDER PATH
				}	
			}
			return null;
		}

		private HttpClient getHttpsClient(int defTimeout, boolean noRedirect) {
			return getHttpsClient(defTimeout, noRedirect, false, (CancelCmd) null);
		}
		
		private DefaultHttpClient getHttpsClient(int defTimeout, boolean noRedirect, CancelCmd cancelCmd) {
			return getHttpsClient(defTimeout, noRedirect, false, cancelCmd);
		}
		
		/**
		 * Builds a new client per request: HTTP/1.1, UTF-8, no expect-continue, defTimeout for
		 * both connect and read, stale checking off. The SSL context offers the key entry named by
		 * csAlias when it can be loaded, and null trust managers leave the platform defaults in
		 * place. With proxy_status 1 or 2 the proxy host and port from preferences become the
		 * default route.
		 */
		private DefaultHttpClient getHttpsClient(int defTimeout, final boolean noRedirect, final boolean noSmartAppCheck
				, final CancelCmd cancelCmd
				) {
			
			// Stored for doHttpRequest, which registers its abort hook with the same CancelCmd.
			this.cancelCmd = cancelCmd;

			final HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf-8");
			HttpProtocolParams.setUseExpectContinue(params, false);

			HttpConnectionParams.setConnectionTimeout(params, defTimeout /* timeout until a connection is established in ms */);
			HttpConnectionParams.setSoTimeout(params, defTimeout /* socket timeout in ms */);
			HttpConnectionParams.setSoReuseaddr(params, true);
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			
			// registers its cancel handler with cancelCmd
			new SimpleSSLSocketFactory(defTimeout, cancelCmd);
			
			SSLContext sslContext;
			try {
				sslContext = SSLContext.getInstance("SSL");
			} catch (NoSuchAlgorithmException e) {
				try {
					sslContext = SSLContext.getInstance("TLS");
				} catch (NoSuchAlgorithmException e1) {
					throw new RuntimeException("SSL is not supported");
				}
			}
			KeyManager[] km = null;
			try {
				if (csAlias != null) {
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					if (KeystoreManager.getInstance().initKeyManagerFactory(kmf, csAlias)) {
						km = kmf.getKeyManagers();
					}
				}
			} catch (GeneralSecurityException e) {
				Log.w(Config.TAG, e);
			}
			try {
				// If SHA1PRNG is unavailable, the fallback below initialises the context with no
				// key managers at all.
				sslContext.init(km, null, SecureRandom.getInstance("SHA1PRNG"));
			} catch (KeyManagementException e) {
				Log.w(Config.TAG, e);
				throw new RuntimeException(e.toString());
			} catch (NoSuchAlgorithmException e) {
				Log.w(Config.TAG, e);
				try {
					sslContext.init(null, null, null);
				} catch (KeyManagementException e1) {
					Log.w(Config.TAG, e1);
					throw new RuntimeException(e.toString());
				}
			}
			cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory sf = new cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory(sslContext,
					cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

			final DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
			httpClient.log.enableDebug(DEBUG > 0);
			
			Context applicationContext = WebLogin.ctx == null ? SessionManager.ctx : WebLogin.ctx;
			SharedPreferences settings = applicationContext.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
			
			final int proxyStatus = settings.getInt("proxy_status", 0);
			
			if (proxyStatus==1||proxyStatus==2){

				settings.getString("pusername", "default");
				settings.getString("ppassword", "default");

				String host=settings.getString("phost", "default");
				int port = settings.getInt("pport", 0);

				// Only host and port are used for the route; proxy credentials come from the
				// shared context.
				httpClient.getParams().setParameter("http.route.default-proxy", new HttpHost(host, port, "http"));
			}
			
			// A cancel stops further redirects; each followed hop updates redirectLocation and
			// returnCode, and the cookie store is cut down to the PHPSESSID cookie so no other
			// cookie reaches the next hop.
			httpClient.setRedirectHandler(new DefaultRedirectHandler() {
				@Override
				public URI getLocationURI(HttpResponse response, HttpContext context)
						throws ProtocolException {
					if (cancelCmd != null && cancelCmd.isCancelled()) {
						throw new ProtocolException("cancelled");
					}
					URI newURI = super.getLocationURI(response, context);

					if (!noSmartAppCheck)
						checkSmartAppSupport(response, false, proxyStatus);
					// hysec specific result code
					Header returnCodeHeader = response.getFirstHeader("X-IIT-Return");
					// An X-IIT-Return on any redirect hop is kept for getReturnCode; the latest
					// numeric value wins.
					if (returnCodeHeader != null) {
						try {
							returnCode =  Integer.parseInt(returnCodeHeader.getValue());
						} catch (NumberFormatException e) {
							// use default value / ignore
						}
					}
					redirectLocation = newURI;
					
					// clear all cookies from the cookie store except the session cookie
					Cookie sessionCookie = getSessionCookie(httpClient);
					// Re-adding the SavedCookie copy keeps name, value, path and domain but drops
					// the secure flag.
					CookieStore cookieStore = httpClient.getCookieStore();
					cookieStore.clear();
					if (sessionCookie != null) {
						cookieStore.addCookie(sessionCookie);
					}
					
					return newURI;
				}

				@Override
				public boolean isRedirectRequested(HttpResponse response, HttpContext context){
					
					if (cancelCmd != null && cancelCmd.isCancelled()) {
						return false;
					}
					if (noRedirect) {
						Header locationHeader = response.getFirstHeader("Location");
						if (locationHeader != null) {
							String loc = locationHeader.getValue();
							if (loc != null) {
								// try to convert location header (even if it is relative URI)
								try {
									redirectLocation = new URL(redirectLocation.toURL(), loc).toURI();
								} catch (URISyntaxException e) {
									// keep the redirection as is
								} catch (MalformedURLException e) {
									// keep the redirection as is
								}
							}
						}
						
						return false;
					}
					return super.isRedirectRequested(response, context);
				}
				
			});
			
			return httpClient;
		}
		
	}

	/**
	 * IOException carrying an HttpReq ERR_* code, -1 when none was given; callers catch it before
	 * plain IOException to tell coded failures from unknown ones.
	 */
	private static class HttpReqException extends IOException {
		private int httpError = -1;

		public HttpReqException() {
			super();
		}

		public HttpReqException(String detailMessage) {
			super(detailMessage);
		}

		public HttpReqException(int inHttpError) {
			super("Error code=" + inHttpError);
			this.httpError=inHttpError;
		}

		public HttpReqException(String detailMessage, int inHttpError) {
			super(detailMessage);
			this.httpError=inHttpError;
		}

		public int getErrorCode(){
			return this.httpError;
		}
	}

	/**
	 * Socket factory with cancel support: its Cancellable marks the factory cancelled and closes
	 * the remembered plain and SSL sockets one second later, and connect attempts are cancelled
	 * the same way when the connection timeout expires. Once cancelled, further connects and TLS
	 * layering through this instance throw.
	 */
	private static class SimpleSSLSocketFactory implements SocketFactory, SchemeLayeredSocketFactory {

		private int timeout = 60000;
		private	SSLSocket savedSocket = null;
		private Socket plainSocket = null;
		private boolean cancelled = false;
		private Cancellable doCancel;
		SSLSocketFactory sslFactory;
		PlainSocketFactory plainFactory;
		
		public SimpleSSLSocketFactory(int timeout, CancelCmd cancelCmd) {
			this.timeout = timeout;
			SSLContext sslContext;
			try {
				sslContext = SSLContext.getInstance("SSL");
			} catch (NoSuchAlgorithmException e) {
				try {
					sslContext = SSLContext.getInstance("TLS");
				} catch (NoSuchAlgorithmException e1) {
					Log.w(Config.TAG, e1);
					throw new RuntimeException("SSL is not supported");
				}
			}
			KeyManager[] km = null;
			try {
				if (csAlias != null) {
					KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
					if (KeystoreManager.getInstance().initKeyManagerFactory(kmf, csAlias)) {
						km = kmf.getKeyManagers();
					}
				}
			} catch (GeneralSecurityException e) {
				Log.w(Config.TAG, e);
			}
			try {
				sslContext.init(km, null, SecureRandom.getInstance("SHA1PRNG"));
			} catch (KeyManagementException e) {
				Log.w(Config.TAG, e);
				throw new RuntimeException(e.toString());
			} catch (NoSuchAlgorithmException e) {
				Log.w(Config.TAG, e);
				try {
					sslContext.init(null, null, null);
				} catch (KeyManagementException e1) {
					Log.w(Config.TAG, e1);
					throw new RuntimeException(e.toString());
				}
			}
			sslFactory = sslContext.getSocketFactory();
			plainFactory = PlainSocketFactory.getSocketFactory();
		
			doCancel = new Cancellable() {
				
				// Delay in milliseconds between a cancel and the closing of the sockets.
				final int TIMEOUT = 1 * 1000;
				Timer timer = null;
				
				public void cancel() {
					// do nothing if already cancelled
					if (cancelled) {
						return;
					}
					// Set before the timer starts, so a second cancel returns at once.
					cancelled = true;
					// close the sockets a bit later
					timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							// Runs on the timer thread; cancelling the timer afterwards ends that
							// thread.
							interrupt();
							timer.cancel(); //Terminate the timer thread
						}
					}, TIMEOUT);
				}
				
				private void interrupt() {
					if (savedSocket != null && !savedSocket.isClosed()) {
						try {
							savedSocket.close();
						} catch (IOException e) {}
						savedSocket = null;
					}
					if (plainSocket != null && !plainSocket.isClosed()) {
						try {
							plainSocket.close();
						} catch (IOException e) {}
						plainSocket = null;
					}
				}
				
				public boolean isCancelled() {
					return cancelled;
				}
			};
			
			if (cancelCmd != null) {
				cancelCmd.setCancellable(doCancel);
			}
		}

		public Socket connectSocket(Socket plainSocket, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpParams params)	throws IOException, UnknownHostException, ConnectTimeoutException {
			return null;
		}

		/**
		 * Connects the plain socket, then layers TLS over it; both get this factory's read
		 * timeout, which replaces the one doConnect set.
		 */
		public Socket connectSocket(Socket plainSocket, String remoteHost, int remotePort, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		
			this.plainSocket = plainSocket;
			
			Socket plain = doConnect(plainSocket, remoteHost, remotePort, localAddress, localPort, params);
				
			this.plainSocket = plain;
			plain.setSoTimeout(timeout); // set read timeout (not httpclient!)
			
			Socket sock = createSocket(plain, remoteHost, remotePort, true);

			sock.setSoTimeout(timeout); // set read timeout (not httpclient!)
			return sock;
			
		}

		@SuppressWarnings("deprecation")
		private Socket doConnect(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException,
				UnknownHostException, ConnectTimeoutException {
			if (cancelled) {
				throw new IOException("cancelled");
			}
			if (sock == null) {
				sock = createSocket();
			}
			// Example: a null address with port 0 skips binding, while an address with port -1
			// binds to any local port.
			if (localAddress != null || localPort > 0) {
				// we need to bind explicitly
				if (localPort < 0) {
					localPort = 0; // indicates "any"
				}
				InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
				sock.bind(isa);
			}

			// Example: with a 60000 ms connection timeout the timer fires doCancel after 60 s and
			// the sockets are closed about 1 s later, so a connect still pending then fails.
			int timeout = HttpConnectionParams.getConnectionTimeout(params);
			int soTimeout = HttpConnectionParams.getSoTimeout(params);
			InetSocketAddress remoteAddress;
			remoteAddress = new InetSocketAddress(host, port);

			Timer timer = null;
			try {
				// cancel the connection attempt when the connection timeout expires
				timer = new Timer();  
				timer.schedule(new TimerTask(){  
					@Override  
					public void run() {  
						if(!cancelled) {
							doCancel.cancel();
						}
					}  
				}, timeout);
				// connect gets no timeout of its own; the timer above is the limit and is
				// cancelled as soon as connect returns or throws.
				sock.connect(remoteAddress);
			} finally {
				if (timer != null) {
					timer.cancel();
				}
			}
			sock.setSoTimeout(soTimeout);
			
			return sock;
		}

		public Socket createSocket() throws IOException {
			plainSocket = plainFactory.createSocket();
			return plainSocket;
		}
		
		/**
		 * Wraps an existing connected socket in TLS for the given host and port, remembering it so
		 * a cancel can close it.
		 */
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			if (cancelled) {
				throw new IOException("cancelled");
			}
			plainSocket = socket;
			
			SSLSocket sock = ((SSLSocket) sslFactory.createSocket(socket, host, port, autoClose));
			sock.setSoTimeout(timeout); // set read timeout (not httpclient!)
			savedSocket = sock;
			return sock;
		}
		

		@Override
		public int hashCode() {
			return sslFactory.hashCode();
		}

		public Socket createLayeredSocket(Socket socket, String host, int port, HttpParams params) throws IOException, UnknownHostException {
			return null;
		}

		/**
		 * Equality follows the identity of the wrapped SSL socket factory, matching hashCode.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof SimpleSSLSocketFactory)) {
				return false;
			}
			SimpleSSLSocketFactory objF = (SimpleSSLSocketFactory)obj;
			return sslFactory == objF.sslFactory;
		}

		public Socket createSocket(HttpParams params) throws IOException {
			return null;
		}

		public boolean isSecure(Socket socket) throws IllegalArgumentException {
			return false;
		}
		
	}

	/**
	 * Links a UI cancel to whichever operation registered last. A cancel that arrives before
	 * registration is replayed by setCancellable; close detaches it for good, after which cancel
	 * and setCancellable do nothing and isCancelled reports false.
	 */
	public static class CancelCmd implements Cancellable {

		private Cancellable cancellable = null;
		private boolean cancelled = false;
		private boolean closed = false;
		
		public void cancel() {
			if (closed) {
				return;
			}
			cancelled = true;
			if (cancellable != null) {
				cancellable.cancel();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}
		
		public void setCancellable(Cancellable cancellable) {
			if (closed) {
				return;
			}
			this.cancellable = cancellable;
			if (this.cancellable != null) {
				// something happened meanwhile, make sure cancellable is in its canceled state
				if (cancelled && !this.cancellable.isCancelled()) {
					// Example: the user cancels while nothing is registered; when the next request
					// registers its abort hook, it is aborted immediately.
					this.cancellable.cancel();
				} else if (this.cancellable.isCancelled()) {
					// The reverse case: a hook that is already cancelled marks this command
					// cancelled too.
					cancelled = true;
				}
			}
		}
		
		public void close() {
			cancellable = null;
			closed = true;
			cancelled = false;
		}
	}
	
	/**
	 * Implemented by CancelCmd itself, by the abort hook in doHttpRequest and by the socket closer
	 * in SimpleSSLSocketFactory.
	 */
	public static interface Cancellable {
		public void cancel();
		public boolean isCancelled();
	}
	
	public static String getHostFromUrl(String url) {
		if (url == null) {
			return null;
		}
		URI uri = URI.create(url);
		String res = uri.getHost();
		if (res == null) {
			try {
				// it only works if URI is absolute
				res = uri.toURL().getHost();
			} catch (IllegalArgumentException e) {
			} catch (MalformedURLException e) {
			}
		}
		if (res == null && url.indexOf("://") == -1) {
			res = url;
		}
		return res;
	}
	

}
