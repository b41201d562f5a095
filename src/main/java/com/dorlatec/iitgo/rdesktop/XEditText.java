/*
 * An EditText that shows a clear icon at its right edge whenever it holds text and clears the text
 * when that icon is tapped. setText and onTextChanged both call showOrHideX, which adds or removes
 * the icon as the right compound drawable and tracks it in xShown. scale resizes the icon relative
 * to the last factor applied.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dorlatec.iitgo.R;

class XEditText extends EditText implements Scalable {
	private static final boolean DISABLE_X_FEATURE = false;
	private float currentScaleFactor = 1;
	protected Drawable x;
	private Drawable background;
	private boolean xShown;
	private boolean bEraseTemp = false;
	
	public XEditText(Context context) {
		super(context);
		init();
	}
	
	public XEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		if (isInEditMode()) {
			//--- Cannot use resources in IDE
			return;
		}

		// The icon's intrinsic size is divided by density, so a 48 px drawable on a density-2
		// screen gets 24 px bounds.
		float density = getResources().getDisplayMetrics().density;
		x = getResources().getDrawable(R.drawable.cleartext);
		background = getBackground();
		x.setBounds(
			0, 
			0, 
			(int)( x.getIntrinsicWidth() / density ), 
			(int)( x.getIntrinsicHeight() / density )
		);
		showOrHideX( getText() );
		setBackgroundDrawable(background);
	}

	public void scale(float scaleFactor) {
		//--- Draw scaled X
		float factor = scaleFactor / currentScaleFactor;
		if(Float.compare(factor, 1) != 0) {
			Rect oldBounds = x.getBounds();
			int w = (int)(oldBounds.width()  * factor);
			int h = (int)(oldBounds.height() * factor);
			x.setBounds(0, 0, w, h);
		}

		currentScaleFactor = scaleFactor;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!DISABLE_X_FEATURE) {
			if (xShown && isEnabled() && getCompoundDrawables()[2] != null) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A touch lifted within the icon's width from the right padding edge empties
					// the field and sets bEraseTemp, which stays true until setBEraseTemp(false)
					// is called.
					if (event.getX() > getWidth() - getPaddingRight() - x.getBounds().width()) {
						setText("");
						setBEraseTemp(true);
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		showOrHideX(text);
		super.setText(text, type);
	}
	
	private void showX() {
		// x is still null when setText runs before init, as from the superclass constructor, and
		// it stays null in the layout editor.
		if(xShown || DISABLE_X_FEATURE || x == null) {
			return;
		}
		Drawable[] drawables = getCompoundDrawables();
		drawables[2] = x;
		setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		xShown = true;
	}

	private void hideX() {
		if(!xShown) {
			return;
		}
		Drawable[] drawables = getCompoundDrawables();
		drawables[2] = null;
		setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
		xShown = false;
	}

	private void showOrHideX(CharSequence text) {
		if(text != null && text.length() > 0) {
			showX();
		} else {
			hideX();
		}		
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		showOrHideX(text);
	}
	
    public void setBEraseTemp(boolean bEraseTemp) {
		this.bEraseTemp = bEraseTemp;
	}

	public boolean getBEraseTemp() {
		return bEraseTemp;
	}

	public Drawable getXDrawable() {
		return x;
	}
}
