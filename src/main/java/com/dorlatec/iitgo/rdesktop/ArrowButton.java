package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The back / continue / go button of the screens' head bars; its arrow shape comes from its
 * layout background.
 */
class ArrowButton extends RubberButton {
	public ArrowButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
