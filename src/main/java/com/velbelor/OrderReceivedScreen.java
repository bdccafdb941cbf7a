/*
 * Shows one placed order to its customer: a map with the route from the current location to the
 * merchant, a turn-by-turn list, and a confirmation page with the order code. A bottom panel holds
 * the arrival estimate, the preparation countdown and the pause and cancel buttons. Every HTTP
 * reply arrives in onCompleteHttpResponse and is told apart by its request URL. On resume and on
 * each route-updated broadcast, a pause check sets off a chain: the isPause reply calls
 * getOrderCoordinates, the ordersCoordinate reply stores coordinates and runs PrepareData, and
 * PrepareData sends listOfOrders. The listorder reply then rewrites the local order table and
 * calls updateBottomView, which starts SettingLocAddress and, through it, GetDirectionMap. State
 * is shared through the static Config and CurrentLocation fields, the static tab_pos and the local
 * database.
 */
package com.velbelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.maps.GeoPoint;
import com.google.gson.Gson;
import com.velbelor.db.DatabaseHelper;
import com.velbelor.event.UpdateRouteAndTimeEvent;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.models.OrderCoordinate;
import com.velbelor.models.remote.Order;
import com.velbelor.models.remote.Orders;
import com.velbelor.route.GoogleParser;
import com.velbelor.route.Route;
import com.velbelor.route.RouteOverlay;
import com.velbelor.route.Segment;
import com.velbelor.service.ImmortalService;
import com.velbelor.utility.AndroidUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the single listener for marker clicks, map readiness, tab radio clicks and every
 * HTTP reply, so onCompleteHttpResponse must tell replies apart by URL substring.
 */
public class OrderReceivedScreen extends AppCompatActivity implements
		OnMarkerClickListener, OnMapReadyCallback, OnClickListener, HttpResponseCallback {
	private static final String TAG = OrderReceivedScreen.class.getSimpleName();
	private ViewFlipper mViewFlipper;
	private ListView mDirList;
	private TextView current_locTxt, noRouteTxt;
	private ProgressBar near_progress;
	GoogleMap map;
	Marker destMarker, originMarker;
	private List<Segment> segments;
	ArrayList<ArrayList<String>> mDirectionList;
	private ImageButton mShareBtn, mPauseBtn, mCancelBtn;
	LinearLayout bottom_layout, estimate_layout, arrival_layout;
	/**
	 * 1 means the share icon is shown and the text box is hidden; 2 means the text box is visible
	 * and the next press copies it.
	 */
	private int shareCheck = 1;
	/**
	 * Kept as the string "0" or "1". It is set from the isPause reply and flipped by each
	 * pauseResume reply; updateBottomView fills the estimate only while it is "0".
	 */
	private String isPause = "0";
	/**
	 * Once true, it stays true for this activity, so later isPause replies do not show the pause
	 * and cancel buttons again.
	 */
	boolean buttonsDisabledByTime = false;
	/**
	 * Replaced by each isPause reply; orderPause sends a request only while this is "pending".
	 */
	private String orderState = "pending";
	TextView estimate_time, order_start_time, bottomPausedText;
	/**
	 * Created at most once per activity, because updateBottomView checks for null first; onDestroy
	 * cancels it.
	 */
	ReadyInTimer timer = null;
	String order_id = "0", order_code = "";
	/**
	 * "0" makes updateBottomView show the payment-decline layout for a new order.
	 */
	String isPaymentReceived = "1";
	private ProgressBar bottom_progress;
	/**
	 * Sent as the mode parameter in both directions requests built by GetDirectionMap and
	 * PrepareData.
	 */
	private String transport_mode = "driving";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("OrderReceivedScreen", "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_received);
		// Must exist before onResume, which sends the first pause check through it.
		httpService = new HttpServiceElane(this);
		TextView tv2 = (TextView) findViewById(R.id.titleText);
		tv2.setText(R.string.order_received);

		ImageButton btnBack = (ImageButton) findViewById(R.id.tbLeftButton);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// The launching intent must carry extras; order_id and order_code are used in every
		// request and label on this screen.
		Bundle bundle = getIntent().getExtras();
		order_id = bundle.getString("order_id");
		order_code = bundle.getString("order_code");
		transport_mode = bundle.getString("transport_mode");
		// A missing or blank mode falls back to driving, so the directions URL always gets a mode
		// value.
		if(transport_mode == null || transport_mode.trim().equals(""))
			transport_mode = "driving";

		// The map arrives later through onMapReady. Route drawing before that skips the polyline only.
		if (map == null) {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.map)).getMapAsync(this);
		}
		mDirList = (ListView) findViewById(R.id.order_dirlist);
		noRouteTxt = (TextView) findViewById(R.id.no_route_txt);
		near_progress = (ProgressBar) findViewById(R.id.order_progress);
		current_locTxt = (TextView) findViewById(R.id.order_current_loc);
		// This prefilled, editable text is what the share button copies on its second press.
		copyToClipboard_text = (EditText) findViewById(R.id.copyToClipboard_text);
		copyToClipboard_text.setText(getResources().getString(
				R.string.order_confirmation_text));
		mViewFlipper = (ViewFlipper) findViewById(R.id.order_flipper);

		// The three tab buttons report to onClick(View), which picks the flipper page and the
		// matching select method.
		orderReceivedRG = (RadioGroup) findViewById(R.id.orderReceivedRG);
		orderRecMapRB = (RadioButton) findViewById(R.id.orderRecMapRB);
		orderRecMapRB.setOnClickListener(this);
		orderRecDirectionRB = (RadioButton) findViewById(R.id.orderRecDirectionRB);
		orderRecDirectionRB.setOnClickListener(this);
		orderRecConfirmRB = (RadioButton) findViewById(R.id.orderRecConfirmRB);
		orderRecConfirmRB.setOnClickListener(this);

		mShareBtn = (ImageButton) findViewById(R.id.share_btn);
		mPauseBtn = (ImageButton) findViewById(R.id.pause_btn);
		mCancelBtn = (ImageButton) findViewById(R.id.cancel_btn);
		bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);
		estimate_time = (TextView) findViewById(R.id.estimate_time);
		order_start_time = (TextView) findViewById(R.id.order_start_time);
		bottomPausedText = (TextView) findViewById(R.id.order_paused_text);
		payment_decline_layout = (RelativeLayout) findViewById(R.id.payment_decline_layout);
		estimate_layout = (LinearLayout) findViewById(R.id.estimate_layout);
		arrival_layout = (LinearLayout) findViewById(R.id.arrival_layout);
		bottom_progress = (ProgressBar) findViewById(R.id.bottom_progress);
		text_order_start = (TextView) findViewById(R.id.text_order_start);

		
	}

	/**
	 * Dispatches on the view id for the pause, cancel and share buttons. Share works in two steps:
	 * the first press swaps the icon and reveals the text box; the second press hides the box,
	 * restores the icon and copies the text as the user left it.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.pause_btn:
			orderPause();
			break;
		case R.id.cancel_btn:
			orderCancel();
			break;

		case R.id.share_btn:
			if (shareCheck == 1) {
				shareCheck = 2;
				mShareBtn
						.setBackgroundResource(R.drawable.copy_clipboard_btn);
				copyToClipboard_text.setVisibility(View.VISIBLE);
			} else {
				shareCheck = 1;
				mShareBtn.setBackgroundResource(R.drawable.share_elane_frnd_btn);
				copyToClipboard_text.setVisibility(View.GONE);
				copyToClipboard();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Static, so it is shared by all instances: 0 is the map tab, 1 directions and 2 confirmation.
	 * While it is 2, address refreshes do not overwrite the order-number label and
	 * updateBottomView starts no refresh.
	 */
	static int tab_pos = 0;

	/**
	 * SettingLocAddress runs GetDirectionMap when it finishes, so each selection of the map tab
	 * reloads both the address and the route.
	 */
	private void mapSelected() {
		tab_pos = 0;
		new SettingLocAddress().execute();
		mDirList.setVisibility(View.INVISIBLE);
		// Shows the last known origin at once; SettingLocAddress replaces it once the geocoder
		// returns.
		current_locTxt.setText(Config.origin);
		current_locTxt.setTextAppearance(this, R.style.text_search_style);

	}

	/**
	 * Sends no request; the list shows whatever the last GetDirectionMap run put into segments.
	 */
	private void directionSelected() {
		tab_pos = 1;
		current_locTxt.setText(Config.origin);
		current_locTxt.setTextAppearance(this, R.style.text_search_style);
		mDirList.setVisibility(View.VISIBLE);
	}

	private void confirmationSelected() {
		tab_pos = 2;
		mDirList.setVisibility(View.INVISIBLE);
		Log.v("ORDER code", "code : " + order_code);
		current_locTxt.setText("Order # " + order_code);
		current_locTxt.setTextAppearance(this, R.style.orderno_style);
	}

	/**
	 * The flag sent is the current pause state, 1 while paused and 0 otherwise. The icon, isPause
	 * and the panel change only when the pauseResume reply arrives. Non-pending orders get a toast
	 * instead of a request.
	 */
	private void orderPause() {
		if (orderState.equalsIgnoreCase("pending")) {
			int isPauseParam = 0;
			if (isPause.equalsIgnoreCase("1")) {
				isPauseParam = 1;
			}

			httpService.pauseResumeAPICall(isPauseParam, order_id,
					OrderReceivedScreen.this);
		} else {
			Toast.makeText(
					OrderReceivedScreen.this,
					getResources().getString(R.string.order_cannot_pause),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The dialog cannot be dismissed by touching outside it. Yes sends the cancel request, and
	 * leaving the screen happens only in the order/cancel/ reply handler.
	 */
	private void orderCancel() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.warning));
		builder.setCancelable(false);

		builder.setMessage(getResources().getString(
				R.string.order_cancel_confirmation));

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// call order cancel api
						httpService.cancelOrderAPICall(order_id,
								OrderReceivedScreen.this);
						dialog.cancel();
					}
				});
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		builder.create().show();
	}

	/**
	 * Does nothing until onMapReady has stored the map. Otherwise it redraws both markers and
	 * animates the camera so the merchant and the current location fit inside 160 pixels of
	 * padding.
	 */
	private void setUpMap() {
		if (map != null) {
			Log.d("OrderReceivedScreen", "SetupMap");
			addMarkersToMap();
			LatLngBounds bounds = new LatLngBounds.Builder()
					.include(
							new LatLng(Config.merchantLat,
									Config.merchantLong))
					.include(
							new LatLng(CurrentLocation.latitude, CurrentLocation.longitude))
					.build();
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 160));
			Log.d("OrderReceivedScreen", "SetupMapEnd");

		}

	}

	/**
	 * Removes the previous markers before adding new ones, so repeated calls leave one origin and
	 * one destination marker. Their titles are what MarkerInfoWindowAdapter displays.
	 */
	private void addMarkersToMap() {
		Log.d("OrderReceivedScreen", "addMarkersToMap");
		if (originMarker != null)
			originMarker.remove();
		if (destMarker != null)
			destMarker.remove();

		originMarker = map
				.addMarker(new MarkerOptions()
						.position(
								new LatLng(CurrentLocation.latitude, CurrentLocation.longitude))
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.origin_point))
						.title("Origin: " + Config.origin));
		destMarker = map.addMarker(new MarkerOptions().position(
				new LatLng(Config.merchantLat, Config.merchantLong)).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.dest_point)).title(
						"Destination: " + Config.merchantName));
		Log.d("OrderReceivedScreen", "addMarkersToMap done");
	}

	
	
	/**
	 * Cached in a row view's tag so that getView looks up the row's child views only once per
	 * inflated row.
	 */
	static class DirListHolder {

		TextView directiontxt;
		TextView directiondist;
		TextView counter;
		LinearLayout direction_back;
	}

	/**
	 * Reads the activity's segments field on each call, so a new route shows once segments is
	 * replaced and an adapter is set.
	 */
	private class DirectionListAdapter extends BaseAdapter {

		LayoutInflater inflater;
		DirListHolder holder;

		public DirectionListAdapter(Context c) {
			inflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// A null list, as before any route has loaded, yields zero rows.
			return segments != null ? segments.size() : 0;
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

			// A recycled row is reused only when its tag carries a holder; otherwise a fresh row
			// is inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				holder = (DirListHolder) convertView.getTag();
			} else {
				holder = new DirListHolder();

				convertView = inflater.inflate(R.layout.direction_row, null);
				holder.directiontxt = (TextView) convertView
						.findViewById(R.id.direction_txt);
				holder.directiondist = (TextView) convertView
						.findViewById(R.id.direction_dist);

				holder.counter = (TextView) convertView
						.findViewById(R.id.direction_no);

				convertView.setTag(holder);
			}

			// Numbers rows from 1, so position 0 shows "1".
			holder.counter.setText(position + 1 + "");
			holder.directiontxt.setText(segments.get(position).getInstruction());
			holder.directiondist.setText("Go "
					+ segments.get(position).getDistance());

			return convertView;
		}

	}

	private EditText copyToClipboard_text;

	/**
	 * Receivers are registered before the first request so that broadcasts arriving during it are
	 * handled. The sticky event read fills arr_min ahead of the next updateBottomView.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerMsgReceiver();
		registerUpdatesReceiver();
		CurrentLocation.getInstance(this).startPeriodicUpdates();
		updateFromStickyEvent();
		// setChecked does not fire the click listener, so onClick is called directly to show the
		// map page and start the address and route load.
		orderRecMapRB.setChecked(true);
		onClick(orderRecMapRB);
		// Set before the request so updateReceiver does not send a second pause check while this
		// one is in flight. Any isPause reply clears it; a reply lost to a network error
		// (HttpUtils never calls back) stops blocking after PAUSE_CHECK_WAIT.
		checkingPauseState = true;
		pauseCheckSentAt = System.currentTimeMillis();
		httpService.checkOrderPauseState(order_id,true,this);
	}
	
	
	/**
	 * Location updates keep running while Config.active_count shows active orders. Setting tab_pos
	 * to 2 stops address tasks that finish after the pause from writing the label; onResume
	 * selects the map tab again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterMsgReceiver();
		unregisterUpdatesReceiver();

		if (Config.active_count <= 0)
			CurrentLocation.getInstance(this).stopPeriodicUpdates("OrderReceivedScreen");
		tab_pos = 2;
	}

	/**
	 * Puts the current text of the share box on the clipboard as a plain-text clip labelled
	 * "label".
	 */
	@SuppressLint("NewApi")
	private void copyToClipboard() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		android.content.ClipData clip = android.content.ClipData.newPlainText(
				"label", copyToClipboard_text.getText().toString());
		clipboard.setPrimaryClip(clip);
	}

	TextView text_order_start;
	RelativeLayout payment_decline_layout;

	/**
	 * Replaces every stored order row for Config.sId with the rows in data, then redraws the
	 * bottom panel. It is called only when the listorder reply held at least one order, so an
	 * empty list leaves the stored rows alone.
	 */
	private void deleteRecordUpdateData() {
		DatabaseHelper.getInstance(this).deleteRecords(Config.sId);
		for (int i = 0; i < data.size(); i++) {
			DatabaseHelper.getInstance(this).insertOrder(data.get(i));
		}
		updateBottomView();
	}

	/**
	 * Reads this order's stored row and fills the estimate, countdown, payment notice and button
	 * visibility. While the order is paused, it only starts the address and route refresh. The
	 * column constants line up with the positions in each row that the listorder handler builds.
	 */
	private  void updateBottomView() {
		final Cursor orderCursor = DatabaseHelper.getInstance(
				OrderReceivedScreen.this).fetchOrderDetail(Config.sId,
				order_id);
		if (isPause.equals("0")) {

			if (orderCursor != null) {
				int count = orderCursor.getCount();
				if (count != 0) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							try {
								estimate_layout
										.setVisibility(View.VISIBLE);
								arrival_layout
										.setVisibility(View.VISIBLE);
								bottom_progress
										.setVisibility(View.GONE);
								orderCursor.moveToFirst();
								// Place time is stored as whole seconds; for example "125" becomes
								// "2:05 m". A non-numeric value throws and lands in the catch
								// below.
								String place_time = convertSecToMin(orderCursor.getString(PLACE_TIME));
								Log.d("OrderReceivedScreen", "Place time = "+orderCursor.getString(PLACE_TIME) + " >>>>> "+ place_time);
								String status = orderCursor.getString(STATUS);
								String readyInTimeInSec = orderCursor.getString(PLACE_TIME);
								isPaymentReceived = orderCursor
										.getString(IS_PAYMENT);
								// arr_min comes from PrepareData or from the sticky route event,
								// whichever wrote it last.
								estimate_time.setText(arr_min);
								// For a new order the countdown starts from the place time, for
								// example 90 seconds becomes a 90000 ms timer ticking each second.
								// Because the timer is built only while null, later refreshes do
								// not restart it.
								if (status.equalsIgnoreCase("new")) {
									text_order_start
											.setText(getString(R.string.order_start_in));

									if (timer == null) {
										timer = new ReadyInTimer(
												(Long.parseLong(readyInTimeInSec) 
														* 1000), 1000);
										timer.start();
									}

									if (isPaymentReceived
											.equalsIgnoreCase("0")) {
										payment_decline_layout
												.setVisibility(View.VISIBLE);
									} else {
										payment_decline_layout
												.setVisibility(View.GONE);
									}
									mPauseBtn.setVisibility(View.GONE);
									mCancelBtn.setVisibility(View.GONE);

								} else if (status.equalsIgnoreCase("complete")) {
									Log.d("OrderReceivedScreen", "complete");
									goToHomeScreen();
								} else {
									text_order_start
											.setText(getString(R.string.order_starts));
									order_start_time
											.setText(place_time);
									order_start_time
											.setTextAppearance(
													OrderReceivedScreen.this,
													R.style.order_rec_screen_sub);
									if (Long.parseLong(orderCursor.getString(PLACE_TIME)) == 0) {
										mPauseBtn
												.setVisibility(View.GONE);
										mCancelBtn
												.setVisibility(View.GONE);
										buttonsDisabledByTime = true;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Runs even when reading the row fails, so the cursor is closed
								// and the route is still refreshed unless the confirmation tab is
								// open.
								orderCursor.close();
								if(tab_pos != 2) new SettingLocAddress().execute();
							}
						}
					});

				}

			}
		} else {
			// While paused, the estimate is left untouched, but the address and route still
			// refresh.
			if (orderCursor != null) orderCursor.close();
			if(tab_pos != 2) new SettingLocAddress().execute();
		}
	}

	// Plain numbers are seconds, values with "s" are milliseconds, values with only "m" are already formatted
	private String convertTimeToMin(String time) {
		// An empty value or "-1", which PrepareData passes when no route was found, gives "0:00
		// m".
		if (!TextUtils.isEmpty(time) && !time.equals("-1")) {
			if (time.contains("m") || time.contains("s")) {
				if (time.contains("s")) {
					// A value such as "125000 s" parses as 125000, is divided by 1000 to 125
					// seconds and is returned as "2:05 m".
					String[] tmp = time.split("s");
					long timeInSec = Long.parseLong(tmp[0].trim());
					long divide = timeInSec / 1000;
					long min = divide / 60;
					long sec = divide % 60;
					return sec < 10 ? min + ":" + "0" + sec + " m" : min + ":"
							+ sec + " m";
				}
			} else {
				// A plain number such as "75" is taken as seconds and becomes "1:15 m".
				time = convertSecToMin(time);
			}

		} else {
			time = "0:00 m";
		}
		return time;
	}

	/**
	 * Counts down the preparation time into order_start_time. Each tick shows the whole seconds
	 * left as minutes and seconds, so 61500 ms shows "1:01 m"; onFinish shows "0:00 m".
	 */
	class ReadyInTimer extends CountDownTimer {
		public ReadyInTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			order_start_time.setText("0:00 m");
			order_start_time.setTextAppearance(OrderReceivedScreen.this,
					R.style.order_rec_screen);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			long min = (millisUntilFinished / 1000) / 60;
			long sec = (millisUntilFinished / 1000) % 60;
			if (sec < 10) {
				order_start_time.setText(min + ":" + "0" + sec + " m");
			} else {
				order_start_time.setText(min + ":" + sec + " m");
			}
			order_start_time.setTextAppearance(OrderReceivedScreen.this,
					R.style.order_rec_screen);
		}
	}

	/**
	 * Pads seconds below ten, so 605 gives "10:05 m"; the input must be a whole number, or
	 * parseLong throws.
	 */
	private String convertSecToMin(String duration) {
		long timeInSec = Long.parseLong(duration);
		long min = timeInSec / 60;
		long sec = timeInSec % 60;
		return sec < 10 ? min + ":" + "0" + sec + " m" : min + ":" + sec + " m";
	}

	/**
	 * With CLEAR_TOP, any activities above an existing MainActivity are removed, and finish closes
	 * this screen too.
	 */
	private void goToHomeScreen() {
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * Shows a titleless dialog on a transparent background with the message rendered as HTML. Its
	 * only button dismisses the dialog and leaves for the home screen.
	 */
	public void showMessageDialog(String msg, final Context ctx) {
		final Dialog dialog = new Dialog(ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View v = LayoutInflater.from(ctx).inflate(
				R.layout.custommsg_dialog_layout, null);
		TextView msgDialogMsgTv = (TextView) v
				.findViewById(R.id.msgDialogMsgTv);
		msgDialogMsgTv.setText(Html.fromHtml(msg));
		Button tmp = (Button) v.findViewById(R.id.yesbtn);
		tmp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				goToHomeScreen();
			}
		});
		dialog.setContentView(v);
		dialog.show();
	}

	/**
	 * A click on the destination opens its info window and returns true, which consumes the event.
	 * Any other marker returns false and gets the map's default handling.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker.equals(destMarker)) {
			destMarker.showInfoWindow();
			return true;
		} else if (marker.equals(originMarker)) {

			return false;
		}
		return false;
	}

	/**
	 * Listens for the "msgReceived" action. Order-complete and discarded keys open the message
	 * dialog that leads home, and a disconnect extra shows its own text. The checks are
	 * independent, so one intent can trigger more than one dialog.
	 */
	private BroadcastReceiver msgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			Log.d("OrderReceivedScreen", "Got broadcast");
			// Extract data included in the Intent
			if ((intent != null) && intent.hasExtra("OrderNotifKey")) {
				Log.d("OrderReceivedScreen", "GCM Broadcast");
				String notifKey = intent.getStringExtra("OrderNotifKey");
				if (notifKey.equalsIgnoreCase("ORDER_COMPLETE")) {
					showMessageDialog("Order is complete", ctx);
				}
				if (notifKey.equalsIgnoreCase("ORDER_DISCARDED")) {
					showMessageDialog("Order Discarded", ctx);
				}
			}
			if ((intent != null)
					&& intent.hasExtra("OrderServiceDisconnect")) {
				Log.d("OrderReceivedScreen", "Service broadcast - disconnected");
				AndroidUtils.showSimpleDialog(ctx,
						intent.getStringExtra("OrderServiceDisconnect"));
			}

		}
	};

	/**
	 * Registration failures are logged and ignored; unregisterMsgReceiver likewise swallows the
	 * error raised when the receiver is not registered.
	 */
	private void registerMsgReceiver() {
		try {
			this.registerReceiver(msgReceiver, new IntentFilter("msgReceived"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterMsgReceiver() {
		try {
			this.unregisterReceiver(msgReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listens for "OrderRouteUpdated". A sticky event for this order redraws the panel. A new
	 * pause check is sent unless one is in flight and younger than PAUSE_CHECK_WAIT: with a check
	 * sent at time t, a broadcast at t plus 10 s sends nothing, while one at t plus 31 s sends
	 * again.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			Log.d("OrderReceivedScreen", "received broadcast");
			if (updateFromStickyEvent()) {
				updateBottomView();
			}
			if(!checkingPauseState || System.currentTimeMillis() - pauseCheckSentAt > PAUSE_CHECK_WAIT) httpService.checkOrderPauseState(order_id, false, OrderReceivedScreen.this);
		}
	};

	/**
	 * Formatted arrival estimate. PrepareData writes it on its background thread,
	 * updateFromStickyEvent writes it on the main thread, and updateBottomView reads it.
	 */
	String arr_min = "";
	RadioGroup orderReceivedRG;
	RadioButton orderRecMapRB, orderRecDirectionRB, orderRecConfirmRB;

	private void registerUpdatesReceiver() {
		try {
			this.registerReceiver(updateReceiver, new IntentFilter(
					"OrderRouteUpdated"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unregisterUpdatesReceiver() {
		try {
			this.unregisterReceiver(updateReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancelling the timer stops it from writing to views after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Stores the map for setUpMap and GetDirectionMap. The my-location layer throws
	 * SecurityException without location permission, which is logged. Markers appear only after
	 * the next route load calls setUpMap.
	 */
	@Override
	public void onMapReady(GoogleMap _map) {
		map = _map;

		if (map != null) {
			try {
				map.setMyLocationEnabled(true);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			map.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
			
		}
		
	}

	/**
	 * Returning null from getInfoWindow keeps the default window frame, while getInfoContents
	 * fills it with the marker title.
	 */
	public class MarkerInfoWindowAdapter implements InfoWindowAdapter {

		@Override
		public android.view.View getInfoWindow(Marker marker) {
			return null;
		}

		@Override
		public android.view.View getInfoContents(Marker marker) {
			View v = getLayoutInflater()
					.inflate(R.layout.infowindow_layout, null);
			final TextView markerLabel = ((TextView) v
					.findViewById(R.id.marker_label));
            markerLabel.setText(marker.getTitle());
			return v;
		}

	}

	/**
	 * Reverse-geocodes the current location to one address and stores its lines, joined with ", ",
	 * in Config.origin; lines "A" and "B" become "A, B". On failure Config.origin keeps its old
	 * value. onPostExecute then always starts GetDirectionMap.
	 */
	private class SettingLocAddress extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		String add = "";

		@Override
		protected Void doInBackground(Void... params) {

			Geocoder geoCoder = new Geocoder(getBaseContext(), Locale
					.getDefault());
			try {
				List<Address> addresses = geoCoder.getFromLocation(
						CurrentLocation.latitude, CurrentLocation.longitude, 1);
				if (addresses.size() > 0) {
					int k = addresses.get(0).getMaxAddressLineIndex();
					// getMaxAddressLineIndex returns -1 for an address without lines, so the loop
					// does not run and Config.origin becomes the empty string.
					for (int i = 0; i <= k; i++) {
						add = add + (i > 0 ? ", " : "") + addresses.get(0).getAddressLine(i);
					}

					Config.origin = add;

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(tab_pos != 2)
			{
				current_locTxt.setText(Config.origin);
				current_locTxt.setTextAppearance(OrderReceivedScreen.this,
						R.style.text_search_style);
			}

			new GetDirectionMap().execute();

		}
	}

	/**
	 * Fetches and draws the route from the current location to Config.destPoint. It fills segments
	 * for the directions list, then redraws the markers and the camera through setUpMap.
	 */
	private class GetDirectionMap extends AsyncTask<Void, Void, Void> {
		GoogleParser parser;
		Route r;
		PolylineOptions rectLine;
		RouteOverlay routeOverlay;
		GeoPoint start, dest;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			near_progress.setVisibility(View.VISIBLE);
			noRouteTxt.setVisibility(View.INVISIBLE);
			mDirList.setVisibility(View.INVISIBLE);
			mDirectionList = new ArrayList<ArrayList<String>>();
			// Coordinates are held as integer micro-degrees, so 52.1234567 becomes 52123456 after
			// the cast truncates; the request divides by 1E6 to get degrees back.
			start = new GeoPoint((int) (CurrentLocation.latitude * 1E6),
					(int) (CurrentLocation.longitude * 1E6));
			dest = Config.destPoint;
			// clear removes the old polyline and markers, which is why setUpMap adds the markers
			// again afterwards.
			if (map != null)
				map.clear();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The directions endpoint can be overridden by a system property and otherwise
				// uses the built-in default.
				String jsonURL = System.getProperty("velbelor.directions_url", "http://maps.googleapis.com/maps/api/directions/json?");
				StringBuffer sBuf = new StringBuffer(jsonURL);
				sBuf.append("origin=");
				sBuf.append(start.getLatitudeE6() / 1.0E6);
				sBuf.append(',');
				sBuf.append(start.getLongitudeE6() / 1.0E6);
				sBuf.append("&destination=");
				sBuf.append(dest.getLatitudeE6() / 1.0E6);
				sBuf.append(',');
				sBuf.append(dest.getLongitudeE6() / 1.0E6);
				sBuf.append("&sensor=true&mode=" + transport_mode);
				parser = new GoogleParser(sBuf.toString());
				r = parser.parse();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			near_progress.setVisibility(View.GONE);
			try {
				if (r != null) {
					rectLine = new PolylineOptions().width(12).color(
							Color.rgb(17, 108, 16));
					for (int i = 0; i < r.getPoints().size(); i++) {
						LatLng point = new LatLng(r.getPoints()
								.get(i).getLatitudeE6() / 1.0E6, r
								.getPoints().get(i).getLongitudeE6() / 1.0E6);
						rectLine.add(point);
					}

					if (map != null)
						map.addPolyline(rectLine);

					routeOverlay = new RouteOverlay(r, Color.BLUE);

					segments = r.getSegments();
					// A new adapter is set only when the route has at least one step.
					if (segments.size() > 0)
						mDirList.setAdapter(new DirectionListAdapter(
								OrderReceivedScreen.this));
					noRouteTxt.setVisibility(View.INVISIBLE);
					mDirList.setVisibility(View.VISIBLE);
				} else {
					noRouteTxt.setVisibility(View.VISIBLE);
					mDirList
							.setAdapter(null);
					mDirList.setVisibility(View.INVISIBLE);
				}
				// Runs in both branches, so the markers and camera update even when no route was
				// found.
				setUpMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tab page 0 is the map, 1 the directions and 2 the confirmation; the bottom panel is hidden
	 * only on the confirmation page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.orderRecMapRB: 
			bottom_layout.setVisibility(View.VISIBLE);
			mViewFlipper.setDisplayedChild(0);
			mapSelected();
			break;
		case R.id.orderRecDirectionRB:
			bottom_layout.setVisibility(View.VISIBLE);
			mViewFlipper.setDisplayedChild(1);
			directionSelected();
			break;
		case R.id.orderRecConfirmRB:
			bottom_layout.setVisibility(View.INVISIBLE);
			mViewFlipper.setDisplayedChild(2);
			confirmationSelected();
			break;
		default:
			break;
		}
		
	}
	
	int activeOrderCount = 0;
	/**
	 * Rows built by the listorder handler, six strings each, consumed by deleteRecordUpdateData.
	 */
	ArrayList<ArrayList<String>> data = null;
	HttpServiceElane httpService;
	private boolean checkingPauseState;
	private long pauseCheckSentAt;
	/**
	 * Thirty seconds in milliseconds: how long an unanswered pause check blocks new ones.
	 */
	private static final long PAUSE_CHECK_WAIT = 30000;
	String message = "";
	
	/**
	 * Replies are matched by URL substring. Any isPause reply clears the in-flight flag first,
	 * even a null or unparsable one. Unparsable JSON returns with nothing else done. A non-success
	 * reply with "No such order exist." opens the discarded dialog, and any other failure shows
	 * replyMsg as a toast.
	 */
	@Override
	public void onCompleteHttpResponse(String response, String requestUrl) {
		if (requestUrl.contains("order/isPause/"))
			checkingPauseState = false;
		if (response != null) {
			JSONObject jsonObject;
			String replyCode = "", replyMsg = "";
			try {
				jsonObject = new JSONObject(response);
				replyCode = jsonObject.getString("replyCode");
				if (jsonObject.has("replyMsg")) {
					replyMsg = jsonObject.getString("replyMsg");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			Log.d("OrderSaved", requestUrl + " -> " + response);
			if (replyCode.equals("success")) {
				// Stores the server's active-order count, stops the background service when no
				// orders remain, and leaves for home.
				if (requestUrl.contains("order/cancel/")) {
					try {
						activeOrderCount = Integer.parseInt(jsonObject
								.getString("active_order_count"));
						Config.active_count = activeOrderCount;
						if (Config.active_count == 0) {
							if (ImmortalService.isService)
								stopService(new Intent(this,
										ImmortalService.class));
						}
						Log.d("OrderReceivedScreen", "cancel");
						goToHomeScreen();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				// Saves nextHit as a float in the "myPrefs" preferences, then builds one row per
				// order in the order id, place time, state, Config.sId, payment flag and mode.
				// This order matches the column constants used by updateBottomView.
				if (requestUrl.contains("order/listorder/")) {
					data = new ArrayList<ArrayList<String>>();
					try {
						SharedPreferences myPrefs = App.get()
								.getSharedPreferences("myPrefs",
										Context.MODE_PRIVATE);
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putFloat("nextHit", Float.parseFloat(jsonObject
								.getString("nextHit")));
						Log.d(TAG, "received hit: "+jsonObject.getString("nextHit"));
						prefsEditor.apply();
						JSONArray jArray = jsonObject.getJSONArray("Orders");
						int orderCount = Integer.parseInt(jsonObject
								.getString("orderCount"));
						for (int i = 0; i < jArray.length(); i++) {
							ArrayList<String> mItems = new ArrayList<String>();
							JSONObject jItems = jArray.getJSONObject(i);
							mItems.add(jItems.getString("id"));
							mItems.add(jItems.getString("place_time"));
							mItems.add(jItems.getString("order_state"));
							mItems.add(Config.sId);
							mItems.add(jItems.getString("isPayment"));
							mItems.add(jItems.getString("transport_mode"));
							data.add(mItems);
						}
						// The stored table is replaced only when the server reports orders and at
						// least one row was built.
						if (orderCount > 0 && data != null && data.size() > 0) {
							deleteRecordUpdateData();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Keeps the background service in step with the returned active count. It then
				// flips the pause state: "1" means the order was paused and is now resumed, so the
				// panel waits on a refresh; otherwise the order is now paused and the estimate is
				// hidden.
				if (requestUrl.contains("order/pauseResume/")) {
					try {
						activeOrderCount = Integer.parseInt(jsonObject
								.getString("active_order_count"));
						Config.active_count = activeOrderCount;
						if (Config.active_count == 0) {
							if (ImmortalService.isService)
								stopService(new Intent(this,
										ImmortalService.class));
						}
						if (Config.active_count != 0) {
							if (!ImmortalService.isService) {
								startService(new Intent(this, ImmortalService.class));
							}
						}
						if (isPause.equalsIgnoreCase("1")) {
							mPauseBtn
									.setBackgroundResource(R.mipmap.pause_order);
							isPause = "0";
							bottom_progress.setVisibility(View.VISIBLE);
							bottomPausedText
									.setVisibility(View.GONE);
							httpService.getOrderCoordinates(this, true);
						} else {
							estimate_layout.setVisibility(View.GONE);
							arrival_layout.setVisibility(View.GONE);
							bottom_progress.setVisibility(View.GONE);
							bottomPausedText
									.setVisibility(View.VISIBLE);
							mPauseBtn
									.setBackgroundResource(R.mipmap.resume_order);
							Toast.makeText(
									this,
									"Your order has been paused. To re-start click on resume icon.",
									Toast.LENGTH_LONG).show();
							isPause = "1";
						}

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

				// Records the pause flag and order state. Pending orders show the buttons unless
				// they were disabled by time, and a paused order hides the estimate. Complete
				// shows the home dialog, while any other state hides the buttons and the paused
				// text.
				if (requestUrl.contains("order/isPause/")) {
					try {
						isPause = jsonObject.getString("is_pause");
						Log.d("OrderReceivedScreen_QQ", response);
						orderState = jsonObject.getString("order_state");
						if (orderState.equalsIgnoreCase("pending")) {
							if (!buttonsDisabledByTime) {
								mPauseBtn.setVisibility(View.VISIBLE);
								mCancelBtn.setVisibility(View.VISIBLE);
							}
							if (isPause.equals("1")) {
								estimate_layout.setVisibility(View.GONE);
								arrival_layout.setVisibility(View.GONE);
								bottom_progress.setVisibility(View.GONE);
								bottomPausedText
										.setVisibility(View.VISIBLE);
							}
							else
								bottomPausedText.setVisibility(View.GONE);

						} else if (orderState.equalsIgnoreCase("complete")) {
							showMessageDialog("Order is complete", OrderReceivedScreen.this);
							checkingPauseState = true;
							// With the send time at Long.MAX_VALUE / 2, the current time minus it
							// is negative and never exceeds PAUSE_CHECK_WAIT, so updateReceiver
							// stays blocked.
							pauseCheckSentAt = Long.MAX_VALUE / 2;
							return;
						} else {
							bottomPausedText.setVisibility(View.GONE);
							mPauseBtn.setVisibility(View.GONE);
							mCancelBtn.setVisibility(View.GONE);
						}
						
						// Fetching coordinates starts the rest of the refresh chain. The "complete"
						// branch above sets checkingPauseState for good, so later broadcasts send no
						// more pause checks while its dialog is up.
						httpService.getOrderCoordinates(OrderReceivedScreen.this,true);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

				// Clears every stored coordinate and inserts one per returned order, then runs
				// PrepareData, which reads this order's coordinate back from that table.
				if (requestUrl.contains("order/ordersCoordinate")){
					try {
						JSONObject jsonObject1 = new JSONObject(response);
						JSONArray orders = jsonObject1.getJSONArray("orders");
						OrderCoordinate orderCoordinate = new OrderCoordinate();
						DatabaseHelper.getInstance(App.get()).deleteAllOrdersCoordinate();
						for(int i=0;i<orders.length();i++){
							JSONObject order = orders.getJSONObject(i);
							orderCoordinate.setId(order.getString("id"));
							orderCoordinate.setLat(order.getString("lat"));
							orderCoordinate.setLng(order.getString("long"));
							DatabaseHelper.getInstance(App.get()).insertOrderCoordinate(orderCoordinate);
						}
						
						new PrepareData().execute();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
		
			} else {
				if (replyMsg.equals("No such order exist."))
					showMessageDialog("Order Discarded", this);
				else 
					Toast.makeText(this, replyMsg, Toast.LENGTH_SHORT)
							.show();
			}
		}
	}

	/**
	 * Written by PrepareData's background step and read in its onPostExecute.
	 */
	private String json_data = "";

	/**
	 * onPreExecute runs on the main thread; it takes the start from the current location and the
	 * destination from the stored coordinate row, whose columns 1 and 2 hold lat and long. Every
	 * stored order id gets an entry with -1 time and distance. The background step fills this
	 * order's entry from a directions lookup, and onPostExecute sends the list as JSON with the
	 * current coordinates.
	 */
	private class PrepareData extends AsyncTask<Void, Void, Void> {
		Route r;
		GeoPoint start, dest;
		GoogleParser parser;
		Orders orders;
		List<Order> orderList = new ArrayList<Order>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			start = new GeoPoint((int) (CurrentLocation.latitude * 1E6),
					(int) (CurrentLocation.longitude * 1E6));
            Log.d(TAG,CurrentLocation.latitude+" : "+CurrentLocation.longitude);
            Cursor ordersCoordinate = DatabaseHelper.getInstance(App.get()).getOrderById(order_id);
            if (ordersCoordinate.moveToFirst()){
                double lat = Double.parseDouble(ordersCoordinate.getString(1));
                double lng = Double.parseDouble(ordersCoordinate.getString(2));
                dest = new GeoPoint((int)(lat*1E6),(int)(lng*1E6));
            }
            ordersCoordinate.close();
			List<String> orderIds = DatabaseHelper.getInstance(App.get()).getOrderIds();
			for(String orderId : orderIds){
				orderList.add(new Order(orderId,-1,-1));
			}
			orders = new Orders(orderList);
		}

		@Override
		protected Void doInBackground(Void... params) {
			String jsonURL = System.getProperty("velbelor.directions_url", "http://maps.googleapis.com/maps/api/directions/json?");
			StringBuffer sBuf = new StringBuffer(jsonURL);
			sBuf.append("origin=");
			sBuf.append(start.getLatitudeE6() / 1.0E6);
			sBuf.append(',');
			sBuf.append(start.getLongitudeE6() / 1.0E6);
			// Without a stored coordinate, a toast is posted to the main thread and the request
			// goes out with no destination.
			if(dest != null) {
				sBuf.append("&destination=");
				sBuf.append(dest.getLatitudeE6() / 1.0E6);
				sBuf.append(',');
				sBuf.append(dest.getLongitudeE6() / 1.0E6);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(OrderReceivedScreen.this, "Destination is null", Toast.LENGTH_SHORT).show();
					}
				});
			}
			sBuf.append("&sensor=true&mode="+transport_mode);

			parser = new GoogleParser(sBuf.toString());
			r = parser.parse();
			int arriveTime = -1;
			int distance = -1;
			if (r != null){
				arriveTime = r.getDuration();
				distance = r.getDistance();
			}
			// No route keeps -1 and gives "0:00 m"; a plain duration such as 754 is formatted as
			// seconds, giving "12:34 m".
			arr_min = convertTimeToMin(String.valueOf(arriveTime));
			Log.d(TAG, "PrepareData arrmin:"+arr_min);

			// Only this order's entry gets the new time and distance; the others keep -1.
			for(Order order : orders.orders){
				if(order.orderId.equals(order_id)){
					order.arriveTime = arriveTime;
					order.distance = distance;
				}
			}

			Gson gson = new Gson();
			json_data = gson.toJson(orders);

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			httpService.listOfOrders(json_data, Double.toString(CurrentLocation.latitude),
					Double.toString(CurrentLocation.longitude),OrderReceivedScreen.this, false);
		}
	}
	
	
	/**
	 * Peeks at the latest sticky route event without removing it. It rewrites arr_min and returns
	 * true only when the event is for this order and carries a route.
	 */
	boolean updateFromStickyEvent() {
		boolean updated = false;
		UpdateRouteAndTimeEvent event = EventBus.getDefault().getStickyEvent(
				UpdateRouteAndTimeEvent.class);
		if (event != null) {
			if (event.getId().equals(order_id)
					&& event.getRoute() != null) {
				arr_min = convertTimeToMin(String.valueOf(event.getRoute().getDuration()));
				updated = true;
			}
		}
		return updated;
	}
	
	
	/**
	 * Cursor column positions read by updateBottomView.
	 */
	private static final int PLACE_TIME = 1, STATUS = 2, IS_PAYMENT = 4;
}
