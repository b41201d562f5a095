/*
 * Spreads a move of (dx, dy) over a duration by posting itself on a Handler and reporting each
 * frame's share to a listener. Each run maps elapsed time through the interpolator to a fraction
 * of the total, reports the difference from the previous frame, and reposts itself until the time
 * fraction reaches 1. The static animate() overloads build and start an instance. They default to
 * a zero-tension OvershootInterpolator and to a Handler on the calling thread's Looper.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Handler;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

class MovingAnimator implements Runnable {
    public interface OnNextStepListener {
        void onMoveBy(float dx, float dy);
    }

    private float totalDx;
    private float totalDy;
    /**
     * Position reached at the previous frame; both start at 0.
     */
    private float prevDx;
    private float prevDy;
    private long startTime;
    private long endTime;
    private int duration;
    private Handler handler;
    private Interpolator animateInterpolator;
    private OnNextStepListener listener;

    public MovingAnimator(float dx, float dy, int duration, OnNextStepListener listener, Interpolator animateInterpolator, Handler handler) {
        totalDx = dx;
        totalDy = dy;
        this.duration = duration;
        this.listener = listener;
        this.handler = handler;
        this.animateInterpolator = animateInterpolator;
    }

    private void start() {
        startTime = System.currentTimeMillis();
        endTime = startTime + duration;

        handler.post(this);
    }

    public static void animate(float dx, float dy, int duration, OnNextStepListener listener, Handler handler) {
        animate(dx, dy, duration, listener, new OvershootInterpolator(0f), handler);
    }

    public static void animate(float dx, float dy, int duration, OnNextStepListener listener) {
        // new Handler() binds to the calling thread's Looper, so this overload needs a thread that
        // has one, and every frame then runs on that thread.
        animate(dx, dy, duration, listener, new OvershootInterpolator(0f), new Handler());
    }

    public static void animate(float dx, float dy, int duration, OnNextStepListener listener, Interpolator animateInterpolator) {
        animate(dx, dy, duration, listener, animateInterpolator, new Handler());
    }

    public static void animate(float dx, float dy, int duration, OnNextStepListener listener, Interpolator animateInterpolator, Handler handler) {
        MovingAnimator a = new MovingAnimator(dx, dy, duration, listener, animateInterpolator, handler);
        a.start();
    }

    @Override
    public void run() {
        float time = (float) (System.currentTimeMillis() - startTime) / (endTime - startTime);

        // clamp time to the end of the animation
        if (time > 1f) {
            time = 1f;
        }

        float distancePercent = animateInterpolator.getInterpolation(time);
        float x = distancePercent * totalDx;
        float y = distancePercent * totalDy;

        // The step is previous minus current, so it points against the total. With totalDx 100 and
        // fractions 0.2 then 0.5, the listener gets -20 and then -30.
        float dx = prevDx - x;
        float dy = prevDy - y;
        prevDx = x;
        prevDy = y;

        listener.onMoveBy(dx, dy);

        // The frame that reaches the clamped time of 1 is the last one, so the final position is
        // the interpolation at 1 times the total.
        if (time < 1f) {
            handler.post(this);
        }
    }
}
