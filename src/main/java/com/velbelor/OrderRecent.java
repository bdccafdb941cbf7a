/*
 * Shows the details of one past order and lets the user favourite it, tip on it or reorder it.
 * onCreate reads order_id from the intent, and onResume requests the order detail through
 * HttpServiceElane whenever the device is online. Every server reply comes back to
 * onCompleteHttpResponse, which picks its branch by matching substrings of the request URL. The
 * detail reply fills merchantArray, itemData and optionData, and EfficentAdapter then reads those
 * to build the item rows. Reordering may first clear the shared Config cart; the cart reply then
 * replaces Config.All_DATA, All_Notes and All_SUB_ATTR and opens OrderDetailScreen.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.utility.AndroidUtils;
import com.velbelor.utility.CustomTextView;
import com.velbelor.utility.UtilityList;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Activity Class represents single instance of user's saved order.
 * It receive the order id and initiate the service call to retrieve order detail from server.
 * It parses the received JSON, fills the views, and handles favourites, tipping and re-ordering.
 */

@SuppressLint("SimpleDateFormat")
public class OrderRecent extends AppCompatActivity implements HttpResponseCallback {

    ImageView logoImg;
    TextView mTitle,
            mAddress,
            mCity,
            mOrderNumber,
            mCardDetail,
            merchantName,
            mTime,
            mSubtotal,
            mTax,
            mAddTaxText,
            mAddTax,
            mTotal;
    ImageButton recent_btn;
    ListView item_list;
    HttpServiceElane httpService;
    String url = "";
    ProgressBar bar;
    String replyCode = "";
    String replyMsg = "";
    String response = "";
    String order_id = "";
    RelativeLayout relMain;
    /**
     * Maps an item's position, as a string such as "0" or "3", to that item's options, each a
     * one-element list holding the option name. Only items with at least one option get an entry.
     */
    HashMap<String, ArrayList<ArrayList<String>>> optionData;
    /**
     * Scratch list used while parsing; each item is given a fresh list, which is then stored in
     * optionData.
     */
    ArrayList<ArrayList<String>> option;
    /**
     * Positional list of the 16 merchant_detail values in a fixed order: 0 name, 1 decoded logo
     * URL, 2 address, 3 city, 4 pincode, 5 favourite, 6 order_no, 7 date, 8 card_type, 9
     * card_number, 10 subtotal, 11 coupons, 12 sales_tax, 13 total, 14 additional_tax, 15 tip.
     */
    ArrayList<String> merchantArray;
    /**
     * One entry per ordered item, always holding [name, price, note] in that order.
     */
    ArrayList<ArrayList<String>> itemData;
    /**
     * Number of non-empty entries in the shared cart, recomputed by checkDataForCheckout before
     * each reorder check.
     */
    private int itemQty = 0;
    String checkTypeAction = "";
    /**
     * Mirrors the server's favourite flag and decides whether a tap on favBtn adds the favourite
     * or asks to remove it.
     */
    boolean favourite = false;
    ImageButton favBtn;
    ImageButton mTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_recent_detail);
        // The launching intent must carry an "order_id" string extra, since every request this
        // screen makes uses it.
        order_id = getIntent().getExtras().getString("order_id");
        httpService = new HttpServiceElane(this);
        // init must run first because it assigns favBtn, which the listener below is set on.
        init();
        favBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Adding a favourite needs no confirmation, but removing one does; in both cases
                // the star changes only when a success reply arrives in onCompleteHttpResponse.
                if (!favourite) {
                    httpService.markOrderFavorite(order_id, OrderRecent.this);
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(OrderRecent.this);
                    dialog.setMessage(getResources().getString(R.string.RemoveFav));
                    dialog.setNegativeButton(getResources().getString(R.string.cancel), null);
                    dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            httpService.removeOrderFromFavorite(order_id, OrderRecent.this);
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When offline, only an alert is shown and no request is made, so any content already on
        // screen stays as it was.
        if (!AndroidUtils.isOnline(this)) {
            AlertDialog dialog = AndroidUtils.getNetUnvailableAlert(this);
            dialog.show();
        } else {
            // Runs on every resume, so the detail is reloaded after returning from the tipping
            // screen and the tip button's visibility reflects the new tip value.
            httpService.getOrderDetail(order_id, OrderRecent.this, true);
        }
    }

    /**
     * A method to initialize object.
     */
    public void init() {
        mTitle = (TextView) findViewById(R.id.titleText);
        mTitle.setText(R.string.detail_title);
        recent_btn = (ImageButton) findViewById(R.id.tbLeftButton);
        recent_btn.setVisibility(View.VISIBLE);
        recent_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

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
        favBtn = (ImageButton) findViewById(R.id.tbRightButton);
        favBtn.setVisibility(View.VISIBLE);
        item_list = (ListView) findViewById(R.id.item_list);
        relMain = (RelativeLayout) findViewById(R.id.main_rel);
        bar = (ProgressBar) findViewById(R.id.imageLoader);
        mTip = (ImageButton) findViewById(R.id.tip_btn);
        // Opens the tipping screen directly, unlike showTipAlert, which asks first.
        mTip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(OrderRecent.this, TippingScreen.class);
                i.putExtra("order_id", order_id);
                startActivity(i);

            }
        });
    }

    /**
     * A view onClick-abstraction method.
     */
    public void click(View v) {
        // Only quick_btn is handled, and it starts the reorder flow through checkCart.
        switch (v.getId()) {
            case R.id.quick_btn:
                checkTypeAction = "reorder";
                checkCart();
                break;
            default:
                break;
        }
    }

    /**
     * A method to check if the cart already holds items before re-ordering.
     */
    private void checkCart() {
        // Counts first so that itemQty reflects the current cart. If the cart holds items, the
        // user must confirm replacing them: Yes clears the cart and fetches this order's cart,
        // while No leaves everything as it is. With no items the fetch starts at once.
        checkDataForCheckout();
        if (Config.All_DATA != null & itemQty > 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.warning);
            alert.setMessage(R.string.cartWarningMsg_edit);
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int arg1) {
                    clearCart();
                    httpService.getOrderCart(order_id, OrderRecent.this);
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
            httpService.getOrderCart(order_id, OrderRecent.this);
        }


    }

    /**
     * A method to clear data
     */
    private void clearCart() {
        // Resets the shared cart state: items, notes, checks (only if present) and the current
        // merchant location id. All_SUB_ATTR is not cleared here; the cart reply assigns it again.
        Config.All_DATA.clear();
        Config.All_Notes.clear();
        if (Config.All_Checks != null) {
            Config.All_Checks.clear();
        }
        Config.CurrentCartMerchantLocId = "";
        Log.v("ORDER TYPE", "cart cleared");
    }

    /**
     * A method to count the cart entries that hold items.
     */
    private void checkDataForCheckout() {
        // Each cart entry whose item list is non-empty adds one to itemQty. For example, entries
        // with list sizes 2, 0 and 1 add 2. The count starts afresh on each check.
        itemQty = 0;
        Iterator<Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>> it = Config.All_DATA
                .entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            System.out.println(pairs.getKey() + " = " + pairs.getValue());
            // Each value is a list of that key's cart lines, so a size above zero means the key
            // still holds items.
            if (((ArrayList) pairs.getValue()).size() > 0)
                itemQty++;
        }
        System.out.println("ITEM QTY" + itemQty);
        Log.d("OrderRecent", "ITEM QTY" + itemQty);

    }

    /**
     * A method show popup to get user agree on proceed further for tip.
     */
    private void showTipAlert() {
        // Proceed opens TippingScreen for the same order_id, and Cancel just closes the popup.
        AlertDialog.Builder dialog2 = new AlertDialog.Builder(this);
        dialog2.setMessage(getResources().getString(R.string.leave_tip_message));
        dialog2.setPositiveButton(getResources().getString(R.string.Proceed), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent i = new Intent(OrderRecent.this, TippingScreen.class);
                i.putExtra("order_id", order_id);
                startActivity(i);
            }
        });
        dialog2.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        dialog2.show();
    }

    /**
     * A method to show the tip popup when opened from a tip notification.
     */
    private void checkTipNotifcation() {
        Log.e("RECENT KEY TYPE", "" + MyElaneSplash.key_type);
        // key_type is reset to 0 before the popup is shown, so a tip notification prompts only
        // once and not on every detail reload from onResume.
        if (MyElaneSplash.key_type == Config.NOTE_ORDER_TIP) {
            MyElaneSplash.key_type = 0;
            showTipAlert();
        }
    }

    /**
     * Holds the views of one item row.
     */
    static class ViewHolder {
        TextView txtItem, txtPrice, txtComment;
        LinearLayout mLayout;
    }

    /**
     * Adapter : adaptter class for maintaining item and its respective options list.
     */
    class EfficentAdapter extends BaseAdapter {
        LayoutInflater inflater;
        Context mContext;

        public EfficentAdapter(Context c) {
            mContext = c;
            inflater = LayoutInflater.from(mContext);
        }


        public int getCount() {
            return itemData.size();
        }

        /**
         * Returns the position itself, not the item data.
         */
        public Object getItem(int pos) {
            return pos;
        }

        public long getItemId(int pos) {
            return pos;
        }

        public View getView(final int pos, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so option views
            // added to mLayout never pile up on a reused row.
            convertView = inflater.inflate(R.layout.item_list_row, null);
            ViewHolder holder = new ViewHolder();
            holder.txtItem = (TextView) convertView.findViewById(R.id.item_name);
            holder.txtPrice = (TextView) convertView.findViewById(R.id.item_price);
            holder.txtComment = (TextView) convertView.findViewById(R.id.comment);
            holder.mLayout = (LinearLayout) convertView.findViewById(R.id.linear);
            convertView.setTag(holder);

            // The key "" + pos matches the i + "" key used when parsing, and items without options
            // have no entry here.
            if (optionData.get("" + pos) != null) {
                for (int i = 0; i < optionData.get("" + pos).size(); i++) {
                    CustomTextView txtOption = new CustomTextView(mContext);
                    txtOption.setTextColor(getResources().getColor(R.color.fb_text));
                    txtOption.setText(optionData.get("" + pos).get(i).get(0));
                    txtOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                    // The typeface is loaded from assets for every option view.
                    Typeface face = Typeface.createFromAsset(getAssets(), "fonts/helvetica.ttf");
                    txtOption.setTypeface(face);
                    holder.mLayout.addView(txtOption);
                }
            }

            holder.txtItem.setText(itemData.get(pos).get(0));
            holder.txtPrice.setText(itemData.get(pos).get(1));
            // A note that is empty after trimming hides the comment view; for example a note of "
            // " shows nothing.
            if (!itemData.get(pos).get(2).trim().equals("")) {
                holder.txtComment.setVisibility(View.VISIBLE);
                holder.txtComment.setText(itemData.get(pos).get(2));
            } else {
                holder.txtComment.setVisibility(View.GONE);
            }
            return convertView;
        }


    }

    /**
     * A null response is ignored, and a body without replyCode or replyMsg is dropped after
     * printing the stack trace. Only a "success" replyCode goes on, and each URL check is a
     * separate if rather than else-if.
     */
    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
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
            // Replies that are not "success" cause no change on screen.
            if (replyCode.equals("success")) {
                Log.d("OrderSaved", "Config_Success");
                // A successful removal turns the star gray and allows adding the favourite again.
                if (requestUrl.contains("users/deleteFavouriteOrder/")) {
                    favourite = false;
                    favBtn.setImageResource(R.drawable.gray_star);
                }

                if (requestUrl.contains("users/doFavourite/")) {
                    favourite = true;
                    favBtn.setImageResource(R.drawable.yellow_star);
                }

                if (requestUrl.contains("order/detail/")) {
                    JSONObject mObject;
                    try {
                        mObject = jsonObject.getJSONObject("merchant_detail");
                        merchantArray = new ArrayList<String>();
                        merchantArray.add(mObject.getString("name"));
                        try {
                            // The logo URL is URL-decoded as UTF-8; if that fails, "error" is
                            // added instead so that the later indexes still line up.
                            merchantArray.add(URLDecoder.decode(mObject.getString("logo"), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            merchantArray.add("error");
                        }
                        merchantArray.add(mObject.getString("address"));
                        merchantArray.add(mObject.getString("city"));
                        merchantArray.add(mObject.getString("pincode"));
                        merchantArray.add(mObject.getString("favourite"));
                        merchantArray.add(mObject.getString("order_no"));
                        merchantArray.add(mObject.getString("date"));
                        merchantArray.add(mObject.getString("card_type"));
                        merchantArray.add(mObject.getString("card_number"));
                        merchantArray.add(mObject.getString("subtotal"));
                        merchantArray.add(mObject.getString("coupons"));
                        merchantArray.add(mObject.getString("sales_tax"));
                        merchantArray.add(mObject.getString("total"));
                        merchantArray.add(mObject.getString("additional_tax"));
                        merchantArray.add(mObject.getString("tip"));

                        // Any missing key throws a JSONException, which skips the rest of this
                        // block, so relMain is not made visible by this reply.
                        JSONArray iArray = jsonObject.getJSONArray("item");
                        itemData = new ArrayList<ArrayList<String>>();
                        optionData = new HashMap<String, ArrayList<ArrayList<String>>>();

                        for (int i = 0; i < iArray.length(); i++) {
                            JSONObject jobj = iArray.getJSONObject(i);
                            ArrayList<String> itemElement = new ArrayList<String>();
                            String i_name = jobj.getString("item_name");
                            String price = jobj.getString("price");
                            JSONArray oArray = jobj.getJSONArray("option");
                            itemElement.add(i_name);
                            itemElement.add(price);
                            itemElement.add(jobj.getString("note"));
                            // A new list per item stops items from sharing one option list inside
                            // optionData.
                            option = new ArrayList<ArrayList<String>>();
                            for (int j = 0; j < oArray.length(); j++) {
                                // This local list shadows the field; this.option below refers to
                                // the field.
                                ArrayList<String> option = new ArrayList<String>();
                                JSONObject jObej = oArray.getJSONObject(j);
                                String iname = jObej.getString("name");
                                option.add(iname);
                                this.option.add(option);
                            }
                            // Only items with options are stored, keyed by their index in the item
                            // array.
                            if (this.option.size() > 0) {
                                optionData.put(i + "", this.option);
                            }
                            itemData.add(itemElement);
                        }

                        if (merchantArray != null) {
                            relMain.setVisibility(View.VISIBLE);
                            merchantName.setText(merchantArray.get(0));

                            // The progress bar stays visible until Picasso reports the logo
                            // loaded.
                            bar.setVisibility(View.VISIBLE);
                            Picasso.with(this).load(merchantArray.get(1)).into(logoImg, new Callback() {

                                @Override
                                public void onSuccess() {
                                    bar.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onError() {

                                }
                            });

                            mAddress.setText(merchantArray.get(2));

                            // City and pincode are joined with one space.
                            mCity.setText(merchantArray.get(3) + " " + merchantArray.get(4));
                            // Only "1" marks the order as favourite; any other value shows the
                            // gray star.
                            if (merchantArray.get(5).equals("1")) {
                                favourite = true;
                                favBtn.setImageResource(R.drawable.yellow_star);
                            } else {
                                favourite = false;
                                favBtn.setImageResource(R.drawable.gray_star);
                            }
                            mOrderNumber.setText("Order Number " + merchantArray.get(6));
                            mTime.setText(merchantArray.get(7));
                            StringBuffer sb = new StringBuffer("");
                            // Adds one asterisk for every card-number character except the last
                            // four; for example, a 12-character number gives 8 asterisks followed
                            // by its last four characters.
                            for (int i = 0; i < merchantArray.get(9).length() - 4; ++i) {
                                sb.append("*");
                            }
                            // A card type of "NA" (in any case) shows only the card type, with no
                            // masked number.
                            if (merchantArray.get(8).equalsIgnoreCase("NA"))
                                mCardDetail.setText("Held with " + merchantArray.get(8));
                            else {
                                mCardDetail.setText("Held with "
                                        + merchantArray.get(8)
                                        + " "
                                        + sb.toString()
                                        + merchantArray.get(9).substring(
                                        merchantArray.get(9).length() - 4, merchantArray.get(9).length()));
                            }
                            // Index 11, coupons, is not displayed.
                            mSubtotal.setText(merchantArray.get(10));
                            mTax.setText(merchantArray.get(12));
                            mTotal.setText(merchantArray.get(13));
                            mAddTax.setText(merchantArray.get(14));
                            // A tip of "0" means no tip was left yet, so the tip button is shown;
                            // any other value hides it.
                            if (merchantArray.get(15).equals("0")) {
                                mTip.setVisibility(View.VISIBLE);
                            } else {
                                mTip.setVisibility(View.GONE);
                            }

                            // A blank additional tax hides both its label and its value.
                            if (merchantArray.get(14).trim().equals("")) {
                                mAddTaxText.setVisibility(View.GONE);
                                mAddTax.setVisibility(View.GONE);
                            }

                            item_list.setAdapter(new EfficentAdapter(this));
                            UtilityList.setListViewHeightBasedOnChildren(item_list);
                            // Runs after the screen is filled, so the tip popup appears over the
                            // loaded details.
                            checkTipNotifcation();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                // Handles the cart reply for reorder: it stores the merchant and location ids and
                // the order type code, loads the shared cart maps with Gson, then opens
                // OrderDetailScreen.
                if (requestUrl.contains("order/editNotes/")) {
                    try {
                        Log.d("OrderRecent", response);
                        MerchantDetails.merchantId = jsonObject.getString("merchant_id");
                        MerchantDetails.location_id = jsonObject.getString("location_id");
                        Log.d("OrderRecent", "merchantID-> " + MerchantDetails.merchantId);
                        Log.d("OrderRecent", "location_id-> " + MerchantDetails.location_id);
                        // Only the code is set here ("1" dine in, "0" pick up, as in
                        // OrderTypeScreen); the Order_Type label is left as it was.
                        OrderTypeScreen.Order_Type_var = jsonObject.getString("order_type");
                        // getString on a nested JSON value returns its JSON text, which Gson
                        // parses below.
                        String cartDetail = jsonObject.getString("cart");
                        String noteDetails = jsonObject.getString("orderList");
                        String subAttrDetail = jsonObject.getString("subAttributes");

                        Log.d("OrderRecent", "cartDetail = " + cartDetail.toString());
                        Log.d("OrderRecent", "nodedetails = " + noteDetails.toString());
                        Log.d("OrderRecent", "subAttrDetail = " + subAttrDetail.toString());

                        Gson gson = new Gson();

                        // type and type2 share one shape: key to a list of maps whose values are
                        // lists of string lists. type1 is key to a list of strings.
                        Type type = new TypeToken<Map<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>>() {
                        }.getType();
                        Type type1 = new TypeToken<Map<String, ArrayList<String>>>() {
                        }.getType();
                        Type type2 = new TypeToken<Map<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>>() {
                        }.getType();

                        if (cartDetail != null) {
                            Config.All_DATA = gson.fromJson(cartDetail, type);
                        }

                        if (noteDetails != null) {
                            Config.All_Notes = gson.fromJson(noteDetails, type1);
                        }

                        if (subAttrDetail != null) {
                            Config.All_SUB_ATTR = gson.fromJson(subAttrDetail, type2);

                        }

                        Log.d("OrderRecent", "All_DATA = " + Config.All_DATA.toString());
                        Log.d("OrderRecent", "All_Notes = " + Config.All_Notes.toString());
                        Log.d("OrderRecent", "All_SUB_ATTR = " + Config.All_SUB_ATTR.toString());


                        Intent i = new Intent(OrderRecent.this, OrderDetailScreen.class);
                        // With CLEAR_TOP, if OrderDetailScreen is already in the task, the
                        // activities above it are removed and it is brought to the front.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
