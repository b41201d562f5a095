/*
 * Two-state version of ToolbarMToggleButton that maps a boolean to the state list {drawable,
 * -drawable}. A negative drawable argument marks the button as inverse, so every boolean it gets
 * is flipped.
 */
package com.dorlatec.iitgo.rdesktop;

import android.widget.ImageButton;

class ToolbarToggleButton extends ToolbarMToggleButton {

    private final boolean inverse;

    /**
     * Runs the protected no-argument parent constructor and then init. For drawable -7 and state
     * true: drawable becomes 7, state false, inverse true, giving index 1 and state -7.
     */
    public ToolbarToggleButton(ImageButton btn, int drawable, boolean state) {

        int toggleState = 0;
        if (drawable < 0) {
            drawable = -drawable;
            state = !state;
            inverse = true;
        } else {
            inverse = false;
        }
        int[] stateList = new int[2];
        stateList[0] = drawable;
        stateList[1] = -drawable;

        // true maps to index 0 (+drawable) and false to index 1 (-drawable).
        if (!state) {
            toggleState = 1;
        }

        init(btn, stateList, toggleState);
    }

    /**
     * The inverse flag from construction is applied here too, so callers pass the same logical
     * value as to the constructor.
     */
    public void setState(boolean state) {
        if (inverse) {
            state = !state;
        }

        int toggleState = 0;

        if (state) {
            toggleState = 0;
        } else {
            toggleState = 1;
        }

        super.setState(toggleState);
    }
}
