package com.valvilor.android.edeally.image.display;

import android.graphics.Bitmap;
import android.util.Log;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Fade-in displayer that scales the loaded bitmap to the target view size
 * and lets subclasses cut it along a custom path.
 */
public abstract class CutBitmapDisplayer extends FadeInBitmapDisplayer {

	private boolean isHeightDependOnWidth = false;
	private int heightRatio = 1;

	public CutBitmapDisplayer(boolean heightDependOnWidth, int ratio) {
		// Fade lasts 300 ms and runs only for images loaded from the network, not from disk or
		// memory cache.
		super(300, true, false, false);
		this.isHeightDependOnWidth = heightDependOnWidth;
		this.heightRatio = ratio;
	}
	
	public CutBitmapDisplayer(){
		this(false, 1);
	}

	@Override
	public Bitmap display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		Bitmap newBitmap = cutImage(bitmap, imageAware.getWidth(), imageAware.getHeight());
		return super.display(newBitmap, imageAware, loadedFrom);
	}

	/**
	 * Scales <code> bitmap </code> to width*height (or width*(width/heightRatio) when the height
	 * depends on the width) and cuts it with {@link #drawPath(Bitmap, int, int)}.
	 * @param bitmap bitmap to resize
	 * @param width new width that <code> bitmap  </code> will get 
	 * @param height new height that <code> bitmap  </code> will get
	 * @return resized <code> bitmap </code>  or <code> null </code> if no positive size is known
	 */
	protected Bitmap cutImage(Bitmap bitmap, int width, int height) {
		Bitmap bmp = null;
		// An unknown (zero) size takes the other one, giving a square. If both are zero, nothing
		// is drawn and null is returned.
		if (width == 0)
			width = height;
		else if (height == 0)
			height = width;
		if (width > 0 && height > 0) {
			try {
				// Integer division: width 300 with heightRatio 2 gives a 300x150 bitmap.
				if (isHeightDependOnWidth == true)
					bitmap = Bitmap.createScaledBitmap(bitmap, width, width / heightRatio, true);
				else
					bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			} catch (NullPointerException e) {
				Log.d("cuteBitmapdiaplyer", e.getMessage());
			}
			// drawPath gets the original width and height, not the width/heightRatio height used
			// for scaling.
			bmp = drawPath(bitmap, width, height);
		}
		return bmp;
	}

	protected abstract Bitmap drawPath(Bitmap bmp, int width, int height);

}
