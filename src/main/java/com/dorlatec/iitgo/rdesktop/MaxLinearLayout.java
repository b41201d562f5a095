/*
 * The LinearLayout counterpart of the max-size frame layout: it reads width and height limits from
 * layout attributes, turns any larger measure spec into EXACTLY the limit in onMeasure, and
 * rescales the limits in scale relative to the last factor applied. -1 disables a limit, and in
 * the layout editor the attributes are skipped and LinearLayout measures unchanged.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dorlatec.iitgo.R;

class MaxLinearLayout extends LinearLayout implements Scalable {
	private int maxWidth;
	private int maxHeight;
	private final boolean inEditMode;
	private float currentScaleFactor;

	@SuppressWarnings("unused")
	public MaxLinearLayout(Context context) {
		super(context);
		this.maxWidth = -1;
		this.maxHeight = -1;
		this.inEditMode = isInEditMode();
		this.currentScaleFactor = 1.0f;
	}

	@SuppressWarnings("unused")
	public MaxLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.maxWidth = -1;
		this.maxHeight = -1;
		this.inEditMode = isInEditMode();
		this.currentScaleFactor = 1.0f;

		parseAttrs(context, attrs);
	}

	private void parseAttrs(Context context, AttributeSet attrs) {
		if (inEditMode) {
			return;
		}

		// Reads the MaxFrameLayout styleable, so both layouts take the same attributes: index 0
		// for width and index 1 for height.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MaxFrameLayout);

		maxWidth = ta.getDimensionPixelSize(0, maxWidth);
		maxHeight = ta.getDimensionPixelSize(1, maxHeight);

		ta.recycle();
	}

	@Override
	public void scale(float factor) {
		// Adding 0.5 before the cast rounds to nearest: a limit of 101 scaled by 1.5 gives 151.5,
		// which becomes 152 rather than 151.
		float sc = factor / currentScaleFactor;
		if (sc != 1.0f && maxWidth != -1) {
			maxWidth = (int)(maxWidth * sc + 0.5f);
		}
		if (sc != 1.0f && maxHeight != -1) {
			maxHeight = (int)(maxHeight * sc + 0.5f);
		}
		currentScaleFactor = factor;

		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (inEditMode) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int hmode = MeasureSpec.getMode(heightMeasureSpec);
		int hspec = MeasureSpec.getSize(heightMeasureSpec);
		int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int wspec = MeasureSpec.getSize(widthMeasureSpec);

		// A larger spec becomes EXACTLY the limit, so the layout takes the full limit even under
		// AT_MOST; smaller specs keep their mode.
		if (maxHeight != -1 && hspec > maxHeight) {
			hmode = MeasureSpec.EXACTLY;
			hspec = maxHeight;
		}
		if (maxWidth != -1 && wspec > maxWidth) {
			wmode = MeasureSpec.EXACTLY;
			wspec = maxWidth;
		}

		super.onMeasure(MeasureSpec.makeMeasureSpec(wspec, wmode), MeasureSpec.makeMeasureSpec(hspec, hmode));
	}
}
