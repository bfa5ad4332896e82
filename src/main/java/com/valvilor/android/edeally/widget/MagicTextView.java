/*
 * Draws the text once for each added shadow, with the paint's shadow layer set to that shadow for
 * that pass. It then draws once more with no shadow on top, so shadows stack in the order they
 * were added and every extra shadow costs a full text draw.
 */
package com.valvilor.android.edeally.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws its text under the outer shadows added with addOuterShadow.
 */
public class MagicTextView extends TextView {

	/**
	 * Each entry holds radius, dx, dy and colour, in that order.
	 */
	private final List<float[]> outerShadows = new ArrayList<float[]>();

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds a shadow of the given blur radius, offset and ARGB colour behind the text.
	 */
	public void addOuterShadow(float radius, float dx, float dy, int color) {
		// A zero radius would make Paint drop the shadow, so the smallest blur is used instead.
		outerShadows.add(new float[] { Math.max(radius, 0.0001f), dx, dy, color });
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (float[] shadow : outerShadows) {
			getPaint().setShadowLayer(shadow[0], shadow[1], shadow[2], (int) shadow[3]);
			super.onDraw(canvas);
		}
		// Clears the layer so the final pass, and any later drawing with this paint, carries no
		// shadow.
		getPaint().clearShadowLayer();
		super.onDraw(canvas);
	}
}
