package com.velbelor.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of page dots under the tour gallery: the selected page's dot is dark blue, the others
 * light grey, both readable on the tour's white background.
 */
public class PageControl extends LinearLayout {

	private static final int ACTIVE_COLOR = Color.rgb(30, 90, 170);
	private static final int INACTIVE_COLOR = Color.rgb(200, 200, 200);

	public PageControl(Context context) {
		super(context);
		init();
	}

	public PageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	/**
	 * Replaces the dots with count dots, the first one active.
	 */
	public void addPagerControl(int count) {
		removeAllViews();
		int size = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++) {
			View dot = new View(getContext());
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(size / 2, 0, size / 2, 0);
			addView(dot, params);
		}
		setActiveInactiveDrawables(count, 0);
	}

	/**
	 * Marks dot selected as active and the others inactive, adding dots if there are fewer than
	 * count, and returns this layout.
	 */
	public LinearLayout setActiveInactiveDrawables(int count, int selected) {
		if (getChildCount() < count) {
			addPagerControl(count);
		}
		for (int i = 0; i < getChildCount(); i++) {
			View dot = getChildAt(i);
			GradientDrawable shape = new GradientDrawable();
			shape.setShape(GradientDrawable.OVAL);
			shape.setColor(i == selected ? ACTIVE_COLOR : INACTIVE_COLOR);
			dot.setBackgroundDrawable(shape);
			dot.setSelected(i == selected);
		}
		return this;
	}
}
