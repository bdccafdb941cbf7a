/*
 * Shows the user's favorite orders and merchants as two swipeable pages, kept in step with a
 * two-button radio bar. When the view is created, and again on every resume, it asks the
 * activity's HTTP service for the favorites and passes itself as the callback.
 * onCompleteHttpResponse parses the reply into two lists of string rows. updateViews then hands
 * each list to whichever child page exists at that moment, found through the child fragment
 * manager because the pager's pages are child fragments.
 */
package com.velbelor.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velbelor.MainActivity;
import com.velbelor.R;
import com.velbelor.interfaces.HttpResponseCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class frgFavorites extends Fragment implements HttpResponseCallback {

    RadioGroup fvrtBarRG;
    ViewPager favoritePager;
    Favorites_Pager favoritesPagerAdapter;

    /**
     * Rows built from the reply's "orders" array, one list of strings per order, in the order id,
     * type, decoded logo, itemName, moreItem, street_address, totalItems; frgFavouritersOrders
     * reads them by these indexes.
     */
    ArrayList<ArrayList<String>> orderData;
    /**
     * Rows built from the "merchants" array: id, decoded logo, street_address, city, merchant_id,
     * bussiness_name; frgFavouritesMerchant reads these indexes, e.g. index 4 as the id it sends
     * to MerchantDetails.
     */
    ArrayList<ArrayList<String>> merchantData;
    MainActivity mainActivity;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_favorites, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast ties this fragment to MainActivity, whose HTTP service doAPICall uses.
        mainActivity = (MainActivity) getActivity();

        ((TextView) view.findViewById(R.id.titleText)).setText(R.string.fav_title);

        initViews(getView());

        // Built on the child fragment manager so the pages become child fragments that updateViews
        // can find; the count of 2 matches the two cases in getItem.
        favoritesPagerAdapter = new Favorites_Pager(getChildFragmentManager(), 2);
        favoritePager.setAdapter(favoritesPagerAdapter);
        // Checking the orders button fires the group listener, which moves the pager to page 0
        // before the first request goes out.
        fvrtBarRG.check(R.id.fvrtOrdersListRB);
        doAPICall();

    }

    private void doAPICall() {
        mainActivity.getHttpService().getUserFavorites(this);
    }


    private void initViews(View rootView) {
        favoritePager = (ViewPager) rootView.findViewById(R.id.favoritePager);
        fvrtBarRG = (RadioGroup) rootView.findViewById(R.id.fvrtBarRG);
        // The pager listener and the radio listener drive each other: swiping checks the matching
        // button, and checking a button moves the pager, so both end on the same tab.
        favoritePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        fvrtBarRG.check(R.id.fvrtOrdersListRB);
                        break;
                    case 1:
                        fvrtBarRG.check(R.id.fvrtMerchantRB);
                        break;
                    default:
                        fvrtBarRG.check(R.id.fvrtOrdersListRB);
                        break;
                }
            }
        });

        fvrtBarRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int tab_id) {
                // Any id other than the two buttons falls back to page 0.
                switch (tab_id) {
                    case R.id.fvrtOrdersListRB:
                        favoritePager.setCurrentItem(0);
                        break;
                    case R.id.fvrtMerchantRB:
                        favoritePager.setCurrentItem(1);
                        break;
                    default:
                        favoritePager.setCurrentItem(0);
                        break;
                }
            }
        });
    }

    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {

        try {
            // A null response is ignored and leaves the lists and pages as they were.
            if (response != null) {
                JSONObject result = new JSONObject(response);
                String status = result.optString("replyCode");

                // optString yields an empty string when replyCode is absent, so a reply without it
                // counts as a failure; e.g. {"replyCode":"fail"} returns here without touching the
                // lists.
                if (!status.equals("success")) {

                    return;
                }

                JSONObject jsonObject = new JSONObject(response);
                // Both fields are required; a missing one aborts the update
                jsonObject.getString("replyCode");
                jsonObject.getString("replyMsg");

                // A missing "orders" or "merchants" array, or a missing key in any row, throws
                // JSONException, so updateViews is skipped and the pages keep their previous data.
                JSONArray jArray = jsonObject.getJSONArray("orders");

                orderData = new ArrayList<ArrayList<String>>();

                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jobj = jArray.getJSONObject(i);
                    ArrayList<String> element = new ArrayList<String>();

                    element.add(jobj.getString("id"));
                    element.add(jobj.getString("type"));

                    try {
                        // The logo is URL-decoded, so "%20" or "+" becomes a space; if the
                        // encoding is unsupported, the placeholder "error" is stored so the later
                        // fields keep their indexes.
                        element.add(URLDecoder.decode(jobj.getString("logo"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        element.add("error");
                    }

                    element.add(jobj.getString("itemName"));
                    element.add(jobj.getString("moreItem"));
                    element.add(jobj.getString("street_address"));
                    element.add(jobj.getString("totalItems"));
                    orderData.add(element);


                }
                JSONArray mArray = jsonObject.getJSONArray("merchants");

                merchantData = new ArrayList<ArrayList<String>>();
                for (int i = 0; i < mArray.length(); i++) {

                    JSONObject jobj = mArray.getJSONObject(i);
                    ArrayList<String> element = new ArrayList<String>();

                    element.add(jobj.getString("id"));

                    try {
                        element.add(URLDecoder.decode(jobj.getString("logo"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        element.add("error");
                    }


                    element.add(jobj.getString("street_address"));
                    element.add(jobj.getString("city"));
                    element.add(jobj.getString("merchant_id"));
                    element.add(jobj.getString("bussiness_name"));

                    merchantData.add(element);

                }

                // Reached only after both arrays parsed, so both pages are updated from the same
                // reply.
                updateViews();
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }


    }

    /**
     * Pushes both lists into whichever child pages exist now. getFragments may hold null entries,
     * which instanceof skips. A page created later starts empty until the next reply, and an
     * answer that comes after the tab was left has no pages to fill.
     */
    private void updateViews() {
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        if (fragments != null) {
            for (Fragment childFragment : fragments) {
                if (childFragment instanceof frgFavouritesMerchant) {
                    ((frgFavouritesMerchant) childFragment).updateList(merchantData);
                }
                if (childFragment instanceof frgFavouritersOrders) {
                    ((frgFavouritersOrders) childFragment).updateList(orderData);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the request each time the fragment returns to the foreground, so the lists are
        // refetched after coming back from another screen.
        doAPICall();
    }


    /**
     * Creates a fresh page for position 0 (orders) or 1 (merchants); getItem returns null for any
     * other position, which getCount's value of 2 keeps from being requested.
     */
    public class Favorites_Pager extends FragmentStatePagerAdapter {

        // Declare the number of ViewPager pages
        int mNumOfTabs;

        FragmentManager mFragmentManager;

        Favorites_Pager(FragmentManager fm, int NumOfTabs) {

            super(fm);
            mFragmentManager = fm;
            this.mNumOfTabs = NumOfTabs;


        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {

                case 0:
                    fragment = new frgFavouritersOrders();

                    break;

                case 1:
                    fragment = new frgFavouritesMerchant();
                    break;

            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }

    }

}
