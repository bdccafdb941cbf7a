/*
 * Shows one item's details fetched over HTTP and lets the user order up to 99 copies of it, each
 * shown as a card with its own option list, note, "same for all" check and close button. The
 * quantity wheel drives everything: its change listener builds, removes or deletes cards and keeps
 * the parallel per-copy lists (mTotalCats, mTotalSubAtts, mNotesEditor, notesList, mCheckItems)
 * aligned by copy index. Option selections live in maps keyed by concatenated indices, copy then
 * option then attribute, deep-copied from the server template. onPause stores these lists in the
 * Config maps under the item id, onCreate reads them back, and the response handler rebuilds the
 * restored cards. Every change ends in costCalculations, which refreshes the subtotal.
 */
package com.velbelor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.internal.LinkedTreeMap;
import com.makeramen.roundedimageview.RoundedImageView;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.utility.UtilityList;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is also its own HTTP callback: loadData sends the request and
 * onCompleteHttpResponse fills the option templates and restores saved cards.
 */
public class ItemDetail extends AppCompatActivity implements HttpResponseCallback {

	private TextView mTitleItem, mItemTitleText, mItemPriceText, mItemDescText, mSubTotalText;
	private ImageButton mCloseBtn, mCheckAllItemsBtn;
	private EditText mNotesEdit;
	private String mImageURL, mItemId, mItemName, mItemCost, mItemDesc;
	/**
	 * Number of copies found in Config.All_DATA for this item at creation; also the wheel's
	 * starting value.
	 */
	private int mItemAdded = 0;
	private double mSubTotal = 0;
	private LinearLayout mItemContainer;
	private ListView mListItems;
	private RoundedImageView mItemImage;
	private ImageView mBottomDivider;
	private ProgressBar mProgress;
	/**
	 * Last quantity read from or written to the wheel by the change listener and the close
	 * buttons.
	 */
	public static int mQty;
	/**
	 * Count of Config.All_DATA entries holding at least one copy, rebuilt from zero on every
	 * onResume.
	 */
	private int itemQty = 0;
	private Spinner mSpinner;
	/**
	 * Set by a close button just before it turns the wheel down by one, so the change listener
	 * deletes the copy at mPosToBeDeleted instead of the last copy.
	 */
	private boolean mCloseBtnClicked = false;
	private double optionsCost = 0; // sets the subtotal cost of all the items of a particular sub_attr or attr
	/**
	 * Arms the note watchers: set once makeAllItemsBackChange has copied notes to every card and
	 * cleared by changeAllItemsToUncheck, so the next note edit clears the "same for all" checks.
	 */
	private boolean checkEditChange = false;
	private Handler mHandler = null;
	/**
	 * required_message of the required option checked most recently, shown in a toast when
	 * checkout or back is refused.
	 */
	private String checkRequiredOptionMsg = "";
	/**
	 * Set from the close button's tag and reset to -1 once the wheel listener has removed that
	 * copy.
	 */
	private int mPosToBeDeleted = -1;// for item deletion
	private ProgressDialog mDialog;
	private boolean timeScrolled = false;
	int pos = -1;

	// quantity scroller
	WheelView quantityWheel;
	
	public static int check = 0;
	ArrayList<EditText> mNotesEditor = null; // Notes
	/**
	 * One "1" or "0" per copy, at the same index as the copy's card and maps.
	 */
	ArrayList<String> mCheckItems = null; // Check boxes

	// Main Arraylist of all the data
	public static ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> mTotalCats = null;
	/**
	 * Per copy, maps key copy+option+attribute (for example "102") to that attribute's
	 * sub-attribute rows.
	 */
	public static ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> mTotalSubAtts = null;
	/**
	 * Scratch map, reassigned each time a copy's option map is built or rebuilt.
	 */
	LinkedTreeMap<String, ArrayList<ArrayList<String>>> newCat = null;

	/**
	 * Template from the server: per option, its attribute rows of 9 strings (id, name, cost,
	 * selected, parent id, cost_show, subAttributesCount, isPaid, is_multi_select).
	 */
	private ArrayList<ArrayList<ArrayList<String>>> mItemAllData = null;
	/**
	 * One row of 7 strings per option: id, title, is_multi_select, freeAttributes,
	 * freeAttributeMsg, is_required, required_message; its size is the row count of every card's
	 * list.
	 */
	private ArrayList<ArrayList<String>> mData = null;
	private ArrayList<String> notesList = null;
	/**
	 * Template per option, per attribute, of sub-attribute rows of 6 strings (id, name, cost,
	 * selected, parent id, cost_show).
	 */
	private ArrayList<ArrayList<ArrayList<ArrayList<String>>>> allSubAttributes = null;

	private ArrayAdapter<String> adapter;

	HttpServiceElane httpService;

	/**
	 * Reads the item id from the intent, restores any saved copies from Config, wires the toolbar,
	 * spinner and quantity wheel, then requests the item detail.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_detail);
		// Passing this activity as context; the response comes back through
		// onCompleteHttpResponse.
		httpService = new HttpServiceElane(this);
		((TextView) findViewById(R.id.titleText)).setText(R.string.item_detail);
		ImageButton mCheckOut = (ImageButton) findViewById(R.id.tbRightButton);
		mCheckOut.setImageResource(R.mipmap.checkout);
		mCheckOut.setVisibility(View.VISIBLE);
		mCheckOut.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				checkOut();
			}
		});
		
		ImageButton mBackBtn = (ImageButton) findViewById(R.id.tbLeftButton);
		mBackBtn.setVisibility(View.VISIBLE);
		mBackBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// getExtras must hold "itemId"; a launch with no extras at all makes bundle null and the
		// next line throws.
		Bundle bundle = getIntent().getExtras();
		mItemId = bundle.getString("itemId");
		pos = bundle.getInt("pos");
		mHandler = new Handler();
		mSpinner = (Spinner) findViewById(R.id.spinner);
		// ArrayAdapter reports a row's position as its item id, so picking spinner row n later
		// turns the wheel to n.
		List<String> pickerItems = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.picker_array)));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pickerItems);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);

		mNotesEditor = new ArrayList<EditText>();

		// getting data on the basis of the page key ( itemId )
		if (Config.All_DATA.get(mItemId) != null) {
			// A stored list with no copies leaves mItemAdded at 0 and takes the first-time branch
			// below.
			mItemAdded = Config.All_DATA.get(mItemId).size();
		}
		Log.v("ITEM ADDED *********", "__>>" + mItemAdded);
		if (mItemAdded > 0) {
			// These fields now refer to the same list objects held in Config, so later edits
			// change the stored data directly.
			mTotalCats = Config.All_DATA.get(mItemId);
			notesList = Config.All_Notes.get(mItemId);
			mTotalSubAtts = Config.All_SUB_ATTR.get(mItemId);
			// incase there is any data stored locally
			if (Config.All_Checks.get(mItemId) != null) {
				mCheckItems = Config.All_Checks.get(mItemId);
			}
			else {
				// No stored checks: every restored copy starts unchecked, one "0" per copy so
				// later index lookups stay in range.
				mCheckItems = new ArrayList<>();
				for (int i = 0; i < mItemAdded; i++) {
					mCheckItems.add(i, "0");
				}
			}
		}
		else {
			// incase no data saved earlier ( FIRST TIME )
			mTotalCats = new ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>();
			// Starting with empty parallel lists keeps index 0 of each list free for the first
			// copy the wheel adds.
			mTotalSubAtts = new ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>();
			notesList = new ArrayList<String>();
			mCheckItems = new ArrayList<String>();
		}

		mItemImage = (RoundedImageView) findViewById(R.id.imageItem);
		mBottomDivider = (ImageView) findViewById(R.id.bottom_divider);
		mProgress = (ProgressBar) findViewById(R.id.loaderProgress);
		mItemTitleText = (TextView) findViewById(R.id.item_title);
		mItemPriceText = (TextView) findViewById(R.id.item_price);
		mItemDescText = (TextView) findViewById(R.id.item_desc);
		mItemContainer = (LinearLayout) findViewById(R.id.item_container);
		mSubTotalText = (TextView) findViewById(R.id.itemSubTotal);

		/* hour/item quantity */
		quantityWheel = (WheelView) findViewById(R.id.hour);
		// The wheel offers 0 to 99 copies; its current value is the quantity used in the subtotal.
		quantityWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 99));
		// Set before the change listener is attached, so restoring the count builds no cards here;
		// onCompleteHttpResponse builds them once the option data has arrived.
		quantityWheel.setCurrentItem(mItemAdded);

		// event listeners of the quantity scroller

		OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
			// Three paths: growing adds a card per new index, shrinking drops cards from the end,
			// and a close button deletes the card it belongs to.
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!timeScrolled) {
					mQty = quantityWheel.getCurrentItem();
				}

				if (!mCloseBtnClicked) {
					// Growing, for example from 1 to 3, builds copies at indices 1 and 2, titled
					// "#2" and "#3".
					if (newValue > oldValue) {
						for (int i = oldValue; i < newValue; i++) {
							LayoutInflater inflater = LayoutInflater.from(ItemDetail.this);
							View v = inflater.inflate(R.layout.custom_item, null);
							mTitleItem = (TextView) v.findViewById(R.id.item_title);
							mTitleItem.setText(mItemName + " #" + (i + 1));

							// NOTES
							mNotesEdit = (EditText) v.findViewById(R.id.note_text);
							// Inserted at index i so notes, editors and maps keep the same index
							// per copy.
							mNotesEditor.add(i, mNotesEdit);
							notesList.add(i, mNotesEdit.getText().toString());
							mNotesEdit.addTextChangedListener(new TextWatcher() {
								public void afterTextChanged(Editable s) {
									if (checkEditChange) {
										changeAllItemsToUncheck();
									}
								}

								public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

								public void onTextChanged(CharSequence s, int start, int before, int count) {}
							});

							mCheckAllItemsBtn = (ImageButton) v.findViewById(R.id.makeAllItemsCheck);
							mCheckAllItemsBtn.setTag(Integer.valueOf(i));
							// A new copy starts unchecked.
							mCheckItems.add(i, "0");
							mCheckAllItemsBtn.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									int value = (Integer) v.getTag();
									makeAllItemsBackChange(value);
								}
							});

							// Deep copy of the template so each copy's selections change
							// independently; every option j gets key i+j, so copy 1's first option
							// is "10".
							newCat = new LinkedTreeMap<String, ArrayList<ArrayList<String>>>();
							ArrayList<ArrayList<ArrayList<String>>> optionRows = new ArrayList<ArrayList<ArrayList<String>>>();
							// mItemAllData is empty until the response arrives, so copies added
							// before that get an empty option map.
							for (int m = 0; m < mItemAllData.size(); m++) {
								ArrayList<ArrayList<String>> item2D = new ArrayList<ArrayList<String>>();
								for (int n = 0; n < mItemAllData.get(m).size(); n++) {
									ArrayList<String> item = new ArrayList<String>();
									item.addAll(mItemAllData.get(m).get(n));
									item2D.add(item);
								}
								optionRows.add(item2D);
							}

							for (int j = 0; j < mItemAllData.size(); j++) {
								newCat.put(String.valueOf(i) + String.valueOf(j), optionRows.get(j));
							}
							mTotalCats.add(newCat);

							// Same deep copy for sub-attributes, keyed copy+option+attribute, e.g.
							// copy 1, option 0, attribute 2 gives "102".
							LinkedTreeMap<String, ArrayList<ArrayList<String>>> newSubAttrCopy = new LinkedTreeMap<String, ArrayList<ArrayList<String>>>();
							ArrayList<ArrayList<ArrayList<ArrayList<String>>>> subAttrTopLayer1 = new ArrayList<ArrayList<ArrayList<ArrayList<String>>>>();
							for (int k = 0; k < allSubAttributes.size(); k++) {
								ArrayList<ArrayList<ArrayList<String>>> subAttrTopLayer2 = new ArrayList<ArrayList<ArrayList<String>>>();
								for (int l = 0; l < allSubAttributes.get(k).size(); l++) {
									ArrayList<ArrayList<String>> subAttrTopLayer3 = new ArrayList<ArrayList<String>>();
									for (int m = 0; m < allSubAttributes.get(k).get(l).size(); m++) {
										ArrayList<String> subAttrTopLayer4 = new ArrayList<String>();
										subAttrTopLayer4.addAll(allSubAttributes.get(k).get(l).get(m));
										subAttrTopLayer3.add(subAttrTopLayer4);
									}
									subAttrTopLayer2.add(subAttrTopLayer3);
								}
								subAttrTopLayer1.add(subAttrTopLayer2);
							}
							for (int k = 0; k < allSubAttributes.size(); k++) {
								for (int l = 0; l < allSubAttributes.get(k).size(); l++) {
									newSubAttrCopy.put(String.valueOf(i) + String.valueOf(k) + String.valueOf(l), subAttrTopLayer1.get(k).get(l));
								}
							}
							mTotalSubAtts.add(newSubAttrCopy);

							// List view
							mListItems = (ListView) v.findViewById(R.id.list_item);
							mListItems.setDivider(null);
							// The tag holds the copy index that the adapter and click listener use
							// to build keys.
							mListItems.setTag(Integer.valueOf(i));
							mListItems.setAdapter(new EfficientAdapter(ItemDetail.this, i));
							// A list inside the scrolling card needs an explicit height to show
							// all its rows.
							UtilityList.setListViewHeightBasedOnChildren(mListItems);

							// A click toggles a single option in place or opens ItemSubCategory
							// for options with several attributes or with sub-attributes.
							mListItems.setOnItemClickListener(new OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
									int value = (Integer) parent.getTag();
									Log.e("KEY_VALUE", value + "**" + pos + "**" + String.valueOf(value) + String.valueOf(pos));
									String key_value = String.valueOf(value) + String.valueOf(pos);
									ArrayList<ArrayList<String>> mAttrData = new ArrayList<ArrayList<String>>();
									mAttrData = mTotalCats.get(value).get(String.valueOf(value) + String.valueOf(pos));

									// i and j are both 1 only for an option with exactly one
									// attribute whose subAttributesCount (index 6) is 0; that case
									// toggles the selected flag at index 3.
									int i = (mAttrData.size() == 1) ? 1 : 0;
									int j = (Integer.parseInt(mAttrData.get(0).get(6)) == 0) ? 1 : 0;
									if ((i & j) != 0) {
										Log.e("LIST item ", "single item stop to use");
										if (mAttrData.get(0).get(3).equals("0")) {
											mAttrData.get(0).set(3, "1");
										}
										else {
											mAttrData.get(0).set(3, "0");
										}
										// The copies may no longer match, so every "same for all"
										// check is cleared before the list and subtotal are
										// refreshed.
										changeAllItemsToUncheck();
										((EfficientAdapter) parent.getAdapter()).notifyDataSetChanged();
										costCalculations();
									}
									else {
										// ItemSubCategory gets the option's title, multi-select
										// mode, free-attribute count and message from mData, plus
										// the key and copy index of the list being edited.
										Intent i1 = new Intent(ItemDetail.this, ItemSubCategory.class);
										i1.putExtra("itemName", mData.get(pos).get(1));
										i1.putExtra("multi_select", mData.get(pos).get(2));
										i1.putExtra("limited_select_count", mData.get(pos).get(3));
										i1.putExtra("limited_select_msg", mData.get(pos).get(4));
										i1.putExtra("key_value", key_value);
										i1.putExtra("item_num", value);
										startActivity(i1);
									}
								}
							});

							// Close button
							mCloseBtn = (ImageButton) v.findViewById(R.id.close_btn);
							mCloseBtn.setTag(Integer.valueOf(i));
							// Deletes this card by setting the flag and the index to remove, then
							// turning the wheel down by one so the change listener takes the
							// delete path.
							mCloseBtn.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									mCloseBtnClicked = true;
									int value = (Integer) v.getTag();
									mPosToBeDeleted = value;
									mQty = quantityWheel.getCurrentItem();
									mQty = mQty - 1;
									quantityWheel.setCurrentItem(mQty);

									// Renumbers titles and tags of the cards in the container by
									// their position, so tags match list indices again.
									int total = mItemContainer.getChildCount();
									for (int i = 0; i < total; i++) {
										View view = mItemContainer.getChildAt(i);
										TextView t = (TextView) view.findViewById(R.id.item_title);
										ImageButton closeBtn = (ImageButton) view.findViewById(R.id.close_btn);
										ListView lv = (ListView) view.findViewById(R.id.list_item);
										lv.setTag(Integer.valueOf(i));
										closeBtn.setTag(Integer.valueOf(i));

										t.setText(mItemName + " #" + (i + 1));

										// for close button
										mCloseBtn.setTag(Integer.valueOf(i));
										mCheckAllItemsBtn = (ImageButton) view.findViewById(R.id.makeAllItemsCheck);
										mCheckAllItemsBtn.setTag(Integer.valueOf(i));
									}

								}
							});
							mItemContainer.addView(v);
						}
					}
					else {
						// Shrinking walks down from the top index, e.g. 3 to 1 removes index 2
						// then index 1, so earlier indices stay valid during the loop.
						for (int i = (oldValue - 1); i >= newValue; i--) {
							if (mItemContainer != null) {
								mItemContainer.removeViewAt(i);
							}
							mTotalCats.remove(i);
							mNotesEditor.remove(i);
							notesList.remove(i);
							mTotalSubAtts.remove(i);
						}
					}
				}
				else {
					// mCloseBtnClicked
					mCloseBtnClicked = false;
					// Delete path: the wheel moved down by one, so exactly one copy is removed
					// from every parallel list at the recorded index.
					Log.e("POSITION to be deleted", "" + mPosToBeDeleted + "__NOTE list size: " + notesList.size());
					mItemContainer.removeViewAt(mPosToBeDeleted);
					mTotalCats.remove(mPosToBeDeleted);
					mNotesEditor.remove(mPosToBeDeleted);
					notesList.remove(mPosToBeDeleted);
					mCheckItems.remove(mPosToBeDeleted);
					mTotalSubAtts.remove(mPosToBeDeleted);
					mPosToBeDeleted = -1;
					// Keys still hold old copy indices; updateKeys renames them to the new
					// positions and refreshList rebinds each card's adapter to its index.
					updateKeys();
					refreshList();
				}
				// Every wheel change, on any path, ends with a fresh subtotal.
				costCalculations();

			}
		};
		quantityWheel.addChangingListener(wheelListener);
		// Dismisses the progress dialog that quantityButtonCalled shows, once the animated turn
		// ends.
		quantityWheel.addScrollingListener(new OnWheelScrollListener() {

			public void onScrollingStarted(WheelView wheel) {}

			public void onScrollingFinished(WheelView wheel) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		});
		// Sent last so the views and wheel listener exist when the response arrives.
		loadData();
	}

	/**
	 * Dispatches by view id to the quantity picker, back to the order screen, or checkout.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.hour_button:
			quantityButtonCalled();
			break;

		case R.id.add_more_items:
			Intent intent = new Intent(ItemDetail.this, OrderDetailScreen.class);
			// CLEAR_TOP returns to an OrderDetailScreen already on the back stack instead of
			// stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;

		case R.id.chectout_btn:
			checkOut();
			break;
		}
	}

	private void quantityButtonCalled() {
		// Opens the picker at the current quantity so row and wheel agree.
		mSpinner.setSelection(quantityWheel.getCurrentItem());
		mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {

				runOnUiThread(new Runnable() {
					public void run() {
						// The dialog is shown only when the pick differs from the wheel; an equal
						// value causes no scroll, so nothing would dismiss it.
						if (quantityWheel.getCurrentItem() != mSpinner.getItemIdAtPosition(pos)) {
							mDialog = new ProgressDialog(ItemDetail.this);
							mDialog.setMessage(getResources().getString(R.string.loading_data));
							mDialog.show();
						}
					}
				});
				// Turns the wheel 100 ms later, after the dialog has been shown. Animated, so the
				// scrolling listeners hear the turn end.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						quantityWheel.setCurrentItem((int) mSpinner.getItemIdAtPosition(pos), true);
					}
				}, 100);
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Opens the spinner's dropdown directly; the hidden spinner serves only as a quick picker
		// for the wheel.
		mSpinner.performClick();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mTotalCats.size() > 0) { //only save when items exists
			Config.All_DATA.put(mItemId, mTotalCats);
			Config.CurrentCartMerchantLocId = MerchantDetails.location_id;
			Config.All_SUB_ATTR.put(mItemId, mTotalSubAtts);
		}
		// Notes are read back from the EditTexts first, as notesList only gets each editor's text
		// at creation.
		if (mNotesEditor != null && mNotesEditor.size() > 0) {
			for (int i = 0; i < mNotesEditor.size(); i++) {
				String note = mNotesEditor.get(i).getText().toString();
				notesList.set(i, note);
			}
			Config.All_Notes.put(mItemId, notesList);
		}
		if (mTotalCats.size() > 0) {
			Config.All_Checks.put(mItemId, mCheckItems);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		itemQty = 0;
		// CheckOutScreen sets this flag; resetting the wheel to 0 makes the change listener remove
		// every card.
		if (CheckOutScreen.mImOnWay) {
			quantityWheel.setCurrentItem(0);
			CheckOutScreen.mImOnWay = false;
		}
		checkDataForCheckout();
		if (mItemCost != null) {
			costCalculations();
		}
		// Example: two cart entries and a change reported by ItemSubCategory or ItemSubAttr give i
		// = 1 and j = 1, so both flags are reset and the checks cleared.
		int i = (itemQty > 0) ? 1 : 0;
		int j = ((ItemSubCategory.itemChanged) || (ItemSubAttr.itemChanged_attr)) ? 1 : 0;
		if ((i & j) != 0) {
			ItemSubCategory.itemChanged = false;
			ItemSubAttr.itemChanged_attr = false;
			changeAllItemsToUncheck();
		}

		// Refresh selected items lists
		refreshList();
	}

	// sets the updated listview with the final blueprint
	public void refreshList() {
		// Each card gets a new adapter bound to its position, so the lists show the current
		// contents of mTotalCats and mTotalSubAtts.
		int count = mItemContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View view = mItemContainer.getChildAt(i);
			mListItems = (ListView) view.findViewById(R.id.list_item);
			mListItems.setDivider(null);
			mListItems.setTag(Integer.valueOf(i));
			mListItems.setAdapter(new EfficientAdapter(ItemDetail.this, i));
			UtilityList.setListViewHeightBasedOnChildren(mListItems);
		}
	}

	private void checkOut() {
		int currentItems = quantityWheel.getCurrentItem();
		// Zero copies: a toast reports an empty cart and nothing else happens.
		if (currentItems <= 0) {
			Toast.makeText(this, getResources().getString(R.string.cart_empty), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!checkRequiredOptions()) {
			Toast.makeText(this, checkRequiredOptionMsg, Toast.LENGTH_SHORT).show();
		}
		else {
			// All required options are set in every copy, so checkout opens and this screen
			// closes.
			Intent i = new Intent(this, CheckOutScreen.class);
			startActivity(i);
			finish();
		}
	}

	private boolean checkRequiredOptions() {
		// Options are checked in mData order and the first failing required option stops the loop,
		// so the message shown belongs to that option.
		for (int i = 0; i < mData.size(); i++) {
			if (mData.get(i).get(5).equals("1")) { //isRequired
				checkRequiredOptionMsg = mData.get(i).get(6);
				if (!checkAttrSubAttr(i)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Passes only if every copy has something chosen for option pos: a selected attribute or a
	 * selected sub-attribute of an attribute with subAttributesCount above 0.
	 */
	private boolean checkAttrSubAttr(int pos) {
		// Starts false, so with zero copies the option counts as unselected.
		boolean check = false;
		if (mTotalCats != null) {
			for (int i = 0; i < mTotalCats.size(); i++) {
				check = false;
				LinkedTreeMap<String, ArrayList<ArrayList<String>>> checkHash = mTotalCats.get(i);
				LinkedTreeMap<String, ArrayList<ArrayList<String>>> checkHashSubAttr = mTotalSubAtts.get(i);
				// Key for copy i and option pos, e.g. "12" for copy 1, option 2.
				ArrayList<ArrayList<String>> items = checkHash.get(String.valueOf(i) + String.valueOf(pos));
				
				for (int j = 0; j < items.size(); j++) {
					ArrayList<String> eachAttribute = items.get(j);
					if (eachAttribute.get(3).equals("1")) { // if the item is selected
						check = true;
					}
					if (Integer.parseInt(eachAttribute.get(6)) > 0) { // sub attr
																		// present
						ArrayList<ArrayList<String>> subItems = checkHashSubAttr.get(String.valueOf(i) + String.valueOf(pos) + String.valueOf(j));
						for (int k = 0; k < subItems.size(); k++) {
							ArrayList<String> eachSubAttribute = subItems.get(k);
							if (eachSubAttribute.get(3).equals("1")) { // if the sub_attr is selected
								check = true;
							}
						}
					}
				}
				// The first copy with nothing selected decides the result.
				if (!check) {
					return check;
				}
			}
		}
		return check;
	}

	/* cart counter */
	private void checkDataForCheckout() {
		// Adds to itemQty, which onResume zeroes first, so the count covers only this pass.
		for (Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>> pairs : Config.All_DATA.entrySet()) {
			if (pairs.getValue().size() > 0) {
				itemQty++;
			}
		}
	}

	private void costCalculations() {
		// Sums from zero each time; selections are scanned directly instead of tracked.
		optionsCost = 0;
		if (mTotalCats != null) {
			for (int i = 0; i < mTotalCats.size(); i++) {
				// Keys were inserted in option order, so the iteration order matches mData and
				// optionPos indexes the option row.
				int optionPos = 0;
				LinkedTreeMap<String, ArrayList<ArrayList<String>>> checkHash = mTotalCats.get(i);
				Iterator<Map.Entry<String, ArrayList<ArrayList<String>>>> it = checkHash.entrySet().iterator();
				while (it.hasNext()) {
					// is_multi_select of 2 counts attributes whose isPaid field (index 7) is "1";
					// any other value counts those whose selected flag (index 3) is "1".
					int isLimitedMultiSelect = Integer.parseInt(mData.get(optionPos).get(2));
					Map.Entry<String, ArrayList<ArrayList<String>>> pairs = it.next();
					ArrayList<ArrayList<String>> items = pairs.getValue();
					for (int j = 0; j < items.size(); j++) {
						ArrayList<String> eachAttribute = items.get(j);
						Log.d("ItemDetail", eachAttribute.toString());
						
						if (isLimitedMultiSelect == 2) { //slected_multi
							if (eachAttribute.get(7).equals("1")) {
								optionsCost = optionsCost + Double.parseDouble(eachAttribute.get(2));
							}
						}
						else { //not limited multi_select
							if (eachAttribute.get(3).equals("1")) {
								optionsCost = optionsCost + Double.parseDouble(eachAttribute.get(2));
							}
						}
					}
					optionPos++;
				}
			}
		}

		// Selected sub-attributes of every copy add their cost (index 2) regardless of the
		// option's mode.
		if (mTotalSubAtts != null) {
			for (int i = 0; i < mTotalSubAtts.size(); i++) {
				LinkedTreeMap<String, ArrayList<ArrayList<String>>> checkHash = mTotalSubAtts.get(i);
				Iterator<Map.Entry<String, ArrayList<ArrayList<String>>>> it = checkHash.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, ArrayList<ArrayList<String>>> pairs = it.next();
					ArrayList<ArrayList<String>> items = pairs.getValue();
					for (int j = 0; j < items.size(); j++) {
						ArrayList<String> eachAttribute = items.get(j);
						if (eachAttribute.get(3).equals("1")) {
							optionsCost = optionsCost + Double.parseDouble(eachAttribute.get(2));
						}
					}
				}
			}
		}
		try {
			// Example: cost "5.00", wheel at 2, one 1.50 attribute selected in each copy: 2 × 5 +
			// 3 = 13, shown as " $13.00".
			mSubTotal = (quantityWheel.getCurrentItem() * Double.parseDouble(mItemCost)) + optionsCost;
		}
		catch (NullPointerException | NumberFormatException e) {
			// Before the response mItemCost is null and parseDouble throws NullPointerException; a
			// non-numeric cost throws NumberFormatException; either shows 0.
			mSubTotal = 0;
		}
		mSubTotalText.setText(" $" + doRoundOff(mSubTotal));
	}

	/* Round off doubles */
	private String doRoundOff(double value) {
		// "#.00" keeps two decimals but drops a leading zero, so 0.5 formats as ".50" and 0 as
		// ".00"; DecimalFormat rounds half-even by default.
		DecimalFormat twoDForm = new DecimalFormat("#.00");
		return twoDForm.format(value);
	}

	// New keys when item deleted
	private void updateKeys() {
		// After a deletion, rewrites every copy's keys from its old index to its current one, e.g.
		// the copy moved from index 2 to 1 has "20" become "10" and "203" become "103".
		if (mTotalCats != null) {
			for (int i = 0; i < mTotalCats.size(); i++) {
				LinkedTreeMap<String, ArrayList<ArrayList<String>>> checkHash = mTotalCats.get(i);
				newCat = new LinkedTreeMap<String, ArrayList<ArrayList<String>>>();
				LinkedTreeMap<String, ArrayList<ArrayList<String>>> subAttrMap = new LinkedTreeMap<String, ArrayList<ArrayList<String>>>();
				// The options in the order they were put in: sorted as text, "010" would come
				// before "02" and rekey the eleventh option as the third.
				Set<String> keys = checkHash.keySet();
				// m counts options in order, giving the new option digit independent of the old
				// key's text.
				int m = 0;
				for (String key : keys) {
					ArrayList<ArrayList<String>> items = checkHash.get(key);
					ArrayList<ArrayList<String>> item2D = new ArrayList<ArrayList<String>>();
					for (int j = 0; j < items.size(); j++) {
						ArrayList<String> item = new ArrayList<String>();
						item.addAll(items.get(j));
						item2D.add(item);
						ArrayList<ArrayList<String>> subAttributes = new ArrayList<ArrayList<String>>();
						// Old sub-attribute key is the old option key plus the attribute index.
						subAttributes = mTotalSubAtts.get(i).get(String.valueOf(key) + String.valueOf(j));
						ArrayList<ArrayList<String>> subAttr2D = new ArrayList<ArrayList<String>>();
						// Attributes without a stored sub-attribute list get no entry in the new
						// map.
						if (subAttributes != null) {
							for (int k = 0; k < subAttributes.size(); k++) {
								ArrayList<String> subAttrList = new ArrayList<String>();
								subAttrList.addAll(subAttributes.get(k));
								subAttr2D.add(subAttrList);
							}

							subAttrMap.put(String.valueOf(i) + String.valueOf(m) + String.valueOf(j), subAttr2D);
						}
					}
					newCat.put(String.valueOf(i) + String.valueOf(m), item2D);
					m++;
				}
				// Replaces the copy's maps with fresh deep copies, so no list object is shared
				// with the old maps.
				mTotalCats.set(i, newCat);
				mTotalSubAtts.set(i, subAttrMap);
			}
		}
	}// updateKeys

	/* Makes all items same as the selected item */
	private void makeAllItemsBackChange(int pos) {
		// Copies copy pos's note to every card and toggles its check; turning it on also copies
		// its selections to all copies.
		String note = mNotesEditor.get(pos).getText().toString();
		// Read before the notes are copied: their watchers may clear every flag.
		boolean checked = mCheckItems.get(pos).equals("1");
		for (int j = 0; j < mItemContainer.getChildCount(); j++) {
			View v = mItemContainer.getChildAt(j);
			EditText edit = (EditText) v.findViewById(R.id.note_text);
			// Setting the text fires the note watchers; while checkEditChange is true they clear
			// every check.
			edit.setText(note);
			ImageButton checkedImg = (ImageButton) v.findViewById(R.id.makeAllItemsCheck);

			if (j == pos) {
				if (!checked) {
					mCheckItems.set(j, "1");
					checkedImg.setBackgroundResource(R.drawable.register_checkbox_selected);
					makeAllItemDataChange(pos);
				}
				else {
					mCheckItems.set(j, "0");
					checkedImg.setBackgroundResource(R.drawable.register_checkbox);
				}
			}
			else {
				// Other cards show unchecked; only the clicked copy can show the shared state.
				checkedImg.setBackgroundResource(R.drawable.register_checkbox);
			}
			// Arms the watchers once the last note has been set, so only edits after the copy
			// clear the checks.
			if (j == (mItemContainer.getChildCount() - 1)) {
				checkEditChange = true;
			}
			// rebind the list of each item
			mListItems = (ListView) v.findViewById(R.id.list_item);
			mListItems.setDivider(null);
			mListItems.setTag(Integer.valueOf(j));
			mListItems.setAdapter(new EfficientAdapter(ItemDetail.this, j));
			UtilityList.setListViewHeightBasedOnChildren(mListItems);
			// The subtotal is refreshed after each card's list is rebound.
			costCalculations();
		}
	}

	/**
	 * Replaces every copy's option and sub-attribute maps, including copy pos itself, with deep
	 * copies of copy pos's data, rekeyed with each copy's index.
	 */
	public void makeAllItemDataChange(int pos) {
		// Holds copy pos's original map, so setting index pos inside the loop does not change what
		// is copied.
		LinkedTreeMap<String, ArrayList<ArrayList<String>>> checkedItem = mTotalCats.get(pos);
		if (mTotalCats != null) {

			for (int i = 0; i < mTotalCats.size(); i++) {
				newCat = new LinkedTreeMap<String, ArrayList<ArrayList<String>>>();
				// creating the sub_attr HashMap
				LinkedTreeMap<String, ArrayList<ArrayList<String>>> subAttrMap = new LinkedTreeMap<String, ArrayList<ArrayList<String>>>();
				Set<String> keys = checkedItem.keySet();
				int m = 0;
				for (String key : keys) {
					ArrayList<ArrayList<String>> items = checkedItem.get(key);
					// creating a new copy
					ArrayList<ArrayList<String>> item2D = new ArrayList<ArrayList<String>>();
					for (int j = 0; j < items.size(); j++) {
						ArrayList<String> item = new ArrayList<String>();
						item.addAll(items.get(j));
						item2D.add(item);
						// sub attribute data
						ArrayList<ArrayList<String>> subAttributes = new ArrayList<ArrayList<String>>();
						// Source key is copy pos's option key plus the attribute index, e.g. "10"
						// and 2 give "102".
						subAttributes = mTotalSubAtts.get(pos).get(String.valueOf(key) + String.valueOf(j));
						// creating a new deep copy for sub attributes
						ArrayList<ArrayList<String>> subAttr2D = new ArrayList<ArrayList<String>>();
						for (int k = 0; k < subAttributes.size(); k++) {
							ArrayList<String> subAttrList = new ArrayList<String>();
							subAttrList.addAll(subAttributes.get(k));
							subAttr2D.add(subAttrList);
						}
						// Rekeyed for copy i, e.g. copy 3 gets "302" from "102"; a missing source
						// list here would throw on size().
						subAttrMap.put(String.valueOf(i) + String.valueOf(m) + String.valueOf(j), subAttr2D);
					}
					newCat.put(String.valueOf(i) + String.valueOf(m), item2D);
					m++;
				}

				mTotalCats.set(i, newCat);
				mTotalSubAtts.set(i, subAttrMap);
			}
		}
	}

	/* When the item is changed make all all the items to be unchecked */
	private void changeAllItemsToUncheck() {
		// Disarms the watchers first, then clears the flag and image of every card; needs one
		// mCheckItems entry per card.
		checkEditChange = false;
		for (int i = 0; i < mItemContainer.getChildCount(); i++) {
			View view = mItemContainer.getChildAt(i);
			mCheckItems.set(i, "0");
			ImageButton checkButton = (ImageButton) view.findViewById(R.id.makeAllItemsCheck);
			checkButton.setBackgroundResource(R.drawable.register_checkbox);
		}
	}

	/* onBackPressed */
	@Override
	public void onBackPressed() {
		int currentItems = quantityWheel.getCurrentItem();
		// Leaving with copies in the cart is refused while a required option is unselected; with
		// zero copies the back action goes through.
		if (currentItems > 0 && !checkRequiredOptions()) {
			Toast.makeText(this, checkRequiredOptionMsg + getResources().getString(R.string.required_options_missing_on_back_extra),
					Toast.LENGTH_SHORT).show();
		}
		else {
			super.onBackPressed();
		}
	}

	/* initialize lists and request the item detail */
	void loadData() {
		// Fresh empty templates before each request, so a response fills them from scratch.
		mData = new ArrayList<ArrayList<String>>();
		mItemAllData = new ArrayList<ArrayList<ArrayList<String>>>();
		allSubAttributes = new ArrayList<ArrayList<ArrayList<ArrayList<String>>>>();
		httpService.getItemDetail(MerchantDetails.merchantId, MerchantDetails.location_id, mItemId, this);
	}

	@Override
	public void onCompleteHttpResponse(String response, String requestUrl) {
		// A null response leaves the screen unchanged; JSON parse errors are only printed.
		if (response != null) {
			try {
				JSONObject jObject = new JSONObject(response);
				String replyCode = jObject.getString("replyCode");
				String replyMsg = jObject.getString("replyMsg");
				// Any replyCode other than "success", ignoring case, shows replyMsg in a toast.
				if (replyCode.equalsIgnoreCase("success")) {
					mItemName = jObject.getString("itemName");
					mItemCost = jObject.getString("cost");
					mItemDesc = jObject.getString("desc");
					try {
						// The image URL arrives URL-encoded and is decoded as UTF-8 before
						// loading.
						mImageURL = URLDecoder.decode(jObject.getString("image"), "UTF-8");

					}
					catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Attributes
					JSONArray jOrderArray = jObject.getJSONArray("item_options");
					// Each option adds one row to mData, its attribute rows to mItemAllData and
					// its sub-attribute lists to allSubAttributes, all at the same index.
					for (int i = 0; i < jOrderArray.length(); i++) {
						ArrayList<String> items = new ArrayList<String>();
						ArrayList<ArrayList<ArrayList<String>>> subAttrOption = new ArrayList<ArrayList<ArrayList<String>>>();
						JSONObject jsonObject = jOrderArray.getJSONObject(i);
						items.add(jsonObject.getString("id"));
						items.add(jsonObject.getString("title"));
						items.add(jsonObject.getString("is_multi_select"));
						items.add(jsonObject.getString("freeAttributes"));
						items.add(jsonObject.getString("freeAttributeMsg"));
						items.add(jsonObject.getString("is_required"));
						items.add(jsonObject.getString("required_message"));

						JSONArray jItemSubArray = jsonObject.getJSONArray("attributes");
						ArrayList<ArrayList<String>> mSubData = new ArrayList<ArrayList<String>>();
						for (int j = 0; j < jItemSubArray.length(); j++) {
							ArrayList<String> mSubItems = new ArrayList<String>();
							ArrayList<ArrayList<String>> subAttrArrayAttr = new ArrayList<ArrayList<String>>();
							JSONObject jSubObject = jItemSubArray.getJSONObject(j);
							mSubItems.add(jSubObject.getString("id"));
							mSubItems.add(jSubObject.getString("name"));
							mSubItems.add(jSubObject.getString("cost"));
							mSubItems.add(jSubObject.getString("selected"));
							// Index 4 of each attribute row is its option's id.
							mSubItems.add(jsonObject.getString("id")); // parent id
							mSubItems.add(jSubObject.getString("cost_show"));
							// Index 6; a value above 0 marks an attribute with sub-attributes.
							mSubItems.add(jSubObject.getString("subAttributesCount"));
							mSubItems.add(jSubObject.getString("isPaid"));
							mSubItems.add(jSubObject.getString("is_multi_select"));

							// Sub attributes
							JSONArray jSubArray = jSubObject.getJSONArray("subAttributes");
							for (int k = 0; k < jSubArray.length(); k++) {
								ArrayList<String> singleSubArray = new ArrayList<String>();
								JSONObject jSubAttrObj = jSubArray.getJSONObject(k);

								singleSubArray.add(jSubAttrObj.getString("id"));
								singleSubArray.add(jSubAttrObj.getString("name"));
								singleSubArray.add(jSubAttrObj.getString("cost"));
								singleSubArray.add(jSubAttrObj.getString("selected"));
								// Index 4 of each sub-attribute row is its attribute's id.
								singleSubArray.add(jSubObject.getString("id")); // Parent id
								singleSubArray.add(jSubAttrObj.getString("cost_show"));

								subAttrArrayAttr.add(singleSubArray);
							}
							subAttrOption.add(subAttrArrayAttr);
							mSubData.add(mSubItems);
						}
						allSubAttributes.add(subAttrOption);
						mItemAllData.add(mSubData);
						mData.add(items);
					}
					// Set item details to the view
					mItemTitleText.setText(mItemName);
					mItemPriceText.setText("$" + mItemCost);
					mItemDescText.setText(mItemDesc);

					/* Loads the image over Picasso Library */

					mProgress.setVisibility(View.VISIBLE);
					// The progress bar shows until Picasso loads the image; on error it stays and
					// the image stays hidden.
					mItemImage.setVisibility(View.GONE);
					Picasso.with(this).load(mImageURL).fit().into(mItemImage, new com.squareup.picasso.Callback() {
						@Override
						public void onSuccess() {
							mProgress.setVisibility(View.INVISIBLE);
							mItemImage.setVisibility(View.VISIBLE);
						}

						@Override
						public void onError() {}
					});
					// A blank description hides its text and the divider under it.
					if (mItemDescText.getText().toString().trim().equals("")) {
						mItemDescText.setVisibility(View.GONE);
						mBottomDivider.setVisibility(View.GONE);
					}
					// The item cost is now known, so the subtotal can be computed.
					costCalculations();

					// Restore previously added items
					if (mItemAdded > 0) {
						// Rebuilds the cards for copies restored in onCreate; their data, notes
						// and checks already sit in the parallel lists, so cards only read them by
						// index.
						for (int i = 0; i < mItemAdded; i++) {
							LayoutInflater inflater = LayoutInflater.from(this);
							View v = inflater.inflate(R.layout.custom_item, null);
							mTitleItem = (TextView) v.findViewById(R.id.item_title);
							mTitleItem.setText(mItemName + " #" + (i + 1));
							// List view
							mListItems = (ListView) v.findViewById(R.id.list_item);
							mListItems.setDivider(null);
							mListItems.setTag(Integer.valueOf(i));
							// The adapter reads this copy's restored maps through key i+option.
							mListItems.setAdapter(new EfficientAdapter(ItemDetail.this, i));
							UtilityList.setListViewHeightBasedOnChildren(mListItems);
							newCat = new LinkedTreeMap<String, ArrayList<ArrayList<String>>>();

							mListItems.setOnItemClickListener(new OnItemClickListener() {

								public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
									int value = (Integer) parent.getTag();
									Log.e("KEY_VALUE", value + "**" + pos + "**" + String.valueOf(value) + String.valueOf(pos));
									String key_value = String.valueOf(value) + String.valueOf(pos);
									ArrayList<ArrayList<String>> mAttrData = new ArrayList<ArrayList<String>>();
									mAttrData = mTotalCats.get(value).get(String.valueOf(value) + String.valueOf(pos));

									int i = (mAttrData.size() == 1) ? 1 : 0;
									int j = (Integer.parseInt(mAttrData.get(0).get(6)) == 0) ? 1 : 0;
									if ((i & j) != 0) {
										Log.e("LIST item ", "single item stop to use");
										if (mAttrData.get(0).get(3).equals("0")) {
											mAttrData.get(0).set(3, "1");
										}
										else {
											mAttrData.get(0).set(3, "0");
										}
										((EfficientAdapter) parent.getAdapter()).notifyDataSetChanged();
										changeAllItemsToUncheck();
										costCalculations();
									}
									else {
										Intent i1 = new Intent(ItemDetail.this, ItemSubCategory.class);
										i1.putExtra("itemName", mData.get(pos).get(1));
										i1.putExtra("multi_select", mData.get(pos).get(2));
										i1.putExtra("limited_select_count", mData.get(pos).get(3));
										i1.putExtra("limited_select_msg", mData.get(pos).get(4));
										i1.putExtra("key_value", key_value);
										i1.putExtra("item_num", value);
										startActivity(i1);
									}
								}
							});

							// NOTES
							mNotesEdit = (EditText) v.findViewById(R.id.note_text);
							mNotesEditor.add(i, mNotesEdit);
							// notesList holds one note per restored copy, saved by onPause.
							mNotesEdit.setText(notesList.get(i));
							mNotesEdit.addTextChangedListener(new TextWatcher() {

								public void afterTextChanged(Editable s) {
									if (checkEditChange) {
										changeAllItemsToUncheck();
									}
								}

								public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

								public void onTextChanged(CharSequence s, int start, int before, int count) {}
							});

							mCheckAllItemsBtn = (ImageButton) v.findViewById(R.id.makeAllItemsCheck);
							mCheckAllItemsBtn.setTag(Integer.valueOf(i));
							// A restored "1" shows the check as selected.
							if (mCheckItems.get(i).equals("1")) {
								mCheckAllItemsBtn.setBackgroundResource(R.drawable.register_checkbox_selected);
							}
							else {
								mCheckAllItemsBtn.setBackgroundResource(R.drawable.register_checkbox);
							}
							mCheckAllItemsBtn.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									int value = (Integer) v.getTag();
									makeAllItemsBackChange(value);
								}
							});

							// Close button
							mCloseBtn = (ImageButton) v.findViewById(R.id.close_btn);
							// Same delete mechanism as cards added by the wheel.
							mCloseBtn.setTag(Integer.valueOf(i));
							mCloseBtn.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									mCloseBtnClicked = true;
									int value = (Integer) v.getTag();
									mPosToBeDeleted = value;
									mQty = quantityWheel.getCurrentItem();
									mQty = mQty - 1;
									quantityWheel.setCurrentItem(mQty);

									int total = mItemContainer.getChildCount();
									for (int i = 0; i < total; i++) {
										View view = mItemContainer.getChildAt(i);
										TextView t = (TextView) view.findViewById(R.id.item_title);
										ImageButton closeBtn = (ImageButton) view.findViewById(R.id.close_btn);
										ListView lv = (ListView) view.findViewById(R.id.list_item);
										lv.setTag(Integer.valueOf(i));
										closeBtn.setTag(Integer.valueOf(i));
										t.setText(mItemName + " #" + (i + 1));
										// for close button
										mCloseBtn.setTag(Integer.valueOf(i));
										mCheckAllItemsBtn = (ImageButton) view.findViewById(R.id.makeAllItemsCheck);
										mCheckAllItemsBtn.setTag(Integer.valueOf(i));
									}

								}
							});
							mItemContainer.addView(v);
						}
					}
				}
				else {
					Toast.makeText(this, replyMsg, Toast.LENGTH_LONG).show();
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/* Adapter View Holder Class */
	static class ViewHolder {
		/**
		 * Caches a row's views so recycled rows skip the findViewById lookups.
		 */
		TextView text, selectText;
		ImageView arrow, checkMark;
		LinearLayout linearSelect;
		RelativeLayout back;
	}

	/* Adapter class for sub category lists */
	class EfficientAdapter extends BaseAdapter {
		/**
		 * Lists the options of one copy: one row per mData option, with data read from that copy's
		 * maps through keys built from value and the row position.
		 */
		ArrayList<ArrayList<String>> mAttrData = null;
		LayoutInflater inflater;
		/**
		 * Carries "something selected" from the scan to the display step; reset to false whenever
		 * it is used.
		 */
		boolean checkMark = false;
		/**
		 * Copy index used as the first part of every key.
		 */
		int value;

		public EfficientAdapter(Context context, int value) {
			inflater = LayoutInflater.from(context);
			this.value = value;
		}

		public int getCount() {
			return mData.size();
		}

		/**
		 * Rows are built from mData and the maps by position, so item and id are unused by this
		 * adapter.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int pos, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.custom_item_list, null);
				holder.text = (TextView) v.findViewById(R.id.title_text);
				holder.back = (RelativeLayout) v.findViewById(R.id.back);
				holder.linearSelect = (LinearLayout) v.findViewById(R.id.select);
				holder.selectText = (TextView) v.findViewById(R.id.select_text);
				holder.arrow = (ImageView) v.findViewById(R.id.right_arrow);
				holder.checkMark = (ImageView) v.findViewById(R.id.check_mark);
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}
			// Row title is the option's title.
			holder.text.setText(mData.get(pos).get(1));


			mAttrData = new ArrayList<ArrayList<String>>(); 
			try {
				mAttrData = mTotalCats.get(value).get(String.valueOf(value) + String.valueOf(pos));
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// generates arrows and forwarding based on selection
			int i = (mAttrData.size() == 1) ? 1 : 0;
			// An option with exactly one attribute and subAttributesCount 0 is toggled in place,
			// so it hides the arrow that leads to the sub-screen.
			int j = (Integer.parseInt(mAttrData.get(0).get(6)) == 0) ? 1 : 0;
			if ((i & j) != 0) { // single attribute without sub attributes
				holder.selectText.setVisibility(View.INVISIBLE);
				holder.arrow.setVisibility(View.INVISIBLE);

				for (int i1 = 0; i1 < mAttrData.size(); i1++) {
					if (mAttrData.get(i1).get(3).equals("1")) { // selected
						checkMark = true;
					}
				}
			}
			else {
				holder.selectText.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.VISIBLE);
				
				// Multi-attribute options show a check mark when any attribute or any of their
				// sub-attributes is selected.
				for (int i1 = 0; i1 < mAttrData.size(); i1++) {
					if (mAttrData.get(i1).get(3).equals("1")) { // selected
						checkMark = true;
					}
					if (Integer.parseInt(mAttrData.get(i1).get(6)) > 0) { // sub_attr present
						ArrayList<ArrayList<String>> subAttrData = new ArrayList<ArrayList<String>>();
						try {
							subAttrData = mTotalSubAtts.get(value).get(String.valueOf(value) + String.valueOf(pos) + String.valueOf(i1));
						}
						catch (Exception e) {
							e.printStackTrace();
						}

						// A failed sub-attribute lookup leaves the empty list, which adds no
						// check.
						for (int j1 = 0; j1 < subAttrData.size(); j1++) {
							if (subAttrData.get(j1).get(3).equals("1")) { //selected
								checkMark = true;
							}
						}
					}
				}
			}


			//choosing the text to be displayed
			int i2 = (mAttrData.size() == 1) ? 1 : 0;
			int j2 = (Integer.parseInt(mAttrData.get(0).get(6)) == 0) ? 1 : 0;
			// Single toggle options show their cost_show text (index 5) beside the check mark;
			// others show either the "select" text or the check mark.
			if ((i2 & j2) != 0) {
				holder.selectText.setText(mAttrData.get(0).get(5));
				holder.selectText.setVisibility(View.VISIBLE);
				if (checkMark) {
					checkMark = false;
					holder.checkMark.setVisibility(View.VISIBLE);
				}
				else {
					holder.checkMark.setVisibility(View.INVISIBLE);
				}
			}
			else if (checkMark) {
				checkMark = false;
				holder.selectText.setVisibility(View.INVISIBLE);
				holder.checkMark.setVisibility(View.VISIBLE);
			}
			else {
				holder.selectText.setVisibility(View.VISIBLE);
				holder.checkMark.setVisibility(View.INVISIBLE);
			}

			// Background styling
			if (mData.size() == 1) {
				// Rounded corners follow position: one row is a full box; two rows are top then
				// bottom; more rows use top, middle and bottom, e.g. 4 rows give top, mid, mid,
				// bottom.
				holder.back.setBackgroundResource(R.drawable.settingfullbox);
			}
			else {
				if (mData.size() == 2) {
					if (pos == 0) {
						holder.back.setBackgroundResource(R.drawable.settingtopbox);
					}
					else {
						if (pos == 1) {
							holder.back.setBackgroundResource(R.drawable.settingbotbox);
						}
					}
				}
				else {
					if (pos == 0) {
						holder.back.setBackgroundResource(R.drawable.settingtopbox);
					}
					else {
						if (pos == (mData.size() - 1)) {
							holder.back.setBackgroundResource(R.drawable.settingbotbox);
						}
						else {
							holder.back.setBackgroundResource(R.drawable.settingmidbox);
						}
					}
				}
			}

			return v;
		}
	}
}
