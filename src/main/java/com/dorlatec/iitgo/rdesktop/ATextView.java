/*
 * Text view that applies one typeface, loaded once from an asset and shared by every instance, and
 * keeps it bold when the XML textStyle attribute is exactly bold.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

// text view that uses the font bundled in the assets
class ATextView extends TextView {
    private static Typeface font = null;
    private boolean bold = false;

    public ATextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.textStyle});
        int textStyle = a.getInt(0, 0);
        // Only an exact BOLD value sets the flag, so bold-italic (value 3) compares unequal and
        // gets the normal style.
        if (textStyle == Typeface.BOLD)
            bold = true;
        a.recycle();
        initFont();
    }

    private void initFont() {
        // The layout editor preview skips asset loading and keeps the default font, as does the
        // Config.domobile case below.
        if (isInEditMode())
            return;
        if (Config.domobile)
            return;
        try {
            // Double-checked on the class lock because the font is static, so the asset is read at
            // most once across all instances.
            if (font == null) {
                synchronized(ATextView.class) {
                    if (font == null)
                        font = Typeface.createFromAsset(getContext().getAssets(), "ffff.dat");
                }
            }
            if (font != null)
                setTypeface(font, bold ? Typeface.BOLD : Typeface.NORMAL);
        } catch (Exception e) {}
    }
}
