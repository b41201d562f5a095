// Stands in for the HTTP proxy of the device's network: it asks for Basic credentials and tunnels CONNECT.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers {@code CONNECT host:port} that carries {@code Proxy-Authorization: Basic} of its user and
 * password with 200 and then copies bytes both ways; a request with no or wrong credentials gets
 * 407. Every tunnel it opened is listed in {@link #tunnels} as {@code host:port}.
 */
public class ProxyStandIn {
	public final List<String> tunnels = new CopyOnWriteArrayList<>();
	final String credentials;
	ServerSocket server;
	ExecutorService pool;

	public ProxyStandIn(String user, String password) {
		credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Starts listening on a free loopback port and returns that port. */
	public int start() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		pool = Executors.newCachedThreadPool();
		pool.execute(() -> {
			while (!server.isClosed()) {
				try {
					Socket client = server.accept();
					pool.execute(() -> serve(client));
				} catch (IOException e) {
					return;
				}
			}
		});
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		pool.shutdownNow();
	}

	private void serve(Socket client) {
		try (client) {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String[] request = line(in).split(" ");
			boolean authorized = false;
			for (String h = line(in); !h.isEmpty(); h = line(in)) {
				int i = h.indexOf(':');
				if (i > 0 && h.substring(0, i).trim().equalsIgnoreCase("Proxy-Authorization")) {
					String[] v = h.substring(i + 1).trim().split(" +");
					authorized = v.length == 2 && v[0].equalsIgnoreCase("Basic") && v[1].equals(credentials);
				}
			}
			if (!authorized) {
				out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\n"
						+ "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			int colon = request[1].lastIndexOf(':');
			try (Socket target = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)))) {
				tunnels.add(request[1]);
				out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				pool.execute(() -> copy(client, target));
				copy(target, client);
			}
		} catch (IOException | RuntimeException e) {
			// the client went away or sent no request line
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// the other side closed
		}
	}

	/** One header line without its CR LF, read byte by byte so nothing of the tunnel is taken. */
	private static String line(InputStream in) throws IOException {
		StringBuilder s = new StringBuilder();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("end of stream");
			}
			if (b != '\r') {
				s.append((char) b);
			}
		}
		return s.toString();
	}
}
