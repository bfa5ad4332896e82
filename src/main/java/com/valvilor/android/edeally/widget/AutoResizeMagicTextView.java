/*
 * Fits one line of text to the view's width. It starts from the size set in the layout and steps
 * down one pixel at a time, and it runs again on every setText call and every size change.
 */
package com.valvilor.android.edeally.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A MagicTextView that shrinks its text size until the text fits its width.
 */
public class AutoResizeMagicTextView extends MagicTextView {

	private static final float MIN_TEXT_SIZE_PX = 8;
	private float maxTextSize;

	public AutoResizeMagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read after super has applied the layout attributes, so the size from XML becomes the
		// ceiling for every resize.
		maxTextSize = getTextSize();
	}

	public void setText(String text) {
		super.setText(text);
		resizeText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText(w);
	}

	private void resizeText(int width) {
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Before layout the width is 0, so setText does nothing here and onSizeChanged does the
		// fitting once the view has been measured.
		if (available <= 0)
			return;
		// Each resize starts again from the ceiling, so a shorter string can grow back to full
		// size.
		float size = maxTextSize;
		getPaint().setTextSize(size);
		// Stops at 8 px even if the text still overflows; 20 px text measuring 300 px with 200 px
		// available shrinks until it fits or reaches 8.
		while (size > MIN_TEXT_SIZE_PX && getPaint().measureText(getText().toString()) > available) {
			size -= 1;
			getPaint().setTextSize(size);
		}
		// Pixels are used so the measured size is applied as it is, without the scaling the
		// default sp unit would add.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
