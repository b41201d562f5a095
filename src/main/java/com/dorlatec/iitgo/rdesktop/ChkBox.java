/*
 * Checkable frame whose background is a StateListDrawable cut from one checkbox bitmap. The bitmap
 * holds four equal-height frames stacked vertically: checked-enabled, unchecked-enabled,
 * checked-disabled and unchecked-disabled. A click toggles the state. setChecked refreshes the
 * drawable state, onCreateDrawableState adds the checked flag, and drawableStateChanged passes the
 * result to the background. scale decodes the bitmap again at a new size, and on tablets onMeasure
 * limits the view to one frame's size.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.dorlatec.iitgo.R;

class ChkBox extends FrameLayout implements Checkable, Scalable {
	
	private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
	};
	
	/**
	 * A negated attribute matches only when that state is absent.
	 */
	private static final int[] UNCHECKED_STATE_SET = {
        -android.R.attr.state_checked
	};

	private static final int DEFAULT_BASELINE = 22;
	private boolean enabled = true;
	private boolean checked = false;
	private int baseline = DEFAULT_BASELINE;
	private int defaultWidth;
	private int defaultHeight;
	private float scaleFactor = 1.0f;

	public ChkBox(Context context) {
		super(context);
		init();
	}

	public ChkBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		parseAttrs(context, attrs);
		init();
	}

	private void init() {
		StateListDrawable drawables = new StateListDrawable();
		Bitmap buttons = loadBitmap(R.drawable.checkbox, scaleFactor);
		int buttonWidth = buttons.getWidth();
		// The strip holds four frames, so one frame is a quarter of its height; its size becomes
		// the size used by onMeasure.
		int buttonHeight = buttons.getHeight()/4;
		defaultWidth = buttonWidth;
		defaultHeight = buttonHeight;
		createState(drawables, buttons, 0, 0 * buttonHeight, buttonWidth, buttonHeight, new int[] {android.R.attr.state_checked, android.R.attr.state_enabled} );
		createState(drawables, buttons, 0, 1 * buttonHeight, buttonWidth, buttonHeight, new int[] {android.R.attr.state_checked * -1, android.R.attr.state_enabled} );
		createState(drawables, buttons, 0, 2 * buttonHeight, buttonWidth, buttonHeight, new int[] {android.R.attr.state_checked, android.R.attr.state_enabled * -1} );
		createState(drawables, buttons, 0, 3 * buttonHeight, buttonWidth, buttonHeight, new int[] {android.R.attr.state_checked * -1, android.R.attr.state_enabled * -1});
		buttons.recycle();
		setBackgroundDrawable(drawables);
		// init runs again on each real scale change, which replaces the background and this
		// listener.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	private void parseAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChkBox);
		enabled = a.getBoolean(0, enabled);
		checked = a.getBoolean(1, checked);
		a.recycle();
	}
	
	@Override
	public void scale(float scale) {
		// The bitmap is rebuilt only when the factor actually changes; scaling to the current
		// factor does nothing.
		float delta = scale / scaleFactor;
		if (delta != 1) {
			scaleFactor = scale;
			init();
		}
	}
	
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved for the checked or unchecked state merged in below.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		mergeDrawableStates(drawableState, isChecked() ? CHECKED_STATE_SET : UNCHECKED_STATE_SET);
		return drawableState;
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// The background receives the new state set, so the matching frame is chosen before the
		// view redraws.
		getBackground().setState(getDrawableState());
		invalidate();
	}
	
	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		refreshDrawableState();
	}
	
	@Override
	public boolean isChecked() {
		return checked;
	}
	
	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public int getBaseline() {
		return baseline;
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	if (UIScreens.isTablet) {
	        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
	
	        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
	
	        // A frame 40 pixels tall caps an offered 60 to EXACTLY 40, while an offer of 30 is
	        // passed through unchanged.
	        if (heightSpecSize > defaultHeight) {
	        	heightSpecSize = defaultHeight;
	        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
	        }
	        
	        if (widthSpecSize > defaultWidth) {
	        	widthSpecSize = defaultWidth;
	        	widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY);
	        }
    	}

        // The baseline keeps its proportion: at the full frame height the baseline is 22, and at
        // half that height it is 11.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Baseline scales with the measured height
        baseline = (int) ((float) getMeasuredHeight() / defaultHeight * DEFAULT_BASELINE);
    }
	
	private Bitmap loadBitmap(int id, float scaleFactor) {
		final float density = getResources().getDisplayMetrics().density;
		return BitmapFactory.decodeResource(getResources(), id,  new BitmapFactory.Options() {
			{
				// decodeResource scales the image by the screen density divided by inDensity, so
				// the image ends up scaleFactor times its pixel size: at density 2 and scale 0.5,
				// inDensity is 640 against a screen density of 320, giving half size.
				inDensity = (int) (DisplayMetrics.DENSITY_DEFAULT * density / scaleFactor);
				inPurgeable = true;
				inInputShareable = true;
			}
		});
	}
	
	private void createState(StateListDrawable d, Bitmap src, int x, int y, int w, int h, int[] states) {
		// Cuts one w-by-h frame starting at x,y from the strip and registers it for the given
		// state set.
		Bitmap badge = Bitmap.createBitmap(src, x, y, w, h);
		d.addState(states, new BitmapDrawable(getResources() , badge));
	}

}
