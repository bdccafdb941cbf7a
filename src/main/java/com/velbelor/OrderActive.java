/*
 * Shows one active order, whose id comes from the launching intent, and lets the customer mark it
 * as a favourite, pause or resume it, cancel it, or open it on a map. Every request goes through
 * HttpServiceElane with this activity as the callback, and onCompleteHttpResponse decides what to
 * do by matching substrings of the request URL. The detail response fills merchantArray, itemData
 * and optionData, updates shared Config fields, and decides which buttons are shown, while the
 * pause and favourite handlers read the fields it sets. onResume fetches the detail and registers
 * a broadcast receiver that fetches it again on each ETA update, and onPause unregisters that
 * receiver.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.service.ImmortalService;
import com.velbelor.utility.AndroidUtils;
import com.velbelor.utility.CustomTextView;
import com.velbelor.utility.UtilityList;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class deals with active order awaiting for fulfilment from
 * merchant end. There are 3 primary action buttons here
 * Pause (to pause order), Resume (to resume the order),
 * Cancel (to cancel order). Detail of order obtained via
 * HTTP service in onCompleteHttpResponse method. Order status
 * is updated from server itself and controlled accordingly.
 */

@SuppressLint("SimpleDateFormat")
public class OrderActive extends AppCompatActivity implements HttpResponseCallback {

    /**
     * View references. They are all null until init() runs, so any listener or response handler
     * that touches them depends on onCreate having called init() first.
     */
    TextView mTitle, merchantName, mAddress, mCity, mOrderNumber, mCardDetail, mTime, mTax, mAddTaxText, mAddTax;
    TextView mSubtotal, mTotal, place_time, arrive_time, order_mapview;
    ImageButton active_btn, fav_btn;
    Bundle extra;
    HttpServiceElane httpService;
    /**
     * replyCode and replyMsg are overwritten by every parsed response, so they always describe the
     * most recent reply, whatever request it answered.
     */
    String url = "", replyCode = "", replyMsg = "", response = "", favReply = "", favMsg = "";
    ProgressDialog progressDialog;
    ImageView logoImg;
    RelativeLayout payment_layout, view_map_layout;
    ListView item_list;
    /**
     * id is the order id from the intent extras and is sent with every request. order_no is filled
     * from the detail response and passed to the map screen.
     */
    String id = "", order_no = "";
    private String transportMode = "";
    /**
     * order_state starts as "pending" and is replaced by the "order_state" of each non-complete
     * detail response. is_pause is kept as the string "0" or "1", is set from the detail response
     * and is flipped locally after a successful pause/resume reply.
     */
    private String order_state = "pending", is_pause = "0";
    /**
     * Mirrors the merchant's "favourite" flag ("1" means true). It decides whether a tap on the
     * star adds the order to favourites or asks before removing it.
     */
    boolean favourite = false;
    private int group1Id = 1;
    int removeId = 1;
    RelativeLayout relMain;
    Button pause_btn, cancel_btn;
    ProgressBar bar;
    ImageView sep;
    Bitmap bMap;
    /**
     * One row per ordered item, holding item name, price and note at indices 0, 1 and 2. It is
     * rebuilt on each detail response and read by EfficentAdapter.
     */
    ArrayList<ArrayList<String>> itemData;
    ArrayList<ArrayList<String>> option;
    /**
     * Positional record of the detail response: 0 name, 1 decoded logo URL, 2 address, 3 city, 4
     * pincode, 5 favourite, 6 order number, 7 date, 8 card type, 9 card number, 10 subtotal, 11
     * coupons, 12 sales tax, 13 total, 14 isPayment. For non-complete orders 15 place time, 16
     * arrive time and 17 additional tax follow. For complete orders only additional tax follows,
     * at 15.
     */
    ArrayList<String> merchantArray;
    /**
     * Maps the item index as a string ("0", "1", ...) to that item's option names, each wrapped in
     * a one-element list. Items without options get no key.
     */
    HashMap<String, ArrayList<ArrayList<String>>> optionData;
    private ScrollView order_active_scroll;
    private static final String TAG = "OrderActive";
    private static final int DELAY_TIME = 20000;
    ArrayList<ArrayList<String>> paydata;
    /**
     * Merchant coordinates in decimal degrees. They stay 0 if the detail response lacks parseable
     * "lat"/"long" values.
     */
    double mlat = 0, mlong = 0;
    int activeOrderCount = 0;
    /**
     * ETA string taken from "arrive_time" and forwarded to the map screen as the "eta" extra. It
     * keeps "0" until a non-complete detail response arrives.
     */
    private String mEta = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_active_detail);
        // The launching intent must carry extras with an "id" string. getExtras() returns null
        // when there are none, and the next line would then throw.
        extra = getIntent().getExtras();
        id = extra.getString("id");
        httpService = new HttpServiceElane(this);
        // init() must come before the listener setup below, because every setOnClickListener call
        // dereferences a view field that init() assigns.
        init();

        // ActiveBtn Click Event
        active_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The left toolbar button works as back: it only closes this screen.
                OrderActive.this.finish();
            }
        });

        // FavBtn Click Event: mark order as favorite, or remove it from favorites after confirmation
        fav_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Not yet a favourite: the request is sent at once, and the star only turns yellow
                // when the reply handler sees a successful "users/doFavourite/" response.
                if (!favourite) {
                    httpService.markOrderFavorite(id, OrderActive.this);

                } else {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(OrderActive.this);
                    dialog.setMessage(getResources().getString(R.string.RemoveFav));
                    dialog.setNegativeButton(getResources().getString(R.string.cancel), null);
                    dialog.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // OrderActive.this.id is needed because the dialog callback's
                                    // int parameter is also named id and hides the order id field
                                    // here.
                                    httpService.removeOrderFromFavorite(OrderActive.this.id, OrderActive.this);
                                }
                            });
                    dialog.create().show();
                }
            }
        });

        //  pause this order here
        // allowed only when order is in pending state
        pause_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Config.ORDER_STATUS is set from order_state in the detail handler, so both
                // checks normally agree. The outer check reads the shared static value, which may
                // still hold a previous order's state until this order's detail arrives.
                if (Config.ORDER_STATUS.equals("pending")) {
                    if (order_state.equalsIgnoreCase("pending")) {
                        // The current pause flag goes to the server unchanged: 1 if the order is
                        // paused now, 0 if it is running. The reply handler then flips is_pause
                        // locally.
                        int isPauseParam = 0;
                        if (is_pause.equalsIgnoreCase("1")) {
                            isPauseParam = 1;
                        }
                        // order pause/resume API
                        httpService.pauseResumeAPICall(isPauseParam, id, OrderActive.this);
                    } else {
                        Toast.makeText(OrderActive.this, getResources().getString(R.string.order_cannot_pause),
                                Toast.LENGTH_SHORT).show();

                    }
                } else {
                    // Outside the pending state the toast appears only for a running order
                    // (is_pause "0"). A tap on a paused order in any other state does nothing.
                    if (is_pause.equals("0")) {
                        Toast.makeText(OrderActive.this, getResources().getString(R.string.order_cannot_pause),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Cancel order button click, asks for confirmation first
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "CancelOnClick");
                // Cancellation needs explicit confirmation. The dialog is not cancelable, so the
                // user has to pick yes or no.
                AlertDialog.Builder builder = new AlertDialog.Builder(OrderActive.this);
                builder.setTitle(getResources().getString(R.string.warning));
                builder.setCancelable(false);
                builder.setMessage(getResources().getString(R.string.order_cancel_confirmation));
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Order Cancel API call
                        httpService.cancelOrderAPICall(id, OrderActive.this);
                        // The dialog is dismissed right after the request is queued. Leaving the
                        // screen happens later, in the "order/cancel/" branch of the reply
                        // handler, and only on success.
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // if order is not to be canceled then close the dialog
                        dialog.cancel();
                    }
                });

                builder.create().show();
            }
        });

        // Map view layout click
        // opening map screen for this order
        view_map_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The map screen receives the order id, order number, transport mode and ETA as
                // they were at tap time. Before the first detail response the last three are still
                // "", "" and "0".
                Intent i = new Intent(OrderActive.this, OrderReceivedScreen.class);
                i.putExtra("order_id", id);
                i.putExtra("order_code", order_no);
                i.putExtra("transport_mode", transportMode);
                i.putExtra("eta", mEta);

                startActivity(i);
            }
        });

        // called when customer taps view on map
        order_mapview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same launch as the map layout tap above, so both entry points open the map
                // screen with identical extras.
                Intent i = new Intent(OrderActive.this, OrderReceivedScreen.class);
                i.putExtra("order_id", id);
                i.putExtra("order_code", order_no);
                i.putExtra("transport_mode", transportMode);
                i.putExtra("eta", mEta);
                startActivity(i);
            }
        });
    }

    /**
     * This method has been used to find resource id and assign it
     * to local variables
     */
    public void init() {
        // Besides looking up views, this makes the toolbar's left and right buttons visible and
        // sets the title. The order layouts stay hidden until the detail response makes them
        // visible.
        mTitle = (TextView) findViewById(R.id.titleText);
        mTitle.setText(R.string.detail_title);
        active_btn = (ImageButton) findViewById(R.id.tbLeftButton);
        active_btn.setVisibility(View.VISIBLE);
        logoImg = (ImageView) findViewById(R.id.img);
        merchantName = (TextView) findViewById(R.id.merchant_name);
        mAddress = (TextView) findViewById(R.id.address);
        mCity = (TextView) findViewById(R.id.city);
        mOrderNumber = (TextView) findViewById(R.id.order_no);
        mCardDetail = (TextView) findViewById(R.id.pay_data);
        mTime = (TextView) findViewById(R.id.date);
        mSubtotal = (TextView) findViewById(R.id.subtotal);
        mTax = (TextView) findViewById(R.id.taxes);
        mAddTax = (TextView) findViewById(R.id.add_taxes);
        mAddTaxText = (TextView) findViewById(R.id.txt_add_tax);
        mTotal = (TextView) findViewById(R.id.total);
        fav_btn = (ImageButton) findViewById(R.id.tbRightButton);
        fav_btn.setVisibility(View.VISIBLE);
        item_list = (ListView) findViewById(R.id.item_list);
        place_time = (TextView) findViewById(R.id.order_time);
        arrive_time = (TextView) findViewById(R.id.arrive_time);
        relMain = (RelativeLayout) findViewById(R.id.main_rel);
        pause_btn = (Button) findViewById(R.id.pause_btn);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        order_active_scroll = (ScrollView) findViewById(R.id.order_active_scroll);
        view_map_layout = (RelativeLayout) findViewById(R.id.view_map_layout);
        payment_layout = (RelativeLayout) findViewById(R.id.payment_decline_layout);
        sep = (ImageView) findViewById(R.id.sepPayment);
        order_mapview = (TextView) findViewById(R.id.order_mapview);
        bar = (ProgressBar) findViewById(R.id.imageLoader);
    }

    // This method is not used
    // Loads a drawable object from the given url
    Drawable drawable_from_url(String url, String src_name) throws MalformedURLException, IOException {
        return Drawable.createFromStream(((InputStream) new URL(url).getContent()), src_name);
    }

    // This method has been used to convert timestamp in proper date format
    // returns date in string format
    public String Timestamp_to_date(long timestamp) {
        // Falls back to an empty string when formatting throws, so callers never get null.
        String date = "";

        try {
            Date d = new Date(timestamp);
            Calendar cal = new GregorianCalendar();

            // Pattern gives two-digit day/month, four-digit year and a 12-hour clock with an AM/PM
            // marker, formatted in the device's default time zone through the GregorianCalendar.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
            format.setCalendar(cal);
            cal.setTime(d);
            date = format.format(d);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Listen to ETA update broadcasts from the background service
     * and fetch the order detail again
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Each broadcast triggers a fresh detail request, which runs the whole detail branch
            // of onCompleteHttpResponse again and redraws the screen. It passes false where
            // onResume passes true.
            httpService.getOrderDetail(id, OrderActive.this, false);
        }
    };

    /**
     * When resuming, location updates are started and the order detail
     * is fetched again. If connection is disabled,
     * we will display a no connection prompt
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Location updates start on every resume. onPause stops them only when no orders are
        // active.
        CurrentLocation.getInstance(this).startPeriodicUpdates();
        Log.e(TAG, "ON RESUME ");
        // When offline, only the alert is shown: no detail request is sent and the receiver is not
        // registered, so the unregister call in the next onPause throws and is caught there.
        if (!(AndroidUtils.isOnline(this))) {
            AlertDialog dialog = AndroidUtils.getNetUnvailableAlert(this);
            dialog.show();
        } else {
            httpService.getOrderDetail(id, this, true);
            registerUpdatesReceiver();
        }
    }

    /**
     * When the screen is paused, stop listening for ETA updates
     * and stop location updates if there are no active orders
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterUpdatesReceiver();
        // Stop location updates
        // when there are no active orders
        if (Config.active_count <= 0) {
            CurrentLocation.getInstance(this).stopPeriodicUpdates("MerchantDetails");
        }
    }

    /**
     * register receiver for updating the ETA
     * through background service
     */
    private void registerUpdatesReceiver() {
        try {
            // Receives broadcasts with this action string, sent by the background service when the
            // ETA needs updating.
            registerReceiver(updateReceiver, new IntentFilter("MyElane_needUpdateETA"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unregister receiver to not update ETA now
     * as the screen is paused
     */
    private void unregisterUpdatesReceiver() {
        try {
            // Android throws IllegalArgumentException when unregistering a receiver that is not
            // registered, which happens after an offline resume. The catch absorbs it.
            unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overridden method from Interface -> HttpResponseCallback
     * Mainly displays merchant detail, order state, order status
     * and order manipulation as per order action
     * Accordingly throughout the screen order status and its action
     * buttons are updated as per URL requested
     */
    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        // A null response is ignored. A body without "replyCode" or "replyMsg" stops all handling,
        // and any replyCode other than "success" leaves the screen unchanged.
        JSONObject jsonObject;
        if (response != null) {
            try {
                jsonObject = new JSONObject(response);
                replyCode = jsonObject.getString("replyCode");
                replyMsg = jsonObject.getString("replyMsg");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            Log.d("OrderSaved", requestUrl + " -> " + response);
            // The URL checks below are separate ifs, not else-ifs, so one request URL could match
            // more than one branch. Each request type is matched by its path fragment.
            if (replyCode.equals("success")) {
                Log.d("OrderSaved", "Config_Success");

                // Favourite state and star icon change only after the server confirms, never in
                // the click handler itself.
                if (requestUrl.contains("users/deleteFavouriteOrder/")) {
                    favourite = false;
                    fav_btn.setImageResource(R.drawable.gray_star);
                }

                if (requestUrl.contains("users/doFavourite/")) {
                    favourite = true;
                    fav_btn.setImageResource(R.drawable.yellow_star);
                }

                if (requestUrl.contains("order/cancel/")) {

                    try {

                        // The server sends back the remaining number of active orders. At 0 the
                        // background service is stopped if it is running, because nothing is left
                        // to track.
                        activeOrderCount = Integer.parseInt(jsonObject.getString("active_order_count"));
                        Config.active_count = activeOrderCount;
                        if (Config.active_count == 0) {
                            if (ImmortalService.isService) {

                                stopService(new Intent(OrderActive.this, ImmortalService.class));
                            }

                        }
                        // Closes this screen and brings MainActivity to the front.
                        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing
                        // MainActivity instance.
                        finish();
                        Intent i = new Intent(OrderActive.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }

                if (requestUrl.contains("order/pauseResume/")) {
                    try {

                        // After a pause or resume, the background service is stopped when the
                        // active count is 0 and started when it is non-zero and not yet running.
                        // ImmortalService.isService is used as the running flag.
                        activeOrderCount = Integer.parseInt(jsonObject.getString("active_order_count"));
                        Config.active_count = activeOrderCount;
                        if (Config.active_count == 0) {
                            if (ImmortalService.isService) {

                                stopService(new Intent(OrderActive.this, ImmortalService.class));
                            }

                        }

                        if (Config.active_count != 0) {
                            if (!ImmortalService.isService) {

                                startService(new Intent(OrderActive.this, ImmortalService.class));
                            }

                        }
                        // Local toggle based on the flag sent: if the order was paused ("1") it is
                        // now running, so the pause icon returns and is_pause becomes "0".
                        // Otherwise the order was just paused, so the resume icon shows and
                        // is_pause becomes "1".
                        if (is_pause.equalsIgnoreCase("1")) {
                            pause_btn.setBackgroundResource(R.mipmap.pause_order);
                            is_pause = "0";
                        } else {
                            pause_btn.setBackgroundResource(R.mipmap.resume_order);
                            Toast.makeText(OrderActive.this, // NOT LOCALIZED VALUE
                                    "Your order has been paused. To re-start click I'm on my way! Button.",
                                    Toast.LENGTH_LONG).show();
                            is_pause = "1";
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                }

                // converting json object in string fields
                if (requestUrl.contains("order/detail/")) {
                    try {
                        // Each getString call throws JSONException when its key is missing. That
                        // aborts the whole detail branch, and the scroll view stays hidden.
                        JSONObject mObject = jsonObject.getJSONObject("merchant_detail");
                        merchantArray = new ArrayList<String>();

                        merchantArray.add(mObject.getString("name"));
                        try {
                            // The logo URL comes URL-encoded and is decoded as UTF-8. If decoding
                            // fails, "error" is stored so that later indices keep their positions.
                            merchantArray.add(URLDecoder.decode((mObject.getString("logo")), "UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                            merchantArray.add("error");
                        }
                        merchantArray.add(mObject.getString("address"));
                        merchantArray.add(mObject.getString("city"));
                        merchantArray.add(mObject.getString("pincode"));
                        merchantArray.add(mObject.getString("favourite"));
                        merchantArray.add(mObject.getString("order_no"));
                        // order_no and Config.merchantName are stored on their own because the map
                        // screen and other shared code use them outside merchantArray.
                        order_no = mObject.getString("order_no");
                        Config.merchantName = mObject.getString("name");
                        merchantArray.add(mObject.getString("date"));
                        merchantArray.add(mObject.getString("card_type"));
                        merchantArray.add(mObject.getString("card_number"));
                        merchantArray.add(mObject.getString("subtotal"));
                        merchantArray.add(mObject.getString("coupons"));
                        merchantArray.add(mObject.getString("sales_tax"));
                        merchantArray.add(mObject.getString("total"));
                        merchantArray.add(mObject.getString("isPayment"));
                        transportMode = mObject.getString("transport_mode");
                        // order_state decides which trailing fields are read, because a complete
                        // order's response has no place_time, arrive_time or is_pause.
                        order_state = mObject.getString("order_state");

                        // for completed, these fields would not be present
                        if (!order_state.equalsIgnoreCase("complete")) {
                            // Non-complete: index 15 is place time, 16 is the ETA (also kept in
                            // mEta) and 17 is additional tax. is_pause is refreshed only here.
                            merchantArray.add(mObject.getString("place_time"));
                            mEta = mObject.getString("arrive_time");
                            merchantArray.add(mEta);
                            merchantArray.add(mObject.getString("additional_tax"));
                            is_pause = mObject.getString("is_pause");
                        } else {
                            // Complete: additional tax lands at index 15, which is safe only
                            // because complete orders never reach the display code that reads 15
                            // to 17.
                            merchantArray.add(mObject.getString("additional_tax"));
                        }
                        // Publishes the state to Config.ORDER_STATUS, which the pause click
                        // handler and the button rules below read.
                        Config.ORDER_STATUS = order_state;

                        try {
                            // Both coordinates must parse, or neither the GeoPoint nor the stored
                            // lat/long is updated. A parse failure is logged and the rest of the
                            // detail still renders.
                            mlat = Double.parseDouble(mObject.getString("lat"));
                            mlong = Double.parseDouble(mObject.getString("long"));

                            // GeoPoint takes microdegrees: latitude 12.345678 becomes (int)
                            // 12345678.0, that is 12345678.
                            Config.destPoint = new GeoPoint((int) (mlat * 1E6), (int) (mlong * 1E6));

                            // Storing destination merchant lat and long
                            Config.merchantLat = mlat;
                            Config.merchantLong = mlong;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Every item must have "item_name", "price", "option" and "note". The
                        // option array may be empty.
                        JSONArray iArray = jsonObject.getJSONArray("item");
                        itemData = new ArrayList<ArrayList<String>>();
                        optionData = new HashMap<>();
                        int i;
                        for (i = 0; i < iArray.length(); i++) {
                            JSONObject jobj = iArray.getJSONObject(i);
                            ArrayList<String> itemElement = new ArrayList<String>();

                            String i_name = jobj.getString("item_name");
                            String price = jobj.getString("price");
                            JSONArray oArray = jobj.getJSONArray("option");
                            itemElement.add(i_name);
                            itemElement.add(price);
                            itemElement.add(jobj.getString("note"));
                            option = new ArrayList<ArrayList<String>>();
                            for (int j = 0; j < oArray.length(); j++) {
                                ArrayList<String> option1 = new ArrayList<>();
                                JSONObject jObej = oArray.getJSONObject(j);
                                // Only each option's "name" is kept, wrapped in its own list, so
                                // the adapter reads it with get(i).get(0).
                                String iname = jObej.getString("name");
                                option1.add(iname);
                                option.add(option1);
                            }

                            // Only items with options get a key. For example, if item 0 has two
                            // options and item 1 has none, optionData holds just "0" and the
                            // adapter skips option rows for position 1.
                            if (option.size() > 0) {
                                optionData.put("" + i, option);
                            }
                            itemData.add(itemElement);

                        }

                        // merchantArray was just created above, so this check always passes
                        // whenever this line is reached.
                        if (merchantArray != null) {

                            // if order is complete go to home
                            if (order_state.equalsIgnoreCase("complete")) {
                                // A completed order leaves for MainActivity with tab_num 1 instead
                                // of showing the detail, and this screen closes so that back does
                                // not return to it.
                                Intent i1 = new Intent(OrderActive.this, MainActivity.class);
                                // The completed order goes to MainActivity with tab_num 1.
                                // NO_HISTORY keeps that launch out of the back stack, and
                                // CLEAR_TOP drops activities above an existing MainActivity.
                                i1.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i1.putExtra("tab_num", 1);
                                startActivity(i1);
                                finish();

                            } else {

                                relMain.setVisibility(View.VISIBLE);

                                merchantName.setText(merchantArray.get(0));

                                // Initial button rules: pending enables cancel and pause, new
                                // enables only pause, and any other state disables both. These
                                // enabled flags later decide visibility.
                                if (Config.ORDER_STATUS.equalsIgnoreCase("pending")) {
                                    cancel_btn.setEnabled(true);
                                    pause_btn.setEnabled(true);
                                } else {
                                    cancel_btn.setEnabled(false);
                                    if (Config.ORDER_STATUS.equalsIgnoreCase("new")) {
                                        pause_btn.setEnabled(true);
                                    } else {
                                        pause_btn.setEnabled(false);
                                    }
                                }
                                // The loader spinner is shown while Picasso fetches the logo, and
                                // the success callback hides it again.
                                bar.setVisibility(View.VISIBLE);
                                // Logo from the server URL
                                Picasso.with(OrderActive.this).load(merchantArray.get(1)).into(logoImg,
                                        new com.squareup.picasso.Callback() {
                                            @Override
                                            public void onSuccess() {
                                                bar.setVisibility(View.INVISIBLE);

                                            }

                                            @Override
                                            public void onError() {
                                            }
                                        });

                                mAddress.setText(merchantArray.get(2));
                                mCity.setText(merchantArray.get(3) + " " + merchantArray.get(4));

                                // The favourite flag is resynced from the server on every detail
                                // refresh, overriding any local change made in between.
                                favourite = merchantArray.get(5).equals("1");
                                if (favourite) {
                                    fav_btn.setImageResource(R.drawable.yellow_star);
                                } else {
                                    fav_btn.setImageResource(R.drawable.gray_star);
                                }

                                String tmp = "Order Number " + merchantArray.get(6);
                                mOrderNumber.setText(tmp);

                                mTime.setText(merchantArray.get(7));
                                // Builds one asterisk per card digit except the last four. A
                                // 16-character number gives 12 asterisks, so "VISA" with a number
                                // ending "3456" shows as "Held with VISA ************3456".
                                StringBuffer sb = new StringBuffer("");
                                for (int j = 0; j < merchantArray.get(9).length() - 4; j++) {
                                    sb.append("*");
                                }
                                // When either card type or number is "NA", no card line is
                                // written. The pay-upon layout and its separator are shown
                                // instead.
                                if (!merchantArray.get(8).equalsIgnoreCase("NA") && !merchantArray.get(9).equalsIgnoreCase("NA")) {
                                    mCardDetail.setText("Held with " + merchantArray.get(8) + " " + sb.toString()
                                            + (merchantArray.get(9)).substring((merchantArray.get(9)).length() - 4, (merchantArray.get(9)).length()));
                                } else {
                                    RelativeLayout payUponLayout = (RelativeLayout) findViewById(R.id.pay_upon_lay);
                                    payUponLayout.setVisibility(View.VISIBLE);
                                    sep.setVisibility(View.VISIBLE);
                                }
                                mSubtotal.setText(merchantArray.get(10));
                                mTax.setText(merchantArray.get(12));
                                mTotal.setText(merchantArray.get(13));
                                // Additional tax (index 17) is always written. Its label and value
                                // are hidden when it is blank or only whitespace.
                                mAddTax.setText(merchantArray.get(17));
                                Log.e("Add Tax :: ", "" + merchantArray.get(16));
                                if ((merchantArray.get(17)).trim().equals("")) {
                                    mAddTaxText.setVisibility(View.GONE);
                                    mAddTax.setVisibility(View.GONE);
                                }


                                // Set when the place time string is exactly "0 m", meaning the
                                // start or processing countdown is over. It hides both action
                                // buttons whatever their enabled state.
                                boolean disableButtons = false;

                                // if order state is new
                                // display order arrival time
                                if (Config.ORDER_STATUS.equalsIgnoreCase("new")) {


                                    // Order is yet to be processed by merchant end
                                    place_time.setText(getString(R.string.order_start_in) + " " + merchantArray.get(15));
                                    // For a new order, the place time text uses the localized
                                    // "start in" prefix and the arrival text uses a fixed prefix.
                                    arrive_time.setText("Arrival in " + merchantArray.get(16));

                                    // isPayment "1" hides the payment notice and its separator,
                                    // and any other value shows them. This is only evaluated for
                                    // new orders.
                                    if (merchantArray.get(14).trim().equals("1")) {
                                        sep.setVisibility(View.GONE);
                                        payment_layout.setVisibility(View.GONE);

                                    } else {
                                        sep.setVisibility(View.VISIBLE);
                                        payment_layout.setVisibility(View.VISIBLE);
                                    }
                                    Log.d("QQ_OrderActive", merchantArray.get(15));
                                    if (merchantArray.get(15).equals("0 m")) {
                                        disableButtons = true;

                                    }
                                } else {
                                    // Order is in processing stage
                                    if (!(order_state.equalsIgnoreCase("complete"))) {
                                        // Any state other than new or complete is shown as
                                        // processing. The complete check here always passes,
                                        // because complete orders already left through the branch
                                        // above.
                                        place_time.setText("Processing in " + merchantArray.get(15));
                                        arrive_time.setText("Arrival in " + merchantArray.get(16));
                                        Log.d("QQ_OrderActive", merchantArray.get(15));
                                        if (merchantArray.get(15).equals("0 m")) {
                                            disableButtons = true;
                                        }
                                    }

                                }

                                // A new adapter is built on each detail refresh over the freshly
                                // rebuilt itemData and optionData. The list height is then fixed
                                // to its rows so that it does not scroll on its own inside the
                                // scroll view.
                                item_list.setAdapter(new EfficentAdapter(OrderActive.this));
                                UtilityList.setListViewHeightBasedOnChildren(item_list);

                                // if order state is pending
                                // cancel is enabled
                                if (order_state.equalsIgnoreCase("pending")) {
                                    // Repeats the pending rule from above, so cancel is enabled
                                    // here whenever the order is pending.
                                    cancel_btn.setEnabled(true);
                                }

                                // hide buttons once the processing time has run out
                                // cancel order
                                if (cancel_btn.isEnabled() && !disableButtons) {
                                    // Example: a pending order whose place time is "5 m" shows
                                    // cancel and pause, while the same order at "0 m" hides both.
                                    cancel_btn.setVisibility(View.VISIBLE);
                                } else {
                                    cancel_btn.setVisibility(View.GONE);
                                }

                                // pause order
                                if (pause_btn.isEnabled() && !disableButtons) {
                                    pause_btn.setVisibility(View.VISIBLE);
                                } else {
                                    pause_btn.setVisibility(View.GONE);
                                }

                                // if order is not in pause state then show pause button and vice-versa
                                if (is_pause.equalsIgnoreCase("0")) {
                                    // The background shows the action a tap will perform: the
                                    // pause icon while the order runs (is_pause "0") and the
                                    // resume icon while it is paused.
                                    pause_btn.setBackgroundResource(R.mipmap.pause_order);
                                } else {
                                    pause_btn.setBackgroundResource(R.mipmap.resume_order);
                                }
                            }

                        }
                        // The scroll view becomes visible only after a detail response with all
                        // required fields. If any field is missing, the JSONException skips this
                        // line and the screen stays empty.
                        order_active_scroll.setVisibility(View.VISIBLE);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // View holder and custom adapter for presenting order items
    static class ViewHolder {
        /**
         * Row view references. They are set as the row's tag, but getView below inflates a new row
         * on each call and fills it directly.
         */
        TextView txtItem, txtPrice, txtComment;
        ImageView check_img;
        LinearLayout mLayout;
        RelativeLayout relCardBack;
    }

    /**
     * Adapter over itemData. It must only be created after the detail handler has filled itemData
     * and optionData, since getCount and getView read them directly.
     */
    class EfficentAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context mContext;

        EfficentAdapter(Context mContext) {
            this.mContext = mContext;
            inflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            return itemData.size();
        }

        /**
         * Both item and id are the row position itself. The row data is read from itemData by
         * position in getView.
         */
        public Object getItem(int position) {
            return (position);
        }

        public long getItemId(int position) {
            return (position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            Log.v("Item data size", itemData.size() + "");
            // convertView is ignored and a fresh row is inflated on every call. This means option
            // views added below never pile up on a recycled row.
            convertView = inflater.inflate(R.layout.item_list_row, null);
            holder = new ViewHolder();

            holder.txtItem = (TextView) convertView.findViewById(R.id.item_name);
            holder.txtPrice = (TextView) convertView.findViewById(R.id.item_price);
            holder.txtComment = (TextView) convertView.findViewById(R.id.comment);
            holder.mLayout = (LinearLayout) convertView.findViewById(R.id.linear);
            convertView.setTag(holder);
            // Each option name becomes its own text line added to the row's linear layout, in 15sp
            // text with the bundled helvetica font.
            if (optionData.get("" + position) != null) {
                for (int i = 0; i < optionData.get("" + position).size(); i++) {
                    CustomTextView txtOption = new CustomTextView(mContext);
                    txtOption.setTextColor(getResources().getColor(R.color.fb_text));
                    txtOption.setText(optionData.get("" + position).get(i).get(0));
                    txtOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    Typeface face = Typeface.createFromAsset(getAssets(),
                            "fonts/helvetica.ttf");
                    txtOption.setTypeface(face);
                    holder.mLayout.addView(txtOption);
                }

            }

            // Name and price are shown as the server sent them. The note line is shown only when
            // it has non-whitespace text.
            holder.txtItem.setText(itemData.get(position).get(0));
            holder.txtPrice.setText(itemData.get(position).get(1));
            // if comment is not empty display comment.
            // else GONE
            if (!itemData.get(position).get(2).trim().equals("")) {
                holder.txtComment.setVisibility(View.VISIBLE);
                holder.txtComment.setText(itemData.get(position).get(2));
            } else {
                holder.txtComment.setVisibility(View.GONE);

            }
            return convertView;
        }
    }
}
