/*
 * Lists the favorite orders that frgFavorites hands in through updateList, and shows an
 * empty-state layout instead of the list when there are none. Each row shows a Picasso-loaded logo
 * plus item name, more-items text and address, read from fixed indexes in a list of strings.
 * Tapping a row opens the saved, active or recent order screen, depending on the row's type. The
 * adapter reads the orderData field directly, so replacing that field and calling
 * notifyDataSetChanged is how new data reaches the list.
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

import com.velbelor.OrderActive;
import com.velbelor.OrderRecent;
import com.velbelor.OrderSaved;
import com.velbelor.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class frgFavouritersOrders extends Fragment {

    ListView mList;
    Context ctx;
    EfficientAdapter adapter;
    /**
     * Starts empty, so getCount is 0 before the first reply; each row holds id, type, logo,
     * itemName, moreItem, street_address and totalItems at indexes 0 to 6.
     */
    private ArrayList<ArrayList<String>> orderData = new ArrayList<ArrayList<String>>();
    View favorites_include_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_favorite_orders, container, false);


    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        ctx = getActivity();
        favorites_include_layout = view.findViewById(R.id.favorites_include_layout);

        mList = (ListView) getView().findViewById(R.id.list);

        mList.setDivider(this.getResources().getDrawable(R.drawable.fav_box_sep_line));

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, final int pos, long arg3) {
                final Intent intObj;

                // Only the types "save", "active" and "recent" open a screen; any other type
                // ignores the tap. The order id at index 0 is passed as the "id" extra ("order_id" for
                // OrderRecent, which reads that key).
                if (orderData.size() > 0) {
                    if (orderData.get(pos).get(1).equals("save")) {

                        intObj = new Intent(getActivity(), OrderSaved.class);
                        intObj.putExtra("id", orderData.get(pos).get(0));

                        startActivity(intObj);
                    } else if (orderData.get(pos).get(1).equals("active")) {

                        intObj = new Intent(getActivity(), OrderActive.class);
                        intObj.putExtra("id", orderData.get(pos).get(0));

                        startActivity(intObj);
                    } else if (orderData.get(pos).get(1).equals("recent")) {

                        intObj = new Intent(getActivity(), OrderRecent.class);
                        intObj.putExtra("order_id", orderData.get(pos).get(0));

                        startActivity(intObj);
                    }
                }
            }
        });
        adapter = new EfficientAdapter(getActivity());
        mList.setAdapter(adapter);

    }

    /**
     * Called by frgFavorites; it replaces the list rather than copying it, and it uses mList and
     * the empty-state view without a check, so onViewCreated must already have run.
     */
    void updateList(ArrayList<ArrayList<String>> data) {
        orderData = data;
        // adapter is null until onViewCreated creates it.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // For example, an empty list hides the ListView and shows the empty-state layout, while
        // one or more rows do the reverse.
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
            return orderData.size();
        }

        @Override
        public Object getItem(int pos) {
            // Returns the position itself rather than the row; the click handler and getView index
            // orderData directly.
            return pos;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (orderData.size() > 0) {

                // A new row is inflated on every call and convertView is not reused, so each row
                // gets its own holder.
                convertView = inflater.inflate(R.layout.fav_order_list_row, null);

                ViewHolder holder = new ViewHolder();
                holder.logo = (ImageView) convertView.findViewById(R.id.img);

                holder.txtItem = (TextView) convertView.findViewById(R.id.itemname);
                holder.txtQty = (TextView) convertView.findViewById(R.id.itemqty);
                holder.txtAddress = (TextView) convertView.findViewById(R.id.address);
                holder.imageLoader = (ProgressBar) convertView.findViewById(R.id.imageLoader);
                convertView.setTag(holder);
                // The logo view is tagged with its URL; the progress bar shows until Picasso
                // reports success and stays visible if the load fails.
                holder.logo.setTag(orderData.get(position).get(2));
                holder.imageLoader.setVisibility(View.VISIBLE);
                Picasso.with(getActivity())
                        .load(orderData.get(position).get(2))
                        .into(holder.logo, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.imageLoader.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError() {

                            }
                        });

                // Index 3 is itemName, 4 is moreItem and 5 is street_address; index 6 (totalItems)
                // is compared as text.
                holder.txtItem.setText(orderData.get(position).get(3));
                holder.txtQty.setText(orderData.get(position).get(4));
                holder.txtAddress.setText(orderData.get(position).get(5));
                // A single item needs no "more items" line
                if (orderData.get(position).get(6).equalsIgnoreCase("1")) {
                    holder.txtQty.setVisibility(View.GONE);
                } else {
                    holder.txtQty.setVisibility(View.VISIBLE);
                }

            }
            return convertView;
        }
    }

    /**
     * Holds a row's views so the Picasso callback can reach the progress bar; this adapter fills
     * logo, txtItem, txtQty, txtAddress and imageLoader.
     */
    static class ViewHolder {

        ImageView logo;
        TextView txtItem, txtQty, txtBusinessName, txtCity, txtAddress;
        ProgressBar imageLoader;
    }

}
