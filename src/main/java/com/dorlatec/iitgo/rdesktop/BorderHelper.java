/*
 * Draws a 3-pixel gray rectangle just inside a host view's edges, but only on displays judged
 * larger than a phone. The host passes its layout rectangle through setBounds and calls
 * saveDisplaySize to record the screen's pixel size and classify it. drawBorder then limits the
 * border to the part of the view that lies on the screen. Nothing is drawn in the layout editor,
 * before a display size is recorded, or on phone-sized displays.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.view.View;

class BorderHelper {
	private static final int SMARTPHONE_DISPLAY_WIDTH = 480;
	private static final int SMARTPHONE_DISPLAY_HEIGHT = 800;
	private static final int DEFAULT_BORDER_COLOR = 0xff555555;

	private View view;
	private int borderColor = DEFAULT_BORDER_COLOR;
	
	private Rect bounds = new Rect();
	
	private int displayWidth = -1;
	private int displayHeight = -1;
	private boolean tablet = false;

	private boolean inEditMode = false;
	
	public BorderHelper(View view) {
		this.view = view;
		inEditMode = view.isInEditMode();
		if (this.view.getBackground() == null) {
			// An invisible background (alpha 0, reported as translucent) is installed only when
			// the view has none, so an existing background is kept.
			this.view.setBackgroundDrawable(new ShapeDrawable() {
				{
					setAlpha(0);
				}
				@Override
				public int getOpacity() {
					return PixelFormat.TRANSLUCENT;
				}
				
			});
		}
	}
	
	/**
	 * Reused buffer that getLocationOnScreen fills on each drawBorder call, so drawing does not
	 * allocate an array.
	 */
	int[] pos = new int[2];
	
	public void drawBorder(Canvas c) {
		if (inEditMode) {
			return;
		}
		if (!tablet) return;
		if (displayWidth == -1 || displayHeight == -1)
			return;
		view.getLocationOnScreen(pos);
		// Limits the border to the screen: on a 1280-pixel-wide display with the view at x=200 and
		// bounds 1200 wide, 1280-200=1080 is smaller, so the width becomes 1080.
		int actualWidth = displayWidth - pos[0]; 
		if (actualWidth > bounds.width()) {
			actualWidth = bounds.width();
		}
		int actualHeight = displayHeight - pos[1]; 
		if (actualHeight > bounds.height()) {
			actualHeight = bounds.height();
		}
		// Inset by 1 pixel at the top and left and 2 pixels at the right and bottom, so the
		// 3-pixel stroke, which is centered on the rectangle's edge, stays mostly inside the view.
		Rect borderRect = new Rect(1, 1, actualWidth - 2, actualHeight - 2);
	    Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(3);
        c.drawRect(borderRect, borderPaint);
	}

	public void setBounds(int left, int top, int right, int bottom) {
		bounds.set(left, top, right, bottom);
	}
	
	public void saveDisplaySize() {
		if (inEditMode) return;
		try {
			DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
			if (metrics != null) {
				displayWidth = metrics.widthPixels;
				displayHeight = metrics.heightPixels;
				// Assumes a tablet, then clears the flag when both sides fit a 480x800 screen in
				// either orientation. For example, 480x800 and 800x480 count as phones, while
				// 800x1280 counts as a tablet.
				tablet = true;
				boolean landscape = displayWidth > displayHeight;
				if (!landscape && displayWidth <= SMARTPHONE_DISPLAY_WIDTH && displayHeight <= SMARTPHONE_DISPLAY_HEIGHT 
						|| landscape && displayWidth <= SMARTPHONE_DISPLAY_HEIGHT && displayHeight <= SMARTPHONE_DISPLAY_WIDTH) {
					tablet = false;
				}
			}
		} catch (Exception e) {
		}
	}

	private static String rectToString(Rect rect) {
		return rect.left + "," + rect.top + " " + rect.width() + "x" + rect.height(); 
	}

}
