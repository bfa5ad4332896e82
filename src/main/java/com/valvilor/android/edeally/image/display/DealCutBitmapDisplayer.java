/*
 * Cuts a loaded deal image into a card shape with chamfered corners and a pointed tab on its right
 * edge. drawPath fills that outline into a blank bitmap of the target size, then paints the scaled
 * image through it, so only pixels inside the outline remain.
 */
package com.valvilor.android.edeally.image.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class DealCutBitmapDisplayer extends CutBitmapDisplayer {
	
	/**
	 * The outline spans the left 90% of the width, and each corner is cut by four one-pixel steps.
	 * The tip reaches the right edge: for width 200 and height 171 it runs from (180,74) to
	 * (200,81) to (180,97).
	 */
	private Path initPath(int imageWidth, int imageHeight) {
		int cornerSize = 4;
		Path path = new Path();
		path.moveTo(cornerSize, 0);
		path.lineTo((float) (imageWidth * .9) - cornerSize, 0);
		for (int i = 1; i <= cornerSize; i++)
			path.lineTo((float) (imageWidth * .9) - cornerSize + i, i);

		// arrow tip on the right side
		path.lineTo((float) (imageWidth * .9), (float) (imageHeight * 74 / 171.0));
		path.lineTo(imageWidth, (float) (imageHeight * 81 / 171.0));
		path.lineTo((float) (imageWidth * .9), (float) (imageHeight * 97 / 171.0));

		path.lineTo((float) (imageWidth * .9), imageHeight - cornerSize);
		for (int i = 1; i <= cornerSize; i++)
			path.lineTo((float) (imageWidth * .9) - i, imageHeight - cornerSize + i);

		path.lineTo(cornerSize, imageHeight);
		for (int i = 1; i <= cornerSize; i++)
			path.lineTo(cornerSize - i, imageHeight - i);

		path.lineTo(0, cornerSize);
		for (int i = 1; i <= cornerSize; i++)
			path.lineTo(i, cornerSize - i);
		return path;
	}

	@Override
	protected Bitmap drawPath(Bitmap bitmap, int width, int height) {
		Bitmap bmp = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawPath(initPath(width, height), paint);
		// SRC_IN keeps the image only where the path was filled, so everything outside the outline
		// stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return bmp;
	}
	
}
