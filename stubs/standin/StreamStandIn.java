// Stands in for the remote host's stream service: direct and reverse (port 443) listeners, channel crypto, desktop, sound and microphone.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.crypto.Cipher;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plain stand-in for the remote host's stream service. Computers and passwords come from {@link Data};
 * what the client sent is kept for assertions.
 */
public class StreamStandIn {
	/** Frequency of the tone the sound channel plays. */
	public static final int TONE_HZ = 440;
	static final int FEATURES = 0x00020802;

	final Data data;
	final KeyPair rsa;
	final List<StreamDesktop> desktops = new CopyOnWriteArrayList<>();
	final List<int[]> keys = new CopyOnWriteArrayList<>(), pointers = new CopyOnWriteArrayList<>(),
			requests = new CopyOnWriteArrayList<>(), formats = new CopyOnWriteArrayList<>(), encodings = new CopyOnWriteArrayList<>();
	final List<String> channels = new CopyOnWriteArrayList<>();
	final ByteArrayOutputStream mic = new ByteArrayOutputStream();
	volatile int ctrlAltDel;
	volatile boolean closed;
	private final List<Closeable> open = new CopyOnWriteArrayList<>();
	private static byte[] toneMp3;

	public StreamStandIn(Data data) throws Exception {
		this.data = data;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
		rsa = g.generateKeyPair();
	}

	public static String host() {
		return System.getProperty("standin.stream.host", "127.0.0.1");
	}

	public static int port() {
		return Integer.getInteger("standin.stream.port", 15900);
	}

	public static String reverseHost() {
		return System.getProperty("standin.reverse.host", "127.0.0.2");
	}

	public void start() throws IOException {
		listen(host(), port(), false);
		listen(reverseHost(), 443, true);
	}

	public void stop() {
		for (Closeable c : open) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
		open.clear();
	}

	public List<int[]> keyEvents() { return keys; }            // {down, keysym}
	public List<int[]> pointerEvents() { return pointers; }    // {mask, x, y}
	public List<int[]> updateRequests() { return requests; }   // {incremental, x, y, w, h}
	public List<int[]> pixelFormats() { return formats; }      // {bitsPerPixel, depth}
	public List<int[]> encodingLists() { return encodings; }   // each SetEncodings list
	public List<String> channels() { return channels; }        // e.g. "desktop direct", "audio reverse"
	public int ctrlAltDel() { return ctrlAltDel; }
	public boolean closed() { return closed; }

	/** The text typed on the newest desktop session. */
	public String typedText() {
		return desktops.isEmpty() ? "" : desktops.get(desktops.size() - 1).text();
	}

	/** Sends desktop message 16 (event type 1) to every open desktop: id 4 = timeout warning, others end the session. */
	public void sessionEvent(int id) throws IOException {
		for (StreamDesktop d : desktops) {
			if (d.open) {
				d.ch.send(new byte[] { 16, 1, (byte) (id >> 8), (byte) id, 0, 0, 0, 0 });
			}
		}
	}

	public byte[] micMp3() {
		synchronized (mic) {
			return mic.toByteArray();
		}
	}

	public static void main(String[] args) throws Exception {
		StreamStandIn s = new StreamStandIn(Data.load(new File(args.length > 0 ? args[0] : "stubs/standin/data.txt")));
		s.start();
		System.err.println("stream stand-in on " + host() + ":" + port() + " and " + reverseHost() + ":443");
		Thread.currentThread().join();
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r, "stream-standin");
		t.setDaemon(true);
		t.start();
	}

	private void listen(String addr, int port, boolean reverse) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName(addr), port));
		open.add(ss);
		daemon(() -> {
			try {
				for (;;) {
					Socket s = ss.accept();
					open.add(s);
					daemon(() -> serve(s, reverse));
				}
			} catch (IOException e) {
			}
		});
	}

	private void serve(Socket s, boolean reverse) {
		try {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			Map<String, String> comp = null;
			if (reverse) {
				fakeHello(in, out);
				in = new DataInputStream(new RecordIn(in));
				out = new RecordOut(out);
				if ((comp = socks(in, out)) == null) {
					return;
				}
			}
			int b = in.readUnsignedByte();
			if (!reverse && b == 4) {
				in.readUnsignedByte();
				if ((comp = macHost()) == null) {
					return;
				}
				out.write(comp.get("mac").getBytes("UTF-8"));
				b = in.readUnsignedByte();
			}
			int type = in.readUnsignedByte();
			if (b != 1 || (type != 0xFE && type != 0xFD)) {
				return;
			}
			Chan ch = new Chan(s, in, out);
			ch.handshake();
			Msg m = new Msg();
			m.writeInt(0);
			m.writeBytes("RFB 009.000\n");
			ch.send(m.bytes());
			byte[] v = new byte[12];
			ch.in.readFully(v);
			String kind = type == 0xFE ? "desktop" : v[10] == '4' ? "microphone" : "audio";
			ch.send(new byte[] { 10 });
			byte[] user = new byte[ch.in.readUnsignedByte()];
			ch.in.readFully(user);
			m = new Msg();
			m.write(0);
			m.write(0);
			m.writeInt(FEATURES);
			m.writeInt(2);
			m.write(key(false));
			ch.send(m.bytes());
			byte[] pass = new byte[ch.in.readUnsignedByte()];
			ch.in.readFully(pass);
			comp = login(comp, new String(user, "UTF-8"), new String(rsaDecrypt(pass), "UTF-8"));
			m = new Msg();
			m.writeInt(comp == null ? 1 : 0);
			ch.send(m.bytes());
			if (comp == null) {
				return;
			}
			channels.add(kind + (reverse ? " reverse" : " direct"));
			if (kind.equals("desktop")) {
				new StreamDesktop(this, ch, comp).run();
			} else if (kind.equals("audio")) {
				audio(ch);
			} else {
				mic(ch);
			}
		} catch (EOFException | SocketException e) {
		} catch (Exception e) {
			System.err.println("stream stand-in: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
			open.remove(s);
		}
	}

	/** The computer of the newest open desktop session, if the host is directly reachable. */
	private Map<String, String> macHost() {
		for (int i = desktops.size() - 1; i >= 0; i--) {
			StreamDesktop d = desktops.get(i);
			if (d.open && !"1".equals(d.computer.get("mode"))) {
				return d.computer;
			}
		}
		return null;
	}

	private Map<String, String> login(Map<String, String> comp, String user, String pass) {
		List<Map<String, String>> c = new ArrayList<>();
		if (comp != null) {
			c.add(comp);
		} else {
			for (Map<String, String> m : data.computers) {
				if (user.equals(m.get("user"))) {
					c.add(m);
				}
			}
		}
		for (Map<String, String> m : c) {
			if (pass.equals(m.get("accepted"))) {
				return m;
			}
		}
		return null;
	}

	private static void fakeHello(DataInputStream in, OutputStream out) throws Exception {
		byte[] c = new byte[120];
		// The client's hello is taken as exactly 120 bytes and is not parsed. The answer is random
		// bytes under a fixed handshake header, with some of the client's bytes copied in. No TLS
		// key exchange takes place, so unlike TLS the records that follow protect nothing.
		in.readFully(c);
		byte[] s = new byte[138];
		new Random().nextBytes(s);
		System.arraycopy(new byte[] { 0x16, 3, 1, 0, (byte) 0x85, 2, 0, 0, 0x46, 3, 1 }, 0, s, 0, 11);
		System.arraycopy(c, 11, s, 11, 4);
		System.arraycopy(c, 43, s, 43, 33);
		s[76] = 0;
		s[77] = 0x35;
		s[78] = 0;
		out.write(s, 0, 69); // in two TCP segments, as a slow link may deliver it
		out.flush();
		Thread.sleep(50);
		out.write(s, 69, 69);
		byte[] back = new byte[59];
		in.readFully(back);
		for (int i = 0; i < 24; i++) {
			byte t = s[90 + i];
			s[90 + i] = s[137 - i];
			s[137 - i] = t;
		}
		if (!Arrays.equals(back, Arrays.copyOfRange(s, 79, 138))) {
			throw new IOException("bad fake TLS answer");
		}
	}

	private Map<String, String> socks(DataInputStream in, OutputStream out) throws Exception {
		// The SOCKS5 greeting is read as four bytes without looking at the offered methods, and
		// method 0xFE is chosen anyway, where RFC 1928 has the server choose one the client
		// offered or refuse with 0xFF.
		in.readFully(new byte[4]);
		out.write(new byte[] { 5, (byte) 0xFE });
		out.write(key(false));
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		String name = new String(rsaDecrypt(b), "UTF-8");
		b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		String cert = new String(rsaDecrypt(b), "UTF-8").trim();
		Map<String, String> comp = data.computer(cert);
		if (comp == null && cert.lastIndexOf('-') > 0) {
			comp = data.computer(cert.substring(0, cert.lastIndexOf('-')));
		}
		if (comp == null) {
			comp = data.computer(name);
		}
		out.write(new byte[] { 1, (byte) (comp == null ? 1 : 0) });
		if (comp == null) {
			return null;
		}
		b = new byte[5];
		in.readFully(b);
		b = new byte[(b[4] & 0xff) + 2];
		in.readFully(b);
		byte[] a = InetAddress.getByName(reverseHost()).getAddress();
		out.write(new byte[] { 5, 0, 0, 1, a[0], a[1], a[2], a[3], b[b.length - 2], b[b.length - 1] });
		return comp;
	}

	/** The public key as {@code len modulus len exponent}, lengths u32 for the channel, else u8. */
	byte[] key(boolean wide) throws IOException {
		RSAPublicKey k = (RSAPublicKey) rsa.getPublic();
		Msg m = new Msg();
		for (BigInteger v : new BigInteger[] { k.getModulus(), k.getPublicExponent() }) {
			byte[] b = v.toByteArray();
			if (b[0] == 0) {
				b = Arrays.copyOfRange(b, 1, b.length);
			}
			if (wide) {
				m.writeInt(b.length);
			} else {
				m.write(b.length);
			}
			m.write(b);
		}
		return m.bytes();
	}

	byte[] rsaDecrypt(byte[] b) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/OAEPPadding");
		c.init(Cipher.DECRYPT_MODE, rsa.getPrivate(),
				new OAEPParameterSpec("MD5", "MGF1", new MGF1ParameterSpec("MD5"), PSource.PSpecified.DEFAULT));
		return c.doFinal(b);
	}

	private static synchronized byte[] toneMp3() throws Exception {
		if (toneMp3 == null) {
			File wav = File.createTempFile("standin-tone", ".wav"), mp3 = File.createTempFile("standin-tone", ".mp3");
			ByteBuffer b = ByteBuffer.allocate(22050 * 4 * 4).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < 22050 * 4; i++) {
				short v = (short) (Math.sin(2 * Math.PI * TONE_HZ * i / 22050.0) * 12000);
				b.putShort(v).putShort(v);
			}
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b.array()), new AudioFormat(22050, 16, 2, true, false), 22050 * 4),
					AudioFileFormat.Type.WAVE, wav);
			new ProcessBuilder("lame", "--quiet", "-m", "s", "-b", "64", "-t", wav.getPath(), mp3.getPath())
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			toneMp3 = Files.readAllBytes(mp3.toPath());
			wav.delete();
			mp3.delete();
		}
		return toneMp3;
	}

	private static byte[] audioMsg(int v, boolean littleEndian) {
		return ByteBuffer.allocate(8).put((byte) 0x14).put((byte) 0).putShort((short) 0)
				.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).putInt(v).array();
	}

	/** Sound: START, OSCILLATOR every 3 s, and the tone as MP3 at its bit rate while the client has it resumed. */
	private void audio(Chan ch) throws Exception {
		byte[] mp3 = toneMp3();
		AtomicBoolean playing = new AtomicBoolean();
		daemon(() -> {
			try {
				for (;;) {
					byte[] m = new byte[8];
					ch.in.readFully(m);
					int code = ByteBuffer.wrap(m, 4, 4).getInt();
					playing.set(code == -4);
				}
			} catch (IOException e) {
				ch.close();
			}
		});
		ch.send(audioMsg(-1, true));
		for (int t = 0, pos = 0;; t++) {
			if (t % 12 == 0) {
				ch.send(audioMsg(-5, true));
			}
			if (playing.get()) {
				int n = Math.min(2000, mp3.length - pos);
				byte[] m = Arrays.copyOf(audioMsg(n, false), 8 + n);
				System.arraycopy(mp3, pos, m, 8, n);
				ch.send(m);
				pos = (pos + n) % mp3.length;
			}
			Thread.sleep(250);
		}
	}

	/** Microphone: keeps the MP3 of every {@code 22 00 00 00 len data} message. */
	private void mic(Chan ch) throws IOException {
		for (;;) {
			int t = ch.in.readUnsignedByte();
			if (t != 0x22 && t != 0x14) {
				throw new IOException("microphone message " + t);
			}
			ch.in.readFully(new byte[3]);
			int n = ch.in.readInt();
			if (n > 0) {
				byte[] b = new byte[n];
				ch.in.readFully(b);
				synchronized (mic) {
					mic.write(b);
				}
			}
		}
	}

	/** A message being built. */
	static class Msg extends DataOutputStream {
		Msg() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	/** One channel: packets {@code type u32 len payload}, AES-256 after the RSA key exchange. */
	class Chan {
		final Socket s;
		final DataInputStream raw;
		final OutputStream out;
		private Cipher enc, dec;
		final DataInputStream in = new DataInputStream(new InputStream() {
			private byte[] buf = new byte[0];
			private int pos;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			@Override
			public int read(byte[] b, int o, int l) throws IOException {
				while (pos == buf.length && l > 0) {
					int t = raw.read();
					if (t < 0) {
						return -1;
					}
					byte[] p = new byte[raw.readInt()];
					raw.readFully(p);
					if (t == 2) {
						try {
							p = dec.doFinal(p);
						} catch (Exception e) {
							throw new IOException(e);
						}
						p = Arrays.copyOf(p, p.length - p[p.length - 1]);
					} else if (t != 1) {
						throw new IOException("packet type " + t);
					}
					buf = p;
					pos = 0;
				}
				int n = Math.min(l, buf.length - pos);
				System.arraycopy(buf, pos, b, o, n);
				pos += n;
				return n;
			}
		});

		Chan(Socket s, DataInputStream raw, OutputStream out) {
			this.s = s;
			this.raw = raw;
			this.out = out;
		}

		void handshake() throws Exception {
			if (in.readUnsignedByte() != 2) {
				throw new IOException("no OPEN_ENCRYPTED");
			}
			Msg m = new Msg();
			m.write(4);
			m.write(key(true));
			send(m.bytes());
			if (in.readUnsignedByte() != 5) {
				throw new IOException("no CIPHER");
			}
			in.readUnsignedByte();
			byte[] k = new byte[in.readInt()];
			in.readFully(k);
			SecretKeySpec aes = new SecretKeySpec(rsaDecrypt(k), "AES");
			dec = Cipher.getInstance("AES/ECB/NoPadding");
			dec.init(Cipher.DECRYPT_MODE, aes);
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, aes);
			synchronized (this) {
				enc = c;
			}
			send(new byte[] { 3 });
		}

		synchronized void send(byte[] m) throws IOException {
			for (int o = 0; o < m.length; o += 32000) {
				byte[] p = Arrays.copyOfRange(m, o, Math.min(m.length, o + 32000));
				if (enc != null) {
					int pad = 16 - p.length % 16;
					p = Arrays.copyOf(p, p.length + pad);
					Arrays.fill(p, p.length - pad, p.length, (byte) pad);
					try {
						p = enc.doFinal(p);
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
				out.write(ByteBuffer.allocate(5 + p.length).put((byte) (enc != null ? 2 : 1)).putInt(p.length).put(p).array());
				out.flush();
			}
		}

		void close() {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Reads the payload of the client's fake TLS records. */
	static class RecordIn extends InputStream {
		private final DataInputStream in;
		private int left;

		RecordIn(DataInputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int o, int l) throws IOException {
			while (left == 0 && l > 0) {
				// The record type and version are read without checks, and the payload is taken as
				// plaintext after a pad whose first byte is its length, where TLS would decrypt
				// and authenticate application data.
				if (in.read() < 0) {
					return -1;
				}
				in.readUnsignedShort();
				int len = in.readUnsignedShort(), p = in.readUnsignedByte();
				in.readFully(new byte[p - 1]);
				left = len - p;
			}
			int n = in.read(b, o, Math.min(l, left));
			if (n > 0) {
				left -= n;
			}
			return n;
		}
	}

	/** Writes each call as one fake TLS record: header, padding and data in one write. */
	static class RecordOut extends OutputStream {
		private final OutputStream out;

		RecordOut(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public synchronized void write(byte[] b, int o, int l) throws IOException {
			// Each write becomes one record of type 0x17 with a random pad of 1 to 8 bytes, the
			// pad's first byte holding its length, followed by the data in the clear, with none of
			// the encryption or MAC that TLS puts on application data.
			int p = 8 - l % 8;
			byte[] r = new byte[5 + p + l];
			new Random().nextBytes(r);
			System.arraycopy(new byte[] { 0x17, 3, 1, (byte) ((p + l) >> 8), (byte) (p + l), (byte) p }, 0, r, 0, 6);
			System.arraycopy(b, o, r, 5 + p, l);
			out.write(r);
			out.flush();
		}
	}
}
