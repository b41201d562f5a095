// Stands in for the remote host's desktop session: its picture, the Tight framebuffer updates and the effect of the client's input.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * One desktop session of {@link StreamStandIn}: two monitors side by side showing a picture, a palette, a noise
 * panel, a text window with what was typed and marks where the pointer pressed; sent as Tight rectangles.
 */
class StreamDesktop {
	static final int W = 800, H = 480, TILE = 64;
	static final Rectangle TEXT = new Rectangle(20, 190, 360, 240), STATUS = new Rectangle(0, 448, W, 32);
	static final int[] STRIPES = { 0xE00000, 0xE08000, 0xE0E000, 0x00C000, 0x00C0C0, 0x0000E0, 0x8000C0, 0x808080 };

	final StreamStandIn host;
	final StreamStandIn.Chan ch;
	final Map<String, String> computer;
	volatile boolean open = true;
	private final BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
	private final Area dirty = new Area();
	private final Deflater[] zs = new Deflater[4];
	private final StringBuilder text = new StringBuilder();
	private final Set<Integer> held = new HashSet<>();
	private String altDigits;
	private int bpp = 32;
	private boolean big;
	private int[] max = { 255, 255, 255 }, shift = { 16, 8, 0 };
	private Set<Integer> encs = new HashSet<>();
	private Rectangle req;
	private boolean full, moved = true, cursorSent;
	private long reqTime;
	private int px = W / 2, py = H / 2;

	StreamDesktop(StreamStandIn host, StreamStandIn.Chan ch, Map<String, String> computer) {
		this.host = host;
		this.ch = ch;
		this.computer = computer;
	}

	synchronized String text() {
		return text.toString();
	}

	void run() throws IOException {
		DataInputStream in = ch.in;
		paint();
		in.readUnsignedByte();
		StreamStandIn.Msg m = new StreamStandIn.Msg();
		m.writeShort(W);
		m.writeShort(H);
		m.write(new byte[] { 32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0 });
		byte[] name = computer.get("name").getBytes("UTF-8");
		m.writeInt(name.length);
		m.write(name);
		int[][] mons = { { 0, 0, W / 2, H }, { W / 2, 0, W, H }, { 0, 0, W, H } };
		m.write(mons.length);
		m.write(0);
		for (int[] r : mons) {
			for (int v : r) {
				m.write(v);
				m.write(v >> 8);
			}
		}
		ch.send(m.bytes());
		host.desktops.add(this);
		StreamStandIn.daemon(this::updater);
		try {
			for (;;) {
				int t = in.readUnsignedByte();
				if (t == 0) {
					byte[] b = read(19);
					synchronized (this) {
						// Of the pixel format only bits per pixel, byte order, maxima and shifts
						// are kept. The true-colour flag in b[6] is ignored, so pixels are always
						// sent as true colour, whereas under RFB a client that clears that flag
						// expects colour-map indices.
						bpp = b[3];
						big = b[5] != 0;
						max = new int[] { u16(b, 7), u16(b, 9), u16(b, 11) };
						shift = new int[] { b[13], b[14], b[15] };
					}
					host.formats.add(new int[] { b[3], b[4] });
				} else if (t == 1) {
					read(3);
					read(6 * in.readUnsignedShort());
				} else if (t == 2) {
					read(1);
					int[] e = new int[in.readUnsignedShort()];
					Set<Integer> s = new HashSet<>();
					for (int i = 0; i < e.length; i++) {
						s.add(e[i] = in.readInt());
					}
					synchronized (this) {
						encs = s;
					}
					host.encodings.add(e);
				} else if (t == 3) {
					byte[] b = read(11);
					host.requests.add(new int[] { b[0], u16(b, 1), u16(b, 3), u16(b, 5), u16(b, 7) });
					synchronized (this) {
						req = new Rectangle(u16(b, 1), u16(b, 3), u16(b, 5), u16(b, 7)).intersection(new Rectangle(W, H));
						full |= b[0] == 0;
						reqTime = System.currentTimeMillis();
						notifyAll();
					}
				} else if (t == 4) {
					byte[] b = read(7);
					int k = (u16(b, 3) << 16) | u16(b, 5);
					host.keys.add(new int[] { b[0], k });
					key(b[0] != 0, k);
				} else if (t == 5) {
					byte[] b = read(5);
					host.pointers.add(new int[] { b[0] & 0xff, u16(b, 1), u16(b, 3) });
					pointer(b[0] & 0xff, u16(b, 1), u16(b, 3));
				} else if (t == 6) {
					// ClientCutText is read to its end and dropped, so the desktop never changes
					// because of it, whereas in RFB the message gives the server the client's new
					// cut-buffer text.
					read(3);
					read(in.readInt());
				} else if (t == 7) {
					host.ctrlAltDel++;
					synchronized (this) {
						drawStatus();
						notifyAll();
					}
				} else if (t == 16) {
					read(7);
				} else if (t == 200) {
					host.closed = true;
					return;
				} else if (t != 21) {
					throw new IOException("client message " + t);
				}
			}
		} finally {
			open = false;
			synchronized (this) {
				notifyAll();
			}
		}
	}

	private byte[] read(int n) throws IOException {
		byte[] b = new byte[n];
		ch.in.readFully(b);
		return b;
	}

	private static int u16(byte[] b, int i) {
		return (b[i] & 0xff) << 8 | b[i + 1] & 0xff;
	}

	private synchronized void key(boolean down, int k) {
		if (down) {
			held.add(k);
		} else {
			held.remove(k);
		}
		if (k == 0xFFE9 || k == 0xFFEA) {
			if (!down && altDigits != null && !altDigits.isEmpty()) {
				int n = Integer.parseInt(altDigits);
				type(altDigits.startsWith("0") ? new String(new byte[] { (byte) n }, Charset.forName("windows-1252")).charAt(0) : (char) n);
			}
			altDigits = down ? "" : null;
			return;
		}
		if (!down) {
			return;
		}
		if (altDigits != null && k >= 0xFFB0 && k <= 0xFFB9) {
			altDigits += (char) ('0' + k - 0xFFB0);
		} else if (held.contains(0xFFE3) || held.contains(0xFFE4) || altDigits != null) {
			return;
		} else if (k == 0xFF08) {
			if (text.length() > 0) {
				text.setLength(text.length() - 1);
				drawText();
			}
		} else if (k == 0xFF0D) {
			type('\n');
		} else if (k >= 0x20 && k <= 0x7E || k >= 0xA0 && k <= 0xFF) {
			type((char) k);
		}
	}

	private void type(char c) {
		text.append(c);
		drawText();
	}

	private synchronized void pointer(int mask, int x, int y) {
		if (x != px || y != py) {
			px = Math.min(x, W - 1);
			py = Math.min(y, H - 1);
			moved = true;
		}
		if ((mask & 7) != 0) {
			Graphics2D g = img.createGraphics();
			g.setColor((mask & 1) != 0 ? Color.RED : (mask & 4) != 0 ? Color.BLUE : Color.GREEN);
			g.fillRect(x - 3, y - 3, 7, 7);
			g.dispose();
			dirty.add(new Area(new Rectangle(x - 3, y - 3, 7, 7)));
		}
		notifyAll();
	}

	private void paint() {
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x008080));
		g.fillRect(0, 0, W, H);
		for (int i = 0; i < STRIPES.length; i++) {
			g.setColor(new Color(STRIPES[i]));
			g.fillRect(240 + i * 18, 20, 18, 150);
		}
		g.dispose();
		for (int y = 0; y < 150; y++) {
			for (int x = 0; x < 200; x++) {
				img.setRGB(20 + x, 20 + y, (x * 255 / 199) << 16 | (y * 255 / 149) << 8 | 0x80);
			}
		}
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 360; x++) {
				int v = x * 0x9E3779B1 ^ y * 0x85EBCA6B;
				v = (v ^ v >>> 15) * 0x2C1B3C6D;
				img.setRGB(420 + x, 20 + y, v ^ v >>> 12);
			}
		}
		drawText();
		drawStatus();
	}

	private Graphics2D textGraphics(Rectangle r, Color bg) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setColor(bg);
		g.fill(r);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
		dirty.add(new Area(r));
		return g;
	}

	private void drawText() {
		Graphics2D g = textGraphics(TEXT, Color.WHITE);
		String[] lines = text.toString().split("\n", -1);
		int n = Math.min(lines.length, TEXT.height / 20);
		for (int i = 0; i < n; i++) {
			g.drawString(lines[lines.length - n + i], TEXT.x + 6, TEXT.y + 18 + i * 20);
		}
		g.dispose();
	}

	private void drawStatus() {
		Graphics2D g = textGraphics(STATUS, Color.LIGHT_GRAY);
		g.drawString(computer.get("name") + (host.ctrlAltDel > 0 ? "   Ctrl-Alt-Del" : ""), 8, STATUS.y + 22);
		g.dispose();
	}

	/** Answers the pending update request: at once if non-incremental or something changed, else after 1 s. */
	private void updater() {
		try {
			while (open) {
				byte[] m;
				synchronized (this) {
					wait(100);
					if (req == null) {
						continue;
					}
					Area a = new Area(req);
					if (!full) {
						a.intersect(dirty);
					}
					boolean cur = encs.contains(-239) && !cursorSent, pos = encs.contains(-232) && moved;
					// An incremental request that finds nothing changed is still answered once it
					// is a second old, with an update of no rectangles. An RFB server may instead
					// hold such a request until something changes.
					if (!full && a.isEmpty() && !cur && !pos && System.currentTimeMillis() - reqTime < 1000) {
						continue;
					}
					m = update(a, cur, pos);
					dirty.subtract(a);
					req = null;
					full = false;
				}
				ch.send(m);
			}
		} catch (Exception e) {
			ch.close();
		}
	}

	private byte[] update(Area a, boolean cur, boolean pos) throws IOException {
		StreamStandIn.Msg r = new StreamStandIn.Msg();
		int n = 0;
		Rectangle b = a.getBounds();
		for (int ty = b.y / TILE * TILE; ty < b.y + b.height; ty += TILE) {
			for (int tx = b.x / TILE * TILE; tx < b.x + b.width; tx += TILE) {
				Rectangle t = new Rectangle(tx, ty, TILE, TILE).intersection(b);
				if (!t.isEmpty() && a.intersects(t)) {
					tile(r, t);
					n++;
				}
			}
		}
		if (cur) {
			cursor(r);
			cursorSent = true;
			n++;
		}
		if (pos) {
			r.writeShort(px);
			r.writeShort(py);
			r.writeInt(0);
			r.writeInt(-232);
			moved = false;
			n++;
		}
		StreamStandIn.Msg m = new StreamStandIn.Msg();
		m.writeShort(0);
		m.writeShort(n);
		m.write(r.bytes());
		return m.bytes();
	}

	/** One Tight rectangle, its kind chosen from its content and the client's encodings. */
	private void tile(StreamStandIn.Msg o, Rectangle r) throws IOException {
		int w = r.width, h = r.height, bp = bpp / 8;
		int[] rgb = img.getRGB(r.x, r.y, w, h, null, 0, w), cv = new int[w * h];
		Map<Integer, Integer> pal = new LinkedHashMap<>();
		for (int i = 0; i < cv.length; i++) {
			cv[i] = comps(rgb[i]);
			if (pal.size() <= 16) {
				pal.putIfAbsent(cv[i], pal.size());
			}
		}
		o.writeShort(r.x);
		o.writeShort(r.y);
		o.writeShort(w);
		o.writeShort(h);
		o.writeInt(7);
		if (pal.size() == 1) {
			o.write(0x80);
			tpixel(o, cv[0]);
		} else if (pal.size() <= 16) {
			boolean mono = pal.size() == 2;
			int rb = mono ? (w + 7) / 8 : w;
			byte[] d = new byte[rb * h];
			for (int i = 0; i < cv.length; i++) {
				int c = pal.get(cv[i]);
				if (!mono) {
					d[i] = (byte) c;
				} else if (c == 1) {
					d[i / w * rb + i % w / 8] |= 0x80 >> i % w % 8;
				}
			}
			o.write(mono ? 0x50 : 0x60);
			o.write(1);
			o.write(pal.size() - 1);
			for (int c : pal.keySet()) {
				if (bpp == 32) {
					o.write(new byte[] { (byte) c, (byte) (c >> 8), (byte) (c >> 16) });
				} else {
					tpixel(o, c);
				}
			}
			data(o, d, mono ? 1 : 2, d.length);
		} else if (w * h * bp >= 12 && smooth(rgb, w, h)) {
			int q = level(-32);
			if (q >= 0) {
				byte[] j = jpeg(r, q);
				o.write(0x90);
				compact(o, j.length);
				o.write(j);
			} else {
				StreamStandIn.Msg d = new StreamStandIn.Msg();
				int[] mx = bpp == 32 ? new int[] { 255, 255, 255 } : max;
				for (int i = 0; i < cv.length; i++) {
					int p = 0;
					for (int c = 0, s = 16; c < 3; c++, s -= 8) {
						int left = i % w > 0 ? cv[i - 1] >> s & 255 : 0, up = i >= w ? cv[i - w] >> s & 255 : 0;
						int ul = i % w > 0 && i >= w ? cv[i - w - 1] >> s & 255 : 0;
						p |= ((cv[i] >> s & 255) - Math.max(0, Math.min(mx[c], left + up - ul)) & mx[c]) << s;
					}
					tpixel(d, p);
				}
				o.write(0x70);
				o.write(2);
				data(o, d.bytes(), 3, w * h * bp);
			}
		} else {
			StreamStandIn.Msg d = new StreamStandIn.Msg();
			for (int c : cv) {
				tpixel(d, c);
			}
			o.write(0);
			data(o, d.bytes(), 0, w * h * bp);
		}
	}

	/** The colour as the client's components, packed 8 bits each. */
	private int comps(int rgb) {
		int v = 0;
		for (int c = 0, s = 16; c < 3; c++, s -= 8) {
			v |= ((rgb >> s & 255) * (bpp == 32 ? 256 : max[c] + 1) >> 8) << s;
		}
		return v;
	}

	private void tpixel(StreamStandIn.Msg o, int cv) throws IOException {
		// Three-byte TPIXELs are used whenever bpp is 32, without Tight's further conditions of
		// depth 24 and every maximum at 255. With other 32-bit formats a Tight server sends full
		// pixels, and comps here also skips the client's maxima for any 32-bit format.
		if (bpp == 32) {
			o.write(new byte[] { (byte) (cv >> 16), (byte) (cv >> 8), (byte) cv });
		} else {
			pixel(o, cv);
		}
	}

	private void pixel(StreamStandIn.Msg o, int cv) throws IOException {
		int v = (cv >> 16 & 255) << shift[0] | (cv >> 8 & 255) << shift[1] | (cv & 255) << shift[2];
		for (int i = 0; i < bpp / 8; i++) {
			o.write(v >> 8 * (big ? bpp / 8 - 1 - i : i));
		}
	}

	/** The level of a pseudo-encoding family (base -256 compression, -32 JPEG quality), -1 if not asked for. */
	private int level(int base) {
		for (int e : encs) {
			if (e >= base && e < base + 10) {
				return e - base;
			}
		}
		return -1;
	}

	private void data(StreamStandIn.Msg o, byte[] d, int stream, int clientSize) throws IOException {
		if (clientSize < 12) {
			o.write(d);
			return;
		}
		if (zs[stream] == null) {
			zs[stream] = new Deflater(Math.max(level(-256), 1));
		}
		zs[stream].setInput(d);
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n;
		do {
			n = zs[stream].deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
			z.write(buf, 0, n);
		} while (n == buf.length);
		compact(o, z.size());
		z.writeTo(o);
	}

	private static void compact(StreamStandIn.Msg o, int n) throws IOException {
		o.write(n & 0x7F | (n > 0x7F ? 0x80 : 0));
		if (n > 0x7F) {
			o.write(n >> 7 & 0x7F | (n > 0x3FFF ? 0x80 : 0));
			if (n > 0x3FFF) {
				o.write(n >> 14);
			}
		}
	}

	private static boolean smooth(int[] rgb, int w, int h) {
		long err = 0;
		for (int i = 0; i < rgb.length; i++) {
			for (int s = 0; s <= 16; s += 8) {
				int left = i % w > 0 ? rgb[i - 1] >> s & 255 : 0, up = i >= w ? rgb[i - w] >> s & 255 : 0;
				int ul = i % w > 0 && i >= w ? rgb[i - w - 1] >> s & 255 : 0;
				err += Math.abs((rgb[i] >> s & 255) - Math.max(0, Math.min(255, left + up - ul)));
			}
		}
		return err < 8L * 3 * w * h;
	}

	private byte[] jpeg(Rectangle r, int q) throws IOException {
		ImageWriter wr = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam p = wr.getDefaultWriteParam();
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		p.setCompressionQuality((q + 1) / 10f);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ImageOutputStream io = ImageIO.createImageOutputStream(b)) {
			wr.setOutput(io);
			wr.write(null, new IIOImage(img.getSubimage(r.x, r.y, r.width, r.height), null, null), p);
		}
		wr.dispose();
		return b.toByteArray();
	}

	/** A white arrow edged in 0x2060C0 as RichCursor: pixels in the client's format, then the mask. */
	private void cursor(StreamStandIn.Msg o) throws IOException {
		int w = 11, h = 16, rb = (w + 7) / 8;
		o.writeShort(0);
		o.writeShort(0);
		o.writeShort(w);
		o.writeShort(h);
		o.writeInt(-239);
		byte[] mask = new byte[rb * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int e = y * 2 / 3;
				pixel(o, comps(x > 0 && x < e && y < h - 1 ? 0xFFFFFF : 0x2060C0));
				if (x <= e) {
					mask[y * rb + x / 8] |= 0x80 >> x % 8;
				}
			}
		}
		o.write(mask);
	}
}
