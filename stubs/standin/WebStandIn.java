// Stands in for the web locator and the remote hosts' web pages (HTTPS on a loopback port).
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Locator pages at {@code /} (at {@code /cse/} it answers as a certificate-mode locator) and the
 * hosts' pages under {@code /iServer/}, all computed from the request and {@link Data}. Settings:
 * {@code standin.web.port}, {@code standin.stream.host}, {@code standin.stream.port},
 * {@code standin.reverse.host}, {@code standin.reverse.port} (the reverse target's port, 443),
 * {@code standin.session.timeout} (seconds, sent as SESSIONTIMEOUT).
 * Its key is in {@code target/standin.jks} (password "standin"). It asks every client for a
 * certificate and takes any; a computer with {@code clientcert} is only shown to a client whose
 * certificate has that subject CN.
 */
public class WebStandIn {
	static final String KEYSTORE = "target/standin.jks", STOREPASS = "standin";

	/** A PHPSESSID: an account's locator session, or a computer's host session. */
	static class Session {
		Map<String, String> account, computer;
		boolean login;
	}

	/** One wake-up dialogue, found by its token. */
	static class Wake {
		Map<String, String> computer;
		int step;
		/** started by the account for its own computer: no wake-up password is asked */
		boolean byAccount;
	}

	/** A held path: its requests wait for {@code go}; {@code arrived} opens when one comes. */
	static class Hold {
		final CountDownLatch arrived = new CountDownLatch(1), go = new CountDownLatch(1);
	}

	final Data data;
	final int port = Integer.getInteger("standin.web.port", 8443);
	final String streamHost = System.getProperty("standin.stream.host", "127.0.0.1");
	final int streamPort = Integer.getInteger("standin.stream.port", 15900);
	final String reverseHost = System.getProperty("standin.reverse.host", "127.0.0.2");
	final int reversePort = Integer.getInteger("standin.reverse.port", 443);
	final int sessionTimeout = Integer.getInteger("standin.session.timeout", 60);
	final Map<String, Session> sessions = new ConcurrentHashMap<>();
	final Map<String, Wake> wakes = new ConcurrentHashMap<>();
	final Set<String> paid = ConcurrentHashMap.newKeySet();
	final Map<String, Hold> holds = new ConcurrentHashMap<>();
	final SecureRandom random = new SecureRandom();
	HttpsServer server;
	ExecutorService pool;

	public WebStandIn(Data data) {
		this.data = data;
	}

	/** Starts listening on 127.0.0.1 and returns the locator's base URL. */
	public String start() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			ks.load(in, STOREPASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, STOREPASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), new TrustManager[] { new AnyClient() }, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = getSSLContext().getDefaultSSLParameters();
				p.setWantClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		server.createContext("/", x -> {
			try {
				handle(x);
			} catch (RuntimeException e) {
				e.printStackTrace();
				throw e;
			} finally {
				x.close();
			}
		});
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The membership of this account or computer (name or certificate id) counts as paid. */
	public void markPaid(String accountOrComputer) {
		paid.add(accountOrComputer);
	}

	/** Test-only: requests for this path are answered only after {@link #release}; the latch opens when one arrives. */
	public CountDownLatch hold(String path) {
		Hold h = new Hold();
		holds.put(path, h);
		return h.arrived;
	}

	/** Test-only: the held requests for this path get their answers. */
	public void release(String path) {
		Hold h = holds.remove(path);
		if (h != null) {
			h.go.countDown();
		}
	}

	/** The host ends the logged-in sessions of this computer (name or certificate id). */
	public void endSession(String computer) {
		Map<String, String> c = data.computer(computer);
		sessions.values().removeIf(s -> s.login && s.computer == c);
	}

	/** RFC 6238 code (HMAC-SHA1, 30 s, 6 digits) of a base32 secret at the given time. */
	public static String totp(String base32Secret, long millis) {
		ByteBuffer key = ByteBuffer.allocate(base32Secret.length() * 5 / 8 + 1);
		int bits = 0, n = 0;
		for (char ch : base32Secret.toUpperCase().toCharArray()) {
			n = n << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(ch);
			if ((bits += 5) >= 8) {
				key.put((byte) (n >> (bits -= 8)));
			}
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.array(), 0, key.position(), "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30000).array());
			int o = h[19] & 15;
			int code = (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1000000;
			return String.format("%06d", code);
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		Data d = Data.load(new File(args.length > 0 ? args[0] : "stubs/standin/data.txt"));
		System.out.println("web stand-in at " + new WebStandIn(d).start());
	}

	private void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
		boolean post = "POST".equals(x.getRequestMethod());
		Hold held = holds.get(path);
		if (held != null) {
			held.arrived.countDown();
			try {
				held.go.await();
			} catch (InterruptedException e) {
				return;
			}
		}
		Map<String, String> q = form(query, StandardCharsets.UTF_8);
		Map<String, String> f = form(post ? new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1) : null,
				StandardCharsets.ISO_8859_1);
		String sid = cookie(x);
		Session s = sid == null ? null : sessions.get(sid);
		boolean cse = path.startsWith("/cse/");
		String p = cse ? path.substring(4) : path;
		String host = "https://" + x.getRequestHeaders().getFirst("Host") + "/";
		String loc = host + (cse ? "cse/" : ""), login = host + "iServer/html/login.php?";
		Headers h = x.getResponseHeaders();
		h.set("SMART_APP_SUPPORT", p.startsWith("/iServer/") ? "Yes" : cse ? "Locator" : "IIT-Locator");
		String body = "OK";
		int status = 200;
		Map<String, String> c;
		switch (p) {
		case "/":
			if (query != null && !query.isEmpty()) {
				// find a computer by its name
				c = data.computer(URLDecoder.decode(query, StandardCharsets.UTF_8));
				status = 302;
				// by=name: its host login checks the login password, the list's (by certificate) the "my desktop" one
				h.set("Location", login + (c == null ? "e=2" : yes(c, "online") ? "id=" + c.get("cert") + "&by=name"
						: yes(c, "wakeup") ? "e=3" : "e=4"));
			} else if (sid != null) {
				sessions.remove(sid);
			}
			break;
		case "/premium/connects2.php3":
		case "/premium/connect2.php":
			Map<String, String> a = account(f.get("account"));
			status = 302;
			if (a != null && a.get("password").equals(f.get("password"))) {
				Session n = new Session();
				n.account = a;
				h.add("Set-Cookie", "PHPSESSID=" + newSession(hex(), n) + "; Path=/");
				h.set("X-IIT-CERT-Expired", paid.contains(a.get("name")) ? "0" : "1");
				h.set("Location", loc + (cse ? "premium/comps.php" : "premium/comps.php3"));
			} else {
				h.set("Location", loc + "mains.php?ret=2");
			}
			break;
		case "/premium/comps_xml.php3":
		case "/premium/comps.php":
			if (s == null || s.account == null) {
				h.set("X-IIT-Return", "1");
				break;
			}
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<catalog>\n");
			for (String cert : s.account.get("computers").split(",")) {
				c = data.computer(cert);
				xml.append("<computer id=\"").append(esc(cert)).append("\"><nickName>").append(esc(c.get("name")))
						.append("</nickName><url>").append(yes(c, "online") ? esc(login + "id=" + cert) : "")
						.append("</url><status>").append(yes(c, "online") ? "Online" : "Offline")
						.append("</status><wol>").append(yes(c, "wakeup") ? "yes" : "no").append("</wol>");
				for (String g : c.get("groups").split(",")) {
					if (!g.isEmpty()) {
						xml.append("<group>").append(esc(g)).append("</group>");
					}
				}
				xml.append("</computer>\n");
			}
			body = xml.append("</catalog>\n").toString();
			h.set("X-IIT-Return", "0");
			h.set("Content-Type", "text/xml; charset=UTF-8");
			break;
		case "/premium/connects3.php3":
			c = owned(s, q.get("cert"));
			status = 302;
			h.set("Location", s == null || s.account == null ? loc + "mains.php?error=3"
					: c == null ? loc + "mains.php?error=6"
					: !yes(c, "online") ? loc + "mains.php?error=2&wk=" + (yes(c, "wakeup") ? 1 : 0)
					: login + "id=" + c.get("cert"));
			break;
		case "/wakeup.php3":
		case "/wakeup.php":
		case "/premium/wakeup.php3":
		case "/premium/wakeup.php":
			wakeup(h, q, f, s);
			break;
		case "/mains.php":
			break;
		case "/iServer/html/login.php":
			c = q.containsKey("e") ? null : data.computer(String.valueOf(q.get("id")));
			if (c != null && c.containsKey("clientcert") && !new X500Principal("CN=" + c.get("clientcert")).equals(clientCert(x))) {
				// the "certificate needed" page (4004)
				status = 302;
				h.set("Location", host + "mains.php?error=4");
				break;
			}
			if (c == null) {
				if (post) {
					h.set("X-IIT-Return", "1");
				}
				break;
			}
			Session n = new Session();
			n.computer = c;
			if (!post) {
				h.set("X-Username", c.get("user"));
				h.set("X-IIT-CERT-Expired", paid.contains(c.get("name")) || paid.contains(c.get("cert")) ? "0" : "1");
				h.add("Set-Cookie", "PHPSESSID=" + newSession(hex(), n) + "; Path=/");
			} else if (c.get("user").equals(f.get("UserName")) && c.get(q.containsKey("by") ? "password" : "desktop").equals(f.get("PassWord"))) {
				n.login = true;
				c.put("accepted", f.get("PassWord"));
				String id = newSession(c.get("cert") + "-" + hex(), n);
				h.add("Set-Cookie", "PHPSESSID=" + id + "; Path=/");
				h.set("X-IIT-Return", "0");
				h.set("X-IIT-data", "-URL " + host + "iServer/rdesktop/ -HOST " + reverseHost + " -MODE " + c.get("mode")
						+ " -SESSION_ID " + id + " -DIRECTPORT " + streamPort + " -USER_WORK_STN " + streamHost
						+ " -MAC_ADDR " + c.get("mac") + " -USERNAME " + quote(c.get("user"))
						+ " -COMPUTERNAME " + quote(c.get("name")) + " -SESSIONTIMEOUT " + sessionTimeout);
				if (!c.get("totp").isEmpty()) {
					h.set("X-IIT-GoogleAuthRequired", "1");
				}
			} else {
				h.set("X-IIT-Return", "1");
			}
			break;
		case "/iServer/html/mainframe.php":
		case "/iServer/html/rcmsg.php":
			break;
		case "/iServer/html/logout.php":
			if (s != null && s.computer != null) {
				sessions.remove(sid);
			}
			break;
		case "/iServer/html/option2.php":
			// form1 changes the login password, form2 the "my desktop" password
			boolean one = "form1".equals(q.get("f"));
			String key = one ? "password" : "desktop", old = f.get(one ? "old1" : "old2");
			String n1 = f.get(one ? "new11" : "new21"), n2 = f.get(one ? "new12" : "new22");
			boolean ok = s != null && s.login && s.computer.get(key).equals(old) && n1 != null && n1.equals(n2);
			if (ok) {
				s.computer.put(key, n1);
			}
			h.set("X-IIT-Return", ok ? "0" : "1");
			break;
		case "/iServer/rdesktop/qrcheckr.php":
			s = sessions.get(String.valueOf(q.get("PHPSESSID")));
			long now = System.currentTimeMillis();
			String code = q.get("code"), secret = s == null || s.computer == null ? "" : s.computer.get("totp");
			h.set("X-IIT-TOTP-Check", String.valueOf(!secret.isEmpty()
					&& (totp(secret, now).equals(code) || totp(secret, now - 30000).equals(code))));
			break;
		case "/iServer/html/sessalive.php":
			body = s != null && s.login ? "OK" : "SESSION REASON=2";
			break;
		default:
			if (p.startsWith("/iServer/rdesktop/rdesktunnel/") && p.endsWith(".rdsk") && s != null && s.login) {
				// reverse target (the session), its port, and the computer's certificate line
				body = sid + "\n" + reversePort + "\n" + s.computer.get("cert") + "\n";
			} else {
				status = 404;
				body = "not found";
			}
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
	}

	/** The wake-up script: start by name (GET) or by certificate (POST wakeup=), then the steps by token. */
	private void wakeup(Headers h, Map<String, String> q, Map<String, String> f, Session s) {
		String token = f.get("token");
		Wake w = token == null ? new Wake() : wakes.get(token);
		int ret = 0;
		if (token == null) {
			w.computer = f.containsKey("wakeup") ? owned(s, f.get("wakeup")) : data.computer(String.valueOf(q.get("name")));
			ret = w.computer == null ? 1 : yes(w.computer, "online") ? 7 : !yes(w.computer, "wakeup") ? 2 : 0;
			if (ret == 0) {
				wakes.put(token = hex(), w);
				w.step = 1;
				h.set("X-IIT-SkipWakeupPswd", w.computer.get("wakepw").isEmpty() ? "1" : "0");
				if (f.containsKey("wakeup")) {
					// the account's own computer is woken at once
					w.byAccount = true;
					w.computer.put("online", "yes");
					w.step = 2;
				}
			}
		} else if (w == null) {
			ret = 1;
		} else if (f.containsKey("checknow")) {
			w.step = yes(w.computer, "online") ? 3 : w.step;
		} else if ("1".equals(f.get("isreset")) && !yes(w.computer, "vpro")) {
			ret = 2;
		} else if (!w.byAccount && !w.computer.get("wakepw").isEmpty() && !w.computer.get("wakepw").equals(f.get("pswd"))) {
			ret = 5;
		} else {
			w.computer.put("online", "yes");
			w.step = 2;
		}
		h.set("X-IIT-Return", String.valueOf(ret));
		// a wrong wake-up password (5) keeps the dialogue open for another try
		if (ret == 0 || ret == 5) {
			h.set("X-IIT-Token", token);
			h.set("X-IIT-Certificate", w.computer.get("cert"));
			h.set("X-IIT-Step", String.valueOf(w.step));
			h.set("X-IIT-Vpro", yes(w.computer, "vpro") ? "1" : "0");
			h.set("X-IIT-Random", hex());
		}
	}

	private Map<String, String> account(String name) {
		for (Map<String, String> a : data.accounts) {
			if (a.get("name").equals(name)) {
				return a;
			}
		}
		return null;
	}

	/** The computer of this certificate id when the session's account holds it. */
	private Map<String, String> owned(Session s, String cert) {
		if (s == null || s.account == null || cert == null) {
			return null;
		}
		for (String c : s.account.get("computers").split(",")) {
			if (c.equals(cert)) {
				return data.computer(cert);
			}
		}
		return null;
	}

	private String newSession(String id, Session s) {
		sessions.put(id, s);
		return id;
	}

	private String hex() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private static boolean yes(Map<String, String> c, String key) {
		return "yes".equals(c.get(key));
	}

	/** The subject of the certificate the client showed over TLS, or null. */
	private static X500Principal clientCert(HttpExchange x) {
		try {
			return (X500Principal) ((HttpsExchange) x).getSSLSession().getPeerPrincipal();
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}

	/** Takes every client certificate; the pages judge its subject. */
	static class AnyClient implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	private static String cookie(HttpExchange x) {
		String all = x.getRequestHeaders().getFirst("Cookie");
		if (all != null) {
			for (String kv : all.split(";")) {
				if (kv.trim().startsWith("PHPSESSID=")) {
					return kv.trim().substring(10);
				}
			}
		}
		return null;
	}

	private static Map<String, String> form(String s, java.nio.charset.Charset cs) {
		Map<String, String> m = new HashMap<>();
		if (s != null) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(kv.substring(0, i), cs), URLDecoder.decode(kv.substring(i + 1), cs));
				}
			}
		}
		return m;
	}

	private static String quote(String s) {
		return s.contains(" ") ? '"' + s + '"' : s;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
