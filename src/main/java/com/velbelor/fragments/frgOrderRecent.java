/*
 * Shows the user's recent orders in a list fetched through the host activity's HTTP service. A
 * fetch is issued in onActivityCreated and again in every onResume, so on first display two
 * requests go out; each response fully replaces list_order. Rows are string lists read by the
 * inner adapter by fixed index, with each order's logo loaded asynchronously by Picasso. Tapping a
 * row starts OrderRecent with the row's id under "order_id".
 */
package com.velbelor.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbelor.MainActivity;
import com.velbelor.OrderRecent;
import com.velbelor.R;
import com.velbelor.interfaces.HttpResponseCallback;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class frgOrderRecent extends Fragment implements HttpResponseCallback {
    MainActivity mainActivity;
    ListView mList;
    TextView txtNoData;
    RelativeLayout rel2;

    EfficientAdapter adapter;
    /**
     * Each inner list holds, by index: 0 id, 1 URL-decoded logo, 2 itemQty, 3 street_address, 4
     * date. Null until the first successful response.
     */
    private ArrayList<ArrayList<String>> list_order;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.mainactivity_saved, container, false);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        // getView() is non-null here because onActivityCreated runs after onCreateView has
        // returned the inflated layout.
        mList = (ListView) getView().findViewById(R.id.lvActiveOrders);
        txtNoData = (TextView) getView().findViewById(R.id.txt_nodata);
        rel2 = (RelativeLayout) getView().findViewById(R.id.relative2);
        adapter = new EfficientAdapter(getActivity());
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View v, int pos, long id) {
                Log.d("frgOrderRecent", "onItemClick");
                Intent intent = new Intent(getActivity(),
                        OrderRecent.class);
                // This screen passes the id under "order_id", not the "id" key the active-orders
                // list uses.
                intent.putExtra("order_id", list_order.get(pos).get(0));
                startActivity(intent);
            }
        });

        mainActivity.getHttpService().getRecentOrders(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume; results arrive through onCompleteHttpResponse.
        mainActivity.getHttpService().getRecentOrders(this);
    }

    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        // A null response leaves the current list and panels untouched.
        if (response != null) {

            try {
                JSONObject jObj = new JSONObject(response);
                if (jObj.getString("replyCode").equals("success")) {

                    JSONArray jOrders = jObj.getJSONArray("orders");
                    list_order = new ArrayList<>();
                    for (int i = 0; i < jOrders.length(); i++) {
                        JSONObject jRecentObj = jOrders.getJSONObject(i);
                        ArrayList<String> element = new ArrayList<>();
                        element.add(jRecentObj.getString("id"));
                        try {
                            // Undoes URL encoding, e.g. %2F becomes / and + becomes a space. If
                            // decoding throws, "Error" is stored so the later indices stay
                            // aligned.
                            element.add(URLDecoder.decode(jRecentObj.getString("logo"), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            element.add("Error");
                        }
                        element.add(jRecentObj.getString("itemQty"));
                        element.add(jRecentObj.getString("street_address"));
                        element.add(jRecentObj.getString("date"));
                        Log.e("saved data--------", element.get(0) + "===" + element.get(1) + "==" + element.get(2));

                        // A missing key in any order throws JSONException, which skips the notify
                        // and leads to the error branch below.
                        list_order.add(element);

                    }
                    // Notify before switching visibility so the list holds the new rows once
                    // shown.
                    adapter.notifyDataSetChanged();
                    if (list_order.size() == 0) {
                        rel2.setVisibility(View.VISIBLE);
                        txtNoData.setText(R.string.no_recent_order);
                        mList.setVisibility(View.GONE);
                    } else {
                        rel2.setVisibility(View.GONE);
                        mList.setVisibility(View.VISIBLE);
                    }

                } else {
                    rel2.setVisibility(View.VISIBLE);
                    txtNoData.setText(R.string.no_recent_order);
                    mList.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // On a parse error txtNoData keeps its previous text.
                rel2.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter over the outer list_order; a new list plus notifyDataSetChanged refreshes it.
     */
    class EfficientAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;

        public EfficientAdapter(Context mContext) {
            this.mContext = mContext;
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return (list_order != null) ? list_order.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the row, as in the active-orders adapter.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A null parent means the row root's XML layout params are ignored.
                convertView = inflater.inflate(
                        R.layout.fav_order_list_row, null);
                holder = new ViewHolder();
                holder.logo = (ImageView) convertView.findViewById(R.id.img);
                holder.txtAddress = (TextView) convertView
                        .findViewById(R.id.itemname);
                holder.txtQty = (TextView) convertView
                        .findViewById(R.id.itemqty);
                holder.txtDate = (TextView) convertView
                        .findViewById(R.id.address);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.imageLoader);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Tags the image view with the logo URL of the position it currently shows.
            holder.logo.setTag(list_order.get(position).get(1));
            // Copied to a final local so the asynchronous callback can hide this row's spinner.
            final ProgressBar bar = holder.progressBar;
            bar.setVisibility(View.VISIBLE);
            // The spinner is made visible before each load and hidden only in onSuccess; the empty
            // onError leaves it showing when a load fails.
            Picasso.with(getActivity()).load(list_order.get(position).get(1))
                    .into(holder.logo, new Callback() {
                        @Override
                        public void onSuccess() {
                            bar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError() {

                        }

                    });
            // itemQty must parse as an int; "2" gives "2 items", while "1" or "0" gives the
            // singular "item".
            if (Integer.parseInt(list_order.get(position).get(2)) > 1)
                holder.txtQty
                        .setText(list_order.get(position).get(2) + " items");
            else
                holder.txtQty
                        .setText(list_order.get(position).get(2) + " item");
            // The address goes into the view with id itemname and the date into the view with id
            // address.
            holder.txtAddress.setText(list_order.get(position).get(3));
            holder.txtDate.setText(list_order.get(position).get(4));

            return convertView;
        }

    }

    /**
     * Caches row views for recycling; this adapter fills only logo, address, quantity, date and
     * progressBar.
     */
    static class ViewHolder {
        RelativeLayout order_list_back;
        TextView txtMerchant, txtAddress, place_time, arrive_time, txtDate;
        TextView txtQty;
        ImageView arrow;
        ImageView logo;
        ImageView warningIcon;
        ImageView delete;
        ProgressBar progressBar;
        boolean flag;
    }

    static int y = -1;
}
