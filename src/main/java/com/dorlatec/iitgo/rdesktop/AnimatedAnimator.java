/*
 * View animator that, after its first layout, animates a downward move of its own bounds by
 * sliding in from its previously recorded top over one second.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

class AnimatedAnimator extends ViewAnimator {

    private int x = -1, y = -1, height = -1, width = -1;

    public AnimatedAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // height stays -1 until the first changed layout, so the very first layout never animates.
        if (changed && height != -1) {
            // For a move from top 100 to top 250 the translation starts at -150 and ends at 0, so
            // the view appears to slide down; upward moves get no animation.
            Animation anim = null;
            // slide down from the previous position when moved down
            if (y < top)
                anim = new TranslateAnimation(0, 0, y - top, 0);
            if (anim != null) {
                anim.setDuration(1000);
                anim.setZAdjustment(Animation.ZORDER_TOP);
                startAnimation(anim);
            }
        }
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Recorded after super so the next changed layout compares against this position.
            x = left; y = top; width = right - left; height = bottom - top;
        }
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        super.setDisplayedChild(whichChild);
    }
}
