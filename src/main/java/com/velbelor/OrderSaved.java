/*
 * Shows a previously saved order for one merchant and lets the user send it off as "on my way",
 * reopen it for editing, or toggle it as a favourite. Server calls go through httpService, and its
 * replies all come back to onCompleteHttpResponse, which routes them by substrings of the request
 * URL and fills the shared fields merchantArray, itemData, optionData and paydata that the two
 * list adapters read. Sending the order runs as a chain: the button picks a payment account,
 * checkGps opens the password dialog, a successful password reply starts GetArriveTime to fetch a
 * travel duration, and its result leads to orderUnderRadius and then to orderOnMyWay or
 * checkOutOnMyWay. Cart, merchant and location state are shared with other screens through static
 * fields of Config and CurrentLocation.
 */
package com.velbelor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.locations.LocationUtils;
import com.velbelor.route.GoogleParser;
import com.velbelor.route.Route;
import com.velbelor.utility.AndroidUtils;
import com.velbelor.utility.CustomTextView;
import com.velbelor.utility.MyFragActivity;
import com.velbelor.utility.UtilityList;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements HttpResponseCallback so that this activity is passed as the callback to every
 * httpService request it makes.
 */
public class OrderSaved extends AppCompatActivity implements HttpResponseCallback {
    /**
     * Created in onCreate before any listener can fire; every request below passes this activity
     * back as its callback.
     */
    HttpServiceElane httpService;
    /**
     * Overwritten by each reply parsed in onCompleteHttpResponse, so their values always belong to
     * the reply handled most recently.
     */
    String replyCode = "", replyMsg = "";

    /**
     * Dialog id given to showDialog; onCreateDialog and onPrepareDialog switch on it.
     */
    private static final int PWD_DIALOG = 0;
    /**
     * View id given to the password EditText so that onPrepareDialog can find it again inside the
     * cached dialog.
     */
    private static final int EDIT_ID=0;
    String url = "", response = "";
    /**
     * Filled from merchant_detail in a fixed order: 0 name, 1 decoded logo URL, 2 address, 3 city,
     * 4 pincode, 5 favourite flag, 6 subtotal, 7 coupons, 8 sales tax, 9 total, 10 additional tax.
     */
    ArrayList<String> merchantArray;
    /**
     * Each itemData row is name, price, note; option is a scratch list rebuilt for each item while
     * the detail reply is parsed.
     */
    ArrayList<ArrayList<String>> itemData,option;
    /**
     * Keyed by the item's position as a string, for example "2"; items without options have no
     * entry at all.
     */
    HashMap<String,ArrayList<ArrayList<String>>> optionData;
    /**
     * Each row is id, cardname, card_pwd, isSelected, where index 3 holds "1" for the chosen card
     * and "0" otherwise.
     */
    ArrayList<ArrayList<String>> paydata;

    TextView mName, mAddress, mCity, mSubtotal,mTax,mAddTax,mAddTaxText, mTotal,mTitle;
    ImageButton btBack,favBtn;
    ImageView imgView;
    Button onway_btn;
    ListView item_list,card_list;
    EfficentAdapter itemAdapter;
    CardAdapter cardAdapter;
    ProgressDialog progressDialog;

    View driveDivider;
    View transitDivider;
    /**
     * Incremented by checkDataForCheckout for each non-empty cart entry and read by checkCart.
     */
    private int itemQty = 0;
    /**
     * Travel duration from the parsed route; stays at its previous value, 0 at first, when no
     * route comes back, and is sent as the arrival time to checkOutOnMyWay.
     */
    public int arrive_time = 0;
    /**
     * Both are switched on by "1" values in the order detail reply; payOnClick toggles
     * is_pay_arrival afterwards.
     */
    boolean is_advance_payment = false,is_pay_arrival =false;

    private ImageButton ibCar;
    private ImageButton ibBus;
    private ImageButton ibWalk;

    /**
     * isUnderRadius holds the server's "0" or "1" as text; transportMode is sent with every
     * location-related request and as the directions mode.
     */
    private String isUnderRadius = "0", transportMode = DRIVING;

    /**
     * These values are appended as the directions mode parameter and sent to the server as they
     * are.
     */
    public static final String WALKING="walking";
    /**
     * BICYCLING is the mode behind the transit button, which shows the bus icon.
     */
    public static final String DRIVING = "driving", BICYCLING = "bicycling";

    /**
     * Order id from the launching intent, used in every request about this order.
     */
    String id_order = "";
    /**
     * Mirrors the star icon; set from the detail reply and changed only after a successful
     * favourite request.
     */
    boolean favourite = false;
    RelativeLayout relMain;
    ProgressBar bar;

    /**
     * Filled from a successful on-my-way reply and passed on to OrderReceivedScreen.
     */
    private String order_code = "";
    /**
     * When true, the on-my-way button asks for an extra confirmation before checkGps.
     */
    boolean is_merchant_order = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_saved_detail);
        httpService  = new HttpServiceElane(this);


        // user Transport mode buttons and divider initialization
        ibCar = (ImageButton)findViewById(R.id.mode_drivingIB);
        ibBus = (ImageButton)findViewById(R.id.mode_transitIB);

          ibWalk = (ImageButton)findViewById(R.id.mode_walkingIB);

        driveDivider = findViewById(R.id.mode_driving_divider);
        transitDivider = findViewById(R.id.mode_transit_divider);
        
        // Set the default transport mode to driving
        setTransportMode(DRIVING);

        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(R.string.order_saved);

        btBack = (ImageButton) findViewById(R.id.tbLeftButton);
        btBack.setVisibility(View.VISIBLE);
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        favBtn = (ImageButton) findViewById(R.id.tbRightButton);
        favBtn.setVisibility(View.VISIBLE);
        // Adding a favourite needs no confirmation, removing one does; either way the star and
        // flag change only in the success branch of onCompleteHttpResponse.
        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!favourite){
                    httpService.markOrderFavorite(id_order, OrderSaved.this);
                }else{
                    AlertDialog.Builder dialog = new AlertDialog.Builder(OrderSaved.this);
                    dialog.setMessage(getResources().getString(R.string.RemoveFav));
                    dialog.setNegativeButton(getResources().getString(R.string.cancel), null);
                    dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // remove fav
                            httpService.removeOrderFromFavorite(id_order, OrderSaved.this);
                        }
                    });
                    dialog.create().show();
                }
            }
        });
        // The launching intent must carry an "id" extra; getExtras() would return null without any
        // extras and this line would then throw.
        id_order = getIntent().getExtras().getString("id");

        // Must run before the two listeners below, since card_list and onway_btn are looked up in
        // init.
        init();

        // With cards listed a tap selects that row; with none the adapter shows a single
        // placeholder row, and tapping it opens the payment screen with CheckOutScreen.paymentFrag
        // set.
        card_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,  long arg3) {

                if (paydata.size()>0) {
                    selectList(pos);
                }else{
                    CheckOutScreen.paymentFrag = true;
                    Log.v("CheckOutScreen", "1::" + CheckOutScreen.paymentFrag);
                    Intent i = new Intent(OrderSaved.this, MyFragActivity.class);
                    startActivity(i);
                }

            }
        });


        // Starts the send chain: choose the payment account, confirm when this is a merchant
        // order, then go through checkGps to the password dialog.
        onway_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only what is ticked now counts. "0" stands for pay-on-arrival so that the
                // non-empty check below passes. selectPaymentCard runs after this and overwrites it
                // if any card row is still flagged "1".
                mPaymentAccountId = null;
                if (is_pay_arrival){
                    // Case pay arrival
                    mPaymentAccountId = "0";
                }

                selectPaymentCard();

                if (mPaymentAccountId!=null && !mPaymentAccountId.equals("")){

                    // Merchant orders need an explicit Proceed before checkGps runs; Cancel just
                    // closes the dialog.
                    if (is_merchant_order){

                        AlertDialog.Builder mer_dialog = new AlertDialog.Builder(OrderSaved.this);
                        mer_dialog.setMessage(getResources().getString(R.string.is_merchant_msg));
                        mer_dialog.setPositiveButton(getResources().getString(R.string.Proceed), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                checkGps();

                            }
                        });
                        mer_dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        mer_dialog.create().show();

                    }else{
                        checkGps();
                    }
                }else{
                    // With pay-on-arrival on, mPaymentAccountId was set to "0" above and cannot be
                    // empty here, so the error only shows when no card and no pay-on-arrival are
                    // chosen.
                    if (!is_pay_arrival) {
                        alert_error();
                    }
                }
            }
        });
    }
    
    /**
     * Stores the mode and highlights the matching button. Any value other than walking or
     * bicycling gets the driving look, but transportMode keeps the raw string; a server mode of
     * "transit", for example, shows the car as active while "transit" is still sent with later
     * requests.
     */
    private void setTransportMode(String mode){
        
        transportMode = mode;


        // Walking lights the first divider, bicycling lights neither, and the driving look lights
        // the second one.
        if (mode.equals(WALKING)){

            ibWalk.setImageResource(R.mipmap.feet_active);
            ibBus.setImageResource(R.mipmap.bus_inactive);
            ibCar.setImageResource(R.mipmap.car_inactive);

            ibWalk.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_border_round_corners_bg));
            ibBus.setBackgroundColor(getResources().getColor(R.color.transparent));
            ibCar.setBackgroundColor(getResources().getColor(R.color.transparent));

            driveDivider.setBackgroundColor(getResources().getColor(R.color.light_blue));
            transitDivider.setBackgroundColor(getResources().getColor(R.color.transparent));

        }else if (mode.equals(BICYCLING)){

            ibWalk.setImageResource(R.mipmap.feet_inactive);
            ibBus.setImageResource(R.mipmap.bus_active);
            ibCar.setImageResource(R.mipmap.car_inactive);

            ibBus.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_border_round_corners_bg));
            ibWalk.setBackgroundColor(getResources().getColor(R.color.transparent));
            ibCar.setBackgroundColor(getResources().getColor(R.color.transparent));

            driveDivider.setBackgroundColor(getResources().getColor(R.color.transparent));
            transitDivider.setBackgroundColor(getResources().getColor(R.color.transparent));
        }else{

            ibWalk.setImageResource(R.mipmap.feet_inactive);
            ibBus.setImageResource(R.mipmap.bus_inactive);
            ibCar.setImageResource(R.mipmap.car_active);

            ibCar.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_border_round_corners_bg));
            ibBus.setBackgroundColor(getResources().getColor(R.color.transparent));
            ibWalk.setBackgroundColor(getResources().getColor(R.color.transparent));

            driveDivider.setBackgroundColor(getResources().getColor(R.color.transparent));
            transitDivider.setBackgroundColor(getResources().getColor(R.color.light_blue));
        }
    }

    /**
     * The password dialog only opens when location services are on, because the later steps send
     * the current coordinates; otherwise the user is sent to the GPS settings and must press the
     * button again.
     */
    private void checkGps() {
        if (LocationUtils.isLocationServiceEnabled(this))
            showDialog(PWD_DIALOG);
        else
            //Showing dialog to enable GPS in setting
            AndroidUtils.checkGPSonSetting(this);
    }

    @Override
    protected void onResume() {

        super.onResume();


        if (!AndroidUtils.isOnline(this)) {
            AlertDialog dialog = AndroidUtils.getNetUnvailableAlert(this);
            dialog.show();
        }else{

            // Location updates are started before the detail request so that CurrentLocation has
            // coordinates by the time the send chain reads them.
            CurrentLocation.getInstance(this).startPeriodicUpdates();
            httpService.getOrderDetail(id_order,this,true);
        }

    }
    @Override
    protected void onPause() {
        super.onPause();

        if (Config.active_count==0)
        CurrentLocation.getInstance(this).stopPeriodicUpdates("OrderSaved");
    }
    /**
     * Marks the row at position as "1" and every other row as "0", so exactly one card is
     * selected, or none for a position of -1 as payOnClick passes. For three cards and position 1
     * the flags become "0","1","0".
     */
    private void selectList(int position) {

        for (int i=0; i < paydata.size(); i++) {

            if (i == position) {
                paydata.get(i).set(3, "1");

            } else
                paydata.get(i).set(3, "0");

        }

        // Without advance payments the card list has no adapter.
        CardAdapter adapter = (CardAdapter) card_list.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();

    } // end method


    /**
     * Payment account sent with the on-my-way requests: a card id, or "0" for pay-on-arrival.
     * CardAdapter.getView and selectPaymentCard both write it.
     */
    String mPaymentAccountId;

    /**
     * Takes the id of the last row whose flag is "1"; when no row is flagged the previous value is
     * left as it is.
     */
    private void selectPaymentCard() {
        for (int i = 0; i < paydata.size(); i++) {

            if (paydata.get(i).get(3).equalsIgnoreCase("1")) {
                mPaymentAccountId = paydata.get(i).get(0);
            }
        }

    }

    /**
     * Shared by both adapters; in card rows txtItem holds the card name, txtComment all but the
     * last four characters of the card field and txtPrice those last four.
     */
    static class ViewHolder {
        TextView txtItem;
        TextView txtPrice;
        TextView txtComment;
        LinearLayout mLayout;
        ImageView check_img;
        RelativeLayout relCardBack;
    }

    /**
     * Looks up the views that onCompleteHttpResponse later fills; card_list gets no divider so the
     * rows' own rounded backgrounds join up.
     */
    public void init() {

        mName = (TextView) findViewById(R.id.merchant_name);
        imgView = (ImageView) findViewById(R.id.img);

        mAddress = (TextView) findViewById(R.id.address);
        mCity = (TextView) findViewById(R.id.city);
        mSubtotal = (TextView) findViewById(R.id.subtotal);
        mTax = (TextView) findViewById(R.id.taxes);
        mAddTax = (TextView) findViewById(R.id.add_taxes);
        mAddTaxText = (TextView) findViewById(R.id.txt_add_tax);
        mTotal = (TextView) findViewById(R.id.total);
        onway_btn = (Button)findViewById(R.id.onway_btn);
        item_list = (ListView) findViewById(R.id.item_list);
        card_list = (ListView) findViewById(R.id.card_list);
        card_list.setDivider(null);

        relMain = (RelativeLayout) findViewById(R.id.main_rel);
        bar = (ProgressBar) findViewById(R.id.imageLoader);


    }

    /**
     * Dispatches by view id: the three transport buttons change the mode, and edit_order starts
     * reopening the order for editing.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.mode_drivingIB:
                setTransportMode(DRIVING);
                break;
            case R.id.mode_transitIB:
                setTransportMode(BICYCLING);
                break;

            case R.id.mode_walkingIB:
                setTransportMode(WALKING);
                break;

            case R.id.edit_order:
                checkCart();
                break;

        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case PWD_DIALOG:
                dialog = createPasswordDialog();
                break;

            default:
                break;
        }
        return dialog;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case PWD_DIALOG:
                // The EditText is found through EDIT_ID, which createPasswordDialog assigned. The
                // field is cleared each time the dialog is shown, so no earlier password stays
                // visible.
                EditText text = (EditText) dialog.findViewById(EDIT_ID);
                text.setText("");

                text.setHint(R.string.password);
                break;
            default:
                break;
        }
    }
    /**
     * Builds the dialog once; the single-line EditText masks what is typed and carries EDIT_ID for
     * later lookup.
     */
    private Dialog createPasswordDialog() {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.passwordVerify);
        builder.setMessage(R.string.passwordVerifyMsg);

        // Use an EditText view to get user input.
        final EditText input = new EditText(this);
        input.setEllipsize(TextUtils.TruncateAt.END);
        input.setSingleLine();
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setId(EDIT_ID);
        builder.setView(input);
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed password goes to the server as it is; the reply either starts
                // updateLocation or shows a toast and opens this dialog again.
                String value = input.getText().toString();

                httpService.verifyPassword(value, OrderSaved.this);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * If the shared cart already holds items, the user must agree to drop them before the saved
     * order is loaded as the new cart; otherwise the cart is requested at once.
     */
    private void checkCart() {
        checkDataForCheckout();
        // True only when Config.All_DATA exists and checkDataForCheckout has counted at least one
        // non-empty entry.
        boolean cartHasItems = Config.All_DATA != null & itemQty > 0;


        if (cartHasItems) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.warning);
            alert.setMessage(R.string.cartWarningMsg_edit);
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int arg1) {
                    clearCart();

                    // The cart is cleared before the request, so the reply can fill
                    // Config.All_DATA afresh.
                    httpService.getOrderCart(id_order, OrderSaved.this);
                }
            });
            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int arg1) {
                    d.dismiss();
                }
            });

            alert.show();
        } else {
            httpService.getOrderCart(id_order, OrderSaved.this);
        }

    }
    /**
     * Config.All_DATA and Config.All_Notes must not be null here; All_Checks may be null and is
     * skipped then. Resetting CurrentCartMerchantLocId leaves the cart with no merchant bound to
     * it.
     */
    private void clearCart() {
        Config.All_DATA.clear();
        Config.All_Notes.clear();
        if (Config.All_Checks != null)
            Config.All_Checks.clear();
        Config.CurrentCartMerchantLocId = "";
    }
    /**
     * Adds one to itemQty for each cart entry with a non-empty list; for entries {a:[x], b:[]} it
     * adds 1.
     */
    private void checkDataForCheckout() {
        for (Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>> entry : Config.All_DATA.entrySet()) {

            if (entry.getValue().size() > 0) {
                itemQty++;
            }

        }
    }

    /**
     * Success message shown when the reply says the user is not under the radius; OK opens
     * OrderReceivedScreen with the order id, code and mode and closes this screen.
     */
    public void alert(String msg)
    {
        AlertDialog.Builder dialog2 = new AlertDialog.Builder(OrderSaved.this);
        dialog2.setTitle("Success");
        dialog2.setMessage(msg);
        dialog2.setCancelable(false);
        dialog2.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                Intent i = new Intent(OrderSaved.this, OrderReceivedScreen.class);
                i.putExtra("order_id", id_order);
                i.putExtra("order_code", order_code);
                i.putExtra("transport_mode", transportMode);
                startActivity(i);
                finish();
            }
        });
        dialog2.show();
    }

    /**
     * Shown when the server reports the user already inside the radius: Proceed sends orderOnMyWay
     * with the current coordinates and chosen account, Cancel closes this screen without sending.
     */
    public void alertUnderRadius(String msg) {

        AlertDialog.Builder dialog2 = new AlertDialog.Builder(OrderSaved.this);
        dialog2.setTitle("Success");
        dialog2.setMessage(msg);
        dialog2.setCancelable(false);
        dialog2.setPositiveButton(R.string.Proceed, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                httpService.orderOnMyWay(id_order, mPaymentAccountId, Double.toString(CurrentLocation.latitude), Double.toString(CurrentLocation.longitude), transportMode, OrderSaved.this);
            }
        });
        dialog2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        dialog2.show();
    }
    /**
     * Fetches the travel time off the UI thread; the radius request is only sent once that fetch
     * has finished.
     */
    private void updateLocation() {
        new GetArriveTime()
                .execute();
    }
    /**
     * Computes the route from the current position to Config's current merchant point, stores its
     * duration in arrive_time, then asks the server whether the user is within its radius.
     */
    private class GetArriveTime extends AsyncTask<Void, Void, Void> {
        GoogleParser parser;
        Route r;
        GeoPoint start;
        GeoPoint dest;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Coordinates are stored in microdegrees and cut to int, for example 45.5012345
            // becomes 45501234; both points are read on the UI thread before the background work
            // starts.
            start = new GeoPoint((int)(CurrentLocation.latitude*1E6),(int)(CurrentLocation.longitude*1E6));
            dest = new GeoPoint((int)(Config.mCurrentMerchantLat*1E6), (int)(Config.mCurrentMerchantLng*1E6));
        }
        @Override
        protected Void doInBackground(Void... params) {
            // The base URL can be replaced through a system property; origin, destination, sensor
            // and mode are appended as query parameters.
            String jsonURL = System.getProperty("velbelor.directions_url", "http://maps.googleapis.com/maps/api/directions/json?");
            StringBuffer sBuf = new StringBuffer(jsonURL);
            sBuf.append("origin=");
            // Dividing by 1E6 gives degrees again, so the request carries at most six decimal
            // places.
            sBuf.append(start.getLatitudeE6() / 1E6);
            sBuf.append(',');
            sBuf.append(start.getLongitudeE6() / 1E6);
            sBuf.append("&destination=");
            sBuf.append(dest.getLatitudeE6() / 1E6);
            sBuf.append(',');
            sBuf.append(dest.getLongitudeE6() / 1E6);
            sBuf.append("&sensor=true&mode=");
            sBuf.append(transportMode);
            parser = new GoogleParser(sBuf.toString());
            // Runs on the background thread; when the parser returns null arrive_time is not
            // touched.
            r = parser.parse();
            if (r != null)

                arrive_time = r.getDuration();

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread and always sends the radius check, whether or not a route was
            // found.
            httpService.orderUnderRadius(id_order, Double.toString(CurrentLocation.latitude), Double.toString(CurrentLocation.longitude), transportMode, OrderSaved.this);
        }
    }
    /**
     * Shown when the on-my-way button finds neither a selected card nor pay-on-arrival; it only
     * dismisses itself.
     */
    public void alert_error()

    {
        AlertDialog.Builder dialog2 = new AlertDialog.Builder(OrderSaved.this);
        dialog2.setMessage(getResources().getString(R.string.payment_add_error));
        dialog2.setCancelable(false);
        dialog2.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        dialog2.show();
    }

    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {

        JSONObject jsonObject = null;

        // A null response is ignored entirely, so the user gets no message for it.
        if (response != null) {
            try {
                // Every reply must carry replyCode and replyMsg; when either is missing the reply
                // is dropped before any branch runs.
                jsonObject = new JSONObject(response);
                replyCode = jsonObject.getString("replyCode");
                replyMsg = jsonObject.getString("replyMsg");

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            Log.d("OrderSaved", requestUrl + " -> " + response);

            // Replies are routed by substring of the request URL, and each branch parses the reply
            // again. The shared replyCode check further down runs for every reply, including those
            // already handled here, but shows no second failure toast for them.
            if (requestUrl.contains("order/isUnderRadius")){


                try {

                    JSONObject jObject = new JSONObject(response);
                    replyCode = jObject.getString("replyCode");
                    replyMsg = jObject.getString("replyMsg");
                    // isUnderRadius is required here; without it the exception is caught and no
                    // follow-up request is sent.
                    isUnderRadius = jObject.getString("isUnderRadius");

                    if (replyCode.equalsIgnoreCase("success")) {

                        // "1" means the user is already inside the radius and is asked to confirm;
                        // any other value sends the order with the computed arrival time.
                        if (isUnderRadius.equals("1")){

                            alertUnderRadius(replyMsg);

                        }else{
                            httpService.checkOutOnMyWay(id_order, mPaymentAccountId, String.valueOf(arrive_time), transportMode, this);
                        }

                    }

                } // end try
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (requestUrl.contains("consumers/verifyPassword")){


                try {

                    JSONObject jObject = new JSONObject(response);
                    replyCode = jObject.getString("replyCode");
                    replyMsg = jObject.getString("replyMsg");

                    // On success the route and radius steps start; on failure the message is shown
                    // and the dialog reopens with an empty field.
                    if (replyCode.equalsIgnoreCase("success")) {
                        updateLocation();
                    }else{
                        Toast.makeText(OrderSaved.this, replyMsg, Toast.LENGTH_SHORT).show();
                        showDialog(PWD_DIALOG);
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Outside the radius the order goes out through checkout/onMyWay with the arrival time;
            // its reply has the same fields.
            if (requestUrl.contains("order/onMyWay") || requestUrl.contains("checkout/onMyWay")){


                try {

                    JSONObject jObject = new JSONObject(response);
                    replyCode = jObject.getString("replyCode");
                    replyMsg = jObject.getString("replyMsg");

                    if (replyCode.equalsIgnoreCase("success")) {
                        // Each of these fields is required on success; a missing one throws and
                        // skips the rest, including the screen change.
                        order_code = jObject.getString("order_code");
                        Config.merchantName = jObject.getString("merchant_name");
                        isUnderRadius = jObject.getString("is_under_radius");


                        double mlat = Double.parseDouble(jObject.getString("lat"));
                        double mlong = Double.parseDouble(jObject.getString("long"));

                        // Kept both as a microdegree GeoPoint and as plain doubles in Config for
                        // the screens that follow.
                        Config.destPoint = new GeoPoint((int) (mlat*1E6), (int)(mlong*1E6));

                        Config.merchantLat = mlat;
                        Config.merchantLong = mlong;

                    }

                    if (replyCode.equalsIgnoreCase("success")){

                        // Marks an active order so that onPause keeps location updates running.
                        Config.active_count = 1;

                        // Here the value comes from the reply's is_under_radius: "0" shows the
                        // success alert first, anything else opens OrderReceivedScreen at once
                        // with CLEAR_TOP.
                        if (isUnderRadius.equals("0")) {
                            alert(replyMsg);
                        }else{

                            // Go to the order received screen
                            Intent i = new Intent(OrderSaved.this, OrderReceivedScreen.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("order_id", id_order);
                            i.putExtra("order_code", order_code);
                            i.putExtra("transport_mode", transportMode);
                            startActivity(i);
                            finish();

                        }

                    }else{
                        Toast.makeText(OrderSaved.this, replyMsg, Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Loads the saved order into the shared cart. The merchant, location and order type
            // fields are read before replyCode is checked, so a reply missing any of them ends in
            // the catch without a toast.
            if (requestUrl.contains("order/editNotes")){


                try {

                    JSONObject jObject = new JSONObject(response);
                    replyCode = jObject.getString("replyCode");
                    replyMsg = jObject.getString("replyMsg");

                    MerchantDetails.merchantId = jObject.getString("merchant_id");
                    MerchantDetails.location_id = jObject.getString("location_id");
                    OrderTypeScreen.Order_Type_var = jObject.getString("order_type");

                    String cartDetail = jObject.getString("cart");
                    String noteDetails = jObject.getString("orderList");
                    String subAttrDetail = jObject.getString("subAttributes");

                    if (replyCode.equalsIgnoreCase("success")){
                        try {

                            Gson gson = new Gson();
                            // Type1 and type3 are the same generic type; cart and sub-attributes
                            // share one shape, while notes map keys to plain string lists.
                            Type type1 = new TypeToken<Map<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>>() {
                            }.getType();
                            Type type2 =
                                    new TypeToken<Map<String, ArrayList<String>>>() {
                                    }.getType();
                            Type type3 = new TypeToken<Map<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>>() {
                            }.getType();


                            if (cartDetail != null)
                                Config.All_DATA = gson.fromJson(cartDetail, type1);

                            if (noteDetails != null)
                                Config.All_Notes = gson.fromJson(noteDetails, type2);

                            if (subAttrDetail != null)
                                Config.All_SUB_ATTR = gson.fromJson(subAttrDetail, type3);

                            // Opened with CLEAR_TOP, and this screen stays open underneath.
                            Intent i = new Intent(OrderSaved.this, OrderDetailScreen.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                        catch (Exception e) {
                            // Any failure while converting the cart parts ends here, so part of
                            // Config may already have been replaced.
                            Toast.makeText(OrderSaved.this, R.string.error_not_implemented, Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                    }

                    else{
                        Toast.makeText(OrderSaved.this, replyMsg, Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Shared handling for the remaining request types, which is reached after every reply,
            // including those handled above.
            if (replyCode.equals("success")) {

                Log.d("OrderSaved", "Config_Success");

                // Matching is by substring, so the trailing slashes must match the URLs
                // httpService builds.
                if (requestUrl.contains("users/deleteFavouriteOrder/")) {
                    favourite = false;
                    favBtn.setImageResource(R.drawable.gray_star);
                }

                if (requestUrl.contains("users/doFavourite/")) {
                    favourite = true;
                    favBtn.setImageResource(R.drawable.yellow_star);
                }


                // Builds all screen data from the order detail reply; any missing required field
                // returns before anything is shown.
                if (requestUrl.contains("order/detail/")) {


                    Log.d("OrderSaved", "loading details");



                    try {

                        // Only the value "1" switches a flag on; a missing key or any other value
                        // leaves it as it was.
                        if (jsonObject.has("advance_payments")){
                            if (jsonObject.getString("advance_payments").equals("1")){
                                is_advance_payment=true;
                            }
                        }

                        if (jsonObject.has("instore_payments")){
                            if (jsonObject.getString("instore_payments").equals("1")){
                                is_pay_arrival=true;
                            }
                        }

                        // Required field; surrounding spaces are trimmed before the comparison
                        // with "1".
                        is_merchant_order = jsonObject.getString("is_merchant_order").trim().equals("1");


                        JSONObject mObject = jsonObject.getJSONObject("merchant_detail");

                        merchantArray = new ArrayList<String>();


                        merchantArray.add(mObject.getString("name"));

                        try {

                            // The logo comes URL-encoded; the literal "error" is stored when UTF-8
                            // is not supported.
                            merchantArray.add(URLDecoder.decode(mObject.getString("logo"), "UTF-8"));
                        }catch (UnsupportedEncodingException e){
                            merchantArray.add("error");
                        }

                        merchantArray.add(mObject.getString("address"));
                        merchantArray.add(mObject.getString("city"));
                        merchantArray.add(mObject.getString("pincode"));
                        merchantArray.add(mObject.getString("favourite"));
                        merchantArray.add(mObject.getString("subtotal"));
                        merchantArray.add(mObject.getString("coupons"));
                        merchantArray.add(mObject.getString("sales_tax"));
                        merchantArray.add(mObject.getString("total"));
                        merchantArray.add(mObject.getString("additional_tax"));

                        // The server's mode replaces the user's earlier choice each time the
                        // detail reloads.
                        transportMode = mObject.getString("transport_mode");
                        // The merchant's place is where the arrival time is computed to.
                        Config.mCurrentMerchantLat = mObject.optDouble("lat", 0);
                        Config.mCurrentMerchantLng = mObject.optDouble("long", 0);


                        JSONArray iArray = jsonObject.getJSONArray("item");

                        itemData = new ArrayList<ArrayList<String>>();
                        optionData = new HashMap<String, ArrayList<ArrayList<String>>>();

                        // Item positions here match the positions in item_list, which is how
                        // optionData keys line up with rows.
                        for (int i = 0; i < iArray.length(); i++) {

                            JSONObject jobj = iArray.getJSONObject(i);

                            ArrayList<String> itemElement = new ArrayList<String>();
                            String i_name = jobj.getString("item_name");
                            String price = jobj.getString("price");

                            JSONArray oArray = jobj.getJSONArray("option");
                            itemElement.add(i_name);
                            itemElement.add(price);

                            itemElement.add(jobj.getString("note"));

                            // The field option is reset for each item.
                            option = new ArrayList<ArrayList<String>>();
                            for (int j = 0; j < oArray.length(); j++) {

                                ArrayList<String> optionRow = new ArrayList<String>();

                                JSONObject jObej = oArray.getJSONObject(j);

                                String iname = jObej.getString("name");

                                // Only each option's name is kept, as the single element of its
                                // row.
                                optionRow.add(iname);
                                option.add(optionRow);

                            }

                            // Items with no options get no key, so EfficentAdapter finds null for
                            // them and adds no option views.
                            if(option.size()>0) {
                                optionData.put("" + i, option);


                            }

                            itemData.add(itemElement);
                        }

                        JSONArray pArray = jsonObject.getJSONArray("payment");
                        paydata = new ArrayList<>();

                        // Every row is stored with its server isSelected flag, which decides the
                        // initially ticked card.
                        for (int i = 0; i < pArray.length(); i++) {

                            ArrayList<String> payItem = new ArrayList<String>();

                            JSONObject jObej = pArray.getJSONObject(i);
                            payItem.add(jObej.getString("id"));
                            payItem.add(jObej.getString("cardname"));
                            payItem.add(jObej.getString("card_pwd"));
                            payItem.add(jObej.getString("isSelected"));

                            paydata.add(payItem);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Reached only when parsing finished; the main layout stays hidden until then.
                    if (merchantArray != null) {

                        Log.d("OrderSaved", "merchantArray");
                        relMain.setVisibility(View.VISIBLE);

                        mName.setText(merchantArray.get(0));
                        bar.setVisibility(View.VISIBLE);
                        // The progress bar hides only when the logo loads; on error it stays
                        // visible.
                        Picasso.with(this).load(merchantArray.get(1)).into(imgView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                bar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError() {

                            }
                        });
                        mAddress.setText(merchantArray.get(2));
                        // City and pincode share one line, separated by a space.
                        mCity.setText(merchantArray.get(3)+" "+merchantArray.get(4));
                        if (merchantArray.get(5).equals("1")) {
                            favourite = true;
                            favBtn.setImageResource(R.drawable.yellow_star);
                        } else
                        {
                            favourite = false;
                            favBtn.setImageResource(R.drawable.gray_star);
                        }
                        mSubtotal.setText(merchantArray.get(6));
                        mTax.setText(merchantArray.get(8));
                        mTotal.setText(merchantArray.get(9));
                        mAddTax.setText(merchantArray.get(10));
                        // A blank additional tax hides both its label and its value.
                        if(merchantArray.get(10).trim().equals("")){
                            mAddTaxText.setVisibility(View.GONE);
                            mAddTax.setVisibility(View.GONE);
                        }

                        setTransportMode(transportMode);

                        // Both adapters are rebuilt on every detail reload and read the fields
                        // filled just above.
                        itemAdapter = new EfficentAdapter(this);
                       
                        cardAdapter = new CardAdapter(this);

                        item_list.setAdapter(itemAdapter);
                        // Cards are listed only when advance payments are allowed.
                        // Pay-upon-arrival then shows pre-checked only if in-store payments are
                        // also allowed. Otherwise the pay-upon-arrival row shows unchecked, and is
                        // not chosen until it is tapped.
                        if(is_advance_payment) {
                            card_list.setAdapter(cardAdapter);
                            UtilityList.setListViewHeightBasedOnChildren(item_list);
                            UtilityList.setListViewHeightBasedOnChildren(card_list);

                            if (is_pay_arrival) {
                                ((RelativeLayout) findViewById(R.id.pay_upon_lay)).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.pay_upon_arrival)).setText(getResources().getString(R.string.pay_upon_arrival_select));
                                ((TextView) findViewById(R.id.pay_upon_arrival)).setTextAppearance(OrderSaved.this, R.style.setting_text_style);
                                ((ImageView) findViewById(R.id.check_mark)).setVisibility(View.VISIBLE);
                                ((RelativeLayout) findViewById(R.id.pay_upon_lay)).setOnClickListener(payOnClick);

                            }
                        }else{
                            // Without advance payments pay-on-arrival starts off and card_list
                            // gets no adapter, which is why selectList checks the adapter for
                            // null.
                            is_pay_arrival = false;
                            ((RelativeLayout) findViewById(R.id.pay_upon_lay)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.pay_upon_arrival)).setText(getResources().getString(R.string.pay_upon_arrival));
                            ((ImageView) findViewById(R.id.check_mark)).setVisibility(View.GONE);
                            ((RelativeLayout) findViewById(R.id.pay_upon_lay)).setOnClickListener(payOnClick);



                        }
                    }
                }
            } else if (!requestUrl.contains("verifyPassword") && !requestUrl.contains("onMyWay") && !requestUrl.contains("editNotes")) {
                // Those three branches have shown their failure already.
                Toast.makeText(OrderSaved.this, "" + replyMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Toggles pay-on-arrival and its check mark. Turning it on clears every card flag; turning it
     * off selects no card, so the user must tap one before sending.
     */
    private View.OnClickListener payOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ImageView view = (ImageView)findViewById(R.id.check_mark);
            if (view != null) {
                if (is_pay_arrival) {
                    is_pay_arrival = false;
                    view.setVisibility(View.GONE);
                } else {
                    is_pay_arrival = true;

                    view.setVisibility(View.VISIBLE);

                    // Paying on arrival deselects every card
                    selectList(-1);

                }
            }

        }
    };

    /**
     * Lists the order's items with their option names and, if not blank, their note.
     */
    class EfficentAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context mContext;
        public EfficentAdapter(Context context) {
            mContext=context;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return itemData.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, ignoring convertView, so option views added to
            // mLayout never pile up on a reused row.
            convertView = inflater.inflate(R.layout.item_list_row, null);
            ViewHolder holder = new ViewHolder();
            holder.txtItem = (TextView)convertView.findViewById(R.id.item_name);
            holder.txtPrice = (TextView)convertView.findViewById(R.id.item_price);
            holder.txtComment = (TextView)convertView.findViewById(R.id.comment);
            holder.mLayout= (LinearLayout)convertView.findViewById(R.id.linear);
            convertView.setTag(holder);

            // One text view is added for each option row that has a name, in the order the options
            // came in the reply.
            if (optionData.get("" + position) != null) {
                for (int i = 0; i < optionData.get("" + position).size(); i++) {

                    if (optionData.get("" + position).get(i).size() > 0) {
                        CustomTextView txtOption = new CustomTextView(mContext);

                        txtOption.setTextColor(getResources().getColor(R.color.fb_text));
                        txtOption.setText(optionData.get("" + position).get(i).get(0));
                        txtOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        // The font is loaded from assets for each option view that is added.
                        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/helvetica.ttf");
                        txtOption.setTypeface(face);
                        holder.mLayout.addView(txtOption);
                    }

                }
            }

            holder.txtItem.setText(itemData.get(position).get(0));
            holder.txtPrice.setText(itemData.get(position).get(1));
            if(!itemData.get(position).get(2).trim().equals("")){
                holder.txtComment.setVisibility(View.VISIBLE);
                holder.txtComment.setText(itemData.get(position).get(2));
            }else{
                holder.txtComment.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
    /**
     * Lists the saved cards with a check mark on the flagged one, or a single prompt row when the
     * order has no cards.
     */
    class CardAdapter extends BaseAdapter
    {
         LayoutInflater inflater;
        Context mContext;
        public CardAdapter(Context context) {
            mContext=context;
            inflater = LayoutInflater.from(context);
            Log.e("##", "" + paydata);
        }
          public int getCount() {
            // Returns at least 1, so the prompt row exists when there are no cards; card_list's
            // click handler treats that row as a request to add a payment method.
            return paydata.size()>0?paydata.size():1;
        }
         public Object getItem(int pos) {
            return pos;
        }

        public long getItemId(int pos){
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            Log.v("ORDER detail ", "paydata :: " + paydata.size());
            if (paydata.size()>0){


            ViewHolder holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.card_row, null);
            holder.txtItem = (TextView)convertView.findViewById(R.id.card_row_name);
            holder.txtPrice = (TextView)convertView.findViewById(R.id.card_row_number);
            holder.txtComment = (TextView)convertView.findViewById(R.id.card_row_secpass);
            holder.relCardBack = (RelativeLayout)convertView.findViewById(R.id.card_list_back);
            holder.check_img= (ImageView)convertView.findViewById(R.id.check);
            holder.check_img.setBackgroundResource(R.drawable.check_mark);

            convertView.setTag(holder);

            holder.txtItem.setText(paydata.get(pos).get(1));
            String cno = paydata.get(pos).get(2);
                Log.e("Card No ::", "" + cno);
            // Last four characters are shown apart from the rest
            holder.txtComment.setText(cno.substring(0, (cno.length() - 4)));
                holder.txtPrice.setText(cno.substring(cno.length() - 4, cno.length()));



            // Rendering a flagged row also sets mPaymentAccountId as a side effect; the on-my-way
            // button sets it again from the rows ticked when it is pressed.
            if (paydata.get(pos).get(3).equals("1")) {
                mPaymentAccountId = paydata.get(pos).get(0);
                holder.check_img.setVisibility(View.VISIBLE);
            } else {
                holder.check_img.setVisibility(View.GONE);


            }

            // With several cards the first row gets the top box and the others the middle box, and
            // the last row is then given the bottom box; a single card gets the full box.
            if (paydata.size()>1){
                if (pos==0){
                    holder.relCardBack.setBackgroundResource(R.drawable.settingtopbox);
                }else{
                    holder.relCardBack.setBackgroundResource(R.drawable.settingmidbox);
                }
                if(pos==(paydata.size()-1)){
                    holder.relCardBack.setBackgroundResource(R.drawable.settingbotbox);
                }

            }else{
                holder.relCardBack.setBackgroundResource(R.drawable.settingfullbox);
            }
            }
            else{

                convertView = inflater.inflate(R.layout.custom_item_list, null);

                TextView tv = (TextView)convertView.findViewById(R.id.title_text);
                tv.setText(getResources().getString(R.string.select_payment_option));
            }

            return convertView;
        }
    }
}
