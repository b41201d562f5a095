/*
 * Gives empty start and repeat callbacks, so a subclass only has to implement onAnimationEnd.
 */
package com.dorlatec.iitgo.rdesktop;

import android.view.animation.Animation;

/**
 * AnimationListener that only needs onAnimationEnd.
 */
abstract class EndAnimationListener implements Animation.AnimationListener {
	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
