/*
 * Shows a swipeable tour of six slide images in a CustomGallery. Below it is a PageControl
 * indicator row sized to the same count, updated on each selection to mark the current slide. The
 * close button finishes the activity.
 */
package com.velbelor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velbelor.utility.CustomGallery;
import com.velbelor.utility.PageControl;

public class MyElaneTour extends Activity implements
		AdapterView.OnItemSelectedListener {
	private CustomGallery mGallary;
	private PageControl mPager;
	Button tour_btn;
	/**
	 * Slide drawables in display order; their count sizes both the adapter and the indicator row.
	 */
	private static Integer[] mImageIds = { R.drawable.slider_one,
			R.drawable.slider_two, R.drawable.slider_three,
			R.drawable.slider_four, R.drawable.slider_five,
			R.drawable.slider_six };

	private LinearLayout pagerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour);
		pagerLayout = (LinearLayout)this.findViewById(R.id.tour_pager_lay);
		mGallary = (CustomGallery) this.findViewById(R.id.tour_gallery);
		mPager = (PageControl) this.findViewById(R.id.horizontal_pager);
		
		
		tour_btn = (Button) findViewById(R.id.close_tour);
		
		mGallary.setAdapter(new TourGallery(this));
		mGallary.setOnItemSelectedListener(this);
		// Indicators are created once, one per slide, before any selection arrives.
		mPager.addPagerControl(mImageIds.length);
		tour_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MyElaneTour.this.finish();				
			}
			
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Runs on each selection change, redrawing the indicators for the gallery's selected
		// position and keeping the returned layout in pagerLayout.
		pagerLayout = mPager.setActiveInactiveDrawables(parent.getCount(),
				parent.getSelectedItemPosition());
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private class TourGallery extends BaseAdapter {

		Context mContext;

		public TourGallery(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return mImageIds.length;
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position, so getItem and getItemId both return the index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("=============", "In image view");
			View v = convertView;

			if (convertView == null) {
				// A new view is inflated only when no view is offered for reuse.
				v = getLayoutInflater().inflate(R.layout.custom_gallery, null);
			}
			// set the image every time so recycled views show the right slide
			ImageView img = (ImageView) v.findViewById(R.id.main_bg);
			img.setBackgroundResource(mImageIds[position]);

			return v;
		}

	}

}
