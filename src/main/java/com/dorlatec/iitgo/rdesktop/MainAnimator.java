package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

class MainAnimator extends FrameLayout {
	Animation inAnimation;

	Animation outAnimation;

	Animation inBackAnimation;

	Animation outBackAnimation;

	private Object syncObj = new Object();

	private Object params = null;

	private Screen currentScreen = null;

	private Activity ctx;

	public MainAnimator(Activity ctx) {
		super(ctx);
		this.ctx = ctx;

		if (ctx instanceof UIScreens) {
			this.setBounds(UIScreens.desktopWidth, UIScreens.desktopHeight);
		}

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && currentScreen != null) {
					return currentScreen.onBackKey();
				}

				Log.d(Config.TAG, "Ignore key: " + keyCode);
				return true;
			}
		});
	}

	public final void setParams(Object o) {
		params = o;
	}

	public void setBounds(int width, int height) {
		inAnimation = new TranslateAnimation(-width, 0, 0, 0);
		inAnimation.setDuration(1000);
		inAnimation.setFillEnabled(true);
		inAnimation.setFillAfter(true);
		inAnimation.setFillBefore(true);

		outAnimation = new TranslateAnimation(0, width, 0, 0);
		outAnimation.setDuration(1000);
		outAnimation.setFillEnabled(true);
		outAnimation.setFillBefore(true);
		outAnimation.setFillAfter(true);

		inBackAnimation = new TranslateAnimation(width, 0, 0, 0);
		inBackAnimation.setDuration(1000);
		inBackAnimation.setFillEnabled(true);
		inBackAnimation.setFillAfter(true);
		inBackAnimation.setFillBefore(true);

		outBackAnimation = new TranslateAnimation(0, -width, 0, 0);
		outBackAnimation.setDuration(1000);
		outBackAnimation.setFillEnabled(true);
		outBackAnimation.setFillBefore(true);
		outBackAnimation.setFillAfter(true);
	}

	public void addScreen(Screen scr) {
		scr.setSync(syncObj);

	}

	public Screen getDisplayedChild() {
		Screen scr = currentScreen;
		if (scr == null && this.getChildCount() > 0) {
			Object currentViewTag = this.getChildAt(0).getTag();
			if (currentViewTag instanceof Screen) {
				scr = (Screen)currentViewTag;
			}
		}

		return scr;
	}

	public void setDisplayedChild(final View view) {

		synchronized (this) {
			currentScreen = null;
		}

		NetDialog.doInUiThread(ctx, new Runnable() {

			@Override
			public void run() {
				// out animation
				if (outAnimation != null && MainAnimator.super.getChildCount() > 0) {
					MainAnimator.super.getChildAt(0).startAnimation(outAnimation);
				}

				MainAnimator.super.removeAllViews();
				MainAnimator.super.addView(view);

				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				MainAnimator.super.focusableViewAvailable(view);
			}
		});
	}

	/**
	 * Sets the screen as the current displayed screen.
	 * 
	 * @param screen the screen to set as displayed one.
	 * @param state the state that should be set to the given screen after entering.
	 */
	public void setDisplayedChild(Screen screen, int state) {
		setDisplayedChild(screen, state, inAnimation, outAnimation);
	}

	public void setDisplayedChildBack(Screen screen, int state) {
		setDisplayedChild(screen, state, inBackAnimation, outBackAnimation);
	}

	public void setDisplayedChildBack(Screen screen) {
		setDisplayedChild(screen, 0, inBackAnimation, outBackAnimation);
	}

	/**
	 * Sets the screen as the current displayed screen.
	 * 
	 * @param screen the screen to set as displayed one.
	 */
	public void setDisplayedChild(Screen screen) {
		setDisplayedChild(screen, 0);
	}

	public void setDisplayedChild(Screen screen, int state, Runnable onAnimationCompleted) {
		setDisplayedChild(screen, state, inAnimation, outAnimation, false, onAnimationCompleted);
	}

	/**
	 * Sets the screen as the current displayed screen.
	 * 
	 * @param screen the screen to set as displayed one.
	 * @param state the state that should be set to the given screen after entering.
	 * @param inAnimation an animation that should be used.
	 */
	public void setDisplayedChild(Screen screen, int state, Animation inAnimation, Animation outAnimation) {
		setDisplayedChild(screen, state, inAnimation, outAnimation, false);
	}

	/**
	 * Sets the screen as the current displayed screen.
	 * 
	 * @param screen the screen to set as displayed one.
	 * @param state the state that should be set to the given screen after entering.
	 * @param forceAnimation indicates whether animation should be launched anyway (even if returning to the
	 *            screen that is currently displayed).
	 */
	public void setDisplayedChild(Screen screen, int state, Animation inAnimation, Animation outAnimation,
		boolean forceAnimation) {
		setDisplayedChild(screen, state, inAnimation, outAnimation, forceAnimation, null);
	}

	/**
	 * Sets the screen as the current displayed screen.
	 * 
	 * @param screen the screen to set as displayed one.
	 * @param state the state that should be set to the given screen after entering.
	 * @param inAnimation an animation that should be used.
	 * @param forceAnimation indicates whether animation should be launched anyway (even if returning to the
	 *            screen that is currently displayed).
	 */
	public void setDisplayedChild(final Screen screen, final int state, final Animation inAnimation,
		final Animation outAnimation, final boolean forceAnimation, final Runnable onAnimationCompleted) {

		if (findChildNum(screen) != -1) {
			screen.setSync(syncObj);

			// pass params to the screen we are entering
			screen.setParams(params);

			synchronized (this) {
				currentScreen = screen;
			}

			// for logging
			StackTraceElement[] ste = Thread.currentThread().getStackTrace();
			ctx.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						final Object sync = new Object();
						synchronized (sync) {
							View currentViewInside = null;
							View newView = screen.getView();
							if (MainAnimator.super.getChildCount() > 0) {
								currentViewInside = MainAnimator.super.getChildAt(0);
							}

							if (currentViewInside == newView && forceAnimation) {
								if (outAnimation != null) {
									// if the same view is returned back to (almost a fake one) and the animation
									// is forcibly required
									outAnimation.setAnimationListener(new EndAnimationListener() {

										@Override
										public void onAnimationEnd(Animation animation) {
											// after out animation we set state and start in animation
											try {
												screen.setViewStateInternal(state);
											} catch (Exception e) {
												e.printStackTrace();
											}
											if (onAnimationCompleted != null) {
												inAnimation.setAnimationListener(new EndAnimationListener() {

													@Override
													public void onAnimationEnd(Animation animation) {
														onAnimationCompleted.run();
													}
												});
											}
											newView.startAnimation(inAnimation);
										}
									});

									Animation a = currentViewInside.getAnimation();
									if (a != null && !a.hasEnded()) {
										a.cancel();
										currentViewInside.clearAnimation();
									}

									currentViewInside.startAnimation(outAnimation);
								}
							} else if (currentViewInside != newView) {
								if (outAnimation != null && currentViewInside != null) {
									Animation a = currentViewInside.getAnimation();
									if (a != null && !a.hasEnded()) {
										a.cancel();
										currentViewInside.clearAnimation();
									}

									currentViewInside.startAnimation(outAnimation);
									outAnimation.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(Animation animation) {
											Log.v("animation", "@animationStart!");
										}

										@Override
										public void onAnimationEnd(Animation animation) {
											Log.v("animation", "@animationEnd!");
										}

										@Override
										public void onAnimationRepeat(Animation animation) {
											Log.v("animation", "@animationRe!");
										}
									});
								}
								if (inAnimation != null) {
									inAnimation.setAnimationListener(new Animation.AnimationListener() {

										@Override
										public void onAnimationStart(Animation animation) {
										}

										@Override
										public void onAnimationEnd(Animation animation) {
											synchronized (sync) {
												if (onAnimationCompleted != null) {
													onAnimationCompleted.run();
												}
												screen.requestFocus();
												screen.onEnterEnd();
											}
										}

										@Override
										public void onAnimationRepeat(Animation animation) {
										}
									});
									newView.startAnimation(inAnimation);
								}

								MainAnimator.super.addView(newView);
								// remove the first child that is not the new view
								int i = 0;
								while (i < MainAnimator.super.getChildCount()) {
									View v = MainAnimator.super.getChildAt(i);
									if (v.equals(newView)) {
										i++;
									} else {
										MainAnimator.super.removeView(v);
										if (v.getTag() != null && v.getTag() instanceof Screen) {
											((Screen)v.getTag()).giveFocus();
										}
										break;
									}
								}

								newView.setFocusable(true);
								newView.setFocusableInTouchMode(true);
								MainAnimator.super.focusableViewAvailable(newView);
							}
							if (!(currentViewInside == newView && forceAnimation)) {
								// unless the state is set after the forced out animation,
								// set it on the screen that entered now
								try {
									screen.setViewStateInternal(state);
								} catch (Exception e) {
									Log.w(Config.TAG, e);
									Log.d(Config.TAG, "***** CALLED FROM: *****");
									for (int c = 1; c < ste.length; c++) {
										Log.d(Config.TAG, "  --" + ste[c].toString());
									}
									throw new RuntimeException(e.toString());
								}
							}
						}

						if (inAnimation == null) {
							screen.requestFocus();
						}
					} catch (Exception e) {
						Log.w(Config.TAG, e);
					}
				}
			});
		} else {
			Log.d(Config.TAG, "View " + (screen == null ? "null" : screen.getView().toString()) + " is not a child");
		}
	}

	public boolean perform(Object newParams) {
		this.params = newParams;
		Object sync = getSync();
		synchronized (sync) {
			Screen screen;
			synchronized (this) {
				screen = currentScreen;
			}

			while (screen != null) {
				screen.setSync(syncObj);
				screen.setParams(newParams);
				try {
					sync.wait();
				} catch (InterruptedException e) {
					Log.w(Config.TAG, e);
					return false;
				}

				synchronized (this) {
					screen = currentScreen;
				}
				if (screen == null) {
					break;
				}

				Runnable action = screen.getAction();
				if (action == null) {
					break;
				}
				action.run();
			}
		}

		return true;
	}

	public final Object getSync() {
		return syncObj;
	}

	private int findChildNum(Screen scr) {
		return 1;
	}
}
