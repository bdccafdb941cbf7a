/*
 * Shows the user's active orders in a list fetched through the host activity's HTTP service,
 * fetching again on each resume and on each matching broadcast received while resumed. The inner
 * adapter reads the shared list_order field. onCompleteHttpResponse replaces that field with
 * parsed rows, notifies the adapter, then shows either the list or the empty-state panel. Parser
 * and adapter must agree on the fixed index of every string in a row. Tapping a row starts
 * OrderActive with that row's id.
 */
package com.velbelor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.velbelor.OrderActive;
import com.velbelor.R;
import com.velbelor.interfaces.HttpResponseCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class frgOrderActive extends Fragment implements HttpResponseCallback {

    /**
     * Each broadcast requests the active orders again. The receiver is registered only between
     * onResume and onPause.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing the fragment as the callback routes the result to onCompleteHttpResponse,
            // which rebuilds the whole list.
            mainActivity.getHttpService().getActiveOrders(frgOrderActive.this);
        }
    };
    /**
     * Empty-state panel holding txtNoData. It is shown instead of mList whenever there are no rows
     * or parsing fails.
     */
    RelativeLayout rel2;
    MainActivity mainActivity;
    ListView mList;
    TextView txtNoData;
    /**
     * Each inner list holds, by index: 0 id, 1 merchantName, 2 street_address, 3 place_time, 4
     * date, 5 itemQty, 6 arrive_time, 7 order_state, 8 isPayment. Null until the first successful
     * response, which the adapter treats as zero rows.
     */
    private ArrayList<ArrayList<String>> list_order;
    EfficientAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.mainactivity_saved, container, false);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mainActivity = (MainActivity) getActivity();
        mList = (ListView) view.findViewById(R.id.lvActiveOrders);
        txtNoData = (TextView) view.findViewById(R.id.txt_nodata);
        rel2 = (RelativeLayout) view.findViewById(R.id.relative2);

        adapter = new EfficientAdapter(getActivity());
        mList.setAdapter(adapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                Intent intent = new Intent(getActivity(), OrderActive.class);
                // pos indexes list_order directly, which holds because each adapter row maps
                // one-to-one to a list_order entry.
                intent.putExtra("id", list_order.get(pos).get(0));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fetch runs before the receiver is registered, so each return to the screen reloads
        // the orders even if no broadcast arrives.
        mainActivity.getHttpService().getActiveOrders(this);


        // Failures while registering are only printed, so the screen still works without broadcast
        // refreshes.
        try {
            mainActivity.registerReceiver(updateReceiver,
                    new IntentFilter("MyElane_needUpdateETA"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Pairs with the registration in onResume so broadcasts are not handled while paused;
            // if registration had failed, the resulting IllegalArgumentException is caught and
            // printed.
            mainActivity.unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches row child views so recycled rows skip findViewById; this adapter fills only the
     * merchant, address, time, date, quantity and warning-icon fields.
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

    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        // A null response is ignored, leaving the screen exactly as it was.
        if (response != null) {

            try {
                JSONObject jObj = new JSONObject(response);
                // A missing replyCode throws JSONException and ends in the catch below; any other
                // code shows the empty panel.
                if (jObj.getString("replyCode").equals("success")) {

                    JSONArray jOrders = jObj.getJSONArray("orders");
                    // A fresh list replaces the old one, so repeated refreshes never duplicate
                    // rows.
                    list_order = new ArrayList<>();
                    for (int i = 0; i < jOrders.length(); i++) {
                        // Any missing key throws out of the loop; list_order then points to the
                        // partly built list, but the adapter is not notified and the list is
                        // hidden.
                        JSONObject jActiveObj = jOrders.getJSONObject(i);
                        ArrayList<String> element = new ArrayList<>();
                        element.add(jActiveObj.getString("id"));
                        element.add(jActiveObj.getString("merchantName"));
                        element.add(jActiveObj.getString("street_address"));
                        element.add(jActiveObj.getString("place_time"));
                        element.add(jActiveObj.getString("date"));
                        element.add(jActiveObj.getString("itemQty"));
                        element.add(jActiveObj.getString("arrive_time"));

                        element.add(jActiveObj.getString("order_state"));
                        element.add(jActiveObj.getString("isPayment"));

                        Log.e("active data--------", element.get(0) + "===" + element.get(1) + "==" + element.get(2));

                        list_order.add(element);

                    }

                    // Notify first so the list already holds the new rows when it becomes visible.
                    adapter.notifyDataSetChanged();
                    if (list_order.size() > 0) {
                        rel2.setVisibility(View.GONE);
                        mList.setVisibility(View.VISIBLE);
                    } else {
                        rel2.setVisibility(View.VISIBLE);
                        txtNoData.setText(R.string.no_active_order);
                        mList.setVisibility(View.GONE);
                    }

                } else {
                    rel2.setVisibility(View.VISIBLE);
                    txtNoData.setText(R.string.no_active_order);
                    mList.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Unlike the other empty cases, txtNoData keeps whatever text it last had.
                rel2.setVisibility(View.VISIBLE);
                mList.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the outer list_order on each call, so replacing that field plus notifyDataSetChanged
     * is enough to refresh the rows.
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
            // Returns the position itself, not row data; callers go to list_order directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Inflating with a null parent means the row root's XML layout params are not
                // applied.
                convertView = inflater.inflate(
                        R.layout.active_list_row_n, null);
                holder = new ViewHolder();
                holder.txtMerchant = (TextView) convertView
                        .findViewById(R.id.merchant);
                holder.txtAddress = (TextView) convertView
                        .findViewById(R.id.address);
                holder.place_time = (TextView) convertView
                        .findViewById(R.id.order_time);
                holder.txtDate = (TextView) convertView
                        .findViewById(R.id.date);

                holder.warningIcon = (ImageView) convertView
                        .findViewById(R.id.warning_icon);

                holder.txtQty = (TextView) convertView.findViewById(R.id.item);
                holder.arrive_time = (TextView) convertView
                        .findViewById(R.id.arrive_time);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.txtMerchant.setText(list_order.get(position).get(1));
            holder.txtAddress.setText(list_order.get(position).get(2));
            holder.txtDate.setText(list_order.get(position).get(4));
            // itemQty must parse as an int or NumberFormatException is thrown; "3" gives "3
            // items", while "1" and "0" both give the singular form, e.g. "0 item".
            if (Integer.parseInt(list_order.get(position).get(5)) > 1)
                holder.txtQty
                        .setText(
                                list_order.get(position).get(5) + " items");
            else
                holder.txtQty
                        .setText(
                                list_order.get(position).get(5) + " item");

            // order_state "new" (any case) shows the start time; every other state shows the
            // placed time.
            if (list_order.get(position).get(7).equalsIgnoreCase("new")) {
                holder.place_time.setText(getString(R.string.order_start_in) + " "
                        + list_order.get(position).get(3));

                // Warn about new orders that are not paid yet
                if (list_order.get(position).get(8).equalsIgnoreCase("0"))
                    holder.warningIcon.setVisibility(View.VISIBLE);
                else
                    holder.warningIcon.setVisibility(View.INVISIBLE);

            } else {
                holder.place_time.setText("Placed in "
                        + list_order.get(position).get(3));
                holder.warningIcon.setVisibility(View.INVISIBLE);
            }


            // Index 6 is arrive_time, appended to the fixed English prefix.
            holder.arrive_time.setText("Arrival in " + list_order.get(position).get(6));

            return convertView;
        }

    }

}
