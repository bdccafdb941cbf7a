/*
 * Settings screen whose choices live in the ElanePreference SharedPreferences file. onCreateView
 * wires each option row to write its key through mSetter, onActivityCreated opens the preferences
 * and restores the check marks and location toggle, and onResume refreshes the home location text.
 * Units, result view and email frequency are radio-style groups whose visible check mark mirrors
 * the stored string. The unit and view choices are also copied into static fields of Config. Every
 * onPause sends the stored values to the server through HttpServiceElane. The click listeners use
 * mSetter, which is assigned in onActivityCreated.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;

import java.util.HashMap;

@SuppressLint("WorldWriteableFiles")
public class PreferenceFrag extends Fragment {

	/**
	 * Check-mark images. Within each group (miles/kimi, list/map, day/week/month) one is VISIBLE
	 * and the rest INVISIBLE, or all are INVISIBLE when nothing is stored.
	 */
	private ImageView mMilesChk, mKMChk, mListChk, mMapChk, mDayChk, mWeekChk, mMonthChk;

	private CheckBox mLocTgle;

	private TextView mHomeLocationTxt;

	/**
	 * Opened in onActivityCreated only while still null, so a recreated view of the same instance
	 * keeps it. mSetter is the shared editor, committed after every change.
	 */
	SharedPreferences mPreferenceSetting;
	SharedPreferences.Editor mSetter;

	@Override
	public void onResume() {
		super.onResume();

		try {
			// onResume runs after onActivityCreated, so this text overrides the home value set in
			// setPreferenceValue.
			if (mPreferenceSetting != null) {

				// A missing key yields a space, which trims to empty just like a blank stored
				// zip_code, so both cases fall back to the home value.
				String zip_code = mPreferenceSetting.getString("zip_code", " ");
				if (!zip_code.trim().equals(""))
				{
					mHomeLocationTxt.setText(zip_code);
				}
				else
				{
					mHomeLocationTxt.setText(mPreferenceSetting.getString("home", ""));
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.preference, container, false);

		mHomeLocationTxt = (TextView) mView.findViewById(R.id.prefer_home_text);

		mLocTgle = (CheckBox) mView.findViewById(R.id.prefer_location_toggle);

		mMilesChk = (ImageView) mView.findViewById(R.id.prefer_miles_chk);
		mKMChk = (ImageView) mView.findViewById(R.id.prefer_kimi_chk);
		mListChk = (ImageView) mView.findViewById(R.id.prefer_list_chk);
		mMapChk = (ImageView) mView.findViewById(R.id.prefer_map_chk);
		mDayChk = (ImageView) mView.findViewById(R.id.prefer_day_chk);
		mWeekChk = (ImageView) mView.findViewById(R.id.prefer_week_chk);
		mMonthChk = (ImageView) mView.findViewById(R.id.prefer_month_chk);

		TextView titleTxt = (TextView) mView.findViewById(R.id.titleText);
		titleTxt.setText(R.string.prefer_title);

		ImageButton mBackPreference = (ImageButton) mView.findViewById(R.id.tbLeftButton);
		mBackPreference.setVisibility(View.VISIBLE);
		mBackPreference.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// Pops the fragment back stack rather than finishing the activity.
				getFragmentManager().popBackStack();

			}
		});

		RelativeLayout mHomeLocationLayout = (RelativeLayout) mView.findViewById(R.id.prefer_home_location);
		mHomeLocationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens LocationFrag as a separate activity. When the user returns, onResume
				// re-reads zip_code and home into the text.
				Intent intent = new Intent(getActivity(), LocationFrag.class);
				startActivity(intent);

			}
		});

		RelativeLayout mMilesLayout = (RelativeLayout) mView.findViewById(R.id.prefer_mile_layout);
		mMilesLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mMilesChk.setVisibility(View.VISIBLE);
				mKMChk.setVisibility(View.INVISIBLE);

				// The unit choice goes to Config, which RefineRadius reads to label distances, and
				// to unit_check, which setPreferenceValue and PostPreferences read.
				Config.DEFAULT_DISTANCE="miles";
				
				mSetter.putString("unit_check", "miles");
				mSetter.commit();

			}
		});

		RelativeLayout mKMLayout = (RelativeLayout) mView.findViewById(R.id.prefer_kimi_layout);
		mKMLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mKMChk.setVisibility(View.VISIBLE);
				mMilesChk.setVisibility(View.INVISIBLE);

				// kimi is the token that setPreferenceValue and RefineRadius compare against;
				// RefineRadius shows it as km.
				Config.DEFAULT_DISTANCE="kimi";
				
				mSetter.putString("unit_check", "kimi");
				mSetter.commit();

			}
		});

		RelativeLayout mListLayout = (RelativeLayout) mView.findViewById(R.id.prefer_list_layout);
		mListLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mListChk.setVisibility(View.VISIBLE);
				mMapChk.setVisibility(View.INVISIBLE);

				mSetter.putString("view_check", "list");
				mSetter.commit();
				
				Config.DEFAULT_RESULT_VIEW="list";
			}
		});

		RelativeLayout mMapLayout = (RelativeLayout) mView.findViewById(R.id.prefer_map_layout);
		mMapLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mMapChk.setVisibility(View.VISIBLE);
				mListChk.setVisibility(View.INVISIBLE);

				mSetter.putString("view_check", "map");
				mSetter.commit();
				
				Config.DEFAULT_RESULT_VIEW="map";
			}
		});

		RelativeLayout mDayLayout = (RelativeLayout) mView.findViewById(R.id.prefer_day_layout);
		mDayLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mDayChk.setVisibility(View.VISIBLE);
				mWeekChk.setVisibility(View.INVISIBLE);
				mMonthChk.setVisibility(View.INVISIBLE);
				
				// Email frequency is only stored, not copied to Config. daily, week and month are
				// the tokens setPreferenceValue matches.
				mSetter.putString("email_check", "daily");
				mSetter.commit();
				
			}
		});

		RelativeLayout mWeekLayout = (RelativeLayout) mView.findViewById(R.id.prefer_week_layout);
		mWeekLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mWeekChk.setVisibility(View.VISIBLE);
				mDayChk.setVisibility(View.INVISIBLE);
				mMonthChk.setVisibility(View.INVISIBLE);
				
				mSetter.putString("email_check", "week");
				mSetter.commit();
				
			}
		});

		RelativeLayout mMonthLayout = (RelativeLayout) mView.findViewById(R.id.prefer_month_layout);
		mMonthLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mMonthChk.setVisibility(View.VISIBLE);
				mWeekChk.setVisibility(View.INVISIBLE);
				mDayChk.setVisibility(View.INVISIBLE);
				
				mSetter.putString("email_check", "month");
				mSetter.commit();
				
			}
		});

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mPreferenceSetting == null) {
			mPreferenceSetting = getActivity().getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);
			mSetter = mPreferenceSetting.edit();
		}

		boolean tglstate = mPreferenceSetting.getBoolean("location_check", false);
		// State is restored before the listener is attached, so restoring it does not write
		// location_check back.
		mLocTgle.setChecked(tglstate);

		mLocTgle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton cBtn, boolean check) {

				// Reads isChecked rather than the check argument; both hold the new state at this
				// point.
				if (mLocTgle.isChecked()) {
					Log.d("PreferenceFrag", "true");
					
					mSetter.putBoolean("location_check", true);
					mSetter.commit();
					
				} else {
					Log.d("PreferenceFrag", "false");
					
					mSetter.putBoolean("location_check", false);
					mSetter.commit();
					
				}

			}
		});

		setPreferenceValue();

	}

	private void setPreferenceValue() {

		// An empty home leaves the layout's text, and onResume may still replace it afterwards.
		if (mPreferenceSetting.getString("home", "").length() > 0)
			mHomeLocationTxt.setText(mPreferenceSetting.getString("home", ""));

		// Any unit_check other than miles or kimi, including a missing key, hides both marks.
		if (mPreferenceSetting.getString("unit_check", "").equalsIgnoreCase("miles")) {
			mMilesChk.setVisibility(View.VISIBLE);
			mKMChk.setVisibility(View.INVISIBLE);
		} else if (mPreferenceSetting.getString("unit_check", "").equalsIgnoreCase("kimi")) {
			mMilesChk.setVisibility(View.INVISIBLE);
			mKMChk.setVisibility(View.VISIBLE);
		} else {
			mMilesChk.setVisibility(View.INVISIBLE);
			mKMChk.setVisibility(View.INVISIBLE);
		}

		Log.e("view_check", "" + mPreferenceSetting.getString("view_check", ""));

		// Only the map branch also sets Config.DEFAULT_RESULT_VIEW, so a stored map choice reaches
		// Config on each visit to this screen, while list leaves Config as it was.
		if (mPreferenceSetting.getString("view_check", "").equalsIgnoreCase("list")) {
			mListChk.setVisibility(View.VISIBLE);
			mMapChk.setVisibility(View.INVISIBLE);
		} else if (mPreferenceSetting.getString("view_check", "").equalsIgnoreCase("map")) {
			mListChk.setVisibility(View.INVISIBLE);
			mMapChk.setVisibility(View.VISIBLE);
			
			Config.DEFAULT_RESULT_VIEW="map";
		} else {
			mListChk.setVisibility(View.INVISIBLE);
			mMapChk.setVisibility(View.INVISIBLE);
		}

		if (mPreferenceSetting.getString("email_check", "").equalsIgnoreCase("daily")) {
			mDayChk.setVisibility(View.VISIBLE);
			mWeekChk.setVisibility(View.INVISIBLE);
			mMonthChk.setVisibility(View.INVISIBLE);
		} else if (mPreferenceSetting.getString("email_check", "").equalsIgnoreCase("week")) {
			mDayChk.setVisibility(View.INVISIBLE);
			mWeekChk.setVisibility(View.VISIBLE);
			mMonthChk.setVisibility(View.INVISIBLE);
		} else if (mPreferenceSetting.getString("email_check", "").equalsIgnoreCase("month")) {
			mDayChk.setVisibility(View.INVISIBLE);
			mWeekChk.setVisibility(View.INVISIBLE);
			mMonthChk.setVisibility(View.VISIBLE);
		} else {
			mDayChk.setVisibility(View.INVISIBLE);
			mWeekChk.setVisibility(View.INVISIBLE);
			mMonthChk.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Runs on every pause, so the server receives the current stored choices even when nothing
		// changed.
		PostPreferences();
		
	}
	
	private void PostPreferences(){
		
		HttpServiceElane httpService = new HttpServiceElane(getActivity());
		
		HashMap<String,String> inputParams = new HashMap<String, String>();
		
		// These defaults differ from the screen. With no stored choices every check mark is
		// hidden, yet the request sends units=miles, default_search=list and history_mail=month.
		inputParams.put("units", mPreferenceSetting.getString("unit_check", "miles"));
		inputParams.put("default_search", mPreferenceSetting.getString("view_check", "list"));
		
		// login_check is not written on this screen; it is only read here and mapped to on or off.
		if(mPreferenceSetting.getBoolean("login_check", false)){
			inputParams.put("auto_login", "on");
		}
		else{
			inputParams.put("auto_login", "off");
		}
		
		inputParams.put("history_mail", mPreferenceSetting.getString("email_check", "month"));
		
		if(mPreferenceSetting.getBoolean("location_check",false)){
			inputParams.put("current_location", "on");
		}
		else{
			inputParams.put("current_location", "off");
		}
		
		inputParams.put("home", mPreferenceSetting.getString("home",""));
		// zip_code is always sent empty, whatever is stored under that key.
		inputParams.put("zip_code", "");
		
		inputParams.put("lat", mPreferenceSetting.getString("lat",""));
		inputParams.put("long", mPreferenceSetting.getString("long",""));
		inputParams.put("address", mPreferenceSetting.getString("address",""));
		inputParams.put("city", mPreferenceSetting.getString("city",""));
		inputParams.put("country", mPreferenceSetting.getString("country",""));
		
		// The reply is ignored, and local preferences stay unchanged whatever the server returns.
		httpService.updatePreferenceSettings(inputParams, new HttpResponseCallback() {
			
			@Override
			public void onCompleteHttpResponse(String response, String requestUrl) {
				
			}
		});
		
	}
	
}
