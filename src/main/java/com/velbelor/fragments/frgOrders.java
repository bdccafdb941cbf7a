/*
 * Hosts the saved, active and recent order screens as three pages of a ViewPager, kept in step
 * with a RadioGroup of three buttons. Swiping to a page checks the matching button, and checking a
 * button moves the pager to the matching page. The two listeners trigger each other, but the round
 * stops because RadioGroup ignores checking the button already checked and ViewPager reports no
 * selection when set to the page it already shows. On resume, a positive Config.active_count
 * forces the active tab.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velbelor.Config;
import com.velbelor.R;

public class frgOrders extends Fragment {
    RadioGroup allOrdersRG;
    RadioButton savedOrdersListRB, activeOrdersRB, recentOrdersRB;
    ViewPager allordersPager;
    Orders_Pager allOrdersPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_orders_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) view.findViewById(R.id.titleText);
        title.setText(R.string.all_order_title);

        // init views
        initViews(view);

        // The child fragment manager makes the page fragments belong to this fragment; the count 3
        // must match the cases in getItem and the three radio buttons.
        allOrdersPagerAdapter = new Orders_Pager(getChildFragmentManager(), 3);

        allordersPager.setAdapter(allOrdersPagerAdapter);
        allordersPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page order 0 saved, 1 active, 2 recent must match both getItem and the radio
                // mapping below.
                switch (position) {
                    case 0:
                        allOrdersRG.check(R.id.savedOrdersListRB);
                        break;
                    case 1:
                        allOrdersRG.check(R.id.activeOrdersRB);
                        break;
                    case 2:
                        allOrdersRG.check(R.id.recentOrdersRB);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        allOrdersRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Reverse of the page mapping above; an unknown id leaves the pager where it is.
                switch (id) {
                    case R.id.savedOrdersListRB:
                        allordersPager.setCurrentItem(0);
                        break;
                    case R.id.activeOrdersRB:
                        allordersPager.setCurrentItem(1);
                        break;
                    case R.id.recentOrdersRB:
                        allordersPager.setCurrentItem(2);
                        break;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checking the button fires onCheckedChanged, which moves the pager to page 1; with a
        // count of zero, the tab already shown is kept.
        if (Config.active_count > 0) {
            allOrdersRG.check(R.id.activeOrdersRB);
        }
    }

    /**
     * Must run before the listeners are attached in onViewCreated, since they use these fields.
     */
    private void initViews(View rootView) {
        allOrdersRG = (RadioGroup) rootView.findViewById(R.id.allOrdersRG);
        savedOrdersListRB = (RadioButton) rootView.findViewById(R.id.savedOrdersListRB);
        activeOrdersRB = (RadioButton) rootView.findViewById(R.id.activeOrdersRB);
        recentOrdersRB = (RadioButton) rootView.findViewById(R.id.recentOrdersRB);
        allordersPager = (ViewPager) rootView.findViewById(R.id.allordersPager);
    }

    /**
     * FragmentStatePagerAdapter may destroy off-screen pages and later rebuild them through
     * getItem, restoring their saved state.
     */
    public class Orders_Pager extends FragmentStatePagerAdapter {
        FragmentManager mFragmentManager;
        int mNumOfTabs;

        Orders_Pager(FragmentManager fm, int NumOfTabs) {
            super(fm);
            mFragmentManager = fm;
            this.mNumOfTabs = NumOfTabs;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment mFragment;
            switch (position) {
                case 0:
                    mFragment = new frgOrderSaved();
                    break;
                case 1:
                    mFragment = new frgOrderActive();
                    return mFragment;
                case 2:
                    mFragment = new frgOrderRecent();
                    return mFragment;
                default:
                    mFragment = null;
                    break;
            }
            return mFragment;
        }

        @Override
        public int getCount() {
            // Fixed by the constructor argument, 3 here.
            return mNumOfTabs;
        }
    }
}
