/*
 * Shows the user's saved orders in a list, opens one in the OrderSaved activity on tap, and offers
 * a per-row delete button revealed by a long press. Each onResume asks the HTTP service for saved
 * orders with this fragment as the callback. onCompleteHttpResponse parses the reply, replaces
 * list_orders and switches between the list and the empty-state layout. A successful delete reply
 * triggers the same fetch again. list_orders is shared by the adapter and both click listeners,
 * and each order's isPayment value doubles as that row's delete-mode switch.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velbelor.MainActivity;
import com.velbelor.OrderSaved;
import com.velbelor.R;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.models.OrderInfo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class frgOrderSaved extends Fragment implements HttpResponseCallback {

    /**
     * Set in onViewCreated and used by onResume and the delete button, so the host activity must
     * be a MainActivity or the cast throws ClassCastException.
     */
    MainActivity mainActivity;
    /**
     * Empty-state layout, shown in place of the list when there are no orders or the fetch fails.
     */
    RelativeLayout rel2;

    /**
     * Replaced wholesale by the Gson result on each successful fetch; the adapter and listeners
     * read this field on every call, so they always see the current list.
     */
    private List<OrderInfo> list_orders = new ArrayList<OrderInfo>();
    EfficientAdapter adapter;
    ListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mainactivity_saved, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainActivity = (MainActivity)getActivity();

        mList = (ListView) view.findViewById(R.id.lvActiveOrders);
        rel2 = (RelativeLayout) view.findViewById(R.id.relative2);

        // The adapter takes only a context because it reads list_orders straight from the
        // enclosing fragment.
        adapter = new EfficientAdapter(getActivity());
        mList.setAdapter(adapter);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> a_parent, View v, int a_position, long a_id)
            {
                Log.d("_QQ", "onItemClick, pos = " + a_position + " ID = " + list_orders.get(a_position).getId());

                Intent intent = new Intent(getActivity(), OrderSaved.class);
                // The order id travels as a String extra under the key "id", so the receiving
                // activity must read it as a string.
                intent.putExtra("id", Integer.toString(list_orders.get(a_position).getId()));
                startActivity(intent);
            }
        });

        // a long click toggles the row between showing the arrow and the delete button
        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                Log.d("_QQ", "onItemLongClick");

                // Any nonzero value becomes 0 and 0 becomes 1, e.g. 0 → 1 hides the arrow and
                // shows delete. The change lives only in memory and is lost when the next fetch
                // replaces the list.
                if ( list_orders.get(position).getIsPayment() == 0 ) {
                    list_orders.get(position).setIsPayment(1);
                } else {
                    list_orders.get(position).setIsPayment(0);
                }

                adapter.notifyDataSetChanged();

                // Returning true consumes the long press, so the plain click that opens the order
                // does not also fire.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetching on every resume refreshes the list after returning from OrderSaved.
        mainActivity.getHttpService().getSavedOrders(this);
    }

    @Override
    public void onCompleteHttpResponse(String replyText, String callUrl) {

        // A null reply leaves the screen exactly as it was.
        if (replyText != null) {
            String reply = "";
            String replyCode = "";

            // Replies are routed by a substring of the called URL; the two checks are independent
            // and both run.
            if ( callUrl.contains( "order/deleteSavedOrder") ) {
                try {
                    JSONObject jObj = new JSONObject(replyText);
                    replyCode = jObj.getString("replyCode");
                    reply = jObj.getString("replyMsg");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If parsing failed, replyCode is still empty, so no toast is shown and no reload
                // happens.
                if (replyCode.equalsIgnoreCase("success")) {
                    Toast.makeText(getActivity(), reply, Toast.LENGTH_SHORT).show();

                    mainActivity.getHttpService().getSavedOrders(this);
                }
            }

            if ( callUrl.contains( "order/saved" ) ) {
                try {
                    JSONObject jObj = new JSONObject(replyText);
                    if (jObj.getString("replyCode").equals("success")) {
                        JSONArray jSaved = jObj.getJSONArray("orders");

                        list_orders.clear();

                        Type listType = new TypeToken<ArrayList<OrderInfo>>(){}.getType();
                        // Gson maps each element of the "orders" array onto an OrderInfo; an empty
                        // array yields an empty list.
                        list_orders = new Gson().fromJson(jSaved.toString(), listType);

                        adapter.notifyDataSetChanged();

                        // An empty result shows rel2 and hides the list; otherwise the reverse.
                        if( list_orders.size() == 0 ) {
                            rel2.setVisibility(View.VISIBLE);
                            mList.setVisibility(View.GONE);
                        } else {
                            rel2.setVisibility(View.GONE);
                            mList.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // A non-success code shows the empty state but leaves list_orders holding
                        // whatever it held before.
                        rel2.setVisibility(View.VISIBLE);
                        mList.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    rel2.setVisibility(View.VISIBLE);
                    mList.setVisibility(View.GONE);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Child views of one row, cached in the row's tag. flag records whether the row was bound in
     * delete mode.
     */
    static class ViewHolder {
        ImageView logo;
        TextView txtAddress;
        TextView txtQty;
        TextView txtMerchant;
        TextView txtDate;
        ProgressBar progressBar;
        ImageView arrow;
        Button delete;
        boolean flag;
        RelativeLayout order_list_back;
        TextView place_time;
        TextView arrive_time;
        ImageView warningIcon;
    }

    class EfficientAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater inflater;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mContext = context;
            inflater = LayoutInflater.from(mContext);
        }

        /**
         * The number of items in the list is determined by the number of orders
         * in our list.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            // With an empty list this returns 0, so the ListView never asks getView for a row.
            if (list_orders != null)
                return list_orders.size();
            return 0;
        }

        /**
         * Just returning the index is sufficient to get at the data.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return position;
        }

        /**
         * Use the list index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // The empty-list branch returns convertView untouched; getCount keeps it from being
            // reached in normal use.
            if (list_orders.size() > 0) {
                // When convertView is not null, we can reuse it directly, there
                // is no need
                // to re-inflate it. We only inflate a new View when the
                // convertView supplied
                // by ListView is null.
                if (convertView == null) {
                    convertView = inflater.inflate(
                            R.layout.fav_order_list_row, null);

                    // Creates a ViewHolder and store references to the
                    // children views
                    // we want to bind data to.
                    holder = new ViewHolder();

                    holder.logo = (ImageView) convertView
                            .findViewById(R.id.img);
                    holder.txtAddress = (TextView) convertView
                            .findViewById(R.id.itemname);
                    holder.txtQty = (TextView) convertView
                            .findViewById(R.id.itemqty);
                    holder.txtDate = (TextView) convertView
                            .findViewById(R.id.address);
                    holder.progressBar = (ProgressBar) convertView
                            .findViewById(R.id.imageLoader);
                    holder.arrow = (ImageView) convertView
                            .findViewById(R.id.arrow);
                    holder.delete = (Button) convertView.findViewById(R.id.delete);
                    holder.order_list_back = (RelativeLayout) convertView.findViewById(R.id.order_list_back);

                    // Bind the data efficiently with the holder.
                    convertView.setTag(holder);
                } else {
                    // Get the ViewHolder back to get fast access to the
                    // TextViews.
                    holder = (ViewHolder) convertView.getTag();
                }

                // The logo view is tagged with its image URL for the row now bound to it.
                holder.logo.setTag(list_orders.get(position).getLogo());
                final ProgressBar bar = holder.progressBar;
                // The spinner is shown on every bind and hidden only in onSuccess; when loading
                // fails it stays visible.
                bar.setVisibility(View.VISIBLE);
                Picasso.with(getActivity())
                        .load(list_orders.get(position).getLogo())
                        .into(holder.logo, new Callback() {
                            @Override
                            public void onSuccess() {
                                bar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError() {

                            }

                        });
                // itemQty selects the plural form and also fills the number placeholder, e.g. 1
                // picks the "one" form and 3 the "other" form in English.
                holder.txtQty.setText(getResources().getQuantityString(R.plurals.items_string,
                        list_orders.get(position).getItemQty(), list_orders.get(position).getItemQty()));
                holder.txtAddress
                        .setText(list_orders.get(position).getStreet_address());
                holder.txtDate.setText(list_orders.get(position).getDate());

                // isPayment equal to 1 puts the row in delete mode; any other value shows the
                // arrow.
                if (list_orders.get(position).getIsPayment() == 1) {
                    holder.arrow.setVisibility(View.GONE);
                    holder.delete.setVisibility(View.VISIBLE);
                    holder.flag = true;
                } else {
                    holder.arrow.setVisibility(View.VISIBLE);
                    holder.delete.setVisibility(View.GONE);
                    holder.flag = false;
                }

                // The flag and position are copied into finals for the listener, which is replaced
                // on every bind, so a recycled row acts on the order it currently shows.
                final boolean flag = holder.flag;
                final int itemPosition = position;
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (flag) {
                            // delete order

                            String orderId = Integer.toString(list_orders.get(itemPosition).getId());

                            // The reply comes back to onCompleteHttpResponse under an
                            // order/deleteSavedOrder URL, which toasts the server message and
                            // refetches the list.
                            mainActivity.getHttpService().deleteSavedOrder(orderId, frgOrderSaved.this);
                            Log.d("_QQ", "deleting order = " + orderId);
                        }
                    }
                });

            }

            return convertView;
        }
    }
}
