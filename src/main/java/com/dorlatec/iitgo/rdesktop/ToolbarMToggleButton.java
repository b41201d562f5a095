/*
 * Drives an ImageButton's drawable state from a list of state values. toggleState holds two
 * values: slot 1 is the current state, and slot 0 either repeats it or holds the negated previous
 * state after a change.
 */
package com.dorlatec.iitgo.rdesktop;

import android.widget.ImageButton;

class ToolbarMToggleButton {

    private ImageButton btn;

    private int[] stateList;

    /**
     * Passed to setImageState as the button's state set, so both slots take part in selecting the
     * drawable.
     */
    private int[] toggleState = new int[2];

    protected ToolbarMToggleButton() {
    }

    public ToolbarMToggleButton(ImageButton btn, int[] stateList, int toggleState) {
        super();
        init(btn, stateList, toggleState);
    }

    protected void init(ImageButton btn, int[] stateList, int toggleState) {

        this.btn = btn;
        this.stateList = stateList;
        // Both slots start at the chosen state, so the initial state set is {s, s}.
        this.toggleState[0] = stateList[toggleState];
        this.toggleState[1] = stateList[toggleState];
        this.btn.setImageState(this.toggleState, true);
    }

    public void setState(int state) {

        // An out-of-range index falls back to entry 0 instead of throwing.
        if (state < 0 || state >= stateList.length)
            state = 0;

        int newState = stateList[state];
        int oldState = toggleState[1];

        toggleState[1] = newState;

        if (newState != oldState) {

            // With stateList {5, -5} and current 5, setState(1) gives new -5 and old 5, so the set
            // becomes {-5, -5}.
            toggleState[0] = -oldState;
            btn.setImageState(toggleState, true);
        } else {

            toggleState[0] = newState;
            btn.setImageState(toggleState, true);
        }
    }

    protected static String findAttrName(int attr) {
        return "";
    }

    protected static String stateList2String(int[] stateList) {
        return "";
    }


}
