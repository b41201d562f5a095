package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Password field of the login screen: an XEditText (with its clear "X"); the layout gives it the
 * password input type.
 */
class PEditText extends XEditText {
	public PEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
