/*
 * Frame layout that lets a BorderHelper draw a border over its content after the normal draw,
 * handing it the bounds from each changed layout and refreshing its saved display size on
 * creation, attach and configuration change.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

class BorderFrameLayout extends FrameLayout {

    private BorderHelper borderHelper;

    public BorderFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        borderHelper = new BorderHelper(this);
        borderHelper.saveDisplaySize();
    }

    @Override
    public void draw(Canvas canvas) {
        // The border is drawn after super so it lies on top of the background and children.
        super.draw(canvas);
        borderHelper.drawBorder(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
            borderHelper.setBounds(left, top, right, bottom);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Saved again here and on configuration changes so the helper works with the current
        // display size.
        borderHelper.saveDisplaySize();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        borderHelper.saveDisplaySize();
    }
}
