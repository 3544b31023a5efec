package org.renralor.android.pizzaplacc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

	private GestureDetector mGestureDetector;
	View.OnTouchListener mGestureListener;

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Create a new gesture detector to determine scroll direction
		mGestureDetector = new GestureDetector(context, new YScrollDetector());
		// disable the fading edge on the scrollview
		this.setFadingEdgeLength(0);
	}

	// Intercept all child touch events to determine whether the user finger-swipe direction is vertical...
	// if so, let the parent handle it; if not, let the children handle it.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The detector must see every event, even ones the scroll view itself ignores, to keep its
		// gesture state complete.
		boolean doScroll = mGestureDetector.onTouchEvent(event);
		// Intercepts only when the scroll view wants the event and the move is mostly vertical;
		// otherwise children keep it.
		if (super.onInterceptTouchEvent(event) && doScroll) {
			return true;
		}
		return false;
	}

	// Return false if we're scrolling in the x direction
	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Equal distances count as horizontal, so diagonal swipes go to the children.
			if (Math.abs(distanceY) > Math.abs(distanceX)) {
				return true;
			}
			return false;
		}
	}
}
