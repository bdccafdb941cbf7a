/*
 * Activity that lets the user pick a search radius from the distance_array resource, showing one
 * checked row. mPos is the checked index, loaded from redius_index in onCreate; each tap sets it
 * and refreshes the list, and getView copies the checked row's value into radiusStr. onPause
 * stores radiusStr and mPos and passes the radius on to RefineSearchNew.ref_radius.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("WorldWriteableFiles")
public class RefineRadius extends AppCompatActivity {

	private ListView mRadiusList;
	String[] distanceArray = null;
	
	 SharedPreferences mPreferenceSetting;
	 SharedPreferences.Editor mSetter;
	
	ImageButton top_back_btn;
	/**
	 * Radius saved in onPause. It changes only when getView binds the checked row, and until then
	 * it stays 20.
	 */
	String radiusStr = "20";
	
	
	TextView mTitleTxt;

	/**
	 * Index of the checked row, 3 until the stored redius_index replaces it.
	 */
	int mPos = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radius);
		TextView customActionBarTitle = (TextView) findViewById(R.id.titleText);
		customActionBarTitle.setText(R.string.search);

		top_back_btn = (ImageButton) findViewById(R.id.tbLeftButton);
		top_back_btn.setVisibility(View.VISIBLE);
		top_back_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onBackPressed();

			}
		});

		mRadiusList = (ListView) findViewById(R.id.radius_list);
		mRadiusList.setDivider(null);
		
		distanceArray = getResources().getStringArray(R.array.distance_array);

		// Rows are bound on the later layout pass, after onCreate returns, so they already see the
		// mPos loaded below.
		mRadiusList.setAdapter(new RadiusList(RefineRadius.this));
		
		if (mPreferenceSetting == null) {
			mPreferenceSetting = getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);
			mSetter = mPreferenceSetting.edit();
			
			mPos = mPreferenceSetting.getInt("redius_index", 3);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		// radius and feed_radius get the same value. mPos is saved so the same row is checked on
		// the next visit.
		mSetter.putString("radius", radiusStr);
		mSetter.putString("feed_radius", radiusStr);
		mSetter.putInt("redius_index", mPos);
		mSetter.commit();
		
		RefineSearchNew.ref_radius = radiusStr;
	}

	static class ViewHolder {

		TextView distanceTxt;
		ImageView checkMark;
		RelativeLayout listBack;
	}
	
	private class RadiusList extends BaseAdapter {
		LayoutInflater inflater;

		public RadiusList(Context c) {
			inflater = LayoutInflater.from(c);
		}

		public int getCount() {
			if (distanceArray != null) {
				return distanceArray.length;
			}

			else {
				return 0;
			}
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView != null && convertView.getTag() != null) {

				holder = (ViewHolder) convertView.getTag();

			} else {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.feedback_row, null);
				holder.distanceTxt = (TextView) convertView.findViewById(R.id.feedback_row_name);
				holder.checkMark = (ImageView) convertView.findViewById(R.id.feedback_row_check);
				holder.listBack = (RelativeLayout) convertView.findViewById(R.id.feedback_back);

				convertView.setTag(holder);
			}
			
			// kimi is shown as km, and any other unit is appended as written, so an entry of 10
			// shows as 10 km or 10 miles.
			if (Config.DEFAULT_DISTANCE.equalsIgnoreCase("kimi"))
			{
				holder.distanceTxt.setText(distanceArray[position]+ " km");
			}
			else
			{
				holder.distanceTxt.setText(distanceArray[position]+ " "+Config.DEFAULT_DISTANCE);
			}

			// The last row gets the bottom box and the others the middle box. Row 0 is then forced
			// to the top box, so a one-row list shows the top box.
			if (position == distanceArray.length - 1) {
				holder.listBack.setBackgroundResource(R.drawable.settingbotbox);
			} else {
				holder.listBack.setBackgroundResource(R.drawable.settingmidbox);
			}

			if (position == 0) {
				holder.listBack.setBackgroundResource(R.drawable.settingtopbox);
			}

			if (position == mPos) {
				holder.checkMark.setVisibility(View.VISIBLE);

				radiusStr = distanceArray[mPos];

			} else {
				holder.checkMark.setVisibility(View.INVISIBLE);

			}

			holder.listBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// notifyDataSetChanged rebinds the visible rows, which moves the check mark
					// and updates radiusStr from the newly checked row.
					mPos = position;
					notifyDataSetChanged();
				}
			});

			return convertView;
		}

	}
}
