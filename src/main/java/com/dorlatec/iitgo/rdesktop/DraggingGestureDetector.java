package com.dorlatec.iitgo.rdesktop;

import android.view.MotionEvent;

/**
 * Turns a long press and the moves after it into a drag: onDragBegin at the long press, onDrag
 * with the distances (previous minus current, as in onScroll) while moving, onDragEnd on lifting.
 */
abstract class DraggingGestureDetector {
	private boolean dragging;
	private float lastX, lastY;

	DraggingGestureDetector(Options options, int width, int height) {
	}

	void onLongPressEvent(MotionEvent e) {
		lastX = e.getX();
		lastY = e.getY();
		dragging = onDragBegin(e, false);
	}

	/** Returns true while a drag takes the events. */
	boolean onTouchEvent(MotionEvent e) {
		if (!dragging) {
			return false;
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			float x = e.getX(), y = e.getY();
			onDrag(e, lastX - x, lastY - y, false);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			onDragEnd(e);
			break;
		}
		return true;
	}

	protected abstract boolean onDragBegin(MotionEvent event, boolean isTrackball);

	protected abstract void onDrag(MotionEvent event, float distanceX, float distanceY, boolean isTrackball);

	protected abstract void onDragEnd(MotionEvent e);
}
