/*
 * A Button that grows to fit its text and configured minimum size. The constructors read the min
 * width, min height and no-stretch flag from the RubberButton styleable attributes. init then
 * measures the text once, after an optional switch to a font loaded from the app's assets. scale
 * rescales the stored sizes when a layout applies a factor, and onMeasure enlarges the parent's
 * specs to those sizes before delegating to Button.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.dorlatec.iitgo.R;

class RubberButton extends Button implements Scalable {
    /**
     * In the layout editor every custom step is skipped and the button acts as a plain Button.
     */
    private boolean editMode_ = false;
    private boolean dontStretch_ = false;
    private int minWidth_ = 0;
    private int minHeight_ = 0;
    private int txtWidth;
    private int txtHeight;
    private float scaleFactor = 1;

    public RubberButton(Context context) {
        super(context);

        editMode_ = this.isInEditMode();
        init();
    }

    public RubberButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        editMode_ = this.isInEditMode();
        parseAttrs(context, attrs);
        init();
    }

    public RubberButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        editMode_ = this.isInEditMode();
        parseAttrs(context, attrs);
        init();
    }

    private void init() {

        if (editMode_) {
            return;
        }

        // The asset font is tried only when Config.domobile is false, and any failure while
        // loading keeps the current typeface.
        if (!Config.domobile ) {
            try {
                Typeface drawnFont = Typeface.createFromAsset(getContext().getAssets(), "ffff.dat");
                if (drawnFont != null) {
                    this.setTypeface(drawnFont);

                    // Fake bold is set only when the default text color is not white.
                    if (getTextColors().getDefaultColor() != Color.WHITE) {
                        getPaint().setFakeBoldText(true);
                    }
                }
            } catch (Exception e) {

            }//fallthrough
        }

        String text_ = this.getText().toString();
        Rect bounds_= new Rect();
        Paint paint_ = getPaint();

        //measure text
        paint_.getTextBounds(text_, 0, text_.length(), bounds_);
        // Width is rounded to the nearest pixel; height comes from the glyph bounds, so it covers
        // the ink only. Both reflect the text present during construction.
        txtWidth = (int) (paint_.measureText(text_) + 0.5f);
        txtHeight = bounds_.height();
        //shrink the left padding when the text is drawn fake-bold
        if (getPaint().isFakeBoldText()) {
            // Takes half the text length off the left padding, e.g. 20 characters with padding 12
            // give 2, clamped at 0.
            int newPadLeft = getPaddingLeft() - text_.length() / 2;
            if (newPadLeft < 0) {
                newPadLeft = 0;
            }
            setPadding(newPadLeft, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }

    }

    private void parseAttrs(Context context, AttributeSet attrs) {
        if (editMode_) {
            return;
        }
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.RubberButton);
        // Index 0 is read as the no-stretch flag, 1 as min width and 2 as min height; absent
        // attributes keep the field defaults.
        minWidth_ = arr.getDimensionPixelSize(1, minWidth_);
        minHeight_ = arr.getDimensionPixelSize(2, minHeight_);

        // Any non-zero value turns width stretching off.
        if (arr.getInt(0, 0) != 0) {
            dontStretch_ = true;
        }

        arr.recycle();
    }

    @Override
    public void scale(float scaleFactor) {
        // Relative to the last applied factor, so a repeated factor changes nothing. Widths add
        // one pixel before and after multiplying, e.g. 100 at 1.5 gives 1 + 101 × 1.5 = 152.
        // Heights are just truncated, e.g. 33 × 1.5 gives 49.
        float change = scaleFactor / this.scaleFactor;
        if (change != 1) {
            minWidth_ = (int) (1 + (minWidth_ + 1) * change);
            minHeight_ = (int) (minHeight_ * change);
            txtWidth = (int) (1 + (txtWidth + 1) * change);
            txtHeight = (int) (txtHeight * change);
            this.scaleFactor = scaleFactor;
        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (editMode_) { //do default
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int heightMode_ = MeasureSpec.getMode(heightMeasureSpec);
        int givenHeight_ = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode_ = MeasureSpec.getMode(widthMeasureSpec);
        int givenWidth_ = MeasureSpec.getSize(widthMeasureSpec);

        // Compound paddings include any drawables, so the needed height is text plus those, then
        // raised to minHeight_.
        int requiredHeight_ = txtHeight + getCompoundPaddingTop() + getCompoundPaddingBottom();
        if (requiredHeight_ < minHeight_) {
            requiredHeight_ = minHeight_;
        }

        // If the parent offers less than needed, the spec becomes EXACTLY the needed size whatever
        // its mode, e.g. 40 offered with 48 needed gives EXACTLY 48; a larger offer passes through
        // unchanged.
        if (givenHeight_ < requiredHeight_) { //must stretch
            heightMode_ = MeasureSpec.EXACTLY;
            givenHeight_ = requiredHeight_;
        }

        if (!dontStretch_) {
            int requiredWidth_ = txtWidth + getCompoundPaddingLeft() + getCompoundPaddingRight();

            if (requiredWidth_ < minWidth_) {
                requiredWidth_ = minWidth_;
            }

            if (givenWidth_ < requiredWidth_) { //must stretch
                widthMode_ = MeasureSpec.EXACTLY;
                givenWidth_ = requiredWidth_;
            }
        } else {
            if (givenWidth_ < minWidth_) {
                givenWidth_ = minWidth_;
                widthMode_ = MeasureSpec.EXACTLY;
            }
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(givenWidth_, widthMode_), MeasureSpec.makeMeasureSpec(givenHeight_, heightMode_));

    }
}
