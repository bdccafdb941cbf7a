/*
 * Shows the details screen for one merchant location. onCreate wires the toolbar buttons and
 * views, then asks HttpServiceElane for the merchant details using the current device position.
 * onCompleteHttpResponse tells replies apart by request URL: it fills the views, stores location
 * and destination data in static fields and Config, and switches the favourite star. Tapping a
 * nearby location re-requests details for that location id, so the same reply path repaints the
 * screen. The new-order button checks the shared cart in Config before opening OrderTypeScreen.
 * The static fields location_id, nearLocList and isDineIn are shared by all instances.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.gson.internal.LinkedTreeMap;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.utility.AndroidUtils;
import com.velbelor.utility.UtilityList;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also the HttpResponseCallback for every request it sends, so all replies arrive
 * in onCompleteHttpResponse.
 */
@SuppressLint("WorldWriteableFiles") 
public class MerchantDetails extends AppCompatActivity implements HttpResponseCallback {
	private TextView mDistance;
	private TextView mBusinessName; 
	private ImageView mLogo;
	private TextView mAddress1;
	private TextView mAddress2;
	private ListView mLocList;
	private ProgressBar mPBar;
	
	/**
	 * Device coordinates copied from CurrentLocation once in onCreate; later requests from the
	 * nearby list reuse this snapshot rather than reading fresh values.
	 */
	private double lat;
	private double lng;

	private String mTitleString = "";
	/**
	 * Set from the intent's "id" extra and sent with every details request.
	 */
	public static String merchantId = "";
	public String businessName = "";
	public static String bannerAdImage = "";
	/**
	 * Sent with each details request and the favourite calls, and overwritten from the reply's
	 * locationId; because it is static, the first request of a new screen carries whatever value
	 * an earlier instance left.
	 */
	public static String location_id = "";
	// key = locationId,address,lat,long,city,state,distance
	public static ArrayList<ArrayList<String>> nearLocList = null;
	public static int isDineIn = 1;

	private ScrollView mScroll;
	private LinearLayout opHours;
	/**
	 * Null until the first successful details reply; the map click checks null and size before
	 * reading keys from it.
	 */
	private HashMap<String, String> mData = null;
	private ArrayList<String> opHour = null;
	private TextView mMapTxt,mCallTxt;
	/**
	 * Dialed by the call row, and replaced by the reply's "call" value once details arrive.
	 */
	private String mCallStr = "555-0100";

	HttpServiceElane httpService;
	TextView merchant_near_loctxt;
	SharedPreferences mPreferenceSetting;
	ImageButton favButton;
	ImageButton backButton;
	/**
	 * Recomputed by checkDataForCheckout before every cart decision.
	 */
	private int itemQty = 0;
	/**
	 * Chooses between adding and removing a favourite; set from the reply's isFav and again after
	 * each add or remove reply.
	 */
	boolean favFlag = false;

	/**
	 * life cycle method, sets up the toolbar and views and requests the merchant details
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.merchant_details);


		((TextView)findViewById(R.id.titleText)).setText(R.string.Merchant);

		favButton = (ImageButton) findViewById(R.id.tbRightButton);
		favButton.setVisibility(View.VISIBLE);

		// The star starts yellow until the details reply sets it from isFav.
		favButton.setImageResource(R.drawable.yellow_star);

		backButton = (ImageButton) findViewById(R.id.tbLeftButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});



		// Adding happens at once, while removing asks for confirmation first. httpService is only
		// assigned further down, when the intent carries extras.
		favButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!favFlag) {
					httpService.addMerchantToFavorite(location_id,
							MerchantDetails.this);
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(MerchantDetails.this);
					dialog.setMessage(getResources().getString(R.string.RemoveFav));
					dialog.setNegativeButton(getResources().getString(R.string.cancel), null);
					dialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							httpService.removeMerchantToFavorite(location_id, MerchantDetails.this);
							dialog.dismiss();
						}
					});
					dialog.create().show();
				}

			}
		});


		// Get Data From Intent
		Bundle bundle = getIntent().getExtras();
		// Without extras the activity finishes, and the views and httpService stay unassigned.
		if (bundle != null) {
			merchantId=bundle.getString("id");

			//TO INITIALIZE THE REFENCES
			mScroll = (ScrollView) this.findViewById(R.id.merchant_scroll);
			mDistance = (TextView) this.findViewById(R.id.merchant_distance);
			mBusinessName = (TextView) this.findViewById(R.id.business_name);
			mLogo = (ImageView) this.findViewById(R.id.merchant_logo_img);
			mAddress1 = (TextView) this.findViewById(R.id.merchant_address);
			mAddress2 = (TextView) this.findViewById(R.id.merchant_city);
			opHours = (LinearLayout) this.findViewById(R.id.op_hours);
			mMapTxt = (TextView) this.findViewById(R.id.merchant_mapview);
			mCallTxt = (TextView) this.findViewById(R.id.merchant_call);
			mLocList = (ListView) this.findViewById(R.id.near_loclist);

			mPBar = (ProgressBar) this.findViewById(R.id.imagebar);
			// Underlines the whole map label by spanning from 0 to its length.
			SpannableString spanString2 = new SpannableString(mMapTxt.getText());
			spanString2.setSpan(new UnderlineSpan(), 0, spanString2.length(), 0);
			mMapTxt.setText(spanString2);

			merchant_near_loctxt =(TextView) findViewById(R.id.merchant_near_loctxt);

			httpService = new HttpServiceElane(this);

			if (mPreferenceSetting == null)
				mPreferenceSetting = getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);

			lat=CurrentLocation.latitude;
			lng=CurrentLocation.longitude;

			// When offline, only the alert is shown and no request is sent, so nothing fills the
			// views.
			if (!AndroidUtils.isOnline(MerchantDetails.this)) {
				AlertDialog dialog = AndroidUtils.getNetUnvailableAlert(MerchantDetails.this);
				dialog.show();

			} else {

				// The reply arrives in onCompleteHttpResponse through this activity as the
				// callback.
				httpService.getMerchantDetails(merchantId, Double.toString(lat), Double.toString(lng), location_id, this);
			}

		} else
			finish();

	}

	/**
	 * life cycle method
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Location updates restart on every resume. They stop on pause only when
		// Config.active_count is zero or below.
		CurrentLocation.getInstance(MerchantDetails.this).startPeriodicUpdates();
	}

	/**
	 * life cycle method
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(Config.active_count <=0){
			CurrentLocation.getInstance(MerchantDetails.this).stopPeriodicUpdates("MerchantDetails");
		}
	}

	//TO HANDLE THE CLICK ACTION
	public void click(View v){

		// Dispatches on the id of the clicked view; ids that are not listed are ignored.
		switch (v.getId()) {

		//TO VIEW MERCHANT MAP LOCATION
			case R.id.merchant_mapview: {
				Intent it = new Intent(MerchantDetails.this, NearLocation.class);
				it.putExtra("title", mTitleString);
				// Before any details reply only the title is passed on; the stored "long" key is
				// sent as the "lng" extra and "street" as "address".
				if(mData != null && mData.size()>0){
					it.putExtra("lat", mData.get("lat"));
					it.putExtra("lng", mData.get("long"));
					it.putExtra("city", mData.get("city"));
					it.putExtra("address", mData.get("street"));
				}
				startActivity(it);
				break;
			}

			
			//TO DIAL NUMBER 
			case R.id.merchant_calllay:
				try {
					// Uri.encode escapes the stored number before it goes into a tel: URI; a
					// failure to start the dialer is only printed.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(String
							.format("tel:%s", Uri.encode(mCallStr)))));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case R.id.new_order_button:
				checkCart();
				break;
			case R.id.top_right_btn: {
				Intent intent = new Intent(MerchantDetails.this, MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and finishes the
				// activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			}

			default:
				break;
		}
	}

	private void checkCart() {

		// Counts in itemQty the cart entries that hold at least one item.
		checkDataForCheckout();


		// There are three cases. Items for a different location lead to new order (clear the cart)
		// or existing order (stay here). Items for this location lead to previous (keep the cart)
		// or new (clear it). An empty cart goes straight to OrderTypeScreen.
		if (Config.All_DATA != null & itemQty > 0 & !Config.CurrentCartMerchantLocId.equals(location_id)) {

			final AlertDialog.Builder alert = new AlertDialog.Builder(MerchantDetails.this);
			alert.setTitle(R.string.warning);
			alert.setMessage(R.string.cartWarningMsg);
			alert.setPositiveButton(R.string.new_Order,
					new DialogInterface.OnClickListener() {

						public void onClick(
								DialogInterface dialog,
								int which) {
							clearCart();
							Intent i = new Intent(MerchantDetails.this, OrderTypeScreen.class);
							startActivity(i);

						}

					});

			alert.setNegativeButton(R.string.existing_order,
					new DialogInterface.OnClickListener() {

						public void onClick(
								DialogInterface dialog,
								int which) {

							// Keeping the existing order only closes the dialog, so the user stays
							// on this screen.
							dialog.dismiss();


						}
					});

			alert.show();

		} else if (Config.All_DATA != null & itemQty > 0 & Config.CurrentCartMerchantLocId.equals(location_id)) {

			final AlertDialog.Builder alert = new AlertDialog.Builder(MerchantDetails.this);
			alert.setTitle(R.string.warning);
			alert.setMessage(R.string.cartWarningMsg_sameLocation);
			alert.setPositiveButton(R.string.previous,
					new DialogInterface.OnClickListener() {

						public void onClick(
								DialogInterface dialog,
								int which) {


							// Continues with the cart unchanged.
							Intent i = new Intent(MerchantDetails.this, OrderTypeScreen.class);
							startActivity(i);

						}
					});

			alert.setNegativeButton(R.string.newOrder,
					new DialogInterface.OnClickListener() {

						public void onClick(
								DialogInterface dialog,
								int which) {

							clearCart();
							Intent i = new Intent(MerchantDetails.this, OrderTypeScreen.class);
							startActivity(i);


						}
					});

			alert.show();

		} else{
			Intent i3 = new Intent(this, OrderTypeScreen.class);
			startActivity(i3);
		}
	}

	private void clearCart()
	{

		// Empties the shared cart collections and the cart's location id, so the next checkCart
		// call sees an empty cart.
		Config.All_DATA.clear();
		Config.All_Notes.clear();
		if(Config.All_Checks != null)
			Config.All_Checks.clear();
		Config.CurrentCartMerchantLocId = "";
		Log.v("ORDER TYPE", "cart cleared");
	}

	private void checkDataForCheckout(){

		// Example: entries whose lists have sizes 2, 0 and 1 set itemQty to 2.
		itemQty = 0;
		// Counts cart entries, not quantities. For example, three entries whose lists hold 2, 0
		// and 1 items give itemQty = 2.
		Iterator<HashMap.Entry<String,ArrayList<LinkedTreeMap<String,ArrayList<ArrayList<String>>>>>> entries=Config.All_DATA.entrySet().iterator();
		while(entries.hasNext()){

			HashMap.Entry<String,ArrayList<LinkedTreeMap<String,ArrayList<ArrayList<String>>>>> pairs=entries.next();
			if (pairs.getValue().size() >0) {
				itemQty ++;
			}


		}
	}

	@Override
	public void onCompleteHttpResponse(String response, String requestUrl) {

		// A null response is ignored. A reply missing replyCode or replyMsg aborts after printing
		// the stack trace. Only "success" replies change the screen.
		if(response != null) {

			JSONObject jsonObject;
			String replyCode;
			String replyMsg;

			try {

				jsonObject = new JSONObject(response);
				replyCode = jsonObject.getString("replyCode");
				replyMsg = jsonObject.getString("replyMsg");

			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}

			Log.d("OrderSaved", requestUrl+" -> "+response);

			if (replyCode.equals("success")) {

				// The three URL checks are independent ifs; each matched substring runs its own
				// block.
				if (requestUrl.contains("merchants/details/")) {
					try {

						// A fresh map for each reply, so keys from an earlier location do not
						// linger.
						mData = new HashMap<String, String>();
						JSONObject object = jsonObject.getJSONObject("detail");
						mTitleString = object.getString("title");
						location_id = object.getString("locationId");
						businessName =  object.getString("bussiness_name");
						isDineIn=Integer.parseInt(object.getString("isDineIn"));

						mData.put("title", object.getString("title"));
						try {

							// The logo URL is URL-decoded as UTF-8; if that encoding is reported
							// unsupported, an empty string is stored.
							mData.put("logo", URLDecoder.decode(
									object.getString("logo"), "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							mData.put("logo","");
						}

						try {
							mData.put("bannerimg", URLDecoder.decode(object.getString("bannerAdImage"), "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								mData.put("bannerimg","");
							}
						mData.put("distance", object.getString("distance"));
						mData.put("isFav", object.getString("isFav"));
						mData.put("call", object.getString("call"));
						JSONObject addressObject = object.getJSONObject("address");
						mData.put("street",addressObject.getString("street"));
						mData.put("city", addressObject.getString("city"));
						mData.put("state",	addressObject.getString("state"));
						mData.put("lat", addressObject.getString("lat"));
						mData.put("long", addressObject.getString("long"));

						// Builds Config.destination as "street,city,state", joined with commas and
						// no spaces.
						Config.destination = addressObject.getString("street") + "," + addressObject.getString("city") + "," + addressObject.getString("state");
						try {
							double lat = Double.parseDouble(addressObject.getString("lat"));
							double lng = Double.parseDouble(addressObject.getString("long"));


							// GeoPoint takes integer microdegrees. For example, a lat of 12.345678
							// becomes (int)(12345678.0) = 12345678.
							Config.destPoint = new GeoPoint((int) (lat * 1E6),(int) (lng * 1E6));
							Config.merchantLat = lat;
							Config.merchantLong = lng;

						} catch (Exception e) {
							Log.e("***", "" + e.getMessage());
							Config.destPoint = null;
						}

						//CREATING DATA FOR RESPECTIVE TAGS
						JSONArray jArray = object.getJSONArray("operationHours");
						opHour = new ArrayList<String>();
						for (int i = 0; i < jArray.length(); i++) {

									opHour.add(jArray.getString(i));

							}

						JSONArray locArray = object
								.getJSONArray("NearByLocations");
						// Replaced on each reply; the adapter reads this static list directly.
						nearLocList = new ArrayList<ArrayList<String>>();
						for (int k = 0; k < locArray.length(); k++) {
							ArrayList<String> list = new ArrayList<String>();
							JSONObject listObject = locArray.getJSONObject(k);
							list.add(listObject.getString("id"));
							list.add(listObject.getString("address"));
							list.add(listObject.getString("lat"));
							list.add(listObject.getString("long"));
							list.add(listObject.getString("city"));
							list.add(listObject.getString("state"));
							list.add(listObject.getString("distance"));
							nearLocList.add(list);
						}
						//DATA VALUES ARE SETTING IN RESPECTIVE TEXTVIEWS AND LIST.
						mBusinessName.setText(businessName);
						// The progress bar shows until Picasso reports success. onError does
						// nothing, so after a failure the bar stays visible and the logo stays
						// hidden.
						mPBar.setVisibility(View.VISIBLE);
						mLogo.setVisibility(View.GONE);

						//LOGO IMAGE LOADING
						Picasso.with(this)
								.load(mData.get("logo"))
								.into(mLogo, new com.squareup.picasso.Callback() {
									@Override
									public void onSuccess() {
										mPBar.setVisibility(View.INVISIBLE);
										mLogo.setVisibility(View.VISIBLE);
									}

									@Override
									public void onError() {

									}
								});
						bannerAdImage = mData.get("bannerimg");
						// Shows the distance text from the reply unchanged, with " away" appended.
						mDistance.setText(mData.get("distance")+" away");

						// Cleared first so repeated replies, such as after a nearby-location tap,
						// do not stack duplicate rows.
						opHours.removeAllViews();
						if (opHour.size() > 0) {
							final Typeface mTf = Typeface.createFromAsset(getAssets(),"fonts/helvetica.ttf");
							LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
							params.leftMargin = 5;
							// Walks backwards and inserts each row at index 0, so the final order
							// matches the reply. For hours [A, B, C], C is added first, then B
							// before it, then A, giving A, B, C.
							for (int i = opHour.size(); i > 0; i--) {
								TextView view = new TextView(this);
								view.setSingleLine(true);
								view.setTextColor(getResources().getColor(R.color.text_color));
								view.setText(opHour.get(i - 1));
								view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
								view.setTypeface(mTf);
								view.setLayoutParams(params);
								opHours.addView(view, 0);
							}
						}
						mCallStr = mData.get("call");
						mCallTxt.setText("Call " + mCallStr);
						SpannableString spanString = new SpannableString(mCallTxt.getText());
						spanString.setSpan(new UnderlineSpan(), 0,spanString.length(), 0);
						mCallTxt.setText(spanString);
						mAddress1.setText(mData.get("street"));
						mAddress2.setText(mData.get("city") + ", "+ mData.get("state"));

						// Only the exact value "0" (any case) means not a favourite; any other
						// value shows the yellow star.
						if(mData.get("isFav").equalsIgnoreCase("0")){
							favFlag = false;
							favButton.setImageResource(R.drawable.gray_star);
						}else{
							favFlag = true;
							favButton.setImageResource(R.drawable.yellow_star);
						}
						// The adapter is rebuilt for each reply. UtilityList sets the list height
						// from its children, because the list sits inside the scroll view.
						if (nearLocList.size() > 0) {
							mLocList.setAdapter(new LocNearList(this));
							UtilityList.setListViewHeightBasedOnChildren(mLocList);
							merchant_near_loctxt.setVisibility(View.VISIBLE);

						}
						else {
							merchant_near_loctxt.setVisibility(View.INVISIBLE);
						}
						// After 100 ms, scrolls to the top and makes the content visible. This
						// also restores the visibility hidden by a nearby-location tap.
						mScroll.postDelayed(new Runnable() {

							@Override
							public void run() {
								mScroll.smoothScrollTo(0, 0);
								mScroll.setVisibility(View.VISIBLE);
							}
						}, 100);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Add and remove replies only switch favFlag and the star, and show the server's
				// replyMsg.
				if (requestUrl.contains("merchants/add_favorite/")) {
					Toast.makeText(this, replyMsg, Toast.LENGTH_SHORT).show();
					favFlag = true;
					favButton.setImageResource(R.drawable.yellow_star);
				}
				if (requestUrl.contains("merchants/remove_favorite/")) {
					Toast.makeText(this, replyMsg, Toast.LENGTH_SHORT).show();
					favFlag = false;
					favButton.setImageResource(R.drawable.gray_star);
				}
			}
		}
	}

	/**
	 * @category NEARLOCATION ADAPTER
	 * 
	 */
	private class LocNearList extends BaseAdapter {

		LayoutInflater inflater;
		 
		 public LocNearList(Context c) {
			inflater = LayoutInflater.from(c);
		}

		 @Override
		 public int getCount() {
				// Reports no rows while nearLocList is null.
				return (nearLocList != null)?nearLocList.size():0;
		 }
	    
		 @Override
		 public Object getItem(int position) {
		  // Returns the position itself rather than the row data; callers look rows up in
		  // nearLocList by index.
		  return position;
		 }
	    
		 @Override
		 public long getItemId(int position) {
		  return position;
		 }

		 @Override
	public View getView(final int position, View convertView, ViewGroup parent) {

			 ViewHolder holder = null;

			 // Reuses the ViewHolder stored in a recycled row's tag; a row without a tag is
			 // inflated again.
			 if (convertView != null
					 && convertView.getTag() != null)
				 holder = (ViewHolder) convertView.getTag();
			 else {
				 holder = new ViewHolder();

				 convertView = inflater.inflate(R.layout.neatloc_row, null);
				 //TO INITIALIZE THE NEARLOCATION REFENCES
				 holder.address = (TextView) convertView
						 .findViewById(R.id.nearloc_address);
				 holder.distance = (TextView) convertView
						 .findViewById(R.id.nearloc_distance);
				 holder.near_location_back = (RelativeLayout) convertView
						 .findViewById(R.id.near_location_back);
				 convertView.setTag(holder);
			 }
			 // Row backgrounds form a grouped box: the first row gets the top shape and the last
			 // row gets the bottom shape.
			 if (position == 0) {
				 holder.near_location_back
						 .setBackgroundResource(R.drawable.settingtopbox);
			 }
			 if (position == nearLocList.size() - 1) {
				 holder.near_location_back
						 .setBackgroundResource(R.drawable.settingbotbox);
			 }

			 // A single row is both first and last; this check runs last, so the full box wins.
			 if (nearLocList.size() == 1) {
				 holder.near_location_back
						 .setBackgroundResource(R.drawable.settingfullbox);
			 }

			 final int pos = position;
			 holder.near_location_back
					 .setOnClickListener(new OnClickListener() {
						 @Override
						 public void onClick(View v) {
							 // Hides the content until the new reply shows it again. Updating
							 // location_id makes later favourite and cart checks target the tapped
							 // location.
							 mScroll.setVisibility(View.INVISIBLE);
							 location_id = nearLocList.get(pos).get(0);
							 httpService.getMerchantDetails(merchantId,
									 Double.toString(lat),
									 Double.toString(lng), location_id,
									 MerchantDetails.this);
						 }
					 });


			 // Index 1 holds the address and index 6 the distance, following the field order noted
			 // on nearLocList.
			 holder.address.setText(nearLocList.get(position).get(1));
			 holder.distance.setText(nearLocList.get(position).get(6));
			 return convertView;
		 }




	}
	 
	/**
	 * Caches a row's views in its tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		 RelativeLayout near_location_back;
		 TextView address;
		 TextView distance;
	 }
 }
