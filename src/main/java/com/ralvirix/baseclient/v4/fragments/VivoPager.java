/*
 * Extends ViewPager to tell a listener when the user drags past the first or last page, and to
 * survive errors while restoring saved state. onInterceptTouchEvent records the x of the
 * finger-down point. On each move, a rightward drag on page 0 calls onSwipeOutAtStart and a
 * leftward drag on the last page calls onSwipeOutAtEnd. The event is then passed on to ViewPager
 * unchanged.
 */
package com.ralvirix.baseclient.v4.fragments;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class VivoPager extends ViewPager {

    public interface OnSwipeOutListener {
        public void onSwipeOutAtStart();
        public void onSwipeOutAtEnd();
    }

    OnSwipeOutListener mListener;
    /**
     * X of the most recent ACTION_DOWN; each later ACTION_MOVE is compared against it.
     */
    float mStartDragX;

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mListener = listener;
    }

    public VivoPager(Context context) {
        super(context);
        Log.d("VivoPager", "constructor1");
    }

    public VivoPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("VivoPager", "constructor2");
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        try {
            // Exceptions from the superclass restore are logged and swallowed, so the pager keeps
            // its current state instead of crashing the screen.
            super.onRestoreInstanceState(state);
        }catch (Exception ex){
            Log.e("VivoPager", "onRestoreInstanceState", ex);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartDragX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: down at x=100, move to x=140 while on item 0 gives onSwipeOutAtStart.
                // The listener is called again on every move event for as long as the condition
                // holds.
                if (mStartDragX < x && getCurrentItem() == 0) {
                    mListener.onSwipeOutAtStart();
                } else if (mStartDragX > x && getCurrentItem() == getAdapter().getCount()-1) {
                    mListener.onSwipeOutAtEnd();
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

}
