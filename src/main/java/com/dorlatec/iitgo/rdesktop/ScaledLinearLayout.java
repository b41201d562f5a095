/*
 * A linear layout that draws its children scaled to fit a 480x800 reference, centered on the
 * display. Touches are mapped back with the same offset and factor. Scale and offsets come from
 * the default display size at construction.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

class ScaledLinearLayout extends LinearLayout {
    private static final float OPTIMUM_WIDTH = 480;
    private static final float OPTIMUM_HEIGHT = 800;
    private float scale = 1;
    private Matrix matrix;
    private float offsetX;
    private float offsetY;
    private Context context;
    private Display display;

    public ScaledLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        display = ((WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The smaller ratio makes the whole reference area fit and may enlarge or shrink; e.g.
        // 720x1280 gives 1.5, offsetX 0 and offsetY (1280 − 1200) / 2 = 40.
        scale = Math.min(display.getWidth() / OPTIMUM_WIDTH, display.getHeight() / OPTIMUM_HEIGHT);
        offsetX = (display.getWidth() - scale * OPTIMUM_WIDTH) / 2;
        offsetY = (display.getHeight() - scale * OPTIMUM_HEIGHT) / 2;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Removes the centering offset, then the scale; e.g. y = 340 with offset 40 and scale 1.5
        // maps to 200.
        ev.setLocation((ev.getX() - offsetX) / scale, (ev.getY() - offsetY) / scale);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(matrix);
        canvas.scale(scale, scale);
        // The offset is divided by scale because the translate follows canvas.scale, so on screen
        // it moves by the full offset.
        canvas.translate(offsetX / scale, offsetY / scale);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
