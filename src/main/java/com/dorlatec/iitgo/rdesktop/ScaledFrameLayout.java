/*
 * A frame layout that draws its children shrunk to fit a 480x800 reference on smaller screens. It
 * maps touch points back into the children's unscaled coordinates. The factor and both matrices
 * are fixed at construction from the display metrics.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

class ScaledFrameLayout extends FrameLayout {
    private static final float OPTIMUM_WIDTH = 480;
    private static final float OPTIMUM_HEIGHT = 800;
    private float scale = 1;
    private Matrix matrix;
    private Matrix inverse;

    public ScaledFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float screenWidth = (dm.heightPixels < dm.widthPixels) ? dm.heightPixels : dm.widthPixels;
        float screenHeight = (dm.heightPixels >= dm.widthPixels) ? dm.heightPixels : dm.widthPixels;
        float xfactor = screenWidth / OPTIMUM_WIDTH; //>1 = enlarge, <1 = shrink
        float yfactor = screenHeight / OPTIMUM_HEIGHT;//>1 = enlarge, <1 = shrink
        scale = Math.min(xfactor, yfactor);
        matrix = new Matrix();
        // Only shrinking is applied; at or above the reference the matrix stays identity. E.g.
        // 360x640 gives min(0.75, 0.8) = 0.75.
        if (scale < 1) {
            matrix.setScale(scale, scale, 0, 0);
        }
        inverse = new Matrix();
        matrix.invert(inverse);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float[] touch = new float[] {ev.getX(), ev.getY()};
        // The inverse of the draw transform turns a touch at (75, 75) with scale 0.75 into (100,
        // 100), where the child was laid out.
        inverse.mapPoints(touch);
        ev.setLocation(touch[0], touch[1]);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Scales around the top-left corner for the children only; restore returns the canvas to
        // its prior state.
        canvas.concat(matrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
