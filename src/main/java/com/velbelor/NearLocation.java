/*
 * Shows driving directions from the device's current position to a merchant: a Google map with a
 * route line and destination marker, a list of nearby locations and a numbered turn list. onCreate
 * reads the intent extras, fills the nearby list from MerchantDetails.nearLocList, asks for the
 * map and calls setDirectionList. That gets a fix if needed and starts SettingLocAddress, which
 * reverse-geocodes the current coordinates into Config.origin and then starts GetDirectionMap.
 * GetDirectionMap builds a Directions URL from start and Config.destPoint, parses a Route and
 * fills the map and turn list. The static fields of CurrentLocation and Config carry positions
 * between these steps. onMapReady and the route task can finish in either order, so routeLine
 * keeps the line until both are ready.
 */
package com.velbelor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.route.GoogleParser;
import com.velbelor.route.Route;
import com.velbelor.route.RouteOverlay;
import com.velbelor.route.Segment;
import com.velbelor.utility.HelloItemizedOverlay;
import com.velbelor.utility.UtilityList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * getMapAsync(this) in onCreate hands the map back through onMapReady; until then map is null and
 * every map call checks for it.
 */
public class NearLocation extends FragmentActivity implements OnMapReadyCallback{

	private ListView mLocList, mDirList;
	private ViewSwitcher mNearSwitch;
	private TextView mTitleTxt, mAddressTxt;
	ProgressDialog pDialog;
	TextView noRouteTxt;

	/**
	 * Filled from intent extras in onCreate and overwritten when a nearby-location row is tapped.
	 */
	String destination,lat,lng,merchantName;
	
	ImageButton mapButton,dirButton,mBackButton;
	LinearLayout nearloc_btm_lay;
	
	private ScrollView scrollView;
	
	private List<Segment> segments;
	/**
	 * Only ever set to a new empty list in GetDirectionMap.onPreExecute; DirectionListAdapter uses
	 * it just as a non-null guard and counts segments instead.
	 */
	private ArrayList<ArrayList<String>> mDirectionList;

	boolean dirFlag = false;
	/**
	 * Both hold integer microdegrees; the route request divides them back into degrees.
	 */
	GeoPoint 		start,dest;
	
	HelloItemizedOverlay 	itemizedOverlay_cur;  
	RouteOverlay 			routeOverlay;
	
	SharedPreferences mPreferenceSetting;
	
	GoogleMap map;
	/**
	 * The last route line built; onMapReady draws it when the route finished before the map was
	 * ready.
	 */
	PolylineOptions routeLine;
	private ProgressBar near_progress;
	
	@Override
	protected void onResume(){
		super.onResume();
		// The preferences are opened on the first resume and reused afterwards. Both branches set
		// Config.origin to "address,city" only when a saved address exists, so address "12 Main
		// St" and city "Springfield" give "12 Main St,Springfield"; an empty address leaves
		// Config.origin as it was.
		if(mPreferenceSetting == null){
			mPreferenceSetting = getSharedPreferences("ElanePreference", MODE_PRIVATE);
			if(mPreferenceSetting.getString("address", "").length() > 0){
				Config.origin = mPreferenceSetting.getString("address", "") + "," + mPreferenceSetting.getString("city", "");
			}
		}else{
			if(mPreferenceSetting.getString("address", "").length() > 0){
				Config.origin = mPreferenceSetting.getString("address", "") + "," + mPreferenceSetting.getString("city", "");	
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearlocation);
		
		scrollView  	    = (ScrollView)findViewById(R.id.nearloc_scroll);
		
		// In a newly created activity map is still null, so the map is requested here and arrives
		// later in onMapReady.
		if (map == null) {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.map)).getMapAsync(this);
		}
		
		
		mLocList 		 	= (ListView) findViewById(R.id.nearloc_list);
		mDirList 		 	= (ListView) findViewById(R.id.direction_list);
		mNearSwitch 	 	= (ViewSwitcher) findViewById(R.id.near_switcher);
		// Child 0 is shown first; the tab handlers in click switch between 0 and 1.
		mNearSwitch.setDisplayedChild(0);

		noRouteTxt  		= (TextView)findViewById(R.id.no_route_txt);

		mapButton  			= (ImageButton)findViewById(R.id.map_left_btn);
		dirButton			= (ImageButton)findViewById(R.id.list_right_btn);
		mBackButton   		= (ImageButton)findViewById(R.id.top_back_btn);
		mBackButton.setVisibility(View.VISIBLE);
		mTitleTxt    		= (TextView)findViewById(R.id.title_text);
		mAddressTxt			= (TextView)findViewById(R.id.near_loc_address);
		nearloc_btm_lay     = (LinearLayout)findViewById(R.id.nearloc_btm_lay);
		
		// The launching intent must carry extras: title and address are read here, and lat, lng
		// and city further down.
		Bundle bundle                		    = getIntent().getExtras();
	    mTitleTxt.setText(bundle.getString("title"));
	    destination                         = bundle.getString("address");
	    
	    // GeoPoint stores integer microdegrees, so degrees are scaled by one million and
	    // truncated; 12.3456789 becomes 12345678. GetDirectionMap reads it again once
	    // setDirectionList may have refreshed CurrentLocation.
	    start       = new GeoPoint((int) (CurrentLocation.latitude * 1000000),
				(int) (CurrentLocation.longitude * 1000000));
	    
	    // If nearLocList is null, neither branch runs and the bottom layout keeps the visibility
	    // set in the layout.
	    if(MerchantDetails.nearLocList != null){
	    	if(MerchantDetails.nearLocList.size() > 0){
	    		mLocList.setAdapter(new LocNearList(this));
				// The list sits inside the ScrollView, so it is sized by UtilityList after the
				// adapter is set.
				UtilityList.setListViewHeightBasedOnChildren(mLocList);
				nearloc_btm_lay.setVisibility(View.VISIBLE);
	    	}else{
	    		nearloc_btm_lay.setVisibility(View.GONE);
	    		// With no nearby locations the bottom layout is hidden and switchView stretches
	    		// the switcher to fill its parent.
	    		switchView();
	    	}
	    }
	    
		near_progress       				= (ProgressBar)findViewById(R.id.near_progress);
		
		
		 // Delayed by 100 ms so the scroll back to the top runs after the first layout pass.
		 scrollView.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	            scrollView.smoothScrollTo(0, 0);
	        }
	    }, 100);
		 
		 mBackButton.setBackgroundResource(R.drawable.details_btn);
		 
		 mBackButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NearLocation.this.finish();
				}
			});
		 
		 // The route destination is not taken from these extras. GetDirectionMap reads
		 // Config.destPoint when it starts.
		 lat    = bundle.getString("lat");
		 lng    = bundle.getString("lng");
		 merchantName = bundle.getString("city");

		 
		 mAddressTxt.setText(destination);
		 
		 // Inside the ScrollView, a touch-down asks the parents not to intercept, so the turn list
		 // scrolls itself. Touch-up gives interception back, and returning false lets the list
		 // handle every event as usual.
		 mDirList.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						mDirList.requestDisallowInterceptTouchEvent(true);//set to disallow intercepting touch event.
						  mDirList.scrollBy(0, 1);
					}
					
					if(event.getAction() == MotionEvent.ACTION_UP){
						mDirList.requestDisallowInterceptTouchEvent(false);//allow intercepting touch event again.
					}

					return false;
				}
			});
		 
		 mLocList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the nearby list moves focus to the ScrollView. Returning false still
				// lets the list handle the touch.
				if(v.isFocusable()){
					scrollView.setFocusable(true);
					mLocList.setFocusable(false);
				}
				return false;
			}
		});
		 
		 // Must exist before setDirectionList, because both of its paths show this dialog.
		 pDialog                  = new ProgressDialog(this);

		 setDirectionList();
	}

	//================================{HANDLE CLICK}======================================
	public void click(View v){
		// Looks only at the clicked view's id; ids other than the two tabs and top_right_btn do
		// nothing.
		switch (v.getId()) {
		case R.id.map_left_btn:
			
				dirFlag = false;
				mapButton.setBackgroundResource(R.drawable.map_top_tab_hover);
				dirButton.setBackgroundResource(R.drawable.directions_top_tab);
				mNearSwitch.setDisplayedChild(0);	

				mDirList.setVisibility(View.GONE);

				 scrollView.postDelayed(new Runnable() {
				        @Override
				        public void run() {
				            scrollView.smoothScrollTo(0, 0);
				        }
				    }, 100);
			
			break;
		case R.id.list_right_btn:
			
			
				mapButton.setBackgroundResource(R.drawable.map_top_tab);
				dirButton.setBackgroundResource(R.drawable.directions_top_tab_hover);
				// The turn list is made visible even when no route was found and its adapter is
				// null.
				mNearSwitch.setDisplayedChild(1);
				

				mDirList.setVisibility(View.VISIBLE);
			
			break;
		case R.id.top_right_btn:
			
				Intent intent = new Intent(this,MainActivity.class);
				// With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
				// this one included, are finished rather than a second copy being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			
			break;
		default:
			break;
		}
	}
	
	//=========================================================================
	private void setDirectionList(){

		// A longitude of exactly 0.0 is taken to mean no fix yet, so a fix lying on longitude 0
		// also takes this path and asks for a fresh location.
		if(CurrentLocation.longitude == 0.0){
			updateLocation();
		}else{
				setRoutePath();
		}
	}
	
	//=========================================================================
	private void setUpMap(){
		// Does nothing before the map exists. onMapReady calls it again when a route arrived
		// first, and the camera is fitted in onMapLoaded.
		if(map != null){
			addMarkersToMap();
			LatLngBounds bounds = new LatLngBounds.Builder()
									.include(new LatLng(Config.merchantLat, Config.merchantLong))
									.include(new LatLng(CurrentLocation.latitude, CurrentLocation.longitude)).build();
		}
	}
	
	//=========================================================================
	private void addMarkersToMap(){
		// Needs a non-null map; its only caller checks for that first.
		map.addMarker(new MarkerOptions()
		.position(new LatLng(Config.merchantLat, Config.merchantLong))
		.icon(BitmapDescriptorFactory.fromResource(R.drawable.dest_point)));
	}
	
	//=========================================================================
	private void updateLocation(){
		
  		// This is called from onCreate on the UI thread, so runOnUiThread runs the block
  		// immediately. The dialog can't be cancelled, and it is dismissed in
  		// SettingLocAddress.onPostExecute, or below when there is no fix.
  		NearLocation.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				pDialog.setCancelable(false);
				pDialog.setMessage("Waiting for location");
		  		pDialog.show();
			}
		});
  		
		// A non-null fix is written into the static coordinates, which the geocoder and the route
		// request both read.
		Location location = CurrentLocation.getInstance(this).getLocation();
		if (location != null) {
			CurrentLocation.latitude 	= location.getLatitude();
			CurrentLocation.longitude 	= location.getLongitude();

			NearLocation.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// AsyncTask.execute must be called on the main thread, and this block runs
					// there.
					new SettingLocAddress().execute();
				}
			});
		
		} else {
			// No fix to route from: the screen stays usable and shows no route.
			pDialog.cancel();
			noRouteTxt.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Used when a fix already exists; it shows the same dialog and starts the geocode-then-route
	 * chain straight away.
	 */
	private void setRoutePath(){
		pDialog.setCancelable(false);
  		pDialog.setMessage("Waiting for location");
  		pDialog.show();
  		new SettingLocAddress().execute();
	}
	
	//=========================================================================
	private class SettingLocAddress extends AsyncTask<Void,Void,Void>{
		/**
		 * add collects every address line except the last, each followed by a comma; mAddress
		 * holds the last line, trimmed.
		 */
		String add = "",mAddress = "";
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			 // Both callers show the dialog before execute, so its message normally stays "Waiting
			 // for location".
			 if (!pDialog.isShowing()) {
                 pDialog.setCancelable(false);
                 pDialog.setMessage("Getting Direction");
             }
		}
		@Override
		protected Void doInBackground(Void... params){
			Geocoder geoCoder = new Geocoder(getBaseContext(),Locale.getDefault());
			try{
				// Runs in the background because the reverse lookup can block. Lines "1 Road",
				// "Town", "Country" (max index 2) give add "1 Road,Town," and mAddress "Country",
				// so origin becomes "1 Road,Town,Country". No results leave Config.origin
				// unchanged.
				List<Address> addresses = geoCoder.getFromLocation(CurrentLocation.latitude, CurrentLocation.longitude, 1);
                if(addresses.size() > 0){
                	int k = addresses.get(0).getMaxAddressLineIndex();
                	for(int i=0;i<=k;i++){
                		if(i == k){
                			mAddress = addresses.get(0).getAddressLine(i).trim();
                		}else{
                			add += addresses.get(0).getAddressLine(i)+",";
                		}
                	}
                	
                	Config.origin = add + mAddress;
                }
			}catch(Exception e){
				// Any failure, such as no network, is only printed. onPostExecute still runs and
				// still asks for the route.
				e.printStackTrace();
				if (pDialog.isShowing()) {
                    pDialog.cancel();
                }
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			Log.e("Config.origin",""+Config.origin);
			
			if (pDialog.isShowing()) {
                pDialog.cancel();
            }
			// Started whether or not geocoding worked, because the route request uses coordinates
			// rather than Config.origin.
			new GetDirectionMap().execute();
		}
	}
	

	//========================================={SWITCH VIEW}=====================================	
	public void switchView(){
		// MATCH_PARENT in both directions lets the switcher take the space freed when the bottom
		// layout is gone.
		RelativeLayout.LayoutParams params =  new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		
			mNearSwitch.setLayoutParams(params);
	}
	
	//=========================================================================
	private class GetDirectionMap extends AsyncTask<Void,Void,Void>{
		GoogleParser		parser;
		Route 				r;
		PolylineOptions rectLine;
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			near_progress.setVisibility(View.VISIBLE);
			noRouteTxt.setVisibility(View.INVISIBLE);
			mDirList.setVisibility(View.INVISIBLE);
			// A new empty list on every run lets DirectionListAdapter's null check pass.
			mDirectionList = new ArrayList<ArrayList<String>>();
			// dest is read when the task runs, not when it was created. If Config.destPoint is
			// null, building the URL throws, the catch prints it, r stays null and the no-route
			// branch runs.
			dest     = Config.destPoint;
			start    = new GeoPoint((int) (CurrentLocation.latitude * 1000000), (int) (CurrentLocation.longitude * 1000000));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
		        // The base URL can be replaced through the velbelor.directions_url system
		        // property. A start of 12345678, 98765432 microdegrees adds
		        // "origin=12.345678,98.765432", since dividing by 1E6 gives a double.
		        String jsonURL = System.getProperty("velbelor.directions_url", "http://maps.googleapis.com/maps/api/directions/json?");
		        StringBuffer sBuf = new StringBuffer(jsonURL);
		        sBuf.append("origin=");
		        sBuf.append(start.getLatitudeE6() / 1E6);
		        sBuf.append(',');
		        sBuf.append(start.getLongitudeE6() / 1E6);
		        sBuf.append("&destination=");
		        sBuf.append(dest.getLatitudeE6() / 1E6);
		        sBuf.append(',');
		        sBuf.append(dest.getLongitudeE6() / 1E6);
		        sBuf.append("&sensor=true&mode=driving");
		        Log.e("###", ""+sBuf);

		        parser = new GoogleParser(sBuf.toString());

		        // Any exception while building the URL or parsing leaves r null, and onPostExecute
		        // then shows the no-route state.
		        r = parser.parse();
		        
		        	
		     } catch(Exception e) {
		    	 e.printStackTrace();
		     }
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			near_progress.setVisibility(View.GONE);
			if(r != null){
				// A 12-pixel dark-green line. Each route point is turned from microdegrees back
				// into a degree LatLng, in route order.
				rectLine = new PolylineOptions().width(12).color(Color.rgb(17,108,16));
				for(int i=0;i<r.getPoints().size();i++){
					LatLng point = new LatLng(r.getPoints().get(i).getLatitudeE6()/1E6, r.getPoints().get(i).getLongitudeE6()/1E6);
					rectLine.add(point);
				}
				
				// Before onMapReady there is no map yet; onMapReady draws the line then.
				routeLine = rectLine;
				if (map != null)
					map.addPolyline(rectLine);
				
				 routeOverlay = new RouteOverlay(r, Color.BLUE);
				 if(routeOverlay!=null){
					 // Stored in the field the adapter reads. With no segments, no new adapter is
					 // set and the list keeps whatever it had.
					 segments = r.getSegments();
					 if(segments.size() > 0){
						 mDirList.setAdapter(new DirectionListAdapter(NearLocation.this));
					 }
				 }
				 
				 noRouteTxt.setVisibility(View.INVISIBLE);
				 
				 mDirList.setVisibility(View.VISIBLE);
				 
			}else{
				// No route: a toast, the no-route text, and the turn list cleared and hidden.
				Toast.makeText(NearLocation.this, R.string.no_route, Toast.LENGTH_SHORT).show();
				noRouteTxt.setVisibility(View.VISIBLE);
				mDirList.setAdapter(null);
				mDirList.setVisibility(View.INVISIBLE);
			}
			// After 300 ms the view scrolls to the top and is shown, once the new list contents
			// are laid out.
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					scrollView.smoothScrollTo(0, 0);
					scrollView.setVisibility(View.VISIBLE);
				}
			}, 300);
			
			// Adds the destination marker if the map is already there. Otherwise onMapReady does
			// it when a route exists.
			setUpMap();
		}
	}
	

	 //=========================================={DIRECTION LIST ADAPTER}==============================================
	private class DirectionListAdapter extends BaseAdapter {

	LayoutInflater inflater;

	public DirectionListAdapter(Context c) {
		inflater = LayoutInflater.from(c);
	}

	@Override
	public int getCount() {
		// segments is set just before this adapter is created, and mDirectionList in onPreExecute,
		// so the count is the number of route segments.
		return  mDirectionList != null ? segments.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DirListHolder holder = null;

		// A recycled row without a holder tag is inflated fresh, so the cast below only sees rows
		// built here.
		if (convertView == null || convertView.getTag() == null) {
			holder = new DirListHolder();
			convertView = inflater.inflate(R.layout.direction_row, null);
			holder.directiontxt 	 = (TextView)convertView.findViewById(R.id.direction_txt);
			holder.directiondist   = (TextView)convertView.findViewById(R.id.direction_dist);
			holder.counter 		 = (TextView)convertView.findViewById(R.id.direction_no);
			convertView.setTag(holder);
		} else {
			holder = (DirListHolder) convertView.getTag();
		}

		// Steps are numbered from 1, so position 0 shows "1", and each distance is shown as "Go "
		// plus the segment's distance text.
		holder.counter.setText(""+(position+1));
		holder.directiontxt.setText(segments.get(position).getInstruction());
		holder.directiondist.setText("Go "+segments.get(position).getDistance());
		return convertView;
	}

}
	
	/**
	 * Caches the row's text views so getView skips findViewById on recycled rows.
	 */
	static class DirListHolder {
		TextView 				directiontxt, directiondist, counter;
		LinearLayout 			direction_back;
	}
	
	//====================================={LOCATION NEAR ADAPTER}==============================
		private class LocNearList extends BaseAdapter{
			
			LayoutInflater inflater;
			
			public LocNearList(Context c){
				inflater =  LayoutInflater.from(c);
			}

			@Override
			public int getCount() {
				return  MerchantDetails.nearLocList != null ? MerchantDetails.nearLocList.size(): 0;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				ViewHolder holder =  null;
				
				if(convertView == null || convertView.getTag() == null ){
					holder =  new ViewHolder();
					convertView =  inflater.inflate(R.layout.neatloc_row, null);
					holder.address = (TextView)convertView.findViewById(R.id.nearloc_address);
					holder.distance  = (TextView)convertView.findViewById(R.id.nearloc_distance);
					holder.near_location_back = (RelativeLayout)convertView.findViewById(R.id.near_location_back);
					
					convertView.setTag(holder);
			 	}else{
			 		holder = (ViewHolder) convertView.getTag();
			 	}
			 	
				// The later checks override the earlier ones: three rows get top, middle and
				// bottom boxes, and a single row ends with the full box even though it is both
				// first and last.
				holder.near_location_back.setBackgroundResource(R.drawable.settingmidbox);
				if (position == 0) {
					holder.near_location_back.setBackgroundResource(R.drawable.settingtopbox);
				}
			 	
				if(position == MerchantDetails.nearLocList.size()-1){
			 		holder.near_location_back.setBackgroundResource(R.drawable.settingbotbox);
			 	}
			 	
				if(MerchantDetails.nearLocList.size() == 1){
					holder.near_location_back.setBackgroundResource(R.drawable.settingfullbox);
			  	}
			 	
				holder.address.setText(MerchantDetails.nearLocList.get(position).get(1));
				holder.distance.setText(MerchantDetails.nearLocList.get(position).get(6));
				 
			 	// A final copy is needed because the click listener reads the position later.
			 	final int pos = position;
			 	// A tap only updates fields and Config. Nothing here starts a new route or updates
			 	// the title, address or map, so the new destination is used by the next
			 	// GetDirectionMap run.
			 	holder.near_location_back.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						lat          = MerchantDetails.nearLocList.get(pos).get(2);
				        lng          = MerchantDetails.nearLocList.get(pos).get(3);
				        merchantName = MerchantDetails.nearLocList.get(pos).get(4);

						destination = MerchantDetails.nearLocList.get(pos).get(1);

				        //=========={SET DESTINATION POINT}=====================================================
				         try{
				        	  // "12.5" becomes 12500000 microdegrees. A parse failure sets
				        	  // destPoint to null and leaves merchantLat and merchantLong at their
				        	  // previous values.
				        	  double xlat = Double.parseDouble(lat);
				        	  double xlng = Double.parseDouble(lng);
							  Config.destPoint = new GeoPoint((int)(xlat * 1E6), (int)(xlng * 1E6));
							  
							  Config.merchantLat = xlat;
							  Config.merchantLong = xlng;
				         }catch(Exception ee){
							  Log.e("Error",""+ee.getMessage());
							  Config.destPoint = null;
				          }
				         //========={end SET DESTINATION POINT}=================================================	
					}
				});
				return convertView;
			}
		}
	
		//==========================================={VIEW HOLDER}===============================
		static class ViewHolder{
			RelativeLayout 					near_location_back;
			TextView 		 address,  distance;
		}

		@Override
		public void onMapReady(GoogleMap googleMap) {
			// Stored first, so a route that finishes after this point is drawn directly by
			// GetDirectionMap.
			map = googleMap;
			try {
				// Throws SecurityException without location permission. The alert explains it, and
				// the map is still set up without the my-location layer.
				map.setMyLocationEnabled(true);
			} catch (SecurityException e) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(getResources()
						.getString(R.string.error));
				dialog.setMessage(getResources().getString(
						R.string.gps_unavailable_msg2));
				dialog.setPositiveButton(
						getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						});
				dialog.show();
			}
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			
			map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
				@Override
				public void onMapLoaded() {
					Log.d("NearLocation", "Map loaded");
					
					// Fits the camera around the merchant and the current position with 30 pixels
					// of padding. This waits for the map to load because a bounds update needs the
					// map's size.
					LatLngBounds bounds = new LatLngBounds.Builder()
											.include(new LatLng(Config.merchantLat, Config.merchantLong))
											.include(new LatLng(CurrentLocation.latitude, CurrentLocation.longitude)).build();

					map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
				}
			});
			// A route that came first is drawn now, with its destination marker.
			if (routeLine != null) {
				map.addPolyline(routeLine);
				setUpMap();
			}
			
		}
}
