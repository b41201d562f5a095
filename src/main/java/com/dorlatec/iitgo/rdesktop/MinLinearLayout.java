/*
 * Lays out children like a LinearLayout but never measures itself smaller than an optional minimum
 * width and height read from layout attributes. When a parent offers less than a minimum,
 * onMeasure swaps in that minimum as an exact size before the normal measuring runs. scale()
 * rescales the minimums relative to the last applied factor and requests a new layout. In the
 * layout editor both attribute parsing and the minimum checks are skipped.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dorlatec.iitgo.R;

class MinLinearLayout extends LinearLayout implements Scalable {
    /**
     * -1 marks a minimum as unset. It is also the default handed to getDimensionPixelSize, so an
     * absent attribute keeps it unset.
     */
    private int minWidth = -1;
    private int minHeight = -1;
    private final boolean inEditMode = isInEditMode();
    private float currentScaleFactor = 1f;

    public MinLinearLayout(Context context) {
        // Created without attributes, so both minimums stay unset and measuring behaves like a
        // plain LinearLayout.
        super(context);
    }

    public MinLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttrs(context, attrs);
    }

    private void parseAttrs(Context ctx, AttributeSet attrs) {
		if (inEditMode) return;
		
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.MinFrameLayout);
        // Indexes 0 and 1 of the MinFrameLayout styleable are read as width and height, in that
        // order.
        minWidth = a.getDimensionPixelSize(0, minWidth);
        minHeight = a.getDimensionPixelSize(1, minHeight);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (inEditMode) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
        int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);

        int newHeight = heightSpecSize;
        int newWidth = widthSpecSize;
        int newHeightMode = heightSpecMode;
        int newWidthMode = widthSpecMode;

        // Example: a minimum height of 300 against an AT_MOST 200 spec becomes EXACTLY 300, while
        // a spec of 400 is passed on unchanged, mode included.
        if (minHeight != -1 && heightSpecSize < minHeight) {
            newHeight = minHeight;
            newHeightMode = View.MeasureSpec.EXACTLY;
        }

        if (minWidth != -1 && widthSpecSize < minWidth) {
            newWidth = minWidth;
            newWidthMode = View.MeasureSpec.EXACTLY;
        }

        super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth, newWidthMode),
                View.MeasureSpec.makeMeasureSpec(newHeight, newHeightMode));
    }

    @Override
    public void scale(float scaleFactor) {
        // The factor is relative to the scale already applied. Going from 1.5 to 3 gives a factor
        // of 2, so a minWidth of 100 becomes (int)(100.5 * 2) = 201.
        final float factor = scaleFactor / currentScaleFactor;

        if (factor != 1f && minWidth != -1) {
            minWidth = (int) ((minWidth + 0.5f) * factor);
        }

        if (factor != 1f && minHeight != -1) {
            minHeight = (int) ((minHeight + 0.5f) * factor);
        }

        currentScaleFactor = scaleFactor;
        requestLayout();
    }
}
