/*
 * Every constructor forwards to TextView, then init loads the font into one static Typeface shared
 * by all instances, so the asset is read once.
 */
package com.velbelor.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

/**
 * A TextView in the app's font (assets/fonts/helvetica.ttf), loaded once.
 */
public class CustomTextView extends TextView {

	private static Typeface sTypeface;

	public CustomTextView(Context context) {
		super(context);
		init(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Layout editor previews keep the default font.
		if (isInEditMode()) {
			return;
		}
		try {
			if (sTypeface == null) {
				sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/helvetica.ttf");
			}
			setTypeface(sTypeface);
		} catch (RuntimeException e) {
			Log.e("CustomTextView", "font not loaded: " + e.getMessage());
		}
	}
}
