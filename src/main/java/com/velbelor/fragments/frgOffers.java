package com.velbelor.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.velbelor.Config;
import com.velbelor.ItemDetail;
import com.velbelor.MainActivity;
import com.velbelor.MerchantDetails;
import com.velbelor.OrderTypeScreen;
import com.velbelor.R;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.utility.AndroidUtils;
import com.velbelor.utility.SeparatedListAdapter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description
 * -----------
 * This fragment loads the offers from the server and shows them in a
 * sectioned list view, one section per merchant title.
 */

public class frgOffers extends Fragment implements HttpResponseCallback{
	TextView txtNoData;
	ListView list;
	ImageView mListSep;
	SeparatedListAdapter sepList;
	/**
	 * Keyed by section index as a string. Each value is the section's offers, each offer a list of
	 * strings.
	 */
	TreeMap<String, ArrayList<ArrayList<String>>> offer_data=null;
	/**
	 * Parallel to offer_data: for each section, one list per offer of [location_id, address]
	 * pairs.
	 */
	TreeMap<String, ArrayList<ArrayList<ArrayList<String>>>> location_data=null;
	ArrayList<ArrayList<ArrayList<String>>> SingleOfferLocData=null;
	
	String url="" ;
	String replyCode = "";
	String response = "";	
	MainActivity mainActivity;
	String offerId;
	
	//section titles
	ArrayList<String> mTitles = null;
	private String itemId;
	/** The merchant of the offer last ordered; MerchantDetails takes it once a location is chosen. */
	private String offerMerchantId;
	private int itemQty=0;
	
	/**
	 * -1 means no row is expanded.
	 */
	int selectedPos=-1;
	int totalSize=0;
	private int sectionPos=-1;
	
	//location spinner
	Spinner spinner;
	ArrayList<String> pickItems;
	String locationID;
	ImageButton home_btn;
	
	ArrayAdapter<String> adapter;
	ArrayList<ArrayList<String>> month_data;
	ArrayList<ArrayList<String>> later_data;
	ArrayList<ArrayList<String>> week_data;
	/**
	 * The locations of the offer last ordered, in the same order as the spinner items after the
	 * placeholder.
	 */
	ArrayList<ArrayList<String>> locItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.offer, container, false);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity=(MainActivity)getActivity();		
		// Getting the Title name textview
		TextView headTitle=(TextView)view.findViewById(R.id.titleText);
		headTitle.setText(R.string.offer_title);	
		
		init(view);
		
		list.setOnItemClickListener( new AdapterView.OnItemClickListener() 
		{
	            @Override
	            public void onItemClick( AdapterView<?> av, View arg1, int pos, long arg3 ) 
	            {   
	            	// Maps the flat list position to a section and a row inside it. Each non-empty
	            	// section takes one header position plus its rows. With sections of 2 and 3
	            	// offers, clicking position 5 gives totalSize 3 and then 7, so sectionPos is 1
	            	// and selectedPos is 5-(7-3)=1.
	            	totalSize=0;
	            	int sec = 0;
	            	for (int i = 0; i < offer_data.size(); i++) 
	            	{
	            		ArrayList<ArrayList<String>> mItems = offer_data.get(String.valueOf(i));
	            		if(mItems.size()>0)
	            		{
		            		totalSize = totalSize + mItems.size() + 1;	// I have added one to sets header as a position
		            		
		            		if (pos < totalSize) {
		                        sectionPos =  sec;
		                        selectedPos = pos - (totalSize - mItems.size());
		                        break;
		                    }
		            		sec++;
	            		}
	            	}
	            	
					// The whole list is rebuilt so that the clicked row is inflated with the
					// expanded layout and the row expanded earlier falls back to the short one.
					list.setAdapter(null);
					sepList = new SeparatedListAdapter(getActivity());	        	
	            	// count numbers only the non-empty sections, as sectionPos does above, so that
	            	// checkCount in an adapter can be matched against sectionPos.
	            	int count=0;
            		for (int i = 0; i < offer_data.size(); i++) 
            		{
            			if(offer_data.get(String.valueOf(i)).size()>0)
            			{
        					sepList.addSection(mTitles.get(i), new EfficentAdapter(getActivity(), offer_data.get(String.valueOf(i)),count), sectionPos);
            				count++;	        				
            			}
            		} 
        			
        			list.setAdapter(sepList);
        			sepList.registerDataSetObserver(new DataSetObserver() {
        				@Override
        				public void onChanged() {
        					super.onChanged();
        					sepList.notifyDataSetChanged();
        				}
        			});   
	            }
		});
	}

	/**
	 * @param view root view
	 */
	public void init(View view) 
	{
		// Getting the home button link
		home_btn = (ImageButton)view.findViewById(R.id.top_right_btn);
		list = (ListView)view.findViewById(R.id.list_view);
		mListSep = (ImageView)view.findViewById(R.id.list_sep);
		// Getting the spinner view
		spinner = (Spinner)view.findViewById(R.id.spinner);
		spinnerInit();
		list.setDivider(null);
		txtNoData = (TextView)view.findViewById(R.id.txt_first);
		
		// When offline only the alert is shown and no request is made, so the list stays empty.
		if(!AndroidUtils.isOnline(getActivity()))
		{
			AlertDialog alert = AndroidUtils.getNetUnvailableAlert(getActivity());
			alert.show();
		}else{
			// Get Offers Data from server
			mainActivity.getHttpService().getOffers(this);
		}
		
	}	
	
	private void spinnerInit()
	{
		//initializing the empty adapter
		pickItems = new ArrayList<String>();
        adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, pickItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		//Use post method to wait until spinner initiated
		spinner.post(new Runnable() {
		    @Override
		    public void run() {
		    	spinner.setOnItemSelectedListener(new SelectSpinnerListener());
		    }
		});
	}

	/**
	 * Holder for the views of an offer row.
	 * 
	 */
	static class ViewHolder {	
		TextView txtOffer;// offer title
		TextView txtAddress;// text shows the offer locations
		TextView txtRemain;// text shows the remaining days
		TextView txtDesc;// text shows the offer detail
		ImageView logo_img;// imageview for merchant logo
		ImageView list_sep;// line seperator between list items
		Button btnOrder; // order button
		ProgressBar loader;// progressbar for loading images
	}
	
	/**
	 * The Handler of the list view based on BaseAdapter
	 * 
	 */
	class EfficentAdapter extends BaseAdapter 
	{
		LayoutInflater inflate;
		Context mContext;
		ArrayList<ArrayList<String>> data;
		int checkCount=0;
		
		public EfficentAdapter(Context context,  ArrayList<ArrayList<String>> adData, int c) 
		{
			mContext = context;
			data = adData;
			checkCount=c;
			inflate = LayoutInflater.from(context);
		}

		/**
		 * @return number of offers in this section.
		 */
		@Override
		public int getCount() {
			return data.size();
		}

		/**
		 * @param position
		 *            The position of the item within the adapter's
		 *            data set.
		 * @return The position itself.
		 */
		@Override
		public Object getItem(int position) {
			// The position stands in for the item, since rows are read straight from data.
			return position;
		}

		/**
		 * @param position
		 *            The position of the item within the adapter's
		 *            data set whose row id we want.
		 * @return The id of the item at the specified position.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * @param position
		 *            The position of the item within the adapter's
		 *            data set whose view we want.
		 * @param convertView
		 *            The old view (not reused).
		 * @param parent
		 *            The parent that this view will eventually be attached
		 *            to.
		 * @return A View corresponding to the data at the specified
		 *         position.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			final ViewHolder holder;
			// The expanded layout is used only for the clicked row of the clicked section. While
			// both values are -1, which is their starting value, every row uses the short layout.
			if (position==selectedPos & checkCount==sectionPos) {
				holder = new ViewHolder();
				// convertView is never reused, so a row built from one layout is never filled as
				// the other.
				convertView = inflate.inflate(R.layout.offer_select_row, null);
				holder.txtOffer = (TextView)convertView.findViewById(R.id.txt_offer);
				holder.txtAddress = (TextView)convertView.findViewById(R.id.address);
				holder.txtRemain = (TextView)convertView.findViewById(R.id.remain_day);
				holder.txtDesc = (TextView)convertView.findViewById(R.id.desc);
				holder.logo_img = (ImageView)convertView.findViewById(R.id.img);
				holder.list_sep = (ImageView)convertView.findViewById(R.id.list_sep);
				holder.btnOrder=(Button)convertView.findViewById(R.id.order_btn);
				holder.loader = (ProgressBar)convertView.findViewById(R.id.imageLoader);
				
				convertView.setTag(holder);
				// The image URL is kept on the view as its tag.
				holder.logo_img.setTag(data.get(position).get(4));
				// The loader stays visible when loading fails, because onError does nothing.
				holder.loader.setVisibility(View.VISIBLE);
				Picasso.with(getActivity())
				.load(data.get(position).get(4))
				.fit()
				.into(holder.logo_img,
			        new Callback() {
						@Override
						public void onSuccess() {
							holder.loader.setVisibility(View.INVISIBLE);
						}
			
						@Override
						public void onError() {
			
						}
					});	
				
				holder.txtOffer.setText(data.get(position).get(2));
				holder.txtAddress.setText(data.get(position).get(5));
				holder.txtRemain.setText(data.get(position).get(7));
				holder.txtDesc.setText(data.get(position).get(6));
				// Handler of the order button
				holder.btnOrder.setOnClickListener(new View.OnClickListener() 
				{						
					/**
					 * Description
					 * ------------
					 * Handler for the order button. It checks the cart and then opens the location spinner.
					 * 
					 * @param v View
					 */
					@Override
					public void onClick(View v) 
					{
						Log.e("POS", "POS check : "+position+"sec pos : "+sectionPos+" selectedPos : "+selectedPos);
						// Keeps the merchant and item that ItemDetail reads once a location is
						// chosen.
						offerMerchantId = data.get(position).get(8);
						itemId = data.get(position).get(0);	
						checkCart(sectionPos,selectedPos);
					}
				});
				// The last row of a section hides its separator. The section header follows
				// instead.
				if(position == data.size()-1) 
				{
					holder.list_sep.setVisibility(View.GONE);
				}else{
					holder.list_sep.setVisibility(View.VISIBLE);
				}	
			}
			else
			{			
				holder = new ViewHolder();
				convertView = inflate.inflate(R.layout.offer_row, null);
				holder.txtOffer = (TextView)convertView.findViewById(R.id.txt_offer);			
				holder.txtRemain = (TextView)convertView.findViewById(R.id.remain_day);
				
				holder.logo_img = (ImageView)convertView.findViewById(R.id.img);
				holder.list_sep = (ImageView)convertView.findViewById(R.id.list_sep);
				holder.loader = (ProgressBar)convertView.findViewById(R.id.imageLoader);
				
				convertView.setTag(holder);
				holder.logo_img.setTag(data.get(position).get(4));
				holder.loader.setVisibility(View.VISIBLE);
				Picasso.with(getActivity())
				.load(data.get(position).get(4))
				.fit()
				.into(holder.logo_img,
			        new Callback() {
						@Override
						public void onSuccess() {
							holder.loader.setVisibility(View.INVISIBLE);
						}
			
						@Override
						public void onError() {
			
						}
					});							
				holder.txtOffer.setText(data.get(position).get(2));
				holder.txtRemain.setText(data.get(position).get(7));	
				if(position == data.size()-1) 
				{
					holder.list_sep.setVisibility(View.GONE);
				}else{
					holder.list_sep.setVisibility(View.VISIBLE);
				}		
			}
			return convertView;
		}
	}
	
	private void checkCart(int secPos, int selectedPos)
	{
		itemQty = 0;
		checkDataForCheckout();
		// The cart counts as filled only when some merchant entry in Config.All_DATA holds at
		// least one item.
		boolean cartAvail=((Config.All_DATA!=null)&(itemQty>0));		
		
		// A filled cart must be cleared, after the user agrees, before locations for another offer
		// are offered. Choosing "no" leaves both the cart and the spinner unchanged.
		if(cartAvail)
		{			
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.warning);			
			alert.setMessage(R.string.cartWarningMsg_edit);
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int arg1) {
					clearCart();
					updateSpinner(secPos,selectedPos);
					performClickHandle();
				}
			});
			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int arg1) 
				{
						d.dismiss();
				}
			});
			alert.show();
			
		}else{
			updateSpinner(secPos,selectedPos);
			performClickHandle();
		}
	}
	
	private void clearCart()
	{
		Config.All_DATA.clear();
		Config.All_Notes.clear();
		// All_Checks may be null, unlike the other two lists, which are cleared without a check.
		if(Config.All_Checks!=null){
			Config.All_Checks.clear();
		}
		// An empty id marks the cart as tied to no merchant location.
		Config.CurrentCartMerchantLocId="";
		Log.v("ORDER TYPE","cart cleared");
	}
	
	private void performClickHandle()
	{	
		// The click is posted so it runs after the adapter set in updateSpinner has been applied,
		// which opens the dropdown with the new locations.
		spinner.post(new Runnable() {
		    @Override
		    public void run() {
		        spinner.performClick();
		    }
		});
	}

	private void updateSpinner(int secPos,int selPos)
	{
		 // secPos and selPos come from the last list click, and the chosen offer's locations
		 // become the spinner items. secPos counts only the sections with offers, while
		 // location_data is keyed by the index of every section.
		 int key = -1;
		 for (int sec = -1; sec < secPos; )
		 {
			 key++;
			 if (offer_data.get(String.valueOf(key)).size() > 0)
				 sec++;
		 }
		 locItems = location_data.get(String.valueOf(key)).get(selPos);
		 if(locItems!=null)
		 {
			 pickItems= new ArrayList<String>();
			 // This placeholder at index 0 is what the pos-1 lookup in the selection listener
			 // relies on.
			 pickItems.add("Select Any Location");
			 for(int i=0;i<locItems.size();i++)
			 {
				 pickItems.add(locItems.get(i).get(1));
			 }
			 adapter = new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_item, pickItems);
			 adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 spinner.setAdapter(adapter);
		 }
	}
	
	private void checkDataForCheckout()
	{
		// Adds one to itemQty for each cart entry that holds at least one item.
		for(Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>> pairs : Config.All_DATA.entrySet())
		{					
			if (pairs.getValue().size() > 0) {
				itemQty++;	
			}				
		}
	}

	/**
	 * Description
	 * -----------
	 * 
	 * Handler function for inherited http service uses for handle the server
	 * response.
	 * 
	 * This method is called when json string recived from server for current
	 * request. In this method the offers response is decoded and the offer
	 * and location lists are filled and shown.
	 * 
	 * @param response
	 *            HTTP Response.
	 * @param url
	 *            URL of the http request.
	 * 
	 */
	@Override
	public void onCompleteHttpResponse(String response, String url) {
		// An answer that comes after the tab was left has no activity to build its list with.
		if(response!=null && isAdded())
		{
			try {
				JSONObject jObject = new JSONObject(response);
				String replyCode = jObject.getString("replyCode");	
				
				// Only successful getOffers replies fill the list. Any other reply is ignored and
				// leaves the view as it was.
				if (replyCode.equals("success") && (url.contains("items/getOffers"))) 
				{
					Log.d("frgOffers", "getOffers");
					mTitles = new ArrayList<String>();
					
					offer_data=new TreeMap<String, ArrayList<ArrayList<String>>>();
					location_data=new TreeMap<String, ArrayList<ArrayList<ArrayList<String>>>>();
					ArrayList<ArrayList<String>> offerData;
					
					JSONArray jArray = jObject.getJSONArray("offers_data");		
					for (int i = 0; i < jArray.length(); i++) 
					{
						JSONObject jObj = jArray.getJSONObject(i);
						//Section titles are set here!
						mTitles.add(jObj.getString("title"));
						offerData = new ArrayList<ArrayList<String>>();	
						
						SingleOfferLocData = new ArrayList<ArrayList<ArrayList<String>>>();
						JSONArray jOfferArray = jObj.getJSONArray("Offers");
								
						for (int j = 0; j < jOfferArray.length(); j++) {							
							ArrayList<String> singleItem = new ArrayList<String>();	
							ArrayList<ArrayList<String>> locationData = new ArrayList<ArrayList<String>>();
							JSONObject jItemObj = jOfferArray.getJSONObject(j);
							
							// The field order fixes the indices read elsewhere: 0 id, 1
							// location_id, 2 offer_title, 3 merchant, 4 decoded image URL, 5
							// locations, 6 offer_detail, 7 remaining_days, 8 merchant_id. Adding
							// or reordering fields shifts every reader.
							singleItem.add(jItemObj.getString("id")); 	
				 			singleItem.add(jItemObj.getString("location_id"));  	
				 			singleItem.add(jItemObj.getString("offer_title")); 	
				 			singleItem.add(jItemObj.getString("merchant")); 	
				 			try {			 				
				 				singleItem.add(URLDecoder.decode(jItemObj.getString("merchantImage") , "UTF-8"));
							} catch (UnsupportedEncodingException e) {								
								e.printStackTrace();								
								// The text "null" is stored on failure so that index 4 still
								// exists and the later indices stay in place.
								singleItem.add("null"); 	
							}
				 			singleItem.add(jItemObj.getString("locations")); 	
				 			singleItem.add(jItemObj.getString("offer_detail")); 	
				 			singleItem.add(jItemObj.getString("remaining_days")); 	
				 			singleItem.add(jItemObj.getString("merchant_id")); 
				 			//offer loaction			 			
				 			JSONArray jLocationArray = jItemObj.getJSONArray("available_locations");
				 			for(int l=0;l<jLocationArray.length();l++)
				 			{
				 				JSONObject jLocationObj = jLocationArray.getJSONObject(l);
				 				ArrayList<String> singleLoc= new ArrayList<String>();
				 				singleLoc.add(jLocationObj.getString("location_id"));
				 				singleLoc.add(jLocationObj.getString("location_addres"));
				 				locationData.add(singleLoc);
				 			}
				 			
				 			// Entry j here belongs to offer j in offerData, so a row index picks
				 			// its own location list.
				 			SingleOfferLocData.add(locationData);
							offerData.add(singleItem);
						}
						// Sections are always looked up by String.valueOf(i), never by iterating
						// the map, so the string key order of the TreeMap does not change the
						// order of the sections.
						offer_data.put(String.valueOf(i), offerData);
						location_data.put(String.valueOf(i), SingleOfferLocData);
					}
					
					// This is true only when offers_data is an empty array. Sections without
					// offers still get a key but are left out of the adapter below.
					if(offer_data.size()<=0){
						Log.d("frgOffers", "getOffers size=0");
						list.setVisibility(View.GONE);
						txtNoData.setVisibility(View.VISIBLE);
						mListSep.setVisibility(View.GONE);
					}else{
						Log.d("frgOffers", "getOffers size>0");
						list.setVisibility(View.VISIBLE);
						txtNoData.setVisibility(View.GONE);
						
						// Adding adapter to list view (initial list view)		
						sepList = new SeparatedListAdapter(getActivity());	        	
		            	int count=0;
	            		for (int i = 0; i < offer_data.size(); i++) {
	            			
	            			if(offer_data.get(String.valueOf(i)).size()>0)
	            			{
		        				sepList.addSection(mTitles.get(i), new EfficentAdapter(getActivity(), offer_data.get(String.valueOf(i)),count),sectionPos);
		        				count++;
	            			}
	            		}   
    					
    					list.setAdapter(sepList);
						
						mListSep.setVisibility(View.VISIBLE);
					}
					
					
				}

			} catch (JSONException e) {
				e.printStackTrace();
				list.setVisibility(View.GONE);
				txtNoData.setVisibility(View.VISIBLE);
				mListSep.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @Description
	 * ------------
	 *  Location spinner onItemSelected; the first selection after an adapter
	 *  change is ignored.
	 * 
	 *
	 */
	class SelectSpinnerListener implements AdapterView.OnItemSelectedListener{
			
		protected Adapter initializedAdapter = null;
	
		@Override
		public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
			
			Log.v("SPINNNER","item selected");
			// Setting a new adapter makes the spinner report a selection by itself. The first
			// callback for each adapter is therefore only recorded, and later ones act on the
			// user's choice.
			if(parent.getAdapter() == initializedAdapter)
			{				
				// position 0 is the "Select Any Location" placeholder
				if(pos>0)
				{
					MerchantDetails.merchantId = offerMerchantId;
					MerchantDetails.location_id=locItems.get(pos-1).get(0);
					OrderTypeScreen.Order_Type_var = "0";	
					
					// itemId was set by the order button of the expanded row.
					Intent i = new Intent (getActivity(), ItemDetail.class);
					i.putExtra("itemId", itemId);
					startActivity (i);
				}
				
			}else{				
				initializedAdapter = parent.getAdapter();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			
		}
	}
}
