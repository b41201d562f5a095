/*
 * Draws a box outline, with rounded or square corners, split by inner grid lines whose spacing
 * comes from a GridBox. onResize rebuilds the whole Path from the current size, padding, radius
 * and stroke width. draw only strokes that cached Path with a copy of the given paint. scale
 * adjusts padding and radius relative to the last factor, and the change reaches the Path only at
 * the next resize.
 */
package com.dorlatec.iitgo.rdesktop;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

class RoundBoxShape extends Shape {
    
    private GridBox gridBox;
    private Path path;
    private float radius;
    private RectF rect;
	private float strokeWidth;
    private float leftPadding;
    private float topPadding;
    private float rightPadding;
    private float bottomPadding;

	/**
	 * The last factor given to scale, which divides by it to get a relative change; e.g. scale(2)
	 * then scale(3) multiplies the paddings by 2 and then by 1.5, and repeating a factor does
	 * nothing.
	 */
	private float currentScaleFactor;
	
	
    public RoundBoxShape(GridBox gridBox, float radius, float strokeWidth, RectF containPadding) {
    	super();
    	
    	path = new Path();
    	rect = new RectF();
    	leftPadding = 0.0f;
    	topPadding = 0.0f;
    	rightPadding = 0.0f;
    	bottomPadding = 0.0f;
    	currentScaleFactor = 1.0f;
    	
        this.radius = radius;
        this.gridBox = gridBox;

        this.strokeWidth = strokeWidth;
        
        if (containPadding != null) {
        	leftPadding = containPadding.left;
        	topPadding = containPadding.top;
        	rightPadding = containPadding.right;
        	bottomPadding = containPadding.bottom;
        }
        
    }

    public void scale(float scaleFactor) {
    	float relScaleFactor = scaleFactor / currentScaleFactor;
    	if (relScaleFactor != 1.0f) {
        	leftPadding *= relScaleFactor;
        	topPadding *= relScaleFactor;
        	rightPadding *= relScaleFactor;
        	bottomPadding *= relScaleFactor;
        	if (radius != 0.0f) {
        		radius *= relScaleFactor;
        	}
    	}
    	currentScaleFactor = scaleFactor;
    }
    
    @Override
    public void draw(Canvas canvas, Paint paint) {
        Paint strokePaint = new Paint(paint);
        // Width 0 strokes a one-pixel hairline whatever the canvas transform, and anti-aliasing is
        // off for crisp edges; working on a copy leaves the caller's paint unchanged.
        strokePaint.setStrokeWidth(0);
        strokePaint.setAntiAlias(false);
        
        canvas.drawPath(path, strokePaint);
     }
    
    @Override
    protected void onResize(float width, float height) {
    	super.onResize(width, height);
      	// Right and bottom are pulled in by strokeWidth as well as padding; e.g. width 100,
      	// padding 5 on every side and stroke 2 give a rect from 5 to 93.
      	rect.set(leftPadding, topPadding, width - rightPadding - strokeWidth, height - bottomPadding - strokeWidth);
      	
      	path.reset();
        
        if (this.radius != 0.0f) {
            addRoundRect(path, rect, radius);
        }
        else {
            path.addRect(rect, Path.Direction.CW);
        }
        
        // Accumulates row heights from the top padding, so after adding row i it sits on that
        // row's bottom boundary.
        float curRow = topPadding;
        for (int i=0; i < gridBox.getRows(); i++) {
            float curCol = leftPadding;
            curRow += gridBox.getHeight(i);
                      
            // Stops one short of getCols because the last column boundary is the outer edge,
            // already in the path; each inner vertical line spans the full height.
            for (int j = 0; j < gridBox.getCols() - 1; j++) {
               curCol += gridBox.getWidth(j);
               // A boundary past the right padding adds no line, so columns that overflow the
               // width leave no marks.
               if (curCol < width - rightPadding) {
                   path.moveTo(curCol - strokeWidth / 2, topPadding + strokeWidth / 2);
                   path.lineTo(curCol - strokeWidth / 2, height - bottomPadding - strokeWidth / 2);
               }
            }
            
            // The last row's bottom is the outer edge, so only the rows above it get a horizontal
            // line.
            if (i < gridBox.getRows() - 1) {
               path.moveTo(leftPadding + strokeWidth / 2, curRow - strokeWidth / 2);
               path.lineTo(width - rightPadding - strokeWidth / 2, curRow - strokeWidth / 2);
            }
        }
    }

    private void addRoundRect(Path path, RectF rect, float radius) {

        float addW_ = 0.0f;
        float addH_ = 0.0f;

        // addW_ is 1 when right is at or below its rounded value, e.g. 93.0 or 92.6, and 0 for
        // 92.3, which rounds to 92; it moves the right-hand arcs and lines one pixel outward.
        // addH_ does the same for the bottom.
        if (rect.right <= Math.round(rect.right))
        {
            addW_ = 1.0f;
        }
        if (rect.bottom <= Math.round(rect.bottom))
        {
            addH_ = 1.0f;
        }
        
        path.moveTo(rect.left, rect.top + radius);
        
        addArc(path, rect.left + radius, rect.top + radius, radius, 180, 90);
        
        // Each side is its own subpath, started one pixel back inside the previous arc so that
        // joints overlap without gaps.
        path.moveTo(rect.left + radius - 1, rect.top);

        path.lineTo(rect.right - radius + addW_, rect.top);

        addArc(path, rect.right - radius + addW_, rect.top + radius, radius, 270, 90);
        
        path.moveTo(rect.right, rect.top + radius - 1);

        path.lineTo(rect.right, rect.bottom - radius + addH_);
        
        addArc(path, rect.right - radius + addW_, rect.bottom - radius + addH_, radius, 0, 90);

        path.moveTo(rect.right - radius + 1 + addW_, rect.bottom);

        path.lineTo(rect.left + radius, rect.bottom);
        
        addArc(path, rect.left + radius, rect.bottom - radius + addH_, radius, 90, 90);
        
        path.moveTo(rect.left, rect.bottom - radius + 1 + addH_);

        path.lineTo(rect.left, rect.top + radius);
        
    }

    /**
     * Approximates the arc with 50 straight segments through 51 points, sweeping from start by arc
     * degrees; with y pointing down, 0 is right and 90 is down.
     */
    private void addArc(Path path, float centerX, float centerY, float r, float start, float arc) {
        double angl, x, y;
        boolean firstPoint = true;
        
        final int step = 50;
        for (int i = 0; i <= step; i++) {
            angl = start + i * arc / step;
            // Folds the angle into (-180, 180], e.g. 270 becomes -90; cos and sin are periodic, so
            // the point does not move.
            if (angl >= 360) {
                angl -= 360;
            }
            if (angl < 0) {
                angl += 360;
            }
            if (angl > 180) {
                angl -= 360;
            }

            angl = angl * Math.PI / 180.0;
            x = (float) Math.cos(angl) * r + centerX;
            y = (float) Math.sin(angl) * r + centerY;
            if (firstPoint) {
                path.moveTo((float)x, (float)y);
                firstPoint = false;
            }
            else { 
                path.lineTo((float)x, (float)y);
            }
        }
    }
}
