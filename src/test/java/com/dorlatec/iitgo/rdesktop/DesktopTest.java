/*
 * Opens desktop sessions through SessionDriver with various colour, JPEG and monitor options. It
 * checks what the host recorded (channels, pixel formats, encoding lists, update requests) and
 * samples pixels of the client's frame against the colours the host draws. The helpers recompute
 * those host colours: a gradient, a noise panel, the 8-bit round trip and the cursor bitmap.
 * assertColour compares them channel by channel within a tolerance that grows when JPEG or fewer
 * colour bits are used.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.dorlatec.iitgo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The remote desktop is seen, directly or through the relay, with the picture options and the monitor chosen. */
@RunWith(RobolectricTestRunner.class)
public class DesktopTest extends SessionTest {
	@After
	public void clearPorts() {
		System.clearProperty("standin.stream.port");
		System.clearProperty("standin.reverse.port");
	}

	@Test
	public void directSessionShowsPrimaryMonitorIn16BitWithJpeg() throws Exception {
		System.setProperty("standin.stream.port", "62900"); // a port above 32767
		d = new SessionDriver().open("Office PC");
		assertEquals(List.of("desktop direct"), d.host.channels());
		// The last pixel format the client set is checked, since earlier ones may be replaced
		// during setup.
		assertArrayEquals(new int[] {16, 16}, d.host.pixelFormats().get(d.host.pixelFormats().size() - 1));
		// The first encoding list includes a value from -32 to -23, a range the JPEG-off test
		// requires to be absent.
		assertTrue(Arrays.stream(d.host.encodingLists().get(0)).anyMatch(e -> e >= -32 && e < -22));
		// The primary monitor is the left 400 by 480 of the host's screen.
		assertEquals(new RectF(0, 0, 400, 480), d.vc().monitorBounds);
		assertShows(0x008080, 10, 10, 24);
		// JPEG and 16-bit colour blur the gradient, so up to 24 per channel is allowed; the white
		// at (100, 300) must match exactly.
		assertShows(gradient(100, 100), 100, 100, 24);
		assertShows(0xE00000, 245, 100, 8);
		assertShows(0xE08000, 263, 100, 8);
		assertShows(noise(500, 100), 500, 100, 8);
		assertShows(0xFFFFFF, 100, 300, 0);
		assertHostCursor(8);
	}

	@Test
	public void reverseSessionShowsSecondMonitorInTrueColourWithoutJpeg() throws Exception {
		System.setProperty("standin.reverse.port", "50443"); // a port above 32767
		// Options are set before open, so the session starts with 32-bit colour, no JPEG and
		// monitor 2.
		d = new SessionDriver().option("colors", 32).option("jpeg", false).option("monitor", 2).open("relay-pc");
		assertEquals(List.of("desktop reverse"), d.host.channels());
		assertArrayEquals(new int[] {32, 24}, d.host.pixelFormats().get(d.host.pixelFormats().size() - 1));
		assertTrue(Arrays.stream(d.host.encodingLists().get(0)).noneMatch(e -> e >= -32 && e < -22));
		// Monitor 2 is the right half, x 400 to 800.
		assertEquals(new RectF(400, 0, 800, 480), d.vc().monitorBounds);
		// The last four values match monitorBounds as x 400, y 0, width 400 and height 480.
		assertArrayEquals(new int[] {0, 400, 0, 400, 480}, d.host.updateRequests().get(1));
		assertShows(gradient(30, 30), 30, 30, 0);
		assertShows(0xE00000, 245, 100, 0);
		assertShows(0xE08000, 263, 100, 0);
		assertShows(noise(500, 100), 500, 100, 0);
		assertHostCursor(0);
	}

	@Test
	public void eightBitSessionWithoutJpegShowsTheDesktop() throws Exception {
		d = new SessionDriver().option("colors", 8).option("jpeg", false).open("Office PC");
		assertArrayEquals(new int[] {8, 8}, d.host.pixelFormats().get(d.host.pixelFormats().size() - 1));
		assertShows(eightBit(0x008080), 10, 10, 8);
		assertShows(eightBit(gradient(100, 100)), 100, 100, 8);
		assertShows(eightBit(0xE08000), 263, 100, 8);
		assertShows(eightBit(noise(500, 100)), 500, 100, 8);
	}

	@Test
	public void userNameWithAccentsLogsIn() throws Exception {
		d = new SessionDriver();
		d.data.computer("Office PC").put("user", "J\u00fcrgen");
		d.open("Office PC");
		assertEquals(List.of("desktop direct"), d.host.channels());
	}

	@Test
	public void wrongDesktopPasswordShowsTheErrorAndEnds() throws Exception {
		d = new SessionDriver().login("Office PC");
		// The accepted desktop password changes after the computer login, so only the desktop
		// authentication fails.
		d.data.computer("Office PC").put("accepted", "changed-pw");
		d.connect();
		d.app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("RD authentication failed", shadowOf(error).getMessage().toString());
		// No desktop channel is opened when authentication fails.
		assertTrue(d.host.channels().isEmpty());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the error dialog ends the launcher.
		d.app.waitFor(() -> d.app.launcher.isFinishing());
	}

	private void assertShows(int rgb, int x, int y, int tolerance) {
		assertColour(rgb, d.pixel(x, y), x, y, tolerance);
	}

	/** The host's 11x16 arrow: opaque where x <= y * 2 / 3, white inside, edged in 0x2060C0. */
	private void assertHostCursor(int tolerance) {
		View v = d.app.launcher.findViewById(R.id.host_cursor_view);
		// The wait lasts until the background is the host's 11-pixel-wide bitmap, not an earlier
		// cursor.
		d.app.waitFor(() -> v.getBackground() instanceof BitmapDrawable && ((BitmapDrawable) v.getBackground()).getBitmap().getWidth() == 11);
		Bitmap c = ((BitmapDrawable) v.getBackground()).getBitmap();
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 11; x++)
				assertEquals("cursor alpha at " + x + "," + y, x <= y * 2 / 3 ? 255 : 0, c.getPixel(x, y) >>> 24);
		assertColour(0x2060C0, c.getPixel(0, 0), 0, 0, tolerance);
		assertColour(0xFFFFFF, c.getPixel(3, 9), 3, 9, tolerance);
		assertColour(0x2060C0, c.getPixel(9, 15), 9, 15, tolerance);
	}

	private static void assertColour(int rgb, int p, int x, int y, int tolerance) {
		// Shifts 0, 8 and 16 pick blue, green and red; alpha is ignored. For example, 0x058478
		// passes for 0x008080 at tolerance 8 (differences 5, 4, 8).
		for (int s = 0; s <= 16; s += 8)
			assertTrue(String.format("(%d,%d) shows %06x, not %06x", x, y, p & 0xFFFFFF, rgb), Math.abs((p >> s & 255) - (rgb >> s & 255)) <= tolerance);
	}

	/** The host's colour ramp: red across, green down, blue 0x80, from (20, 20). */
	private static int gradient(int x, int y) {
		// At (100, 100): red 80 * 255 / 199 = 102, green 80 * 255 / 149 = 136, giving 0x668880.
		// The shifts bind after the divisions and before the ors.
		return (x - 20) * 255 / 199 << 16 | (y - 20) * 255 / 149 << 8 | 0x80;
	}

	/** The colour as the host sends it in 8 bits (3 red, 3 green, 2 blue) and the client widens it again. */
	private static int eightBit(int rgb) {
		// For 0xE08000: r = 224 * 8 >> 8 = 7, g = 128 * 8 >> 8 = 4, b = 0.
		int r = (rgb >> 16 & 255) * 8 >> 8, g = (rgb >> 8 & 255) * 8 >> 8, b = (rgb & 255) * 4 >> 8;
		// Widening gives 7 → 255, 4 → 1020 / 7 = 145 and 0 → 0, so 0xE08000 comes back as
		// 0xFF9100.
		return r * 255 / 7 << 16 | g * 255 / 7 << 8 | b * 255 / 3;
	}

	/** The host's noise panel from (420, 20). */
	private static int noise(int x, int y) {
		// int multiplication wraps on overflow, and the unsigned shifts below must match the
		// host's arithmetic exactly for each pixel to agree.
		int v = (x - 420) * 0x9E3779B1 ^ (y - 20) * 0x85EBCA6B;
		v = (v ^ v >>> 15) * 0x2C1B3C6D;
		return (v ^ v >>> 12) & 0xFFFFFF;
	}
}
