package com.welmetro.activity.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image fitted into the view by a base matrix, with a zoom-and-pan matrix on top. Zooms keep
 * the point given fixed; the image never leaves a gap at an edge it covers, and is centred along
 * an axis it does not fill.
 */
public class ImageViewTouchBaseView extends ImageView {
    protected final Matrix mBaseMatrix = new Matrix();
    protected final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mValues = new float[9];
    protected final Handler mHandler = new Handler();
    protected float mMaxZoom = 3f;

    public ImageViewTouchBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    protected void init() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mSuppMatrix.reset();
        fitBase();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitBase();
    }

    private void fitBase() {
        mBaseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            float scale = Math.min(vw / dw, vh / dh);
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((vw - dw * scale) / 2, (vh - dh * scale) / 2);
        }
        setImageMatrix(getImageViewMatrix());
    }

    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    /** The zoom over the fitted size: 1 when the image just fits. */
    public float getScale() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    public float getMaxZoom() {
        return mMaxZoom;
    }

    public float maxZoom() {
        return mMaxZoom;
    }

    public void zoomTo(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        float delta = Math.min(scale, mMaxZoom) / getScale();
        mSuppMatrix.postScale(delta, delta, centerX, centerY);
        onZoom(getScale());
        keepInBounds();
    }

    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float from = getScale();
        final long start = SystemClock.uptimeMillis();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
                zoomTo(from + (scale - from) * t, centerX, centerY);
                if (t < 1f) {
                    mHandler.postDelayed(this, 16);
                }
            }
        });
    }

    protected void onZoom(float scale) {
    }

    public void scrollBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        keepInBounds();
    }

    public void scrollBy(final float dx, final float dy, final float durationMs) {
        final long start = SystemClock.uptimeMillis();
        mHandler.post(new Runnable() {
            private float mDone = 0f;

            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
                scrollBy(dx * (t - mDone), dy * (t - mDone));
                mDone = t;
                if (t < 1f) {
                    mHandler.postDelayed(this, 16);
                }
            }
        });
    }

    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            getImageViewMatrix().mapRect(rect);
            mSuppMatrix.postTranslate(shift(rect.left, rect.right, getWidth()),
                    shift(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(getImageViewMatrix());
    }

    private static float shift(float low, float high, int size) {
        if (high - low < size) {
            return (size - (high - low)) / 2 - low;
        } else if (low > 0) {
            return -low;
        } else if (high < size) {
            return size - high;
        }
        return 0;
    }
}
