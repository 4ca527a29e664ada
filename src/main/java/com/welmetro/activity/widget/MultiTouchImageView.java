/*
 * Adds pinch zoom, stepped double-tap zoom, drag and fling scrolling, and tap-to-click on top of
 * ImageViewTouchBaseView. Every event goes to the scale detector first. The gesture detector sees
 * it only while no pinch is in progress, so scrolls and double taps don't fight a pinch.
 * mCurrentScaleFactor is the shared base scale: pinches multiply it, double taps set it, and
 * onZoom syncs it with zooms made outside a pinch.
 */
package com.welmetro.activity.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

public class MultiTouchImageView extends ImageViewTouchBaseView {

    protected ScaleListener       mScaleListener;
    protected GestureListener     mGestureListener;
    protected ScaleGestureDetector  mScaleGestureDetector;
    protected GestureDetector       mGestureDetector;
    /**
     * The base that pinch factors multiply. After a pinch or double tap it is kept between
     * MIN_ZOOM and the maximum zoom.
     */
    protected float                 mCurrentScaleFactor;
    /**
     * Double-tap step size, equal to a third of the maximum zoom when init runs. A maximum of 3
     * gives a step of 1.
     */
    protected float                 mScaleFactor;
    /**
     * Stays 1 while double taps step upward. It becomes -1 after the maximum is reached, so the
     * next double tap returns to 1.
     */
    protected int                   mDoubleTapDirection;
    protected int mTouchSlop;
    /**
     * Lets a pinch go slightly below 1. Lifting the finger snaps the scale back to 1.
     */
    protected static final float    MIN_ZOOM = 0.9f;

    public MultiTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        mGestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);
        mScaleListener = new ScaleListener();
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        mCurrentScaleFactor = 1f;
        mScaleFactor = getMaxZoom() / 3;
        mDoubleTapDirection = 1;
    }

    private float mLastTouchX;
    private float mLastTouchY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector gets every event so it can follow all pointers through a whole pinch.
        mScaleGestureDetector.onTouchEvent(event);
        if (!mScaleGestureDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Saves the down point for the click check when the finger lifts.
                mLastTouchX = event.getX();
                mLastTouchY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                // A pinch can leave the scale as low as MIN_ZOOM, so lifting the finger restores
                // it to 1.
                if (getScale() < 1f) {
                    zoomTo(1f);
                }
                // Treat a release close to the touch-down point as a click.
                if ((Math.abs(mLastTouchX - event.getX()) < 10.0f) && Math.abs(mLastTouchY - event.getY()) < 10.0f) {
                    performClick();
                } else {
                    // A release 10 pixels or more away on either axis returns false and does not
                    // click.
                    return false;
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger cancels the pending click.
                mLastTouchX = mLastTouchY = -100;
                break;
        }
        return true;
    }

    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);
        if (!mScaleGestureDetector.isInProgress()) {
            // During a pinch ScaleListener sets the factor itself, so this updates it only for
            // zooms from other sources.
            mCurrentScaleFactor = scale;
        }
    }

    // Steps the zoom up on each double tap until the maximum, then back to 1.
    protected float onDoubleTapPost(float scale, float maxZoom) {
        if (mDoubleTapDirection == 1) { 
            // Steps up only while one more step still fits. With a maximum of 3 and a step of 1, a
            // tap at scale 1 goes to 2 because 1+2 ≤ 3. A tap at 2 fails the check (2+2 > 3),
            // jumps to 3 and reverses direction, and the next tap returns to 1.
            if ((scale + (mScaleFactor * 2)) <= maxZoom) {
                return scale + mScaleFactor;
            } else {
                mDoubleTapDirection = -1;
                return maxZoom;
            }
        } else {
            mDoubleTapDirection = 1;
            return 1f;
        }
    }

    class ScaleListener extends
    ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies the base by the detector's factor since the last event, then clamps the
            // result. A base of 2 with a factor of 1.1 gives 2.2.
            float targetScale = mCurrentScaleFactor * detector.getScaleFactor();
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
            mCurrentScaleFactor = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            // After a pinch, double taps step upward again from the new scale.
            mDoubleTapDirection = 1;
            invalidate();
            return true;
        }
    }

    class GestureListener extends
    GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float scale = getScale();
            float targetScale = onDoubleTapPost(scale, getMaxZoom());
            targetScale = Math.min(maxZoom(), Math.max(targetScale, MIN_ZOOM));
            mCurrentScaleFactor = targetScale;
            zoomTo(targetScale, e.getX(), e.getY(), 200);
            invalidate();
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null)
                return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            if (mScaleGestureDetector.isInProgress())
                return false;
            // At scale 1 a drag doesn't move the image.
            if (getScale() == 1f)
                return false;
            // The detector reports distance as the previous position minus the current one.
            // Negating it moves the content along with the finger.
            scrollBy(-distanceX, -distanceY);
            invalidate();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null)
                return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            if (mScaleGestureDetector.isInProgress())
                return false;

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();

            // Only flings faster than 800 pixels per second on either axis scroll. Half the
            // finger's total travel is passed to scrollBy, so a 300-pixel swipe gives 150.
            if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
                scrollBy(diffX / 2, diffY / 2, 100);
                invalidate();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
