/*
 * Runs the checkout screen for the merchant of the current cart. Each time the screen resumes, it
 * rebuilds a JSON body from the cart maps shared in Config and sends checkout/confirm.
 * parseConfirm then fills the merchant header, item rows, totals, saved cards and the in-store row
 * from the reply. Every server reply arrives in onCompleteHttpResponse, which picks a branch by a
 * substring of the request URL. Placing an order is a fixed chain: iMonWay, an optional merchant
 * confirmation, the GPS check, the password dialog, verifyPassword, the GetArriveTime directions
 * lookup, checkOutUnderRadius, an optional radius confirmation, then checkOutOnMyWay, which
 * empties the cart and starts ImmortalService. Save and link instead hand the cart on through
 * saveDraft or linkOrder, and the card choice lives in column 3 of each mData row together with
 * pay_check and mLastCheckedCardPosition.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.gson.internal.LinkedTreeMap;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.locations.LocationUtils;
import com.velbelor.route.GoogleParser;
import com.velbelor.route.Route;
import com.velbelor.service.ImmortalService;
import com.velbelor.utility.AndroidUtils;
import com.velbelor.utility.MyFragActivity;
import com.velbelor.utility.UtilityList;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself as the callback to each httpService call, so every reply, whichever
 * request sent it, comes back through onCompleteHttpResponse.
 */
@SuppressLint("WorldWriteableFiles")
public class CheckOutScreen extends AppCompatActivity implements HttpResponseCallback {
	
	private LinearLayout mTopContainer;
	private TextView mTitleText,mAddText,mDistanceText,mOrderText,mSubTotalText,mSalesText;
	private TextView mAdditionalText,mTotalText,mAdditionalTextTitle;
	private Button mOnWayBtn,mLinkedBtn;
	private ListView mList,mList_payment;
	/**
	 * Card rows in the shape the payment adapter reads. After selectList, at most one row carries
	 * "1" in column 3, and selectPaymentCard reads that column to find the chosen card.
	 */
	private ArrayList<ArrayList<String>> mData = null;
	/**
	 * Rows of [id, label] from the linkAccounts reply. When the list is empty, linkOrder opens
	 * NoLinkedAccount instead of a menu.
	 */
	private ArrayList<ArrayList<String>> mLinkedData = null;
	private ArrayList<ArrayList<String>> mTotalItems = null;
	private ArrayList<ArrayList<String>> mOptionsList = null;
	/**
	 * The view id given to the password field so that onPrepareDialog can find it again. It shares
	 * the value 0 with PWD_DIALOG, but view ids and dialog ids are separate namespaces.
	 */
	private static final int EDIT_ID = 0;
	private ProgressBar mProgress;
	private ImageView mLogoImg;
	
	private String mTitleString,mAddress,mDistance,mLogoUrl,mSubTotal,mSalesTax,mAddTax,mTotal;
	/**
	 * Set from is_error_cart in the confirm reply. A value of "1" disables the on-my-way and link
	 * buttons.
	 */
	private String mCartId,isErrorCart = "0";
	private boolean orderLinked = false;
	/**
	 * Holds "1" or "0" as text. It is set both by the isUnderRadius reply and by the onMyWay
	 * reply.
	 */
	private String isUnderRadius = "0";
	private static final int PWD_DIALOG = 0;
	
	private ImageButton ibCar,ibBus,ibWalk;
	
	public static final String WALKING = "walking";
	public static final String BICYCLING = "bicycling";
	public static final String DRIVING = "driving";
	View driveDivider, transitDivider;
	
	/**
	 * The number of All_DATA entries that hold at least one copy. itemsForCheckout compares its
	 * running count against this to know which item is last and so gets no trailing comma.
	 */
	private int itemQty = 0;
	
	/**
	 * Records which action ran last: "save", "link" or "onway".
	 */
	private String mOrderCheckBtn = "";

	ArrayList<String> notes = null;

	HttpServiceElane httpService;

	/**
	 * Sent with saveDraft, linkOrder, onMyWay and the directions lookup, and passed on to
	 * OrderReceivedScreen.
	 */
	private String transportMode = DRIVING;

	/**
	 * Stays "NO" until a successful onMyWay reply replaces it with the server's order id.
	 */
	private String order_id = "NO";
	private String order_code = "";

    private String mPaymentAccountId = "";
	private String mLinkOrderId = "";
	/**
	 * The request body that itemsForCheckout builds. If All_DATA is empty it is not rebuilt, and
	 * the current value is sent with confirm as it is.
	 */
	String json_hit = "";

	boolean is_merchant_order = false;
	boolean is_advance_payment = false;
	boolean is_instore_payments = false;

	/**
	 * Static flags that outlive this activity. paymentFrag is raised before opening
	 * MyFragActivity, and clearCheckoutData raises mImOnWay.
	 */
	public static boolean paymentFrag = false;
	public static boolean mImOnWay = false;
	/**
	 * The route duration from the directions lookup. It starts at 0 and keeps its last value when
	 * a lookup fails.
	 */
	public int arrive_time = 0;

	/**
	 * The index of the chosen card, or -1 when none is chosen. Because it is static it would
	 * otherwise carry over between instances, so onCreate and parseConfirm both reset it.
	 */
	static int pay_check;
	private int mLastCheckedCardPosition = -1;    // Check list items (pay with my card)
	private boolean mClearCheckCards = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.check_out);
		
		httpService = new HttpServiceElane(this);
		
		((TextView)findViewById(R.id.titleText)).setText(R.string.check_out);
		
		ibCar = (ImageButton) findViewById(R.id.mode_drivingIB);
		ibBus = (ImageButton) findViewById(R.id.mode_transitIB);
		ibWalk = (ImageButton) findViewById(R.id.mode_walkingIB);
		
		driveDivider = (View) findViewById(R.id.mode_driving_divider);
		transitDivider = (View) findViewById(R.id.mode_transit_divider);
		
		// Called only after the mode buttons and dividers are bound, because it restyles all of
		// them.
		setTransportMode(DRIVING);

		// Reset so that a card chosen in an earlier instance is not taken as chosen here.
		pay_check = -1;
		
		mOnWayBtn = (Button) findViewById(R.id.i_m_onWayBtn);
		mLinkedBtn = (Button) findViewById(R.id.send_link_orderBtn);
		
		ImageButton mTopLeftButton = (ImageButton) findViewById(R.id.tbLeftButton);
		mTopLeftButton.setVisibility(View.VISIBLE);
		mTopContainer = (LinearLayout) findViewById(R.id.top_container);
		mTitleText = (TextView) findViewById(R.id.merchant_title);
		mAddText = (TextView) findViewById(R.id.stree_add);
		mDistanceText = (TextView) findViewById(R.id.distance);
		mOrderText = (TextView) findViewById(R.id.order_type);
		mProgress = (ProgressBar)findViewById(R.id.imageLoader);
		mLogoImg = (ImageView)findViewById(R.id.logo_img);
		mList = (ListView)findViewById(R.id.list_items);
		mList.setDivider(getResources().getDrawable(R.drawable.lunch_sep_line));
		mSubTotalText = (TextView) findViewById(R.id.subtotal);
		mSalesText = (TextView) findViewById(R.id.sales_tax);
		mAdditionalText = (TextView) findViewById(R.id.add_tax);
		mAdditionalTextTitle = (TextView) findViewById(R.id.add_tax_title);
		mTotalText = (TextView) findViewById(R.id.total);
		mList_payment = (ListView)findViewById(R.id.payment_list_items);
		mList_payment.setDivider(getResources().getDrawable(R.drawable.divider));
		
		mTopLeftButton.setOnClickListener( new View.OnClickListener()  {  
		    @Override
			public void onClick(View  v)  {  
				onBackPressed();
		}} ); 
		
		// Tapping a card row always drops the in-store choice. Tapping the row already checked
		// unchecks it and leaves no card chosen, and tapping any other row checks it alone. With
		// no saved cards the only row is the placeholder, so a tap opens MyFragActivity to add a
		// payment option.
		mList_payment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

				is_instore_payments = false;
				findViewById(R.id.check_mark).setVisibility(View.GONE);

				if (mData != null && mData.size() > 0) {
					if (mLastCheckedCardPosition == pos) {
						mData.get(pos).set(3,"0");
						((PaymentListAdapter)mList_payment.getAdapter()).notifyDataSetChanged();
						pay_check	= -1;
						mLastCheckedCardPosition = -1;
					} else {
						mClearCheckCards = false;
						selectList(pos);
						mLastCheckedCardPosition = pos;
						pay_check	= pos;
					}
					Log.e("","" + pay_check);
				} else {
					paymentFrag	= true;
					Log.v("CheckOutScreen", "1::" + paymentFrag);
					Intent i = new Intent(CheckOutScreen.this,MyFragActivity.class);
					startActivity(i);
				}

			}
		});

		// Empty until the replies arrive, so the save and link buttons work before they do.
		mData = new ArrayList<ArrayList<String>>();
		mLinkedData = new ArrayList<ArrayList<String>>();

		// The linked accounts are the choices offered by linkOrder.
		httpService.getLinkAccounts(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reset before counting, because checkDataForCheckout only ever adds to itemQty.
		itemQty = 0;
        // Records which merchant location the cart belongs to. clearCheckoutData empties it again.
        Config.CurrentCartMerchantLocId = MerchantDetails.location_id;


		// This count must come before itemsForCheckout, because comma placement in the body
		// depends on itemQty.
		checkDataForCheckout();

		// Keeps CurrentLocation.latitude and longitude updating. Confirm sends them here, and
		// GetArriveTime later uses them as the route origin.
		CurrentLocation.getInstance(this).startPeriodicUpdates();

		if(Config.All_DATA.size() > 0) {
			itemsForCheckout();
		}
		// When offline, only the alert is shown and confirm is not sent, so parseConfirm never
		// runs and the top container is not made visible.
		if(!AndroidUtils.isOnline(CheckOutScreen.this)){
			AlertDialog dialog = AndroidUtils.getNetUnvailableAlert(CheckOutScreen.this);
			dialog.show();
		}
		else {
			httpService.checkOutConfirm(MerchantDetails.merchantId, MerchantDetails.location_id,
					Double.toString(CurrentLocation.latitude), Double.toString(CurrentLocation.longitude), json_hit, this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Once an order has been placed, active_count is 1, so location updates keep running after
		// this screen pauses.
		if (Config.active_count == 0)
			CurrentLocation.getInstance(this).stopPeriodicUpdates("CheckOutScreen");
	}

	/**
	 * The click handler for the mode buttons and action buttons. The transit button selects
	 * BICYCLING mode.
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

			case R.id.i_m_onWayBtn:
				iMonWay();
				break;

			case R.id.save_orderRB:
				saveOrder();
				break;

			case R.id.send_link_orderBtn:
				linkOrder();
				break;
		}
	}

	/**
	 * Stores the mode and highlights its button. Walking lights driveDivider, driving lights
	 * transitDivider, and bicycling lights neither. Any other string gets the driving look while
	 * transportMode keeps the string as given.
	 */
	private void setTransportMode(String mode) {
		transportMode = mode;
		if(mode.equals(WALKING)){
			ibWalk.setImageResource(R.mipmap.feet_active);
			ibBus.setImageResource(R.mipmap.bus_inactive);
			ibCar.setImageResource(R.mipmap.car_inactive);

			ibWalk.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_border_round_corners_bg));
			ibBus.setBackgroundColor(getResources().getColor(R.color.transparent));
			ibCar.setBackgroundColor(getResources().getColor(R.color.transparent));

			driveDivider.setBackgroundColor(getResources().getColor(R.color.light_blue));
			transitDivider.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
		else if(mode.equals(BICYCLING)){
			ibWalk.setImageResource(R.mipmap.feet_inactive);
			ibBus.setImageResource(R.mipmap.bus_active);
			ibCar.setImageResource(R.mipmap.car_inactive);

			ibBus.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_border_round_corners_bg));
			ibWalk.setBackgroundColor(getResources().getColor(R.color.transparent));
			ibCar.setBackgroundColor(getResources().getColor(R.color.transparent));

			driveDivider.setBackgroundColor(getResources().getColor(R.color.transparent));
			transitDivider.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
		else {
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

	private void saveOrder() {
		mOrderCheckBtn = "save";
        // Copies the checked card's id into mPaymentAccountId first. With no card checked, the
        // previous value, "" at the start, is sent.
        selectPaymentCard();
		httpService.checkOutSaveDraft(mCartId, mPaymentAccountId, transportMode, this);
	}
	
	private void linkOrder() {
		mOrderCheckBtn = "link";
		if(mLinkedData.size() > 0){
			// The theme has no action bar, so openOptionsMenu shows nothing: the same menu opens as
			// a popup on the button instead.
			PopupMenu popup = new PopupMenu(this, mLinkedBtn);
			// Fills the popup through the same onCreateOptionsMenu that builds the options menu,
			// and routes clicks through onOptionsItemSelected, so both menus send the same
			// linkOrder request.
			onCreateOptionsMenu(popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			popup.show();
		}
		else {
			Intent i = new Intent(CheckOutScreen.this,NoLinkedAccount.class);
			startActivity(i);
		}
	}
	
	private void iMonWay() {
		mOrderCheckBtn = "onway";

        // In-store payment is sent as account id "0". Choosing in store clears every card row, so
        // selectPaymentCard below finds no card to overwrite it.
        if (is_instore_payments) {
            mPaymentAccountId = "0";
        }
		
		// Shows the error when neither a card index nor in-store payment is set.
		if (!is_instore_payments && pay_check == -1) {
			alert_error();
		} else {
            selectPaymentCard();
			// Reached when no row is marked "1" and the id is still empty. With in store chosen
			// the id is "0", so the error is not shown.
			if (mPaymentAccountId == null || mPaymentAccountId.equals("")) {
				if (!is_instore_payments) {
					alert_error();
				}
			} else if (is_merchant_order) {
				AlertDialog.Builder mer_dialog = new AlertDialog.Builder(
						CheckOutScreen.this);
				mer_dialog.setMessage(getResources().getString(R.string.is_merchant_msg));
				mer_dialog.setPositiveButton(getResources().getString(R.string.Proceed),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int id) {

								checkGps();
							}
						});

				mer_dialog.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});

				mer_dialog.create().show();
			} else {
				checkGps();
			}
		}
	}

	/**
	 * The password dialog opens only when location services are on. Otherwise the settings prompt
	 * is shown, and the user has to tap on-my-way again.
	 */
	private void checkGps() {
		if (LocationUtils.isLocationServiceEnabled(CheckOutScreen.this)) {				
			showDialog(PWD_DIALOG);
		} else {
			AndroidUtils.checkGPSonSetting(CheckOutScreen.this);
		}
	}
	
	/**
	 * Passing -1, as the in-store handler does, matches no row and clears all of them. While in
	 * store is chosen, every row is cleared whatever position is given.
	 */
	private void selectList(int position) {
		for (int i = 0; i < mData.size(); i++) {
			if (!is_instore_payments) {
				if (i == position)
					mData.get(i).set(3,"1");
				else
					mData.get(i).set(3,"0");
			} else
				mData.get(i).set(3,"0");
			
		}
		((PaymentListAdapter)mList_payment.getAdapter()).notifyDataSetChanged();
		
	}

	/**
	 * When more than one row is marked "1", the last one wins. When none is marked,
	 * mPaymentAccountId keeps its current value.
	 */
	private void selectPaymentCard() {
		for (int i = 0; i < mData.size(); i++) {
			if(mData.get(i).get(3).equalsIgnoreCase("1")) {
				mPaymentAccountId = mData.get(i).get(0);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // The linked account's id string becomes the menu item id, so it must parse as an int.
		 // The order argument i keeps the server's order. invalidateOptionsMenu in the
		 // linkAccounts branch forces a rebuild.
		 for (int i = 0; i < mLinkedData.size(); i++) {
			 ArrayList<String> linkedItem = mLinkedData.get(i);
		     menu.add(0, Integer.parseInt(linkedItem.get(0)), i, linkedItem.get(1));
		 }

		 return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is turned back into the linked account id, which becomes the link target for
		// the cart.
		mLinkOrderId = String.valueOf(item.getItemId());

		httpService.checkOutLinkOrder(mCartId,mLinkOrderId, transportMode, this);
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the JSON request body for the checkout from the cart data held in Config.
	 */
	private void itemsForCheckout() {

		try {

			Log.d("CheckOutScreen","itemsForCheckout");

			// Each All_DATA entry maps an item id to its copies. Each copy maps an option key to
			// its attribute rows.
			Iterator<Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>> it = Config.All_DATA.entrySet().iterator();

			// The finished body has the shape
			// {"order_type":"...","Items":[{"itemId":"7","item_serial_no":"0","Note":"...","Options":[...]},...]},
			// built by string concatenation.
			json_hit = "{"+"\"order_type\":"+"\""+OrderTypeScreen.Order_Type_var+"\""+","+"\"Items\":"+"[";

			// Counts the items with copies written so far. It is compared with itemQty - 1 to find
			// the last item.
			int sizeData = 0;

            Log.d("CheckOutScreen_QQ", "Alldata = " + Config.All_DATA);
            Log.d("CheckOutScreen_QQ", "Alldata = " + Config.All_SUB_ATTR);

			while (it.hasNext()) {
				Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>> pairs = it.next();

				String item_id = pairs.getKey();

				// The sub-attribute maps and notes for an item are lists aligned with its copies
				// by index. That is why deleteItemUpdateData removes the same index from each
				// list.
				ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> subAttrItemsArray = Config.All_SUB_ATTR.get(item_id);

				notes = Config.All_Notes.get(item_id);

				ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> itemsCat = pairs.getValue();
				// An item with no copies is skipped and not counted, matching
				// checkDataForCheckout, so the comma logic stays in step.
				if (itemsCat.size() > 0) {
					for (int i = 0; i < itemsCat.size(); i++) {

						Log.d("CheckOutScreen",subAttrItemsArray.toString());

						LinkedTreeMap<String, ArrayList<ArrayList<String>>> subAttrMap = new LinkedTreeMap<>();

						subAttrMap = subAttrItemsArray.get(i);

						Log.d("CheckOutScreen",subAttrMap.toString());

						LinkedTreeMap<String, ArrayList<ArrayList<String>>> options = itemsCat.get(i);

						// Copying into a TreeMap sorts the option keys, so option groups are
						// written in key order.
						TreeMap<String, ArrayList<ArrayList<String>>> treeMap = new TreeMap<String, ArrayList<ArrayList<String>>>();
						treeMap.putAll(options);

						System.out.println("item array :" + item_id);

						// The note is free text, so it is quoted and escaped as a JSON string
						json_hit = json_hit + "{" + "\"itemId\":" + "\"" + item_id + "\"" + "," + "\"item_serial_no\":" + "\""+ i + "\"" + "," + "\"Note\":" + JSONObject.quote(notes.get(i)) + "," ;

						json_hit = json_hit + "\"Options\":" + "[";

						Iterator<Map.Entry<String, ArrayList<ArrayList<String>>>> itemIterate = treeMap.entrySet().iterator();

						// optionSize and c identify the last option group, so its last row gets no
						// trailing comma.
						int optionSize = treeMap.size();
						int c = 0;
						while (itemIterate.hasNext()) {
							Map.Entry<String, ArrayList<ArrayList<String>>> item_pairs = itemIterate.next();
							ArrayList<ArrayList<String>> optionAttribute = item_pairs.getValue();

							for (int j = 0; j < optionAttribute.size(); j++) {
								// Column 3 "1" marks a selected attribute row, and its column 0 id
								// is sent. The other columns used are 4 for the option id, 7 for
								// isPaid and 8 for is_multi_select.
								if (optionAttribute.get(j).get(3).equals("1")) {
									json_hit = json_hit + "{" + "\"option_id\":" + "\""+ optionAttribute.get(j).get(4)+ "\"" + ","
											+ "\"attribute_id\":" + "\"" + optionAttribute.get(j).get(0) + "\"" + ","
											+ "\"isPaid\":" + "\"" + optionAttribute.get(j).get(7) + "\"" + ","
											+ "\"is_multi_select\":" + "\""+ optionAttribute.get(j).get(8) + "\""
											+ "}";
								} else {
									// An unselected row is sent with attribute_id "0", followed by
									// the sub-attributes stored for it.
									json_hit = json_hit + "{" + "\"option_id\":" + "\""+ optionAttribute.get(j).get(4)+ "\"" + ","
											+ "\"attribute_id\":" + "\"" + "0" + "\"" + ","
											+ "\"isPaid\":" + "\"" + optionAttribute.get(j).get(7) + "\"" + ","
											+ "\"is_multi_select\":" + "\""+ optionAttribute.get(j).get(8) + "\""+","
									    	+ "\"sub_attributes\":" + "[";

                                    // The sub-attribute key is the option key followed by the row
                                    // index. For example, option key "a" and row 2 look up "a2".
                                    // When no entry exists, an empty array is written.
                                    ArrayList<ArrayList<String>> subAttr = subAttrMap.get(item_pairs.getKey()+j);

                                    Log.e("SUB ATTR KEYS","KEY : "+item_pairs.getKey()+""+j+" sub-attr : "+subAttr);

                                    if(subAttr != null) {

										for (int k = 0; k < subAttr.size(); k++) {
											if (subAttr.get(k).get(3).equals("1")) {
												json_hit = json_hit + "{" + "\"attribute_id\":" + "\"" + optionAttribute.get(j).get(0) + "\"" + ","
														+ "\"sub_attribute_id\":" + "\"" + subAttr.get(k).get(0) + "\"" + "}";
											} else {
												json_hit = json_hit + "{" + "\"attribute_id\":" + "\"" + optionAttribute.get(j).get(0) + "\"" + ","
														+ "\"sub_attribute_id\":" + "\"" + "0" + "\"" + "}";
											}
											// Separates sub-attribute objects, with none after the
											// last one.
											if (k != subAttr.size() - 1) {
												json_hit = json_hit + ",";
											}
										}
									}

									json_hit = json_hit+"]";

									json_hit = json_hit+"}";
								}
								// Adds a comma after every row except the last row of the last
								// group. For groups of 2 and 1 rows, commas follow (0,0) and (0,1)
								// but not (1,0).
								if (j != optionAttribute.size() - 1 || c != optionSize - 1)
								{
									json_hit = json_hit + ",";
								}
							}
							c++;
						}

						json_hit = json_hit+"]";

						json_hit = json_hit+"}";

						// Adds a comma after every copy except the last copy of the last counted
						// item.
						if(i != itemsCat.size() - 1 || sizeData != itemQty - 1){
							json_hit = json_hit + ",";
						}
					}
					sizeData++;
				}
			}
			json_hit = json_hit + "]" + "}";


		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.v("JSON hit",json_hit);
		
	}
	

	/**
	 * Adds one for each item that has at least one copy. Callers reset itemQty to 0 before calling
	 * it.
	 */
	private void checkDataForCheckout() {

		Iterator<Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>> it = Config.All_DATA.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>> pairs = it.next();
			ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> itemsCat = pairs.getValue();
			if (itemsCat.size() > 0) {
				itemQty++;
			}
		}
	}

	private void clearCheckoutData() {
		// The static flag tells other screens the cart has been handed on. The cart maps shared
		// through Config are emptied below.
		mImOnWay = true;
        Config.CurrentCartMerchantLocId = "";
		Config.All_DATA.clear();
		Config.All_Notes.clear();
		if (Config.All_Checks != null) {
			Config.All_Checks.clear();
		}
	}	

	private void deleteItemUpdateData(String item_id, String pos) {
			// pos is the row index as text. Rows are removed from All_DATA, All_SUB_ATTR and
			// All_Notes together so the lists stay aligned by index, and the copies after it are
			// re-keyed to their new index as ItemDetail expects.
			Config.All_DATA.get(item_id).remove(Integer.parseInt(pos));
			Config.All_SUB_ATTR.get(item_id).remove(Integer.parseInt(pos));
			reKeyCopies(Config.All_DATA.get(item_id), Integer.parseInt(pos));
			reKeyCopies(Config.All_SUB_ATTR.get(item_id), Integer.parseInt(pos));
			Config.All_Notes.get(item_id).remove(Integer.parseInt(pos));
			
			// All_Checks may be null or hold no entry for this item, so its row is removed only
			// when one is present.
			boolean hasChecks = (Config.All_Checks != null) && (Config.All_Checks.size() >0) && 
					(Config.All_Checks.get(item_id) != null);
			
			if(hasChecks)
				Config.All_Checks.get(item_id).remove(Integer.parseInt(pos));
			
			// Recounts, rebuilds the body and confirms again, so the list and totals are redrawn
			// from the new reply.
			itemQty = 0;
			checkDataForCheckout();
			if(Config.All_DATA.size() > 0) {
				itemsForCheckout();
			}
			httpService.checkOutConfirm(MerchantDetails.merchantId, MerchantDetails.location_id,
					Double.toString(CurrentLocation.latitude), Double.toString(CurrentLocation.longitude), json_hit, this);
	}
	
	private void deleteItemInBack(String item_id, String pos) {
			 Log.v("DELETE","item id :" +item_id + ",pos :" +pos);
			Config.all_DATA_placeholder_guard();
	}

	/**
	 * Copies from position from onwards have moved down by one, so each key's leading copy index
	 * (c + 1) becomes c, as ItemDetail.updateKeys numbers them.
	 */
	private void reKeyCopies(ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> copies, int from) {
		// For example, deleting copy 1 of three moves old copy 2 to index 1, and its key "2size"
		// becomes "1size". Stripping the length of the old prefix also handles the step from "10"
		// down to "9".
		for (int c = from; c < copies.size(); c++) {
			LinkedTreeMap<String, ArrayList<ArrayList<String>>> reKeyed = new LinkedTreeMap<String, ArrayList<ArrayList<String>>>();
			for (Map.Entry<String, ArrayList<ArrayList<String>>> entry : copies.get(c).entrySet()) {
				reKeyed.put(String.valueOf(c) + entry.getKey().substring(String.valueOf(c + 1).length()), entry.getValue());
			}
			copies.set(c, reKeyed);
		}
	}

	/**
	 * Tapping the in-store row toggles it. Choosing it clears every card.
	 */
	private View.OnClickListener instoreOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Turning in store off leaves no card chosen, so iMonWay shows the payment error until
			// a card is tapped.
			ImageView view = (ImageView) findViewById(R.id.check_mark);
			if (is_instore_payments) {
				is_instore_payments = false;
				view.setVisibility(View.GONE);
			} else {
				is_instore_payments = true;
				view.setVisibility(View.VISIBLE);
				selectList(-1);
				pay_check = -1;
				mLastCheckedCardPosition = -1;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog creates the password dialog through this method once and then reuses it.
		// onPrepareDialog runs before every show.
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
				// The field is cleared each time the dialog is shown, so no earlier password stays
				// visible.
				EditText text = (EditText) dialog.findViewById(EDIT_ID);
				text.setText("");
				text.setHint(R.string.password);
				break;

			default:
				break;
		}
	}

	private Dialog createPasswordDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.passwordVerify);
		builder.setMessage(R.string.passwordVerifyMsg);

		final EditText input = new EditText(this);
		input.setEllipsize(TextUtils.TruncateAt.END);
		input.setSingleLine();
		// A masked, single-line field whose long input is ellipsized at the end.
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		input.setId(EDIT_ID);
		builder.setView(input);
		builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The reply arrives in the verifyPassword branch. Success starts the arrival-time
				// lookup, and failure shows a toast and reopens this dialog.
				httpService.verifyPassword(input.getText().toString(), CheckOutScreen.this);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		// Its views are installed now, so onPrepareDialog finds the field even before the first show.
		dialog.create();
		return dialog;
	}

	public void alert_error() {
		AlertDialog.Builder dialog2 = new AlertDialog.Builder(CheckOutScreen.this);
		dialog2.setMessage(getResources().getString(R.string.payment_add_error));
		// Not cancelable, so the user has to tap OK to close it.
		dialog2.setCancelable(false);
		dialog2.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		dialog2.show();
	}

	/**
	 * Shown after a successful on-my-way when the user is still outside the merchant's radius.
	 * OK opens the received screen and finishes this one.
	 */
	public void alert(String msg) {
		AlertDialog.Builder dialog2 = new AlertDialog.Builder(CheckOutScreen.this);
		dialog2.setTitle(R.string.success);
		dialog2.setMessage(msg);
		dialog2.setCancelable(false);
		dialog2.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				openOrderReceived();
			}
		});
		dialog2.show();
	}

	/**
	 * Proceed sends onMyWay with the arrival time and mode. Cancel leaves the order unplaced.
	 */
	public void alertUnderRadius(String msg) {
		AlertDialog.Builder dialog2 = new AlertDialog.Builder(CheckOutScreen.this);
		dialog2.setMessage(msg);
		dialog2.setCancelable(false);
		dialog2.setPositiveButton(R.string.Proceed, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				httpService.checkOutOnMyWay(mCartId, mPaymentAccountId, String.valueOf(arrive_time), transportMode, CheckOutScreen.this);
			}
		});
		dialog2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog2.show();
	}

	/**
	 * A saved or linked order has left the cart: OK empties it and goes home.
	 */
	private void alertOrderHandedOn(String msg) {
		AlertDialog.Builder dialog2 = new AlertDialog.Builder(CheckOutScreen.this);
		dialog2.setTitle(R.string.success);
		dialog2.setMessage(msg);
		dialog2.setCancelable(false);
		dialog2.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				clearCheckoutData();
				Intent intent = new Intent(CheckOutScreen.this, MainActivity.class);
				// CLEAR_TOP brings an existing MainActivity to the front and removes the
				// activities above it. finish() also removes this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		});
		dialog2.show();
	}

	private void openOrderReceived() {
		Intent i = new Intent(CheckOutScreen.this, OrderReceivedScreen.class);
		// The order id, code and mode go along as extras. This screen finishes, so it does not
		// stay on the stack after the cart is emptied.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("order_id", order_id);
		i.putExtra("order_code", order_code);
		i.putExtra("transport_mode", transportMode);
		startActivity(i);
		finish();
	}

	/**
	 * This starts a chain: the directions lookup fills arrive_time, then checkOutUnderRadius runs.
	 * Its reply either shows the under-radius dialog or sends checkOutOnMyWay.
	 */
	private void updateLocation() {
		new GetArriveTime().execute();
	}

	private class GetArriveTime extends AsyncTask<Void, Void, Void> {
		/**
		 * The parser and route are used only inside doInBackground. start and dest are set on the
		 * UI thread in onPreExecute.
		 */
		GoogleParser parser;
		Route r;
		GeoPoint start;
		GeoPoint dest;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Degrees are stored as integer micro-degrees, read here on the UI thread.
			start = new GeoPoint((int) (CurrentLocation.latitude * 1E6), (int) (CurrentLocation.longitude * 1E6));
			dest = new GeoPoint((int) (Config.mCurrentMerchantLat * 1E6), (int) (Config.mCurrentMerchantLng * 1E6));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A system property can override the directions endpoint; otherwise the built-in
			// default is used.
			String jsonURL = System.getProperty("velbelor.directions_url", "http://maps.googleapis.com/maps/api/directions/json?");
			StringBuffer sBuf = new StringBuffer(jsonURL);
			sBuf.append("origin=");
			// Dividing the micro-degrees by 1E6 gives degrees back, truncated to six decimals. For
			// example, 40.7128 is stored as 40712800 and sent as 40.7128.
			sBuf.append(start.getLatitudeE6() / 1E6);
			sBuf.append(',');
			sBuf.append(start.getLongitudeE6() / 1E6);
			sBuf.append("&destination=");
			sBuf.append(dest.getLatitudeE6() / 1E6);
			sBuf.append(',');
			sBuf.append(dest.getLongitudeE6() / 1E6);
			// The route is asked for in the chosen mode, so arrive_time depends on the selected
			// transport.
			sBuf.append("&sensor=true&mode=");
			sBuf.append(transportMode);
			parser = new GoogleParser(sBuf.toString());
			// When parse returns null, arrive_time keeps its previous value, which starts at 0.
			r = parser.parse();
			if (r != null)
				arrive_time = r.getDuration();

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Runs on the UI thread once the lookup ends, whether or not a route was found.
			httpService.checkOutUnderRadius(mCartId, String.valueOf(arrive_time), CheckOutScreen.this);
		}
	}

	@Override
	public void onCompleteHttpResponse(String response, String requestUrl) {

		// A null response is ignored. A body that is not JSON or has no replyCode ends here after
		// the stack trace.
		if (response == null)
			return;

		String replyCode, replyMsg;
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(response);
			replyCode = jsonObject.getString("replyCode");
			replyMsg = jsonObject.optString("replyMsg");
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		Log.d("CheckOutScreen", requestUrl + " -> " + response);

		// Each branch below is a separate if on a URL substring, so any reply runs every branch
		// its URL contains.
		if (requestUrl.contains("checkout/confirm")) {
			if (replyCode.equalsIgnoreCase("success")) {
				parseConfirm(jsonObject, replyMsg);
			} else {
				Toast.makeText(CheckOutScreen.this, replyMsg, Toast.LENGTH_LONG).show();
			}
		}

		if (requestUrl.contains("users/linkAccounts")) {
			try {
				// Each row is [id, label]; the id becomes the menu item id in onCreateOptionsMenu.
				// Only accepted links ("linked_accounts", as LinkedAccountFrag reads them) are
				// offered, not pending requests.
				ArrayList<ArrayList<String>> linked = new ArrayList<ArrayList<String>>();
				// Any reply replaces the list. A failure or a missing array leaves it empty, so
				// linkOrder then opens NoLinkedAccount.
				JSONArray lArray = jsonObject.optJSONArray("linked_accounts");
				if (replyCode.equalsIgnoreCase("success") && lArray != null) {
					for (int i = 0; i < lArray.length(); i++) {
						JSONObject lObj = lArray.getJSONObject(i);
						ArrayList<String> account = new ArrayList<String>();
						account.add(lObj.getString("id"));
						String nick = lObj.optString("nickname");
						// A blank nickname is replaced by first and last name joined with a space.
						account.add(nick.trim().equals("") ? lObj.optString("first_name") + " " + lObj.optString("last_name") : nick);
						linked.add(account);
					}
				}
				mLinkedData = linked;
				// Rebuilds the options menu so that it reflects the new mLinkedData.
				invalidateOptionsMenu();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (requestUrl.contains("checkout/saveDraft")) {
			if (replyCode.equalsIgnoreCase("success"))
				alertOrderHandedOn(replyMsg);
			else
				Toast.makeText(CheckOutScreen.this, replyMsg, Toast.LENGTH_LONG).show();
		}

		if (requestUrl.contains("checkout/linkOrder")) {
			if (replyCode.equalsIgnoreCase("success")) {
				orderLinked = true;
				alertOrderHandedOn(replyMsg);
			} else
				Toast.makeText(CheckOutScreen.this, replyMsg, Toast.LENGTH_LONG).show();
		}

		if (requestUrl.contains("consumers/verifyPassword")) {
			if (replyCode.equalsIgnoreCase("success")) {
				// Success starts the GetArriveTime chain, and the password is not kept.
				updateLocation();
			} else {
				Toast.makeText(CheckOutScreen.this, replyMsg, Toast.LENGTH_SHORT).show();
				// Reopens the dialog, and onPrepareDialog clears the wrong password.
				showDialog(PWD_DIALOG);
			}
		}

		if (requestUrl.contains("checkout/isUnderRadius")) {
			try {
				if (replyCode.equalsIgnoreCase("success")) {
					isUnderRadius = jsonObject.getString("isUnderRadius");
					// "1" asks the user to confirm before onMyWay is sent.
					if (isUnderRadius.equals("1"))
						alertUnderRadius(replyMsg);
					else
						httpService.checkOutOnMyWay(mCartId, mPaymentAccountId, String.valueOf(arrive_time), transportMode, this);
				} else {
					Toast.makeText(CheckOutScreen.this, replyMsg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		if (requestUrl.contains("checkout/onMyWay")) {
			try {
				if (replyCode.equalsIgnoreCase("success")) {
					// These fields are read before the cart is cleared. A missing field throws and
					// skips the rest of the branch.
					order_id = jsonObject.getString("order_id");
					order_code = jsonObject.getString("order_code");
					Config.merchantName = jsonObject.getString("merchant_name");
					isUnderRadius = jsonObject.getString("is_under_radius");

					double mlat = Double.parseDouble(jsonObject.getString("lat"));
					double mlong = Double.parseDouble(jsonObject.getString("long"));
					// The merchant position is stored both as a GeoPoint in micro-degrees and as
					// plain degrees.
					Config.destPoint = new GeoPoint((int) (mlat * 1E6), (int) (mlong * 1E6));
					Config.merchantLat = mlat;
					Config.merchantLong = mlong;

					// The order is placed: the cart is emptied and tracking starts. A non-zero
					// active_count keeps onPause from stopping location updates.
					clearCheckoutData();
					Config.active_count = 1;
					startService(new Intent(CheckOutScreen.this, ImmortalService.class));

					// Outside the radius, a success alert is shown first and its OK opens the
					// received screen. Otherwise the received screen opens at once.
					if (isUnderRadius.equals("0"))
						alert(replyMsg);
					else
						openOrderReceived();
				} else {
					Toast.makeText(CheckOutScreen.this, replyMsg, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the screen from the checkout/confirm reply: merchant, items, totals, cards and the
	 * in-store row.
	 */
	private void parseConfirm(JSONObject jsonObject, String replyMsg) {
		boolean instoreOffered;
		try {
			// The cart id is sent by saveDraft, linkOrder, isUnderRadius and onMyWay.
			mCartId = jsonObject.getString("cart_id");
			isErrorCart = jsonObject.getString("is_error_cart");
			// Trimmed so that " 1" still counts as a merchant order.
			is_merchant_order = jsonObject.getString("is_merchant_order").trim().equals("1");
			is_advance_payment = jsonObject.getString("advance_payments").equals("1");
			instoreOffered = jsonObject.getString("instore_payments").equals("1");

			JSONObject mObject = jsonObject.getJSONObject("merchant_detail");
			mTitleString = mObject.getString("name");
			mAddress = mObject.getString("address");
			mDistance = mObject.getString("distance");
			try {
				// The logo arrives URL-encoded.
				mLogoUrl = URLDecoder.decode(mObject.getString("logo"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				mLogoUrl = mObject.getString("logo");
			}
			mSubTotal = mObject.getString("subtotal");
			mSalesTax = mObject.getString("sales_tax");
			mAddTax = mObject.getString("additional_tax");
			mTotal = mObject.getString("total");
			// The merchant of the current cart is the destination of the arrival-time lookup.
			Config.mCurrentMerchantLat = Double.parseDouble(mObject.getString("lat"));
			Config.mCurrentMerchantLng = Double.parseDouble(mObject.getString("long"));

			// Each item row is [itemId, item_serial_no, item_name, price, note]; mOptionsList holds
			// the option names of the item at the same index.
			mTotalItems = new ArrayList<ArrayList<String>>();
			mOptionsList = new ArrayList<ArrayList<String>>();
			JSONArray iArray = jsonObject.getJSONArray("item");
			for (int i = 0; i < iArray.length(); i++) {
				JSONObject iObj = iArray.getJSONObject(i);
				ArrayList<String> item = new ArrayList<String>();
				item.add(iObj.getString("itemId"));
				item.add(iObj.getString("item_serial_no"));
				item.add(iObj.getString("item_name"));
				item.add(iObj.getString("price"));
				item.add(iObj.getString("note"));
				mTotalItems.add(item);

				ArrayList<String> options = new ArrayList<String>();
				JSONArray oArray = iObj.getJSONArray("option");
				for (int j = 0; j < oArray.length(); j++) {
					options.add(oArray.getJSONObject(j).getString("name"));
				}
				mOptionsList.add(options);
			}

			// Each card row is [id, card_type, card_number, isSelected]. A card the server marks
			// as selected counts as chosen, as a tap would.
			mData = new ArrayList<ArrayList<String>>();
			pay_check = -1;
			mLastCheckedCardPosition = -1;
			JSONArray pArray = jsonObject.getJSONArray("payment");
			for (int i = 0; i < pArray.length(); i++) {
				JSONObject pObj = pArray.getJSONObject(i);
				ArrayList<String> card = new ArrayList<String>();
				card.add(pObj.getString("id"));
				card.add(pObj.getString("card_type"));
				card.add(pObj.getString("card_number"));
				// The server's isSelected is honoured only when advance payments are on. Otherwise
				// every card starts unchecked.
				card.add(is_advance_payment ? pObj.getString("isSelected") : "0");
				mData.add(card);
				// When several cards are marked, the last one sets pay_check.
				if (card.get(3).equals("1")) {
					pay_check = i;
					mLastCheckedCardPosition = i;
				}
			}
			// In store starts chosen when it is offered and no card is.
			is_instore_payments = instoreOffered && pay_check == -1;
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		mTopContainer.setVisibility(View.VISIBLE);
		mTitleText.setText(mTitleString);
		mAddText.setText(mAddress);
		mDistanceText.setText(mDistance);
		mOrderText.setText(OrderTypeScreen.Order_Type);

		mProgress.setVisibility(View.VISIBLE);
		Picasso.with(this).load(mLogoUrl).into(mLogoImg, new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {
				mProgress.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onError() {
				mProgress.setVisibility(View.INVISIBLE);
			}
		});

		mSubTotalText.setText(mSubTotal);
		mSalesText.setText(mSalesTax);
		mTotalText.setText(mTotal);
		mAdditionalText.setText(mAddTax);
		// A blank additional tax hides both its value and its title.
		int addTaxVisibility = mAddTax.trim().equals("") ? View.GONE : View.VISIBLE;
		mAdditionalText.setVisibility(addTaxVisibility);
		mAdditionalTextTitle.setVisibility(addTaxVisibility);

		mList.setAdapter(new ItemListAdapter(this));
		UtilityList.setListViewHeightBasedOnChildren(mList);

		// Cards are listed only when the merchant takes advance payments.
		mList_payment.setAdapter(new PaymentListAdapter(this));
		mList_payment.setVisibility(is_advance_payment ? View.VISIBLE : View.GONE);
		UtilityList.setListViewHeightBasedOnChildren(mList_payment);

		// The in-store row shows only when the merchant offers it.
		RelativeLayout instoreLay = (RelativeLayout) findViewById(R.id.pay_upon_lay);
		if (instoreOffered) {
			instoreLay.setVisibility(View.VISIBLE);
			findViewById(R.id.check_mark).setVisibility(is_instore_payments ? View.VISIBLE : View.GONE);
			instoreLay.setOnClickListener(instoreOnClick);
		} else {
			instoreLay.setVisibility(View.GONE);
		}

		// A cart the server flags as in error cannot be placed or linked; its message says why.
		boolean cartOk = !isErrorCart.equals("1");
		mOnWayBtn.setEnabled(cartOk);
		mLinkedBtn.setEnabled(cartOk);
		if (!cartOk)
			Toast.makeText(CheckOutScreen.this, replyMsg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Holds the views of one row. TippingScreen's card list uses it as well.
	 */
	static class ViewHolder {
		TextView text, amount, cardEnc;
		RelativeLayout back;
		ImageView check;
		LinearLayout linearSelect;
	}

	/**
	 * Each row of mData is [id, card_type, card_number, isSelected]. With no saved cards one
	 * placeholder row asks the user to add a payment option.
	 */
	class PaymentListAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public PaymentListAdapter(final Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reports one row even with no cards, for the placeholder. That is why a tap on
			// position 0 with an empty mData opens MyFragActivity.
			return mData.size() > 0 ? mData.size() : 1;
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View v, final ViewGroup parent) {
			if (mData.size() <= 0) {
				v = inflater.inflate(R.layout.custom_item_list, null);
				TextView tx = (TextView) v.findViewById(R.id.title_text);
				tx.setText(getResources().getString(R.string.select_payment_option));
			} else {
				ViewHolder holder;
				// The placeholder row carries no ViewHolder tag, so a recycled placeholder is
				// inflated afresh as a card row.
				if (v == null || !(v.getTag() instanceof ViewHolder)) {
					holder = new ViewHolder();
					v = inflater.inflate(R.layout.item_sub_cat_row, null);
					holder.text = (TextView) v.findViewById(R.id.item_sub_name);
					holder.amount = (TextView) v.findViewById(R.id.item_sub_price);
					holder.back = (RelativeLayout) v.findViewById(R.id.back);
					holder.cardEnc = (TextView) v.findViewById(R.id.card_encrypted);
					holder.check = (ImageView) v.findViewById(R.id.row_check);
					holder.linearSelect = (LinearLayout) v.findViewById(R.id.select);
					v.setTag(holder);
				} else {
					holder = (ViewHolder) v.getTag();
				}

				// The last four characters of the card number are shown apart from the rest.
				holder.text.setText(mData.get(pos).get(1));
				String num = mData.get(pos).get(2);
				holder.cardEnc.setVisibility(View.VISIBLE);
				// For example, "XXXX1234" shows "1234" as the amount and "XXXX" in front of it.
				holder.amount.setText(num.substring(num.length() - 4, num.length()));
				holder.cardEnc.setText(num.substring(0, num.length() - 4));

				// A check is shown for a row marked "1", and the row is left INVISIBLE otherwise
				// so the layout keeps its width.
				if (mData.get(pos).get(3).equals("1"))
					holder.check.setVisibility(View.VISIBLE);
				else
					holder.check.setVisibility(View.INVISIBLE);

				// A single row gets the full box, the first the top, the last the bottom and the
				// rest the middle.
				if (mData.size() == 1)
					holder.back.setBackgroundResource(R.drawable.settingfullbox);
				else if (pos == 0)
					holder.back.setBackgroundResource(R.drawable.settingtopbox);
				else if (pos == mData.size() - 1)
					holder.back.setBackgroundResource(R.drawable.settingbotbox);
				else
					holder.back.setBackgroundResource(R.drawable.settingmidbox);
			}

			return v;
		}
	}

	/**
	 * One row per copy in the cart: name, price, note and option names, with a delete button
	 * that removes that copy and confirms the cart again.
	 */
	class ItemListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Context mContext;

		public ItemListAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mTotalItems.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated each time, so option views never pile up on a reused row.
			convertView = inflater.inflate(R.layout.check_out_item_row, null);
			TextView txtItem = (TextView) convertView.findViewById(R.id.item_name);
			TextView txtPrice = (TextView) convertView.findViewById(R.id.item_price);
			TextView txtComment = (TextView) convertView.findViewById(R.id.comment);
			LinearLayout mLayout = (LinearLayout) convertView.findViewById(R.id.linear);
			ImageButton deleteBtn = (ImageButton) convertView.findViewById(R.id.delete_btn);

			// Rows are [itemId, item_serial_no, item_name, price, note]. A blank note hides the
			// comment view.
			final ArrayList<String> item = mTotalItems.get(position);
			txtItem.setText(item.get(2));
			txtPrice.setText(item.get(3));
			if (!item.get(4).trim().equals("")) {
				txtComment.setVisibility(View.VISIBLE);
				txtComment.setText(item.get(4));
			} else {
				txtComment.setVisibility(View.GONE);
			}

			// Option names are added as 15sp text views, one per option, in reply order.
			for (String optionName : mOptionsList.get(position)) {
				TextView txtOption = new TextView(mContext);
				txtOption.setText(optionName);
				txtOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				mLayout.addView(txtOption);
			}

			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// item_serial_no is used as the copy index into the cart lists.
					// itemsForCheckout sends each copy's index under that name.
					deleteItemUpdateData(item.get(0), item.get(1));
				}
			});

			return convertView;
		}
	}
}
