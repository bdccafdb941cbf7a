/*
 * Lists the favorite merchants that frgFavorites pushes in through updateList, and switches to an
 * empty-state layout filled with merchant-specific text when the list is empty. Each row shows a
 * Picasso-loaded logo, business name, address and city, read from fixed indexes of a string list.
 * Tapping a row opens MerchantDetails, passing the merchant id as an extra and the location id
 * through a static field on that activity.
 */
package com.velbelor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbelor.MerchantDetails;
import com.velbelor.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class frgFavouritesMerchant extends Fragment {

    ListView mList;
    Context ctx;
    EfficientAdapter adapter;
    /**
     * Starts empty; rows hold id, logo, street_address, city, merchant_id and bussiness_name at
     * indexes 0 to 5.
     */
    private ArrayList<ArrayList<String>> merchantData = new ArrayList<ArrayList<String>>();
    View favorites_include_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_favorite_merchants, container, false);
        return v;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ctx = getActivity();
        favorites_include_layout = view.findViewById(R.id.favorites_include_layout);

        TextView fvrt_msg_txt_first = (TextView) view.findViewById(R.id.fvrt_msg_txt_first);
        TextView fvrt_msg_txt_second = (TextView) view.findViewById(R.id.fvrt_msg_txt_second);

        // The empty-state lines are set here from the no_merchant strings rather than left as laid
        // out.
        fvrt_msg_txt_first.setText(getResources().getString(R.string.no_merchant_first_line));
        fvrt_msg_txt_second.setText(getResources().getString(R.string.no_merchant_second_line));


        mList = (ListView) getView().findViewById(R.id.list);
        mList.setDivider(getResources().getDrawable(R.drawable.fav_box_sep_line));


        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, final int pos, long arg3) {
                final Intent intObj;

                // Index 4 (merchant_id) goes in the "id" extra, while index 0 goes to the static
                // MerchantDetails.location_id. That field is set before startActivity so it is
                // already in place when the screen starts, and it stays shared by later
                // MerchantDetails launches until it is overwritten.
                intObj = new Intent(getActivity(), MerchantDetails.class);
                intObj.putExtra("id", merchantData.get(pos).get(4));
                MerchantDetails.location_id = merchantData.get(pos).get(0);
                startActivity(intObj);

            }
        });

        adapter = new EfficientAdapter(getActivity());
        mList.setAdapter(adapter);
    }

    /**
     * Works the same way as frgFavouritersOrders.updateList: the list is replaced, not copied, and
     * mList and the empty-state view must already exist.
     */
    void updateList(ArrayList<ArrayList<String>> data) {
        merchantData = data;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (data.size() > 0) {
            mList.setVisibility(View.VISIBLE);
            favorites_include_layout.setVisibility(View.GONE);
        } else {
            mList.setVisibility(View.GONE);
            favorites_include_layout.setVisibility(View.VISIBLE);
        }
    }

    class EfficientAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;


        public EfficientAdapter(Context c) {
            mContext = c;
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return merchantData.size();
        }

        @Override
        public Object getItem(int pos) {
            // The position stands in for the item; rows are read from merchantData by index.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (merchantData.size() > 0) {

                // Every call inflates a fresh row without reusing convertView.
                convertView = inflater.inflate(R.layout.fav_merchant_row, null);

                ViewHolder holder = new ViewHolder();
                holder.logo = (ImageView) convertView.findViewById(R.id.img);
                holder.imageLoader = (ProgressBar) convertView.findViewById(R.id.imageLoader);
                holder.txtAddress = (TextView) convertView.findViewById(R.id.address);
                holder.txtBusinessName = (TextView) convertView.findViewById(R.id.business_name);
                holder.txtCity = (TextView) convertView.findViewById(R.id.city);
                convertView.setTag(holder);

                // The logo view is tagged with its URL from index 1; the progress bar hides only
                // when Picasso succeeds.
                holder.logo.setTag(merchantData.get(position).get(1));
                holder.txtBusinessName.setText(merchantData.get(position).get(5));
                Picasso.with(getActivity())
                        .load(merchantData.get(position).get(1))
                        .into(holder.logo, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.imageLoader.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError() {

                            }
                        });

                // Index 2 is the street address and index 3 the city.
                holder.txtAddress.setText(merchantData.get(position).get(2));
                holder.txtCity.setText(merchantData.get(position).get(3));

            }
            return convertView;
        }
    }

    /**
     * Row views kept for the Picasso callback; this adapter fills logo, imageLoader, txtAddress,
     * txtBusinessName and txtCity.
     */
    static class ViewHolder {

        ImageView logo;
        TextView txtItem, txtQty, txtBusinessName, txtCity, txtAddress;
        ProgressBar imageLoader;
    }


}
