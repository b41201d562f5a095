/*
 * Drives touch gestures on the desktop frame of an open session and checks the zoom and the
 * pointer events that reach the host. touch builds a MotionEvent of one or two finger pointers and
 * dispatches it straight to the launcher's frame. screen maps desktop points to frame points
 * through render's scaleMatrix. shown maps a desktop-sized rectangle through the inverse of that
 * matrix to measure the visible part. later advances the main looper's clock instead of sleeping.
 * expect compares the host's pointer events that arrived since seen against (mask, x, y) triples,
 * and shows reads the bitmap painted by the test's Picture.
 */
package com.dorlatec.iitgo.rdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.dorlatec.iitgo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Scroll and zoom, mouse input: touches on the desktop frame, in the default tablet mouse mode. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest extends SessionTest {
	/**
	 * Set only on ACTION_DOWN, so every later event of the same gesture carries that down time.
	 */
	private long downTime;
	/**
	 * The number of host pointer events already checked. Each expect call compares only the events
	 * after it.
	 */
	private int seen;

	@Test
	public void pinchZoomsInAndFlingMovesTheShownPart() throws Exception {
		d = new SessionDriver().open("Office PC");
		// At fit the frame shows 400 desktop pixels across.
		assertEquals(400, shown().width(), 0.5);
		pinch(80, 240);
		RectF zoomed = shown();
		// Less than 300 wide means zoomed in. A left edge above 0 means the view is not pinned to
		// the desktop's left side.
		assertTrue(zoomed.toString(), zoomed.width() < 300 && zoomed.left > 0);
		// A swipe to the left moves the shown part toward the right of the desktop, while its
		// width stays the same.
		fling(-150);
		RectF moved = shown();
		assertTrue(moved.toString(), moved.left > zoomed.left);
		assertEquals(zoomed.width(), moved.width(), 0.5);
	}

	@Test
	public void zoomStopsAtFiveTimesAndSnapsBackToFit() throws Exception {
		d = new SessionDriver().open("Office PC");
		pinch(40, 500);
		pinch(40, 500);
		// Two large pinches out hit the five-times limit: 320 / 5 = 64 desktop pixels shown
		// across.
		assertEquals(320 / 5f, shown().width(), 0.5);
		pinch(500, 40);
		pinch(500, 40);
		// Two pinches in go past fit and must stop at the fitted width of 400.
		assertEquals(400, shown().width(), 0.5);
	}

	@Test
	public void tapDoubleTapDragAndRightClickReachTheHostAtTheTouchedPoints() throws Exception {
		d = new SessionDriver().open("Office PC");
		seen = d.host.pointerEvents().size();
		tap(100, 100, 1);
		// A tap arrives as a move with mask 0, a press with mask 1, and a release with mask 0, all
		// at the same point.
		expect(0, 100, 100, 1, 100, 100, 0, 100, 100);
		// The desktop must show red within 8 per channel at the tapped point.
		d.app.waitFor(() -> shows(0xFF0000, 100, 100));
		tap(300, 100, 2);
		expect(0, 300, 100, 1, 300, 100, 0, 300, 100, 1, 300, 100, 0, 300, 100);
		touch(MotionEvent.ACTION_DOWN, screen(100, 300));
		// Holding for 700 ms before moving turns the touch into a drag, with mask 1 kept through
		// both moves.
		later(700);
		touch(MotionEvent.ACTION_MOVE, screen(150, 320));
		touch(MotionEvent.ACTION_MOVE, screen(200, 350));
		touch(MotionEvent.ACTION_UP, screen(200, 350));
		expect(0, 100, 300, 1, 100, 300, 1, 150, 320, 1, 200, 350, 0, 200, 350);
		View right = d.app.launcher.findViewById(R.id.right_mouse_btn);
		// The right-mouse button's drawing is captured before the click, to show it changes when
		// switched on.
		Bitmap off = drawn(right);
		right.performClick();
		assertFalse(off.sameAs(drawn(right)));
		tap(300, 300, 1);
		// With the right button switched on, a tap presses with mask 4 instead of 1.
		expect(0, 300, 300, 4, 300, 300, 0, 300, 300);
		d.app.waitFor(() -> shows(0x0000FF, 300, 300));
	}

	@Test
	public void liftingASecondFingerRightClicksUnlessItPinched() throws Exception {
		d = new SessionDriver().open("Office PC");
		seen = d.host.pointerEvents().size();
		tap(100, 100, 1);
		expect(0, 100, 100, 1, 100, 100, 0, 100, 100);
		pinch(80, 240);
		// The second finger's down and up come without any move between them, so this is not a
		// pinch.
		float[] a = screen(150, 200), b = screen(250, 200);
		touch(MotionEvent.ACTION_DOWN, a);
		// Pointer index 1 is shifted into the action, which makes this the second finger's down.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a[0], a[1], b[0], b[1]);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, a[0], a[1], b[0], b[1]);
		touch(MotionEvent.ACTION_UP, a);
		// The expected right click lands at the pointer's last position, 100,100, not where the
		// fingers touched.
		later(400);
		expect(4, 100, 100, 0, 100, 100);
	}

	/** The view as it draws itself. */
	private static Bitmap drawn(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** The desktop part the frame shows. */
	private RectF shown() {
		Matrix inv = new Matrix();
		// scaleMatrix maps desktop points to frame points, so its inverse maps the other way.
		d.vc().scaleMatrix.invert(inv);
		RectF r = new RectF(0, 0, d.vc().desktopWidth, d.vc().desktopHeight);
		inv.mapRect(r);
		return r;
	}

	/** Where the desktop point is on the frame. */
	private float[] screen(float x, float y) {
		float[] p = {x, y};
		d.vc().scaleMatrix.mapPoints(p);
		return p;
	}

	private boolean shows(int rgb, int x, int y) {
		int p = d.pixel(x, y);
		// Shifts of 0, 8 and 16 compare blue, green and red, and alpha is ignored. For example,
		// pixel 0xFFF80404 still counts as 0xFF0000, since every channel is within 8.
		for (int s = 0; s <= 16; s += 8)
			if (Math.abs((p >> s & 255) - (rgb >> s & 255)) > 8)
				return false;
		return true;
	}

	/** The pointer events (mask, x, y) the host received since the last check, each coordinate within 1. */
	private void expect(int... e) {
		// This waits for at least the expected count. The exact-size assertion below then catches
		// any extra events already received.
		d.app.waitFor(() -> d.host.pointerEvents().size() >= seen + e.length / 3);
		// The host's list is copied first, so events arriving during the check cannot change it.
		List<int[]> received = new ArrayList<>(d.host.pointerEvents());
		List<int[]> got = received.subList(seen, received.size());
		StringBuilder all = new StringBuilder();
		got.forEach(g -> all.append(Arrays.toString(g)));
		// Every failure message lists all newly received events.
		assertEquals(all.toString(), e.length / 3, got.size());
		for (int i = 0; i < got.size(); i++)
			assertTrue(all.toString(), got.get(i)[0] == e[3 * i] && Math.abs(got.get(i)[1] - e[3 * i + 1]) <= 1
					&& Math.abs(got.get(i)[2] - e[3 * i + 2]) <= 1);
		// Advancing seen by what was received, not by what was expected, keeps the next check
		// aligned.
		seen += got.size();
	}

	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
			pc[i].pressure = 1;
			pc[i].size = 1;
		}
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN starts a new down time, so moves and pointer changes belong to the same
		// gesture.
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent e = MotionEvent.obtain(downTime, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		// Dispatching to the frame itself skips the window, so only the frame's own touch handling
		// is exercised.
		d.app.launcher.frame.dispatchTouchEvent(e);
		// The event was obtained from the pool, so it is recycled once dispatched.
		e.recycle();
	}

	/** Lets the main looper's clock run on, as time passes on a device. */
	private void later(long ms) {
		// idleFor moves the looper clock forward and runs what falls due, so timed gesture logic
		// sees time pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void tap(float x, float y, int times) {
		for (int i = 0; i < times; i++) {
			touch(MotionEvent.ACTION_DOWN, screen(x, y));
			later(50);
			touch(MotionEvent.ACTION_UP, screen(x, y));
			later(50);
		}
		// 400 ms after the last tap keeps it apart from the next gesture.
		later(400);
	}

	/** Two fingers on a diagonal through the frame's middle, from one distance apart to another. */
	private void pinch(float from, float to) {
		// The pinch is centred on frame point (160, 209), in frame coordinates rather than desktop
		// ones.
		float cx = 160, cy = 209;
		// Each finger sits (0.3r, 0.4r) from the centre, that is 0.5r away, so the two are r
		// apart. For example, from = 80 places them at offsets (24, 32).
		touch(MotionEvent.ACTION_DOWN, cx - from * 0.3f, cy - from * 0.4f);
		// Eleven steps, 10 ms apart, move the distance from from to to. Step 0 is the second
		// finger's down.
		for (int i = 0; i <= 10; i++) {
			float r = from + (to - from) * i / 10, dx = r * 0.3f, dy = r * 0.4f;
			touch(i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE,
					cx - dx, cy - dy, cx + dx, cy + dy);
			later(10);
		}
		float dx = to * 0.3f, dy = to * 0.4f;
		// The second finger lifts at the final distance before the first finger ends the gesture.
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - dx, cy - dy, cx + dx, cy + dy);
		touch(MotionEvent.ACTION_UP, cx - dx, cy - dy);
		later(10);
	}

	/** A quick horizontal swipe; the fling's animation runs on real time. */
	private void fling(float dx) {
		float x = 250, y = 200;
		// The swipe makes five moves of dx / 5, each 10 ms after the last, which is fast enough to
		// count as a fling.
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 5; i++) {
			later(10);
			touch(MotionEvent.ACTION_MOVE, x + dx * i / 5, y);
		}
		touch(MotionEvent.ACTION_UP, x + dx, y);
		// The fling's animation runs on real time, so the looper keeps advancing 20 ms at a time
		// for 600 real milliseconds.
		for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end;)
			later(20);
	}
}
