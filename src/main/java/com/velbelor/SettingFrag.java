/*
 * Settings screen inside MainActivity, where each row opens another screen. Preferences, account
 * editing and legal text are swapped into R.id.linear1 as child fragments with a back-stack entry.
 * Payment, linked accounts, feedback and the tour start activities, the first two through
 * SettingFragGroup. Logout asks the server through MainActivity's HTTP service. Only on a
 * "success" reply does it clear cart data and saved credentials, stop the background service and
 * restart the task at the login screen. A positive Config.active_count puts a warning dialog
 * first.
 */
package com.velbelor;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.IntentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.locations.LocationUtils;
import com.velbelor.service.ImmortalService;
import com.velbelor.utility.AndroidUtils;

import org.json.JSONObject;

public class SettingFrag extends Fragment {


	/**
	 * Set in onViewCreated, before any click can reach logoutFromApp; a host that is not a
	 * MainActivity makes that cast throw.
	 */
	MainActivity mainActivity;

	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	     View mView =  inflater.inflate(R.layout.settings,container,false);

		 RelativeLayout mSettingRelative = (RelativeLayout) mView.findViewById(R.id.setting_prefer_layout);
		 mSettingRelative.setOnClickListener(new View.OnClickListener() {

			 public void onClick(View v) {

				 PreferenceFrag preference = new PreferenceFrag();

				 FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				 transaction.addToBackStack(null);
				 transaction.replace(R.id.linear1, preference).commit();


			 }
		 });


		 RelativeLayout mAccountRelative = (RelativeLayout) mView.findViewById(R.id.setting_account_layout);
		 mAccountRelative.setOnClickListener(new View.OnClickListener() {

			 public void onClick(View v) {

				 // Only the saved names and email are passed on, and "zip" is always sent empty.
				 SharedPreferences mPreferenceSetting = getActivity().getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);

				 if (mPreferenceSetting != null) {

					 String mFirstName = mPreferenceSetting.getString("firstname", "");
					 String mLastName = mPreferenceSetting.getString("lastname", "");
					 String mEmail = mPreferenceSetting.getString("email", "");


					 AccountEditFrag accountEditFrag = new AccountEditFrag();

					 Bundle arguments = new Bundle();
					 arguments.putString("first_name",mFirstName);
					 arguments.putString("last_name",mLastName);
					 arguments.putString("zip","");
					 arguments.putString("email",mEmail);


					 accountEditFrag.setArguments(arguments);

					 FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					 transaction.addToBackStack(null);
					 transaction.replace(R.id.linear1, accountEditFrag).commit();



				 }
			 }
		 });

		 RelativeLayout mPaymentRelative = (RelativeLayout) mView.findViewById(R.id.setting_payment_layout);
		 mPaymentRelative.setOnClickListener(new View.OnClickListener() {

			 public void onClick(View v) {

				 // With no "key" extra SettingFragGroup shows the payment page.
				 startActivity (new Intent(getActivity(), SettingFragGroup.class));

			 }
		 });



		 RelativeLayout mFeedBackRelative = (RelativeLayout) mView.findViewById(R.id.setting_feedback_layout);
		 mFeedBackRelative.setOnClickListener(new View.OnClickListener() {

			 public void onClick(View v) {

				 Intent intent = new Intent (getActivity(), FeedBackFrag.class);
				 startActivity (intent);

			 }
		 });

		 RelativeLayout mLegalRelative = (RelativeLayout) mView.findViewById(R.id.setting_legal_layout);
		 mLegalRelative.setOnClickListener(new View.OnClickListener() {

			 public void onClick(View v) {

				 LegalFrag legal = new LegalFrag();
				 FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				 transaction.addToBackStack(null);
				 transaction.replace(R.id.linear1, legal).commit();



			 }
		 });
		 RelativeLayout mTourRelative = (RelativeLayout) mView.findViewById(R.id.setting_tour_layout);
		 mTourRelative.setOnClickListener(new View.OnClickListener() {

			 public void onClick(View v) {

				 startActivity(new Intent(getActivity(), MyElaneTour.class));

			 }
		 });
		 RelativeLayout mLinkedAccRelative = (RelativeLayout) mView.findViewById(R.id.setting_linked_account_layout);
		 mLinkedAccRelative.setOnClickListener(new View.OnClickListener() {

			 public void onClick(View v) {

				 Intent i = new Intent(getActivity(),SettingFragGroup.class);
				 // This key makes SettingFragGroup show linked accounts instead of payment.
				 i.putExtra("key","LINK_FRAG");
				 startActivity(i);

			 }
		 });


		 ImageButton mLogoutBtn = (ImageButton) mView.findViewById(R.id.setting_logoutBtn);
		 mLogoutBtn.setOnClickListener(new View.OnClickListener() {

			 public void onClick(View v) {

				 // Above zero the user must confirm first; zero or less logs out directly.
				 if(Config.active_count > 0) {
					 showWarningAlertForActive();
				 } else {
					 logoutFromApp();
				 }
			 }
		 });


		 return  mView;
	 }

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView mSettingTxt = (TextView) view.findViewById(R.id.titleText);
		mSettingTxt.setText(R.string.setting_title);

		mainActivity = (MainActivity)getActivity();

		// Only warns; the screen still loads while offline.
		if(!AndroidUtils.isOnline(getActivity())) {
			AlertDialog alertDialog = AndroidUtils.getNetUnvailableAlert(getActivity());
			alertDialog.show();

		}

		// The first view creation only clears Config.FirstTimeCheck and never opens the account
		// screen. On later creations a set Config.USER_CHECK is cleared and opens AccountFrag
		// once.
		if (Config.FirstTimeCheck){
			Config.FirstTimeCheck = false;
		} else {
			if(Config.USER_CHECK){
				Config.USER_CHECK = false;

				AccountFrag accountfrag = new AccountFrag();
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
				transaction.replace(R.id.linear1, accountfrag).commit();
			}
		}
	}

	/**
	 * Empties the shared cart collections in Config, then blanks the saved username and password
	 * and clears "isLogged" and "fb_check".
	 */
	private void clearCartOnLoggout(){
		 // Clear all cart datas before exit and basic checking.

		if (Config.All_DATA != null) {
			Config.All_DATA.clear();
		}

		if (Config.All_Notes != null) {
			Config.All_Notes.clear();
		}

		if (Config.All_Checks != null) {
			Config.All_Checks.clear();
		}

		SharedPreferences mPreferenceSetting =getActivity().getSharedPreferences("ElanePreference",Context.MODE_PRIVATE);
		SharedPreferences.Editor mSetter = mPreferenceSetting.edit();
		mSetter.putString("username","");
		mSetter.putString("password","");
		mSetter.putBoolean("isLogged",false);
		mSetter.putBoolean("fb_check",false);

		// commit writes synchronously, so the cleared login state is stored before the login
		// screen starts.
		mSetter.commit();
	}

	 private void showWarningAlertForActive() {

		 AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		 dialog.setTitle(getResources().getString(R.string.warning));
		 dialog.setMessage(getResources().getString(R.string.loggout_warning));
		 dialog.setPositiveButton(getResources().getString(R.string.Proceed),new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {

				 // Location updates stop only when location service is enabled, and before the
				 // logout request rather than after its reply.
				 if (LocationUtils.isLocationServiceEnabled(getActivity())) {
					 CurrentLocation.getInstance(getActivity()).stopPeriodicUpdates("SettingFrag");
				 }
				 logoutFromApp();
			 }
		 });

		 dialog.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
		 {
			 @Override
			 public void onClick(DialogInterface dialog, int id)
			 {
				 dialog.dismiss();
			 }
		 });
		 dialog.show();
	 }

	/**
	 * Acts only on a "success" replyCode; any other reply leaves the user logged in with nothing
	 * shown. optString gives "" for a missing code, and a body that fails to parse lands in the
	 * catch.
	 */
	private void logoutFromApp() {

		mainActivity.getHttpService().logoutConsumer(new HttpResponseCallback() {
			@Override
			public void onCompleteHttpResponse(String jsonResponse, String requestUrl) {

				JSONObject responseObj;
				String replyCode;

				try {
					responseObj = new JSONObject(jsonResponse);
					replyCode = responseObj.optString("replyCode");

					if (replyCode.equals("success")) {

						clearCartOnLoggout();

						// Stopped only when the service's static flag reports it running.
						if (ImmortalService.isService) {
							getActivity().stopService(new Intent(getActivity(), ImmortalService.class));
						}

						FragmentManager fm = getFragmentManager();
						// popBackStack is asynchronous, so the entry count stays fixed during the
						// loop and one pop is queued per entry.
						for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
							fm.popBackStack();
						}

						Intent i = new Intent(getActivity(), MyElaneLogin.class);
						ComponentName cn = i.getComponent();
						// The restart intent clears the task and makes the login activity its
						// root, so back cannot return to logged-in screens; finish also closes the
						// host.
						Intent restartIntent = IntentCompat.makeRestartActivityTask(cn);
						startActivity(restartIntent);
						getActivity().finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});
	}
}
