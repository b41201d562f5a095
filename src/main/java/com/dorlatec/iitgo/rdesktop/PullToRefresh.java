package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView that calls its OnRefreshListener when the user, with the list scrolled to the top,
 * pulls it down by at least 80 dp and lets go. No new refresh starts until onRefreshComplete, or
 * while the list is blocked.
 */
class PullToRefresh extends ListView {

	interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener onRefreshListener;
	private boolean blocked;
	private boolean refreshing;
	/** y where the pull began at the top of the list; -1 while there is no pull. */
	private float pullStartY = -1;

	public PullToRefresh(Context context) {
		super(context);
	}

	public PullToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	private boolean isAtTop() {
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Watched here rather than in onTouchEvent, which misses the down event a row takes.
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (pullStartY < 0 && isAtTop()) {
					pullStartY = ev.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
				float pulled = pullStartY < 0 ? 0 : ev.getY() - pullStartY;
				pullStartY = -1;
				if (pulled >= 80 * getResources().getDisplayMetrics().density && !refreshing && !isBlocked()
						&& onRefreshListener != null) {
					refreshing = true;
					onRefreshListener.onRefresh();
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				pullStartY = -1;
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
