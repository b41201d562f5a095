package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** J26: the remote desktop is seen, directly or through the relay, with the picture options and the monitor chosen. */
@RunWith(RobolectricTestRunner.class)
public class DesktopTest {
	private SessionDriver d;

	@After
	public void stop() {
		if (d != null)
			d.stop();
	}

	@Test
	public void directSessionShowsPrimaryMonitorIn16BitWithJpeg() throws Exception {
		d = new SessionDriver().open("Office PC");
		assertEquals(List.of("desktop direct"), d.host.channels());
		assertArrayEquals(new int[] {16, 16}, d.host.pixelFormats().get(d.host.pixelFormats().size() - 1));
		assertTrue(Arrays.stream(d.host.encodingLists().get(0)).anyMatch(e -> e >= -32 && e < -22));
		assertEquals(new RectF(0, 0, 400, 480), d.vc().monitorBounds);
		assertShows(0x008080, 10, 10, 24);
		assertShows(gradient(100, 100), 100, 100, 24);
		assertShows(0xE00000, 245, 100, 8);
		assertShows(0xE08000, 263, 100, 8);
		assertShows(noise(500, 100), 500, 100, 8);
		assertShows(0xFFFFFF, 100, 300, 0);
	}

	@Test
	public void reverseSessionShowsSecondMonitorInTrueColourWithoutJpeg() throws Exception {
		d = new SessionDriver().option("colors", 32).option("jpeg", false).option("monitor", 2).open("relay-pc");
		assertEquals(List.of("desktop reverse"), d.host.channels());
		assertArrayEquals(new int[] {32, 24}, d.host.pixelFormats().get(d.host.pixelFormats().size() - 1));
		assertTrue(Arrays.stream(d.host.encodingLists().get(0)).noneMatch(e -> e >= -32 && e < -22));
		assertEquals(new RectF(400, 0, 800, 480), d.vc().monitorBounds);
		assertArrayEquals(new int[] {0, 400, 0, 400, 480}, d.host.updateRequests().get(1));
		assertShows(gradient(30, 30), 30, 30, 0);
		assertShows(0xE00000, 245, 100, 0);
		assertShows(0xE08000, 263, 100, 0);
		assertShows(noise(500, 100), 500, 100, 0);
	}

	@Test
	public void wrongDesktopPasswordShowsTheErrorAndEnds() throws Exception {
		d = new SessionDriver().login("Office PC");
		d.data.computer("Office PC").put("password", "changed-pw");
		d.connect();
		d.app.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("RD authentication failed", shadowOf(error).getMessage().toString());
		assertTrue(d.host.channels().isEmpty());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.app.waitFor(() -> d.app.launcher.isFinishing());
	}

	private void assertShows(int rgb, int x, int y, int tolerance) {
		int p = d.pixel(x, y);
		for (int s = 0; s <= 16; s += 8)
			assertTrue(String.format("(%d,%d) shows %06x, not %06x", x, y, p & 0xFFFFFF, rgb), Math.abs((p >> s & 255) - (rgb >> s & 255)) <= tolerance);
	}

	/** The host's colour ramp: red across, green down, blue 0x80, from (20, 20). */
	private static int gradient(int x, int y) {
		return (x - 20) * 255 / 199 << 16 | (y - 20) * 255 / 149 << 8 | 0x80;
	}

	/** The host's noise panel from (420, 20). */
	private static int noise(int x, int y) {
		int v = (x - 420) * 0x9E3779B1 ^ (y - 20) * 0x85EBCA6B;
		v = (v ^ v >>> 15) * 0x2C1B3C6D;
		return (v ^ v >>> 12) & 0xFFFFFF;
	}
}
