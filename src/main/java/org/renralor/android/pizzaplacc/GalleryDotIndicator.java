/*
 * Shows a horizontal row of dot images marking which gallery page is shown. setCount rebuilds the
 * dots from scratch, one per page. setSelected then swaps the image of the dot at the given index,
 * so it must come after setCount, because it only touches dots that already exist.
 */
package org.renralor.android.pizzaplacc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class GalleryDotIndicator extends LinearLayout {

	private final static int HEIGHT = 8;
	
	public GalleryDotIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		init();
	}

	public GalleryDotIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GalleryDotIndicator(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public void setCount(int count) {
		float density = getContext().getResources().getDisplayMetrics().density;
		// HEIGHT and the margin are in dp. At density 2.0, each dot is 16 px square with a 10 px
		// margin on each side.
		int height = (int)(HEIGHT*density);
		int margin = (int)(5*density);
		
		removeAllViews();
		
		for(int i = 0; i < count; i++) {
			ImageView image = new ImageView(getContext());
			image.setImageResource(R.drawable.gallery_indicator);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			addView(image);
			
			// The params are read after addView, because adding the view gives it LinearLayout
			// params that can be cast and edited.
			LayoutParams params = (LayoutParams)image.getLayoutParams();
			params.height = height;
			params.width = height;
			params.setMargins(margin, 0, margin, 0);
			
			image.setLayoutParams(params);
		}
	}

	public void setSelected(int selectedIndex) {
		int count = getChildCount();
		int selectedImageId = R.drawable.gallery_indicator_selected; 
		int unselectedImageId = R.drawable.gallery_indicator;
		
		// An index outside 0..count-1 leaves every dot showing the unselected image.
		for(int i = 0; i < count; i++)
			((ImageView)getChildAt(i)).setImageResource((selectedIndex == i) ? selectedImageId : unselectedImageId); 
	}

}
