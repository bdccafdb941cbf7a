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

@SuppressLint("WorldWriteableFiles")
public class CheckOutScreen extends AppCompatActivity implements HttpResponseCallback {
	
	private LinearLayout mTopContainer;
	private TextView mTitleText,mAddText,mDistanceText,mOrderText,mSubTotalText,mSalesText;
	private TextView mAdditionalText,mTotalText,mAdditionalTextTitle;
	private Button mOnWayBtn,mLinkedBtn;
	private ListView mList,mList_payment;
	private ArrayList<ArrayList<String>> mData = null;
	private ArrayList<ArrayList<String>> mLinkedData = null;
	private ArrayList<ArrayList<String>> mTotalItems = null;
	private ArrayList<ArrayList<String>> mOptionsList = null;
	private static final int EDIT_ID = 0;
	private ProgressBar mProgress;
	private ImageView mLogoImg;
	
	private String mTitleString,mAddress,mDistance,mLogoUrl,mSubTotal,mSalesTax,mAddTax,mTotal;
	private String mCartId,isErrorCart = "0";
	private boolean orderLinked = false;
	private String isUnderRadius = "0";
	private static final int PWD_DIALOG = 0;
	
	private ImageButton ibCar,ibBus,ibWalk;
	
	public static final String WALKING = "walking";
	public static final String BICYCLING = "bicycling";
	public static final String DRIVING = "driving";
	View driveDivider, transitDivider;
	
	private int itemQty = 0;
	
	private String mOrderCheckBtn = "";

	ArrayList<String> notes = null;

	HttpServiceElane httpService;

	private String transportMode = DRIVING;

	private String order_id = "NO";
	private String order_code = "";

    private String mPaymentAccountId = "";
	private String mLinkOrderId = "";
	String json_hit = "";

	boolean is_merchant_order = false;
	boolean is_advance_payment = false;
	boolean is_instore_payments = false;

	public static boolean paymentFrag = false;
	public static boolean mImOnWay = false;
	public int arrive_time = 0;

	static int pay_check;
	/**
	 * Row index of the card currently checked in mList_payment, or -1 when none is.
	 */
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
		
		setTransportMode(DRIVING);

		// Static, so it is reset on every create. -1 means no card is chosen.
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
		
		mList_payment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

				is_instore_payments = false;
				findViewById(R.id.check_mark).setVisibility(View.GONE);

				if (mData != null && mData.size() > 0) {
					// Tapping the already checked card clears it, so a second tap toggles the
					// choice off.
					if (mLastCheckedCardPosition == pos) {
						mData.get(pos).set(3,"0");
						((PaymentListAdapter)mList_payment.getAdapter()).notifyDataSetChanged();
						pay_check	= -1;
						mLastCheckedCardPosition = -1;
					} else {
						// A tap on a card turns off in-store payment and hides its check mark.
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

	}

	@Override
	protected void onResume() {
		super.onResume();

		// checkDataForCheckout only increments itemQty, so it is reset first. itemsForCheckout
		// then relies on an accurate itemQty to place its last comma.
		itemQty = 0;
        Config.CurrentCartMerchantLocId = MerchantDetails.location_id;


		checkDataForCheckout();

		CurrentLocation.getInstance(this).startPeriodicUpdates();

		// This counts item ids, not rows, so an id left with an empty list still triggers a
		// rebuild.
		if(Config.All_DATA.size() > 0) {
			itemsForCheckout();
		}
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

		// Location updates stop only when Config.active_count is 0, so another active screen keeps
		// receiving them.
		if (Config.active_count == 0)
			CurrentLocation.getInstance(this).stopPeriodicUpdates("CheckOutScreen");
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.mode_drivingIB:
				setTransportMode(DRIVING);
				break;

			// The transit button selects BICYCLING, which is the mode passed to the save and link
			// requests.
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
        selectPaymentCard();
		httpService.checkOutSaveDraft(mCartId, mPaymentAccountId, transportMode, this);
	}
	
	private void linkOrder() {
		mOrderCheckBtn = "link";
		// Without linked accounts the menu would be empty, so the user is sent to NoLinkedAccount
		// instead.
		if(mLinkedData.size() > 0){
			openOptionsMenu();
		}
		else {
			Intent i = new Intent(CheckOutScreen.this,NoLinkedAccount.class);
			startActivity(i);
		}
	}
	
	private void iMonWay() {
		mOrderCheckBtn = "onway";

        // In-store payment sends account id "0" and bypasses the card choice check below.
        if (is_instore_payments) {
            mPaymentAccountId = "0";
        }
		
		if (!is_instore_payments && pay_check == -1) {
			alert_error();
		} else {
            selectPaymentCard();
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
	 * The password dialog opens only while location services are on. Otherwise the user is sent to
	 * the location settings prompt.
	 */
	private void checkGps() {
		if (LocationUtils.isLocationServiceEnabled(CheckOutScreen.this)) {				
			showDialog(PWD_DIALOG);
		} else {
			AndroidUtils.checkGPSonSetting(CheckOutScreen.this);
		}
	}
	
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
	 * When several rows are flagged "1", the last one wins. When none is flagged,
	 * mPaymentAccountId keeps whatever value it held before.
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
		 // Each linked account's first field is parsed as the menu item id, so it must be numeric
		 // or parseInt throws. Its second field is the menu title.
		 for (int i = 0; i < mLinkedData.size(); i++) {
			 ArrayList<String> linkedItem = mLinkedData.get(i);
		     menu.add(0, Integer.parseInt(linkedItem.get(0)), i, linkedItem.get(1));
		 }

		 return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu item id is the linked account id chosen in onCreateOptionsMenu.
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

			Iterator<Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>> it = Config.All_DATA.entrySet().iterator();

			// The body is assembled by string concatenation. Each comma rule below must match the
			// element it follows, or the server receives invalid JSON.
			json_hit = "{"+"\"order_type\":"+"\""+OrderTypeScreen.Order_Type_var+"\""+","+"\"Items\":"+"[";

			int sizeData = 0;

            Log.d("CheckOutScreen_QQ", "Alldata = " + Config.All_DATA);
            Log.d("CheckOutScreen_QQ", "Alldata = " + Config.All_SUB_ATTR);

			while (it.hasNext()) {
				Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>> pairs = it.next();

				String item_id = pairs.getKey();

				ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> subAttrItemsArray = Config.All_SUB_ATTR.get(item_id);

				notes = Config.All_Notes.get(item_id);

				ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> itemsCat = pairs.getValue();
				if (itemsCat.size() > 0) {
					for (int i = 0; i < itemsCat.size(); i++) {

						Log.d("CheckOutScreen",subAttrItemsArray.toString());

						LinkedTreeMap<String, ArrayList<ArrayList<String>>> subAttrMap = new LinkedTreeMap<>();

						// All_SUB_ATTR and All_Notes must hold one entry per row of All_DATA for
						// the same item id, because all three are read with the same index i.
						subAttrMap = subAttrItemsArray.get(i);

						Log.d("CheckOutScreen",subAttrMap.toString());

						LinkedTreeMap<String, ArrayList<ArrayList<String>>> options = itemsCat.get(i);

						// Copying into a TreeMap sends options sorted by key, so the same cart
						// always serialises in the same order.
						TreeMap<String, ArrayList<ArrayList<String>>> treeMap = new TreeMap<String, ArrayList<ArrayList<String>>>();
						treeMap.putAll(options);

						System.out.println("item array :" + item_id);

						// The note is free text, so it is quoted and escaped as a JSON string
						json_hit = json_hit + "{" + "\"itemId\":" + "\"" + item_id + "\"" + "," + "\"item_serial_no\":" + "\""+ i + "\"" + "," + "\"Note\":" + JSONObject.quote(notes.get(i)) + "," ;

						json_hit = json_hit + "\"Options\":" + "[";

						Iterator<Map.Entry<String, ArrayList<ArrayList<String>>>> itemIterate = treeMap.entrySet().iterator();

						int optionSize = treeMap.size();
						int c = 0;
						while (itemIterate.hasNext()) {
							Map.Entry<String, ArrayList<ArrayList<String>>> item_pairs = itemIterate.next();
							ArrayList<ArrayList<String>> optionAttribute = item_pairs.getValue();

							for (int j = 0; j < optionAttribute.size(); j++) {
								// Index 3 is "1" for a chosen attribute. Chosen rows send their
								// attribute id (index 0); the rest send "0" plus their
								// sub-attributes. Index 4 is the option id, 7 isPaid and 8
								// is_multi_select.
								if (optionAttribute.get(j).get(3).equals("1")) {
									json_hit = json_hit + "{" + "\"option_id\":" + "\""+ optionAttribute.get(j).get(4)+ "\"" + ","
											+ "\"attribute_id\":" + "\"" + optionAttribute.get(j).get(0) + "\"" + ","
											+ "\"isPaid\":" + "\"" + optionAttribute.get(j).get(7) + "\"" + ","
											+ "\"is_multi_select\":" + "\""+ optionAttribute.get(j).get(8) + "\""
											+ "}";
								} else {
									json_hit = json_hit + "{" + "\"option_id\":" + "\""+ optionAttribute.get(j).get(4)+ "\"" + ","
											+ "\"attribute_id\":" + "\"" + "0" + "\"" + ","
											+ "\"isPaid\":" + "\"" + optionAttribute.get(j).get(7) + "\"" + ","
											+ "\"is_multi_select\":" + "\""+ optionAttribute.get(j).get(8) + "\""+","
									    	+ "\"sub_attributes\":" + "[";

                                    // Sub-attributes are stored under the option key with the row
                                    // index appended, e.g. key "5" and row 2 give "52". A missing
                                    // entry yields an empty sub_attributes array.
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
											if (k != subAttr.size() - 1) {
												json_hit = json_hit + ",";
											}
										}
									}

									json_hit = json_hit+"]";

									json_hit = json_hit+"}";
								}
								// A comma follows every option row except the last row of the last
								// option key, so the Options array never ends with a dangling
								// comma.
								if (j != optionAttribute.size() - 1 || c != optionSize - 1)
								{
									json_hit = json_hit + ",";
								}
							}
							c++;
						}

						json_hit = json_hit+"]";

						json_hit = json_hit+"}";

						// A comma follows every item except the last row of the last non-empty
						// entry. itemQty counts only entries with rows and sizeData advances only
						// on those, so for two ids with 2 and 1 rows (itemQty = 2) commas follow
						// rows (0,0) and (0,1) but not (1,0).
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
	

	private void checkDataForCheckout() {

		// Counts item ids that still have at least one row. Entries emptied by deletes are
		// skipped, matching how itemsForCheckout advances sizeData.
		Iterator<Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>>> it = Config.All_DATA.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>> pairs = it.next();
			ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> itemsCat = pairs.getValue();
			if (itemsCat.size() > 0) {
				itemQty++;
			}
		}
	}

	/**
	 * All_Checks may be null, unlike All_DATA and All_Notes.
	 */
	private void clearCheckoutData() {
		mImOnWay = true;
        Config.CurrentCartMerchantLocId = "";
		Config.All_DATA.clear();
		Config.All_Notes.clear();
		if (Config.All_Checks != null) {
			Config.All_Checks.clear();
		}
	}	

	private void deleteItemUpdateData(String item_id, String pos) {
			// pos is the row index as text. Rows are removed from All_DATA and All_Notes together
			// so the two lists stay aligned by index.
			Config.All_DATA.get(item_id).remove(Integer.parseInt(pos));
			Config.All_Notes.get(item_id).remove(Integer.parseInt(pos));
			
			// All_Checks may be null, empty or lack this id, so its row is removed only when
			// present.
			boolean mTempData = (Config.All_Checks != null) && (Config.All_Checks.size() >0) && 
					(Config.All_Checks.get(item_id) != null);
			
			if(mTempData)
				Config.All_Checks.get(item_id).remove(Integer.parseInt(pos));
			
			// Same order as onResume: recount, rebuild the body, then ask the server to confirm
			// again with the reduced cart.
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
}
