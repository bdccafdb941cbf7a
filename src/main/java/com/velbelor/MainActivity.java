package com.velbelor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.velbelor.fragments.frgFavorites;
import com.velbelor.fragments.frgMerchant_Near;
import com.velbelor.fragments.frgOffers;
import com.velbelor.fragments.frgOrders;
import com.velbelor.httputils.HttpServiceElane;

/**
 * The home screen. The tab row at the bottom swaps the tab fragments in R.id.main_container:
 * 0 merchants near you, 1 orders, 2 offers, 3 favourites, 4 settings. The int extra "tab_num"
 * picks the opening tab. The tab fragments share this activity's HttpServiceElane.
 */
public class MainActivity extends AppCompatActivity {

	private static final String TAG = "MainActivity";

	// The sender id GCMIntentService passes to its super constructor.
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	// Tab views by tab number.
	private static final int[] TAB_IDS = {R.id.tab_near, R.id.tab_orders, R.id.tab_offers,
			R.id.tab_favorites, R.id.tab_settings};
	private static final int TAB_SETTINGS = 4;

	private HttpServiceElane httpService;
	private int mCurrentTab = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		httpService = new HttpServiceElane(this);

		for (int i = 0; i < TAB_IDS.length; i++) {
			final int tab = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTab(tab);
				}
			});
		}

		if (savedInstanceState == null) {
			showTab(getIntent().getIntExtra("tab_num", 0));
		} else {
			// The fragment manager restores the tab fragment itself.
			mCurrentTab = savedInstanceState.getInt("tab_num", 0);
			markTab(mCurrentTab);
		}

		// Signed in from here on: register for push once. The id reaches GCMIntentService.onRegistered,
		// which hands it to the server.
		if (GCMRegistrar.getRegistrationId(this).equals("")) {
			GCMRegistrar.register(this, SENDER_ID);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab_num", mCurrentTab);
	}

	public HttpServiceElane getHttpService() {
		return httpService;
	}

	/**
	 * Shows the tab's fragment afresh, so tapping the current tab returns it to its first page.
	 * An unknown tab number shows the first tab.
	 */
	private void showTab(int tab) {
		if (tab < 0 || tab >= TAB_IDS.length) {
			tab = 0;
		}
		Log.d(TAG, "showTab " + tab);

		Fragment fragment;
		switch (tab) {
			case 1:
				fragment = new frgOrders();
				break;
			case 2:
				fragment = new frgOffers();
				break;
			case 3:
				fragment = new frgFavorites();
				break;
			case TAB_SETTINGS:
				fragment = new SettingFrag();
				break;
			default:
				fragment = new frgMerchant_Near();
				break;
		}

		mCurrentTab = tab;
		getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
		markTab(tab);
	}

	private void markTab(int tab) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == tab);
		}
	}

	@Override
	public void onBackPressed() {
		// The settings pages open in child managers with a back stack, so back closes the page on
		// top before it leaves the activity.
		if (!popChildPage(getSupportFragmentManager())) {
			super.onBackPressed();
		}
	}

	private boolean popChildPage(FragmentManager fm) {
		for (Fragment fragment : fm.getFragments()) {
			if (fragment != null && fragment.isAdded()) {
				FragmentManager childFm = fragment.getChildFragmentManager();
				if (popChildPage(childFm)) {
					return true;
				}
				if (childFm.getBackStackEntryCount() > 0) {
					childFm.popBackStack();
					return true;
				}
			}
		}
		return false;
	}
}
