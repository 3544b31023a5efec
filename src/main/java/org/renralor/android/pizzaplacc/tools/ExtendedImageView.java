/*
 * An ImageView that shows its picture as the background drawable and keeps the R.drawable.empty
 * placeholder as the foreground image. onMeasure then sizes the view to the full measured width
 * and derives the height from the background's aspect ratio. All three constructors call init,
 * which decodes the placeholder into the empty field. setImageResource with doNotResize false sets
 * that same placeholder as the background instead, so measuring falls back to normal ImageView
 * rules for the foreground image.
 */
package org.renralor.android.pizzaplacc.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.renralor.android.pizzaplacc.R;

public class ExtendedImageView extends ImageView {
	
	/**
	 * Compared by identity in onMeasure to tell the placeholder background apart from a real
	 * picture.
	 */
	private Drawable empty;

	public ExtendedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ExtendedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExtendedImageView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context){
		Bitmap bmpEmpty = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty);
		empty = new BitmapDrawable(context.getResources(), bmpEmpty);
		empty.setFilterBitmap(false);
	}
	
	public void setImageResource(int resId, boolean doNotResize) {
		if (doNotResize) {
			setImageResource(resId);
		} else {
			// With the placeholder as background, onMeasure takes the super path and the resource
			// set below is measured normally.
			setBackgroundDrawable(empty);	
			super.setImageResource(resId);
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageResource(R.drawable.empty);
		Drawable d1 = new BitmapDrawable(getResources(), bm);
		setBackgroundDrawable(d1);
		invalidate();
	}
	
	@Override
	public void setImageResource(int resId)
	{
		super.setImageResource(R.drawable.empty);
		setBackgroundResource(resId);
		invalidate();
	}
	
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
    	Drawable d = getBackground();

    	// A null background or the placeholder uses the default ImageView measuring.
    	if(d != null && d != empty){ 
	    	int width = View.MeasureSpec.getSize(widthMeasureSpec);
	    	// Integer arithmetic, multiplied before dividing: width 600 with a 400x300 background
	    	// gives 600 * 300 / 400 = 450.
	    	int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
	    	setMeasuredDimension(width, height);
    	}
    	else{
    		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
