/*
 * Shows a drawable through a matrix made of two parts. mBase fits the whole image, centred, in the
 * view, and mZoom holds the user's scale and pan on top of it. Touches go to a scale detector for
 * pinches and a gesture detector for taps, double taps, drags and long presses. Every change to
 * mZoom ends in apply, which pulls the image back inside the view and sets the combined matrix.
 * reset rebuilds the fit and clears the zoom whenever the drawable or the view size changes.
 */
package com.android.view.simpletouchimageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Zoomable photo: fitted to the view at first; pinch or double tap zooms (1x to 3x), a drag pans
 * the zoomed photo, and a swipe goes to the parent pager once the photo's edge is reached. A
 * single tap reports the point relative to the photo (0..1 inside it); a long press is a long
 * click.
 */
public class MyPhotoView extends AppCompatImageView {

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }

    private static final float MAX_SCALE = 3f;
    /**
     * mDraw is scratch space for mBase followed by mZoom. mRect is reused by displayRect, so its
     * result holds only until the next call.
     */
    private final Matrix mBase = new Matrix(), mZoom = new Matrix(), mDraw = new Matrix();
    private final RectF mRect = new RectF();
    private final float[] mValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private OnPhotoTapListener mTapListener;

    public MyPhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTapListener != null) {
                    RectF r = displayRect();
                    // Coordinates are fractions of the displayed image. For example, a tap 50 px
                    // right of its left edge on a 200 px wide image gives 0.25; taps outside the
                    // image give values below 0 or above 1.
                    mTapListener.onPhotoTap(MyPhotoView.this, (e.getX() - r.left) / r.width(), (e.getY() - r.top) / r.height());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above 1.01x, a double tap zooms back to 1x; otherwise it zooms to 2x. Either way
                // it zooms around the tapped point; for example, at 1.6x the factor is 1/1.6.
                zoomBy(scale() > 1.01f ? 1 / scale() : 2 / scale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                RectF r = displayRect();
                ViewParent parent = getParent();
                // Dragging toward an edge that already touches the view's edge lets the parent
                // intercept again, so a pager can turn the page. The pan is still applied, and
                // apply clamps it.
                if (parent != null && ((dx < 0 && r.left >= 0) || (dx > 0 && r.right <= getWidth()))) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                // onScroll distances point opposite to the finger's movement, hence the negation.
                mZoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    private void reset() {
        Drawable d = getDrawable();
        // Does nothing until there is a drawable of known size and the view has been laid out.
        // onSizeChanged calls it again once the size is known.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
        mBase.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mZoom.reset();
        apply();
    }

    private float scale() {
        mZoom.getValues(mValues);
        // Zoom is uniform, so the x scale stands for both axes.
        return mValues[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float x, float y) {
        // The target scale is clamped to 1x..3x and turned back into a relative factor. Example:
        // at 2.5x a pinch factor of 1.5 would give 3.75, so 3 / 2.5 = 1.2 is applied instead.
        float target = Math.max(1f, Math.min(MAX_SCALE, scale() * factor));
        factor = target / scale();
        mZoom.postScale(factor, factor, x, y);
        apply();
    }

    private RectF displayRect() {
        Drawable d = getDrawable();
        // The image's own bounds, mapped through the full matrix, give where it is drawn in view
        // coordinates; a null drawable yields an empty rectangle.
        mRect.set(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        mDraw.set(mBase);
        mDraw.postConcat(mZoom);
        mDraw.mapRect(mRect);
        return mRect;
    }

    /** Keeps the photo centred when smaller than the view and its edges at the view's otherwise. */
    private void apply() {
        RectF r = displayRect();
        float dx = 0, dy = 0;
        // Example: a 600 px wide image in a 1000 px view is moved so its left edge sits at 200. A
        // 2000 px wide image whose left edge is at 50 is moved back by 50.
        if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2 - r.left;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < getWidth()) dx = getWidth() - r.right;
        if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2 - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
        // The correction is stored in mZoom, so later gestures start from the corrected position.
        mZoom.postTranslate(dx, dy);
        mDraw.set(mBase);
        mDraw.postConcat(mZoom);
        setImageMatrix(mDraw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // At the start of each gesture, a zoomed photo keeps the parent from intercepting so
            // that drags pan the photo. At 1x the parent may take swipes.
            getParent().requestDisallowInterceptTouchEvent(scale() > 1.01f);
        }
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        // Both detectors see every event, and the view always consumes the gesture.
        return true;
    }
}
