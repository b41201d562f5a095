/*
 * Animates a view over 200 ms by rotating it about its centre from fromDegrees to toDegrees while
 * raising alpha from 0 to 1 (IN) or lowering it from 1 to 0 (OUT); initialize records the view
 * size so the pivot can be computed.
 */
package com.dorlatec.iitgo.rdesktop;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Transformation;

class TurnAnimation extends Animation{
	
	public static final int IN = 1;
	public static final int OUT = 2;
	
	private int width;
	private int height;
	
	private int type;
	private float fromDegrees;
	private float toDegrees;
	
	public TurnAnimation(int type, float fromDegrees, float toDegrees){
		this.type = type;
		this.fromDegrees = fromDegrees;
		this.toDegrees =  toDegrees;
		setDuration(200);
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The size is kept so each frame can pivot at the view's centre; the framework calls
		// initialize before applyTransformation.
		this.width = width;
		this.height = height;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if(IN == type) {
			applyInTransformation(interpolatedTime, t);
		} else if(OUT == type) {
			applyOutTransformation(interpolatedTime, t);
		} else {
			Log.d(Config.TAG, "Undefined type of transformation: " + type);
			// Any type other than IN or OUT fails on the first frame.
			throw new RuntimeException("Undefined type of transformation: " + type);
		}
	}
	
	private void applyInTransformation(float interpolatedTime, Transformation t) {
		t.setTransformationType(Transformation.TYPE_BOTH);
		t.setAlpha(interpolatedTime);
		// The angle moves linearly, so going from 0 to 90 gives 45 degrees at time 0.5, with the
		// pivot at (width/2, height/2) in whole pixels.
		t.getMatrix().setRotate( fromDegrees + (interpolatedTime * (toDegrees - fromDegrees)), width / 2, height / 2);
		
	}
	
	private void applyOutTransformation(float interpolatedTime, Transformation t) {
		t.setTransformationType(Transformation.TYPE_BOTH);
		t.setAlpha(1 - interpolatedTime);
		t.getMatrix().setRotate( fromDegrees + (interpolatedTime * (toDegrees - fromDegrees)), width / 2, height / 2);
		
	}

}
