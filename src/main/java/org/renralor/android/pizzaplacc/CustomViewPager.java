/*
 * A ViewPager that, when the finger lifts, takes focus off itself and asks its parent to take it.
 * It then pages as usual.
 */
package org.renralor.android.pizzaplacc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            clearFocus();
            ((ViewGroup) getParent()).requestFocus();
        }
        return super.onTouchEvent(event);
    }
}
