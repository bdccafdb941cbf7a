/*
 * Gallery subclass adding no behaviour; its three constructors only forward to Gallery so the view
 * can be built in code or inflated from a layout.
 */
package com.velbelor.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The tour's slide gallery (R.layout.tour, tour_gallery).
 */
@SuppressWarnings("deprecation")
public class CustomGallery extends Gallery {

	public CustomGallery(Context context) {
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
