package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that, while on, shades everything it covers except one rectangle (the selected row
 * of the computer list).
 */
class GlassPaneLinearLayout extends LinearLayout {
	private final Paint shade = new Paint();
	private final Rect hole = new Rect();
	private boolean on;

	public GlassPaneLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		shade.setColor(0x80000000);
		setWillNotDraw(false);
	}

	/** Shades all but the given bounds, which are in screen coordinates. */
	void setOn(int left, int top, int width, int height) {
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		hole.set(left - loc[0], top - loc[1], left - loc[0] + width, top - loc[1] + height);
		on = true;
		invalidate();
	}

	void setOff() {
		on = false;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (on) {
			int w = getWidth();
			int h = getHeight();
			canvas.drawRect(0, 0, w, hole.top, shade);
			canvas.drawRect(0, hole.bottom, w, h, shade);
			canvas.drawRect(0, hole.top, hole.left, hole.bottom, shade);
			canvas.drawRect(hole.right, hole.top, w, hole.bottom, shade);
		}
	}
}
