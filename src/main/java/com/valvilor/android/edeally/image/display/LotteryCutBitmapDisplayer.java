/*
 * Shows lottery images uncut, at a height of half the view's width, and resizes the view to match.
 */
package com.valvilor.android.edeally.image.display;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class LotteryCutBitmapDisplayer extends CutBitmapDisplayer {

	public LotteryCutBitmapDisplayer() {
		super(true,2);
	}
	
	@Override
	public Bitmap display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		View view = imageAware.getWrappedView();
		// For a 600-pixel-wide view this sets the layout height to 300, the height cutImage scales
		// the bitmap to.
		view.getLayoutParams().height = view.getWidth() /2;
		return super.display(bitmap, imageAware, loadedFrom);
	}

	@Override
	protected Bitmap drawPath(Bitmap bmp, int width, int height) {
		return bmp;
	}

}
