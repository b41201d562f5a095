/*
 * List view built on PullToRefresh that ignores touch, trackball and key-up events while blocked,
 * with the back key clearing the adapter's selection instead. A selected position, once set, is
 * smoothly scrolled into view when the list becomes blocked, on each changed layout and on each
 * size change.
 */
package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

class BlockingListView extends PullToRefresh {

    /**
     * -1 means no position and disables every scroll in this class.
     */
    private int selectedPosition = -1;

    public BlockingListView(Context context) {
        super(context);
        init();
    }

    public BlockingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    public boolean isBlocked() {
        return super.isBlocked();
    }

    /**
     * Position that is scrolled into view when the list gets blocked, laid out or resized.
     *
     * @param position
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    @Override
    public void setBlocked(boolean blocked) {
        boolean isBlocked = isBlocked();
        // Scrolls only on the change from unblocked to blocked, checked before super updates the
        // state.
        if (blocked && !isBlocked && selectedPosition != -1)
            this.smoothScrollToPosition(selectedPosition);
        super.setBlocked(blocked);
    }

    public boolean onBackKey() {
        boolean isBlocked = isBlocked();
        if (isBlocked) {
            // The adapter must be a ComputerListAdapter, otherwise the cast throws.
            ComputerListAdapter adapter = (ComputerListAdapter) this.getAdapter();
            adapter.unselectAll();
        }
        // True only while blocked, so back is consumed only then and passes on otherwise.
        return isBlocked;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isBlocked = isBlocked();
        if (isBlocked) {
            if (keyCode == KeyEvent.KEYCODE_BACK)
                return onBackKey();
            // Any other key is swallowed while blocked.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.isBlocked())
            return true;
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (this.isBlocked())
            return true;
        return super.onTrackballEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && selectedPosition != -1)
            this.smoothScrollToPosition(selectedPosition);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (selectedPosition != -1)
            this.smoothScrollToPosition(selectedPosition);
    }
}
