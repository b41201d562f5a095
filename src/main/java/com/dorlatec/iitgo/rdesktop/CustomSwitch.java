package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The on/off switch of the login screens (the "save" boxes, settings), a checkable CompoundButton.
 */
class CustomSwitch extends CheckBox {
	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
