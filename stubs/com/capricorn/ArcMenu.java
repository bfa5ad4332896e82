/*
 * Stand-in for the ArcMenu widget (not served by the registries here): a hint button that shows
 * and hides the items added to it, in a row beside it; a tap on an item runs its listener and
 * closes the menu. No arc animation.
 */
package com.capricorn;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ArcMenu extends LinearLayout {

	public ImageView mHintView;
	private final List<View> items = new ArrayList<View>();
	private boolean expanded = false;

	public ArcMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mHintView = new ImageView(context);
		mHintView.setBackgroundColor(Color.WHITE);
		mHintView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(!expanded);
			}
		});
		addView(mHintView);
	}

	public void addItem(View item, final OnClickListener listener) {
		items.add(item);
		item.setVisibility(expanded ? VISIBLE : GONE);
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setExpanded(false);
				if (listener != null)
					listener.onClick(v);
			}
		});
		addView(item);
	}

	public ImageView getItem(int index) {
		return (ImageView) items.get(index);
	}

	private void setExpanded(boolean expanded) {
		this.expanded = expanded;
		for (View item : items)
			item.setVisibility(expanded ? VISIBLE : GONE);
	}
}
