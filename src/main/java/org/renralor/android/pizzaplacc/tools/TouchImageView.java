/*
 * Shows a picture fitted and centred in the view. A two-finger pinch scales it between 1x and
 * maxZoom around the pinch point, and a one-finger drag moves it while it is zoomed in. Every
 * change goes into one Matrix that is re-applied with setImageMatrix. zoom holds the scale
 * relative to the fitted picture, and a new drawable or view size resets both.
 */
package org.renralor.android.pizzaplacc.tools;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture into the view and lets the user zoom it with two fingers
 * (from 1x up to the maximum zoom) and move it with one.
 */
public class TouchImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private final ScaleGestureDetector scaleDetector;
	private float maxZoom = 3.0f;
	private float zoom = 1.0f;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type is what makes setImageMatrix take effect.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Back to zoom 1: the whole picture centred in the view.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		zoom = 1.0f;
		matrix.reset();
		// Before layout the size is 0, so the matrix stays identity until onSizeChanged refits it.
		// Example: a 200x100 picture in a 400x400 view scales by 2 to 400x200 and shifts 100 down.
		if (drawable != null && getWidth() > 0 && getHeight() > 0) {
			RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			RectF view = new RectF(0, 0, getWidth(), getHeight());
			matrix.setRectToRect(image, view, Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && zoom > 1.0f) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				setImageMatrix(matrix);
			}
			// last is updated on every move, so a drag that follows a pinch starts from the
			// current finger position instead of jumping.
			last.set(event.getX(), event.getY());
			break;
		}
		return true;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The zoom is clamped first, then the matrix is scaled by the ratio actually allowed.
			// Example: at zoom 2.5 a factor of 1.5 gives 3.75, clamped to 3, so the matrix scales
			// by 1.2.
			float newZoom = Math.max(1.0f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
			float factor = newZoom / zoom;
			zoom = newZoom;
			matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
			setImageMatrix(matrix);
			return true;
		}
	}
}
