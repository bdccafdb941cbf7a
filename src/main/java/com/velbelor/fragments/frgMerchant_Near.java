/*
 * Shows merchants near the user on two swipeable pages, a list and a map, that share one result.
 * Each resume sends a request with this fragment as the reply callback. The request uses the saved
 * radius, or the refined query right after a refine search. The reply is parsed into rows of nine
 * strings, kept in mData, and pushed into whichever pages exist. Pages created later get the rows
 * through a child lifecycle callback. A radio group and the pager mirror each other, and the
 * starting page comes from Config.DEFAULT_RESULT_VIEW.
 */
package com.velbelor.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velbelor.Config;
import com.velbelor.MainActivity;
import com.velbelor.R;
import com.velbelor.RefineSearchNew;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.utility.AndroidUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class frgMerchant_Near extends Fragment implements HttpResponseCallback
{

    ViewPager viewPager;
    LinearLayout DataLayout, noDataLayout;
    Merchant_Near_Pager adapter;
    RadioGroup newOrderBarRG;
    TextView tvSearchRadiusTV;
    SharedPreferences mPreferenceSetting;
    ImageButton searchBtn;
    /**
     * Latest parsed result, one row per merchant in the order id, name, decoded logo URL, street
     * address, distance, latitude, longitude, favourite flag, business name. The list and map read
     * these positions by index, so the order must not change. It stays null until the first reply
     * that parses.
     */
    private ArrayList<ArrayList<String>> mData = null;
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("frgMerchant_Near", "onCreateView");
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_new_order, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Log.d("frgMerchant_Near", "onViewCreated");
        mainActivity = (MainActivity) getActivity();
        tvSearchRadiusTV = (TextView) view.findViewById(R.id.searchRadiusTV);

        TextView titleText = (TextView) view.findViewById(R.id.titleText);
        titleText.setText(R.string.merchant_near_you);
        searchBtn = (ImageButton) view.findViewById(R.id.tbRightButton);
        searchBtn.setVisibility(View.VISIBLE);
        searchBtn.setImageResource(R.mipmap.search_icon);
        // The refine screen sets RefineSearchNew.ref_seacrh_post, which this fragment reads on its
        // next onResume to choose the refined request.
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(getActivity(), RefineSearchNew.class);
                startActivity(i);

            }
        });

        noDataLayout = (LinearLayout) view.findViewById(R.id.no_data_layout);
        DataLayout = (LinearLayout) view.findViewById(R.id.data_layout);

        viewPager = (ViewPager) view.findViewById(R.id.pager);
        // Fixed at two pages: position 0 is the list and position 1 is the map, matching the two
        // radio buttons handled in initPagers.
        adapter = new Merchant_Near_Pager(getChildFragmentManager(), 2);
        viewPager.setAdapter(adapter);
        // Runs after setAdapter because ViewPager ignores setCurrentItem while it has no adapter,
        // so the starting page chosen in initPagers would be lost.
        initPagers(view);

        // The pages are made at the pager's first layout, which a quick reply can precede, so a
        // page whose view is made after a result arrived is handed that result.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            // Registered with recursive set to false, so only pages held directly by this child
            // manager report here, not fragments nested inside them.
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (mData != null && f instanceof frgMerchant_Near_List)
                    ((frgMerchant_Near_List) f).updateList(mData);
                if (mData != null && f instanceof frgMerchant_Near_Map)
                    ((frgMerchant_Near_Map) f).UpdateMap(mData);
            }
        }, false);
    }

    private void initPagers(View view)
    {
        newOrderBarRG = (RadioGroup) view.findViewById(R.id.newOrderBarRG);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        newOrderBarRG.check(R.id.merchantListRB);
                        break;

                    case 1:
                        newOrderBarRG.check(R.id.merchantMapRB);
                        break;
                    default:
                        newOrderBarRG.check(R.id.merchantListRB);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The two listeners call each other, but the loop stops after one round because checking
        // the already checked button or selecting the current page fires nothing further.
        newOrderBarRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.merchantListRB:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.merchantMapRB:
                        viewPager.setCurrentItem(1);
                        break;
                    default:
                        viewPager.setCurrentItem(0);
                        break;
                }
            }
        });

        // Any value other than "list" opens the map page and rewrites the config to "map", so
        // later reads see only the two known values.
        if (Config.DEFAULT_RESULT_VIEW.equals("list")) {
            viewPager.setCurrentItem(0);
            Config.DEFAULT_RESULT_VIEW = "list";
        } else {
            viewPager.setCurrentItem(1);
            Config.DEFAULT_RESULT_VIEW = "map";
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("frgMerchant_Near", "onResume");
        if (mPreferenceSetting == null)
            mPreferenceSetting = getActivity().getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);

        // When DEFAULT_DISTANCE matches this value, ignoring case, the label says km. Otherwise
        // the config string itself is shown as the unit, e.g. radius "20" gives "Result within 20
        // " plus that string.
        if (Config.DEFAULT_DISTANCE.equalsIgnoreCase("kimi")) {
            tvSearchRadiusTV.setText("Result within " + mPreferenceSetting.getString("radius", "20") + " km ");
        } else tvSearchRadiusTV.setText("Result within " + mPreferenceSetting.getString("radius", "20") + " " + Config.DEFAULT_DISTANCE);

        // Read as a string and passed to the request unchanged. "20" is used when no radius has
        // been saved.
        String radius =  mPreferenceSetting.getString("radius", "20");

        // The alert only informs the user; the request below is still sent while offline.
        if (!AndroidUtils.isOnline(getActivity())) {
            AlertDialog dialog = AndroidUtils.getNetUnvailableAlert(getActivity());
            dialog.show();
        }

        // The flag is cleared in onPause, so only the first resume after a refine search uses the
        // refined query. Every other resume falls back to the radius search.
        if (RefineSearchNew.ref_seacrh_post) {
            mainActivity.getHttpService().getNearbyMerchants_Refine(this);
        }
        else {
            Log.d("frgMerchantNear", "Lat = " + CurrentLocation.latitude + "; Long = " + CurrentLocation.longitude);
            mainActivity.getHttpService().getNearbyMerchants(this, radius);
        }
    }

    /**
     * The map stores the data and draws it once its GoogleMap exists. The list receives it
     * whenever it is attached. An answer that comes after the tab was left has no pages to fill.
     */
    private void updateViews ()
    {
        // A reply can land after this fragment was detached; returning here keeps the child
        // fragment manager from being used then.
        if (!isAdded())
            return;
        FragmentManager fragmentManager = getChildFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();

        // Older support libraries can return null here before any child fragment was added.
        if (fragments != null)
        {
            for (Fragment fragment : fragments) {
                if (fragment instanceof frgMerchant_Near_List)
                    ((frgMerchant_Near_List) fragment).updateList(mData);

                if (fragment instanceof frgMerchant_Near_Map) {
                    ((frgMerchant_Near_Map) fragment).UpdateMap(mData);
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Resetting here makes the refined search apply to a single visit of this screen.
        RefineSearchNew.ref_seacrh_post = false;
    }


    /**
     * FragmentStatePagerAdapter creates pages through getItem only when the pager needs them and
     * may destroy and recreate them later. That is why results are pushed both when they arrive
     * and whenever a page's view is created.
     */
    public class Merchant_Near_Pager extends FragmentStatePagerAdapter {
        int mNumOfTabs;
        FragmentManager mFragmentManager;

        Merchant_Near_Pager(FragmentManager fm, int NumOfTabs) {
            super(fm);
            this.mFragmentManager = fm;
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 0:
                    fragment = new frgMerchant_Near_List();
                    break;
                case 1:
                    fragment = new frgMerchant_Near_Map();
                    break;
                // getCount returns the two tabs set at construction, so only positions 0 and 1
                // reach this switch.
                default:
                    fragment = null;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
    }

    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        Log.d("frgMerchant_Near", "got response: " + response);
        // A null response changes nothing, so the pages keep whatever they last showed.
        if (response != null) {
            try {
                JSONObject jObject = new JSONObject(response);
                // Rows are collected in this local list and assigned to mData only after every
                // merchant parsed. A missing field halfway through discards all the partial rows.
                ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
                JSONArray jMerArray = jObject.getJSONArray("merchants");

                for (int i = 0; i < jMerArray.length(); i++) {
                    ArrayList<String> items = new ArrayList<String>();
                    JSONObject jsonObject = jMerArray.getJSONObject(i);
                    items.add(jsonObject.getString("id"));
                    items.add(jsonObject.getString("name"));
                    try {
                        // The logo URL comes URL-encoded and is decoded before Picasso loads it.
                        // On an encoding error the placeholder "Null" keeps the row at nine
                        // entries, so positions 3 to 8 stay aligned.
                        items.add(URLDecoder.decode(jsonObject.getString("logo"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        items.add("Null");
                        e.printStackTrace();
                    }
                    items.add(jsonObject.getString("street_address"));
                    items.add(jsonObject.getString("distance"));
                    items.add(jsonObject.getString("lat"));
                    items.add(jsonObject.getString("long"));
                    // Kept as the raw string; the list shows a gray star only when it equals "0".
                    items.add(jsonObject.getString("isFav"));
                    items.add(jsonObject.getString("bussiness_name"));
                    data.add(items);
                }
                // For example, a reply with two merchants leaves mData with two rows of nine
                // strings each, replacing any earlier result.
                mData = data;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // If the body is not valid JSON, or lacks the merchants or a field of a row, mData keeps
            // its previous value, so the last result is pushed again. On a first load it stays null
            // and nothing updates.
            if (mData != null) {
                updateViews();
                Log.d("frgMerchant_Near", "Updating views");
            }
        }
    }

}
