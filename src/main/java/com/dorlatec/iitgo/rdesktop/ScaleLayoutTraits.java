/*
 * Computes one scale factor for a layout and applies it to a view tree. The constructor takes the
 * factor either from screen density or from how the screen compares with a 480x800 reference,
 * multiplies it by the scaleBy attribute and passes it to Screen.scaleWeb. scaleViewGroup then
 * walks the children, multiplying text sizes, paddings, fixed sizes and margins, and passes the
 * factor to Scalable children.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

class ScaleLayoutTraits  {
    private static final float OPTIMUM_WIDTH = 480;
    private static final float OPTIMUM_HEIGHT = 800;
    private float scale = 1;
    private float scaleBy = 1;
    private boolean scaleByDensity = false;


    public ScaleLayoutTraits(View view)
    {
        this(view, view.getContext());
    }

    public ScaleLayoutTraits (View view, Context context)
    {
        this(view, context, null);
    }

    public ScaleLayoutTraits (View view, Context context, AttributeSet attributeSet) {
        parseAttrs(context, attributeSet);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        float density = dm.density;

        if (scaleByDensity) {
            scale = 1 / density;
        } else {
            // The short side is treated as width and the long side as height, so the result does
            // not depend on orientation.
            float screenWidth = (dm.heightPixels < dm.widthPixels) ? dm.heightPixels : dm.widthPixels;
            float screenHeight = (dm.heightPixels >= dm.widthPixels) ? dm.heightPixels : dm.widthPixels;
            float xfactor = screenWidth / OPTIMUM_WIDTH; //>1 = enlarge, <1 = shrink
            float yfactor = screenHeight / OPTIMUM_HEIGHT;//>1 = enlarge, <1 = shrink

            // If either side exceeds the reference, the smaller factor wins; otherwise the larger
            // one wins, so shrinking is as mild as possible. E.g. 720x1280 gives 1.5 and 1.6, so
            // 1.5; 320x480 gives 0.667 and 0.6, so 0.667.
            if (xfactor > 1 || yfactor > 1) {
                scale = Math.min(xfactor, yfactor);
            } else {
                scale = Math.max(xfactor, yfactor);
            }
        }

        scale *= scaleBy;
        // Enlargement is cancelled below density 2, e.g. 1.5 at density 1.5 becomes 1, while
        // shrinking always stays.
        if (scale >= 1 && density < 2) {
            scale = 1f;
        }

        Screen.scaleWeb(scale);
    }

    public float getScaleFactor() {
        return scale;
    }


    public void scaleViewGroup(ViewGroup vg)
    {
        int chCount = vg.getChildCount();

        for (int i = 0; i < chCount; i++)
        {
            View child = vg.getChildAt(i);
            // Nested groups are scaled depth-first; a ScaledLayoutMarker child keeps its
            // descendants as they are but still has its own padding and size scaled.
            if (child instanceof ViewGroup && !(child instanceof ScaledLayoutMarker))
            {
                scaleViewGroup((ViewGroup) child);
            }

            if (child instanceof TextView)
            {
                TextView textView = (TextView) child;
                // getTextSize is in pixels, so 30px at 1.5 becomes 45px; a second pass over the
                // same tree compounds the factor.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scale);
            }

            if (child instanceof Scalable) {
                ((Scalable) child).scale(scale);
            }

            if (child instanceof WebView) {
            }

            child.setPadding(
                    (int) (child.getPaddingLeft() * scale),
                    (int) (child.getPaddingTop() * scale),
                    (int) (child.getPaddingRight() * scale),
                    (int) (child.getPaddingBottom() * scale));

            ViewGroup.LayoutParams layoutParamsCurrent = child.getLayoutParams();

            // Only positive sizes scale; MATCH_PARENT and WRAP_CONTENT are negative constants, and
            // zero stays zero.
            if (layoutParamsCurrent.height > 0) {
                layoutParamsCurrent.height = (int) (layoutParamsCurrent.height * scale);
            }
            if (layoutParamsCurrent.width > 0) {
                layoutParamsCurrent.width = (int) (layoutParamsCurrent.width * scale);
            }

            if (layoutParamsCurrent instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layoutParamsCurrent;
                layoutParams.leftMargin = (int) (layoutParams.leftMargin * scale);
                layoutParams.rightMargin = (int) (layoutParams.rightMargin * scale);
                layoutParams.topMargin = (int) (layoutParams.topMargin * scale);
                layoutParams.bottomMargin = (int) (layoutParams.bottomMargin * scale);
            }


            // Setting the params again makes the view request a layout with the new values.
            child.setLayoutParams(layoutParamsCurrent);
        }

    }

    private void parseAttrs(Context context, AttributeSet attributeSet) {
        // Without attributes, scaleBy stays 1 and density scaling stays off.
        if (attributeSet == null) {
            return;
        }

        TypedArray arr = context.obtainStyledAttributes(attributeSet, new int[]{
                R.attr.scaleBy, //0
                R.attr.scaleByDensity //1
        });

        scaleBy = arr.getFloat(0, scaleBy);
        scaleByDensity = arr.getBoolean(1, scaleByDensity);

        arr.recycle();
    }
}
