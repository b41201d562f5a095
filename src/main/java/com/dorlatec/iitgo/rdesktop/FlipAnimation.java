package com.dorlatec.iitgo.rdesktop;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view by 90 degrees about a vertical line over 300 ms, drawn as a horizontal squeeze.
 * IN (1) and OUT (2) run together as a cube turn: the old screen folds away to its left edge while
 * the new one unfolds from its right edge, both fading; back turns the other way. HALF_OUT (4) then
 * HALF_IN (3) flip one view about its centre, like a card.
 */
class FlipAnimation extends Animation {
	static final int IN = 1;
	static final int OUT = 2;
	static final int HALF_IN = 3;
	static final int HALF_OUT = 4;

	private final int type;
	private final boolean back;
	private float pivotX;

	FlipAnimation(int type) {
		this(type, false);
	}

	FlipAnimation(int type, boolean back) {
		this.type = type;
		this.back = back;
		if (type == OUT || type == HALF_OUT) {
			setFillAfter(true);
		}
		setDuration(300);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		if (type == IN) {
			pivotX = back ? 0 : width;
		} else if (type == OUT) {
			pivotX = back ? width : 0;
		} else {
			pivotX = width / 2f;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		boolean in = type == IN || type == HALF_IN;
		// The angle to edge-on: 90 degrees at the start of an in turn, 90 at the end of an out turn.
		float degrees = 90 * (in ? 1 - interpolatedTime : interpolatedTime);
		t.getMatrix().setScale((float) Math.cos(Math.toRadians(degrees)), 1, pivotX, 0);
		if (type == IN) {
			t.setAlpha(interpolatedTime);
		} else if (type == OUT) {
			t.setAlpha(1 - interpolatedTime);
		}
	}
}
