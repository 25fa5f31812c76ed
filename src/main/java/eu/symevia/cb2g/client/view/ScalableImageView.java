/*
 * Keeps the image's transform in one Matrix that starts as a centred fit and is then changed by
 * two detectors: pinches scale it about the focus point and scrolls translate it. mScale tracks
 * the zoom relative to the fit and is clamped to 1..MAX_SCALE; when it returns to 1, applyMatrix
 * restores the fit, and a new drawable or view size resets it too.
 */
package eu.symevia.cb2g.client.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view whose image can be zoomed with two fingers and moved while zoomed. A tap is still
 * a click; while not zoomed, horizontal drags are left to the parent (the gallery's pager).
 */
public class ScalableImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Zoom relative to the centred fit, kept in step with the scaling applied to mMatrix.
     */
    private float mScale = 1f;

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so the product stays within 1..MAX_SCALE: at mScale 3 a pinch
                // factor of 2 is cut to 4/3, landing on 4, and at mScale 1.2 a factor of 0.5
                // becomes 1/1.2, landing on 1.
                float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
                mScale *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY point against the finger's movement, so they are negated
                // to move the image with the finger.
                mMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCenter();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        boolean zoomed = mScale > 1f;
        // Once zoomed, or as soon as a second finger is down, the parent is asked not to
        // intercept, so the pager does not take over the gesture.
        if (zoomed || event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (zoomed) {
            mGestureDetector.onTouchEvent(event);
        } else if (event.getPointerCount() == 1) {
            // Only taps while not zoomed: drags go to the parent.
            mGestureDetector.onTouchEvent(event);
        }
        // Consuming every event, including the first down, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    private void fitCenter() {
        Drawable drawable = getDrawable();
        mScale = 1f;
        mMatrix.reset();
        // Without a drawable, before layout (width 0) or with no intrinsic width, the matrix stays
        // the identity.
        if (drawable != null && getWidth() > 0 && drawable.getIntrinsicWidth() > 0) {
            mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }

    private void applyMatrix() {
        // Back at scale 1 the image snaps to the centred fit, dropping any translation left from
        // scrolling.
        if (mScale <= 1f) {
            fitCenter();
        } else {
            setImageMatrix(mMatrix);
        }
    }
}
