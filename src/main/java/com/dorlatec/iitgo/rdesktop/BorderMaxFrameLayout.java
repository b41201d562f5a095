/*
 * Frame layout that paints BorderHelper's border over its normal content. It refreshes the
 * helper's display size when it is built, when it is attached to a window and when the
 * configuration changes, such as on rotation. It also passes new layout bounds to the helper
 * whenever they change.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Draws a border to separate the server desktop from the background outside of it.
 */
class BorderMaxFrameLayout extends MaxFrameLayout {

	private BorderHelper borderHelper;
	
	public BorderMaxFrameLayout (Context context, AttributeSet set) {
		super(context, set);
		init();
	}
	
	private void init() {
		borderHelper = new BorderHelper(this);
		borderHelper.saveDisplaySize();
	}
	
	@Override
	public void draw (Canvas c) {
		// The border is drawn after super.draw so that it sits on top of the children.
		super.draw(c);
		borderHelper.drawBorder(c);		
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Bounds are stored only when the layout changes; otherwise the helper keeps the last
		// rectangle.
		if (changed) {
			borderHelper.setBounds(left, top, right, bottom);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		borderHelper.saveDisplaySize();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		borderHelper.saveDisplaySize();
	}
	
}
