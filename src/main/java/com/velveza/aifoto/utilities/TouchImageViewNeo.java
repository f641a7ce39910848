/*
 * One matrix holds the fit-to-view transform and all later zoom and pan. mZoom tracks zoom
 * relative to that fit, kept between 1 and MAX_ZOOM. Pinch and double tap go through zoomBy,
 * dragging pans only while zoomed, and every change ends in fixBounds, which centres or clamps the
 * image. fitImage resets matrix and zoom when the view size changes or setImageResource is used;
 * setImageResource is the only image setter overridden here.
 */
package com.velveza.aifoto.utilities;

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
 * ImageView fitted to the view that zooms by pinch or double tap and pans when zoomed
 */
public class TouchImageViewNeo extends ImageView {
	private static final float MAX_ZOOM = 3f;
	private final Matrix mMatrix = new Matrix();
	private float mZoom = 1f;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public TouchImageViewNeo(Context context, AttributeSet attrs) {
		super(context, attrs);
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
			public boolean onDoubleTap(MotionEvent e) {
				// Double tap toggles: from any zoom above 1 back to 1, otherwise up to MAX_ZOOM,
				// around the tapped point.
				zoomBy(mZoom > 1f ? 1f / mZoom : MAX_ZOOM / mZoom, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// At fit zoom the drag is not handled here.
				if (mZoom <= 1f) return false;
				// dx and dy are the distance scrolled since the last event, so translating by
				// their negatives makes the image follow the finger.
				mMatrix.postTranslate(-dx, -dy);
				fixBounds();
				return true;
			}
		});
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	private void fitImage() {
		Drawable d = getDrawable();
		mZoom = 1f;
		// mZoom is reset even when the image cannot be fitted yet. A zero width means layout has
		// not happened, and onSizeChanged fits again later.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
		mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(mMatrix);
	}

	private void zoomBy(float factor, float x, float y) {
		// Clamps the target zoom, and scaling by zoom / mZoom applies only the clamped step.
		// Example: at 2.5, a factor of 1.5 asks for 3.75, which clamps to 3, so the step is 1.2.
		float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
		mMatrix.postScale(zoom / mZoom, zoom / mZoom, x, y);
		mZoom = zoom;
		fixBounds();
	}

	private void fixBounds() {
		Drawable d = getDrawable();
		if (d == null) return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		// An image narrower than the view is centred; a wider one is shifted to close any gap at
		// the left or right edge. Example: view width 100 and image spanning 20 to 220 give dx =
		// -20.
		float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
		float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Keeps parents such as a pager from taking drags away while the image is zoomed.
		if (mZoom > 1f) getParent().requestDisallowInterceptTouchEvent(true);
		// Always consumes the event so both detectors see the whole gesture.
		return true;
	}
}
