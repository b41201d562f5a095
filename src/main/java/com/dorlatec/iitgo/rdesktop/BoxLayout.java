/*
 * Arranges its child TextView and EditText views in a grid of cols columns using RelativeLayout
 * rules, then strokes internal grid lines. onFinishInflate measures each child's text to set
 * starting column widths and row heights. It then detaches the children and attaches them again
 * with rules that tie each cell to its left neighbor and to the cell above. onLayout replaces
 * those starting sizes with the children's real sizes and rebuilds the Path that onDraw strokes.
 * scale multiplies every stored size by the ratio of the new scale factor to the old one.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlatec.iitgo.R;

/**
 * This class accepts either TextView or EditText subviews. Subviews are arranged
 * in grid of 'cols' columns. Grid lines are drawn between the cells.
 */
class BoxLayout extends RelativeLayout implements GridBox, Scalable {
	private int cols = 1;				// number of columns
	
	private float[] colWidth;			// maximum width for each column
	private float[] rowHeight;			// maximum height	for each row
	private float radius = 0;			// corner radius of rounded border
	private int padding = 7;			// text padding
	private Rect paddingRect;			// padding rect
	private int w, h;					// saved size
	Paint paint;  						// for border drawing
	private float currentScaleFactor = 1.0f;
	private float density; 
	
	private static final float BITMAP_FACTOR = 1.0f;
	private static final int borderColor = 0xff949294;
	private float strokeWidth;
	
	public BoxLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		// Styleable indices 0, 1 and 2 are read as column count, text padding and corner radius,
		// each keeping its field default when absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoxLayout);
		cols = a.getInt(0, cols);
		padding = a.getDimensionPixelSize(1, padding);
		radius = a.getDimensionPixelSize(2, (int)radius);
		a.recycle();
		// A 1 dp stroke, for example 2 pixels at density 2.
		strokeWidth = 1 * density;
		paint = new Paint() {
			{
				setColor(0xffaaaaaa);
				setStyle(Style.STROKE);
				setStrokeWidth(strokeWidth);
			}
		};
	}
	
	/**
	 * Rescales the preloaded sizes from the current scale factor to the new one.
	 */
	@Override
	public void scale(float scaleFactor) {
		// Sizes are stored already scaled, so only the ratio is applied: going from 1.0 to 0.8
		// gives adj 0.8, and padding 7 becomes (int)5.6 = 5.
		float adj = scaleFactor / currentScaleFactor;
		radius = radius * adj;
		padding = (int)(padding * adj);
		paddingRect.left = (int)(paddingRect.left * adj);
		paddingRect.top = (int)(paddingRect.top * adj);
		paddingRect.right = (int)(paddingRect.right * adj);
		paddingRect.bottom = (int)(paddingRect.bottom * adj) + 1;
		if (colWidth != null) {
			for (int col = 0; col < colWidth.length; col++) {
				colWidth[col] *=  adj;
			}
		}
		if (rowHeight != null) {
			for (int row = 0; row < rowHeight.length; row++) {
				rowHeight[row] *=  adj;
				if (row > 0 && row == rowHeight.length - 1) rowHeight[row] += 2; // last row gets two extra pixels
			}
		}
		// Recorded so that the next call computes its ratio against this factor.
		currentScaleFactor = scaleFactor;
		loadBackground();
	}
	
	@Override
	protected void onFinishInflate() {
		// Only top and bottom carry padding, made of the view's own padding plus the text padding;
		// left and right start at 0.
		paddingRect = new Rect(0, getPaddingTop() + padding, 0, getPaddingBottom() + padding);
		int ncontrols = getChildCount();
		float innerScaleFactor = new ScaleLayoutTraits(this).getScaleFactor();
		View controls[] = new View[ncontrols];
		// Only children without an id get one, so the RIGHT_OF, ALIGN_BASELINE and BELOW rules
		// below can refer to every cell.
		int id = 1; // Ids start from 1
		for (int i = 0; i < ncontrols; i++) {
			controls[i] = getChildAt(i);
			if (controls[i].getId() == View.NO_ID)
				controls[i].setId(id++);
		}
		// Children are re-attached below with grid layout params
		detachAllViewsFromParent();
		// Initialize sizes
		colWidth = new float[cols];
		// The child count is expected to be a multiple of cols: for example, 6 children in 2
		// columns give 3 rows.
		rowHeight = new float[ncontrols/cols];
		int col = 0, row = 0;
		for (int i = 0; i < ncontrols; i++) {
			View iv = controls[i];
			if (i < cols)
				colWidth[col] = 0;
			if (i % cols == 0)
				rowHeight[i/cols] = 0;
			// The extra pixel on top and the one removed at the bottom shift the text down by 1
			// pixel while keeping the total height.
			iv.setPadding(padding, padding + 1, padding, padding - 1);
			if (iv instanceof TextView) {
				TextView tv = (TextView) iv;
				String text = tv.getText().toString();
				TextPaint p = tv.getPaint();
				// Edit controls do not widen the column
				if (!(iv instanceof EditText)) {
					// Width is the measured text rounded to the nearest pixel plus the compound
					// paddings: a text of 80.6 with 14 + 14 of padding gives 81 + 28 = 109.
					int textWidth = (int) (p.measureText(text) + 0.5) + tv.getCompoundPaddingLeft() + tv.getCompoundPaddingRight();
					float fw = textWidth;
					if (fw > colWidth[col])
						colWidth[col] = fw;
				}
				Paint.FontMetrics fm = p.getFontMetrics();
				// Row height comes from the font's full top-to-bottom extent plus the vertical
				// compound paddings, and each row keeps the largest value among its cells.
				int textHeight = (int) (fm.bottom - fm.top) + tv.getCompoundPaddingTop() + tv.getCompoundPaddingBottom();
				float fh = textHeight * 1;
				if (rowHeight[i/cols] < fh)
					rowHeight[i/cols] = fh;
			}
			if (++col == cols)
				col = 0;
		}
	
		row = 0;
		col = 0;
		for (int i = 0; i < ncontrols; i++) {
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, 0);
			// A column with a measured width gets that width. A column without one wraps its
			// content, except the last column, which keeps MATCH_PARENT and fills the remaining
			// space.
			if (colWidth[col] > 0)
				lp.width = (int)colWidth[col];
			else if (i % cols != cols - 1) 
				lp.width = LayoutParams.WRAP_CONTENT;
			if (rowHeight[row] > 0)
				lp.height = Math.round(rowHeight[row]);
			if (i % cols == 0) {
				lp.addRule(ALIGN_PARENT_LEFT);
				// The edge margin grows as the inner scale shrinks: padding 7 at factor 0.8 gives
				// (int)(14*0.2) = 2, and factor 1 gives 0.
				lp.leftMargin = (int)(2 * padding * (1f - innerScaleFactor));
			} else {
				if (col == cols - 1) {
					lp.addRule(ALIGN_PARENT_RIGHT);
					lp.rightMargin = (int)(2 * padding * (1f - innerScaleFactor));
				}
				// Each non-first cell sits to the right of the previous child and shares its text
				// baseline, so the cells in a row line up.
				lp.addRule(RIGHT_OF, controls[i-1].getId());
				lp.addRule(ALIGN_BASELINE, controls[i-1].getId());
			} 
			if (i < cols) {
				lp.addRule(ALIGN_PARENT_TOP);
			}
			else lp.addRule(BELOW, controls[i-cols].getId());
			// Reattaching at index i keeps the grid order that getChildAt and the i/cols row
			// arithmetic depend on.
			attachViewToParent(controls[i], i, lp);
			if (++col == cols) {
				row++;
				col = 0;
			}
		}
		loadBackground();
		super.onFinishInflate();
	}
	
	private void loadBackground() {
	}
	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Collect column widths and row heights from the children
		int n = getChildCount();
		int col = 0;
		for (int i = 0; i < n; i++) {
			View child = getChildAt(i);
			// Column widths are reset while reading the first row, then each column takes the
			// widest child's actual width.
			if (i < cols) colWidth[col] = 0;
			float v = child.getWidth();
			if (v > colWidth[col]) colWidth[col] = v;
			
			v = child.getHeight();
			if (rowHeight[i/cols] < v) 
				rowHeight[i/cols] = v;
			if (++col == cols) col = 0;
		}
		w = right - left;
		h = bottom - top;
		
		path.reset();
		// Build grid line paths
		float y = paddingRect.top;
		float x = paddingRect.left;
		float rightPadding = paddingRect.right;
		float bottomPadding = paddingRect.bottom;
		// For each row, a vertical line is added after every column except the last, if it lies
		// left of the right padding, and a horizontal line is added below every row except the
		// last. With padding 0 and a first column 100 wide, the vertical line sits at 100 minus
		// half the stroke. The half-stroke offsets keep the lines inside the cells.
		for (int ro = 0; ro < getRows(); ro++) {
			y += getHeight(ro);
			x = paddingRect.left;
			for (int co = 0; co < getCols()-1; co++) {
				x += getWidth(co);
				if (x < w - rightPadding) {
					path.moveTo(x - strokeWidth / 2, paddingRect.top + strokeWidth / 2);
					path.lineTo(x - strokeWidth / 2, h - bottomPadding - strokeWidth / 2 - 1);
				}
			}
			if (ro < getRows()-1) {
				path.moveTo(paddingRect.left + strokeWidth / 2, y - strokeWidth / 2);
				path.lineTo(w - rightPadding - strokeWidth / 2, y - strokeWidth / 2);
			}
		}
	}
	
	// Set up border paths
	Path path = new Path();
	
	@Override
	public float getWidth(int col) {
		if (colWidth == null || col < 0 || col >= colWidth.length)
			return 0;
		return colWidth[col];
	}

	@Override
	public float getHeight(int row) {
		return rowHeight[row];
	}

	@Override
	public int getCols() {
		return cols;
	}

	@Override
	public int getRows() {
		// Integer division: 6 children in 2 columns give 3 rows.
		return getChildCount()/cols;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Children draw after onDraw, so they paint over these lines.
		canvas.drawPath(path, paint);
	}
	
}
