/*
 * RelativeLayout that reports its on-screen rectangle to a single listener. The position comes
 * from getLocationOnScreen, and the size comes from the layout, size-change or measured values. A
 * report is sent only while a listener is set and the view is VISIBLE. notifyOffscreen instead
 * reports a rectangle moved to 50000,50000 that keeps the last size. On inflation,
 * ScaleLayoutTraits scales the children before the base class finishes.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

class BoundsChangeRelativeLayout extends RelativeLayout {
	
	private int x, y;
	private int width, height;
	
	private OnBoundsChangedListener listener = null;
	public interface OnBoundsChangedListener {
		void onBoundsChanged(Rect bounds);
	}
	
	private ScaleLayoutTraits traits;

	public BoundsChangeRelativeLayout(Context context) {
		super(context);
		traits = new ScaleLayoutTraits(this, context, null);
	}

	public BoundsChangeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		traits = new ScaleLayoutTraits(this, context, attrs);
	}
	
	/**
	 * Reads the screen position again but reuses the stored width and height, which stay 0 until a
	 * layout, size change or notifyBoundsChanged records them.
	 */
	public Rect getBounds() {
		calculateBounds(width, height);
		return new Rect(x, y, x + width, y + height);
	}
	
	private void calculateBounds(int defaultWidth, int defaultHeight) {
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		this.x = loc[0];
		this.y = loc[1];
		this.width = defaultWidth;
		this.height = defaultHeight;
	}
	
	public void setOnBoundsChangedListener(OnBoundsChangedListener listener) {
		this.listener = listener;
	}
	
	public void notifyBoundsChanged() {
		calculateBounds(getMeasuredWidth(), getMeasuredHeight());
		if (listener != null) {
			if (getVisibility() == View.VISIBLE)
				listener.onBoundsChanged(getBounds());
		}
	}
	
	/**
	 * The far-off position stays in x and y only until the next calculateBounds, which reads the
	 * real location again.
	 */
	public void notifyOffscreen() {
		this.x = 50000;
		this.y = 50000;
		if (listener != null) {
			if (getVisibility() == View.VISIBLE)
				listener.onBoundsChanged(new Rect(x, y, x + width, y + height));
		}
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// The size comes from the layout edges: for l=10 and r=310 the width is 300.
			calculateBounds(r - l, b - t);
			if (listener != null) {
				if (getVisibility() == View.VISIBLE)
					listener.onBoundsChanged(getBounds());
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		calculateBounds(w, h);
		if (listener != null) {
			if (getVisibility() == View.VISIBLE)
				listener.onBoundsChanged(getBounds());
		}
	}

	@Override
	protected void onFinishInflate() {
		// Children are scaled before super.onFinishInflate, so the base class sees the scaled
		// sizes.
		traits.scaleViewGroup(this);
		super.onFinishInflate();
	}

}
