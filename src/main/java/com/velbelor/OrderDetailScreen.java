/*
 * Shows a location's menu in three parts: section buttons at the top, a list of items, and a strip
 * of category tabs at the bottom. ReloadItemsList empties every cached list and sends one request
 * built from the chosen section and category. The reply comes back to onCompleteHttpResponse,
 * which refills the lists, rebuilds the tabs and buttons, and attaches a new EfficientAdapter. The
 * cart lives in the static Config.All_DATA map, keyed by item id. The list reads that map to show
 * per-item counts, and the checkout and pause handlers read it to decide whether the cart is
 * empty.
 */
package com.velbelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.internal.LinkedTreeMap;
import com.makeramen.roundedimageview.RoundedImageView;
import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.utility.AndroidUtils;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen containing all the categories & items after selecting a location
 */
public class OrderDetailScreen extends AppCompatActivity implements HttpResponseCallback {
    /**
     * mCatContainer holds the category tabs; mBottomLayout is the strip around them; mBtnLayout1
     * and mBtnLayout2 hold the three-button and two-button section groups; mNoItemLayout is the
     * empty-state view.
     */
    private LinearLayout mCatContainer, mBottomLayout, mBtnLayout1,
            mBtnLayout2, mNoItemLayout;
    /**
     * Wraps both section button groups; it is hidden when a reply carries fewer than two sections.
     */
    private RelativeLayout mTopBtnsContainers;
    private ListView mList;
    /**
     * Sends the item request; this activity is passed as the callback, so the reply arrives in
     * onCompleteHttpResponse.
     */
    private HttpServiceElane httpService;
    /**
     * Number of item ids whose cart list is non-empty. checkDataForCheckout only ever adds to it,
     * and onResume is the only place it goes back to 0.
     */
    private int itemQty = 0;
    /**
     * One row per item in reply order, seven strings: id, name, cost, image link, description,
     * is_image_based, catalogue image. It backs both the adapter and the item-click handler.
     */
    private ArrayList<ArrayList<String>> mData = null;
    /**
     * Index of the highlighted category tab. Every section change sets it back to 0, but reloads
     * triggered by a category keep it.
     */
    private int mSelectedPos = 0;
    /**
     * Each item id first seen in a reply receives a new list of its own here, in Config.All_Notes.
     */
    public static ArrayList<String> notesList = null;
    /**
     * Section id sent with each request; it stays "1" until a section button is chosen.
     */
    private String mSelectedSection = "1";
    /**
     * 1-based position of the chosen section button: 1, 2 or 3.
     */
    private int mSelectedSectionPos = 1;
    RadioGroup layout_1RG, layout_2RG;
    RadioButton breakfastRB, lunchRB, dinnerRB, section1RB, section2RB;
    /**
     * Rows of [id, name] from sectionNames, in reply order; index 0, 1 and 2 map to the first,
     * second and third buttons.
     */
    ArrayList<ArrayList<String>> sections = null;
    /**
     * Rows of [id, name] from the categories array; the tab at index i selects row i.
     */
    private ArrayList<ArrayList<String>> mCatItems = null;
    /**
     * One TextView per category tab. The array is reallocated only when a reply carries at least
     * one category.
     */
    private TextView[] tv = null;
    /**
     * Category id sent with each request; choosing any section resets it to "0", and tapping a tab
     * replaces it with that category's id.
     */
    private String mCatId = "0";
    /**
     * Holds whichever cart list was most recently created and stored into Config.All_DATA; each
     * new id overwrites the reference.
     */
    private ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>> mLocalData = null;
    /**
     * Parsed from isCategoryAvailable; tapping a row opens the item detail only when this is 1.
     */
    int isCatAvailable = 0;
    /**
     * Ensures the width-based layout swap of the three section buttons runs at most once per
     * activity instance.
     */
    boolean objectsResized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view lookups below depend on this layout being set first.
        setContentView(R.layout.order_detail);

        // Instantiates the HttpService class
        httpService = new HttpServiceElane(this);

        ((TextView) findViewById(R.id.titleText)).setText(R.string.browse);
        // Back returns to OrderTypeScreen with FLAG_ACTIVITY_CLEAR_TOP and then finishes this
        // screen.
        ImageButton btnBack = (ImageButton) findViewById(R.id.tbLeftButton);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(OrderDetailScreen.this, OrderTypeScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        ImageButton btnOk = (ImageButton) findViewById(R.id.tbRightButton);
        btnOk.setVisibility(View.VISIBLE);
        btnOk.setImageResource(R.mipmap.checkout);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Recounts the cart first, so the test below sees how many item ids hold at least
                // one entry.
                checkDataForCheckout();

                if (itemQty > 0) {
                    final Intent i = new Intent(OrderDetailScreen.this, CheckOutScreen.class);
                    startActivity(i);
                } else {
                    Toast.makeText(OrderDetailScreen.this, getResources().getString(R.string.cart_empty), Toast.LENGTH_SHORT).show();
                }
            }
        });

        layout_1RG = (RadioGroup) findViewById(R.id.layout_1RG);
        layout_2RG = (RadioGroup) findViewById(R.id.layout_2RG);
        breakfastRB = (RadioButton) findViewById(R.id.breakfastRB);
        lunchRB = (RadioButton) findViewById(R.id.lunchRB);
        dinnerRB = (RadioButton) findViewById(R.id.dinnerRB);
        section1RB = (RadioButton) findViewById(R.id.section1RB);
        section2RB = (RadioButton) findViewById(R.id.section2RB);
        mCatContainer = (LinearLayout) findViewById(R.id.scrollItemContainer);
        mBottomLayout = (LinearLayout) findViewById(R.id.bottom_scroller);
        mNoItemLayout = (LinearLayout) findViewById(R.id.no_data_layout);
        mTopBtnsContainers = (RelativeLayout) findViewById(R.id.top_btns_container);
        mBtnLayout1 = (LinearLayout) findViewById(R.id.layout_1);
        mBtnLayout2 = (LinearLayout) findViewById(R.id.layout_2);
        mList = (ListView) findViewById(R.id.list);
        mList.setDivider(getResources().getDrawable(R.drawable.list_divider));

        // The menu is loaded only when online; otherwise a dialog is shown, and nothing here
        // retries the load later.
        if (AndroidUtils.isOnline(OrderDetailScreen.this)) {
            ReloadItemsList();
        } else {
            final AlertDialog dialog = AndroidUtils.getNetUnvailableAlert(OrderDetailScreen.this);
            dialog.show();
        }

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // isCatAvailable comes from the latest reply, so before the first successful reply
                // every tap shows the not-available toast.
                if (isCatAvailable == 1) {
                    //extra param: pos
                    Intent i = new Intent(OrderDetailScreen.this, ItemDetail.class);
                    // pos indexes mData directly, because the adapter shows exactly one row per
                    // mData entry; column 0 is the item id.
                    i.putExtra("itemId", mData.get(pos).get(0));
                    i.putExtra("pos", pos);
                    startActivity(i);
                } else {
                    Toast.makeText(OrderDetailScreen.this, getResources().getString(R.string.item_not_available), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Three-section group: each button picks the section at index 0, 1 or 2 and reloads.
        layout_1RG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.breakfastRB:
                        setBreakfast();
                        break;
                    case R.id.lunchRB:
                        setLunch();
                        break;
                    case R.id.dinnerRB:
                        setDinner();
                        break;
                }
            }
        });

        // Two-section group, used when the reply carries exactly two sections.
        layout_2RG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.section1RB:
                        setSection1TwoBtns();
                        break;
                    case R.id.section2RB:
                        setSection2TwoBtns();
                        break;
                }
            }
        });
    }

    /**
     * Returning from item detail or checkout may have changed Config.All_DATA, so the rows are
     * redrawn to refresh their "items added" counts.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Starts the count from zero again before checkDataForCheckout can add to it.
        itemQty = 0;
        if (mList.getAdapter() != null) {
            ((EfficientAdapter) mList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        checkDataForCheckout();
        if (itemQty > 0) {
            // Records which location the current cart belongs to; an empty cart clears the mark to
            // an empty string.
            Config.CurrentCartMerchantLocId = MerchantDetails.location_id;
        } else {
            Config.CurrentCartMerchantLocId = "";
        }

    }

    /**
     * Picks the first section and resets category and tab to their defaults, then reloads.
     */
    private void setBreakfast() {
        try {
            // If sections holds fewer rows, for example because it was just emptied by
            // ReloadItemsList, get throws before any field changes. The reload that follows then
            // repeats the previous section and category.
            mSelectedSection = sections.get(0).get(0);
            mCatId = "0";
            mSelectedPos = 0;
            mSelectedSectionPos = 1;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Runs even when the catch above fired.
        ReloadItemsList();
    }

    private void setLunch() {
        try {
            // Needs at least two section rows; otherwise the same fallback as setBreakfast
            // applies.
            mSelectedSection = sections.get(1).get(0);
            mCatId = "0";
            mSelectedPos = 0;
            mSelectedSectionPos = 2;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        ReloadItemsList();
    }

    private void setDinner() {
        try {
            // Needs three section rows; with only two, get(2) throws and the previous selection is
            // requested again.
            mSelectedSection = sections.get(2).get(0);
            mCatId = "0";
            mSelectedPos = 0;
            mSelectedSectionPos = 3;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        ReloadItemsList();
    }

    /**
     * Same effect as setBreakfast, but reached from the two-button group.
     */
    private void setSection1TwoBtns() {
        try {
            mSelectedSection = sections.get(0).get(0);
            mCatId = "0";
            mSelectedPos = 0;
            mSelectedSectionPos = 1;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        ReloadItemsList();
    }

    private void setSection2TwoBtns() {
        // Unlike the other handlers, this one does nothing at all, not even a reload, when fewer
        // than two sections are known.
        if (sections.size() > 1) {
            try {
                mSelectedSection = sections.get(1).get(0);
                mCatId = "0";
                mSelectedPos = 0;
                mSelectedSectionPos = 2;
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            ReloadItemsList();
        }
    }

    /**
     * Called when a category tab is tapped, after mSelectedPos has been set to that tab's index.
     */
    private void setCategory() {
        // A tab index beyond the current category list finishes the activity instead of sending a
        // request.
        if (mCatItems.size() <= mSelectedPos) {
            finish();
        } else {
            // Column 0 of the category row is its id, which becomes the category filter for the
            // next request.
            mCatId = mCatItems.get(mSelectedPos).get(0);
            ReloadItemsList();
        }
    }

    /**
     * Column 1 of each section row is its display name; this requires at least two rows.
     */
    private void setTextStyleForTwoButtons() {
        section1RB.setText(sections.get(0).get(1));
        section2RB.setText(sections.get(1).get(1));
    }

    /**
     * Requires three section rows; it is only called when the reply carries exactly three.
     */
    private void setTextStyleForThreeButtons() {
        breakfastRB.setText(sections.get(0).get(1));
        lunchRB.setText(sections.get(1).get(1));
        dinnerRB.setText(sections.get(2).get(1));

        // The flag makes the measuring and layout swap below run once, on the first three-section
        // reply.
        if (!objectsResized) {
            objectsResized = true;
            breakfastRB.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lunchRB.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dinnerRB.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Ties keep the earlier button, because both comparisons are strict.
            RadioButton widest = breakfastRB;
            int biggest = 0;
            if (lunchRB.getMeasuredWidth() > widest.getMeasuredWidth()) {
                widest = lunchRB;
                biggest = 1;
            }
            // Example: widths 80, 120 and 90 make lunch the widest, so biggest becomes 1 and
            // dinner's 90 does not replace it.
            if (widest.getMeasuredWidth() < dinnerRB.getMeasuredWidth()) {
                widest = dinnerRB;
                biggest = 2;
            }

            Log.d("OrderDetailScreen", "Biggest = " + biggest);
            // When breakfast is widest, every button keeps its own params.
            if (biggest != 0) {
                android.view.ViewGroup.LayoutParams lp = lunchRB.getLayoutParams();
                android.view.ViewGroup.LayoutParams lp1 = breakfastRB.getLayoutParams();

                // After the swap, the widest button holds breakfast's original params and the
                // other two share lunch's. In the example above, lunch gets lp1 while breakfast
                // and dinner get lp.
                breakfastRB.setLayoutParams(lp);
                // swap the layout params between the buttons depending on
                // which one is the widest
                if (biggest == 1) {
                    dinnerRB.setLayoutParams(lp);
                    lunchRB.setLayoutParams(lp1);
                } else {
                    dinnerRB.setLayoutParams(lp1);
                    lunchRB.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Counts distinct item ids with at least one cart entry, not total quantity. For example,
     * entries A:[x, y], B:[] and C:[z] add 2 to itemQty.
     */
    private void checkDataForCheckout() {
        for (Map.Entry<String, ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>
                >> pairs : Config.All_DATA
                .entrySet()) {
            if (pairs.getValue().size() > 0) {
                itemQty++;
            }
        }
    }

    /**
     * Replaces every cached list with an empty one before the request goes out. Until the reply
     * arrives, sections is empty and the section handlers fall into their catch path.
     */
    private void ReloadItemsList() {
        mData = new ArrayList<ArrayList<String>>();
        mCatItems = new ArrayList<ArrayList<String>>();
        notesList = new ArrayList<String>();
        mLocalData = new ArrayList<LinkedTreeMap<String, ArrayList<ArrayList<String>>>>();
        sections = new ArrayList<ArrayList<String>>();

        // The request carries merchant id, location id, chosen section, chosen category and the
        // order type picked on the previous screen.
        httpService.getListOfItems(
                MerchantDetails.merchantId, MerchantDetails.location_id,
                mSelectedSection, mCatId, OrderTypeScreen.Order_Type_var, this);
    }

    @Override
    public void onCompleteHttpResponse(String response, String requestUrl) {
        // A null response is ignored, so the screen keeps whatever it showed before.
        if (response != null) {
            try {
                JSONObject jObject = new JSONObject(response);
                String replyCode = jObject.getString("replyCode");
                String replyMsg = jObject.getString("replyMsg");

                // Any reply code other than "success", compared without case, goes to the failure
                // branch at the end.
                if (replyCode.equalsIgnoreCase("success")) {
                    isCatAvailable = Integer.parseInt(jObject.getString("isCategoryAvailable"));

                    //concept of sections

                    JSONArray jSecArray = jObject.getJSONArray("sectionNames");
                    // Each section becomes a two-entry row [id, name]; the number of rows later
                    // decides which button group is shown.
                    for (int j = 0; j < jSecArray.length(); j++) {
                        ArrayList<String> singleSection = new ArrayList<String>();
                        JSONObject jSecObj = jSecArray.getJSONObject(j);
                        //Create an array list for a single section
                        singleSection.add(jSecObj.getString("id"));
                        singleSection.add(jSecObj.getString("section_name"));
                        sections.add(singleSection);
                    }

                    // extract data from the json and store into ArrayList use
                    // JSONArray getting the items array and looping
                    JSONArray jOrderArray = jObject.getJSONArray("items");
                    // Items are appended in reply order, so list position i matches mData index i.
                    for (int i = 0; i < jOrderArray.length(); i++) {
                        ArrayList<String> items = new ArrayList<String>();
                        final JSONObject jsonObject = jOrderArray.getJSONObject(i);
                        items.add(jsonObject.getString("id"));
                        items.add(jsonObject.getString("itemName"));
                        items.add(jsonObject.getString("cost"));
                        try {
                            // The image links are URL-decoded before use; if the charset is
                            // unsupported, the column holds "Error" so the row keeps all seven
                            // columns.
                            items.add(URLDecoder.decode(jsonObject.getString("image"), "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            items.add("Error");
                        }
                        items.add(jsonObject.getString("desc"));
                        items.add(jsonObject.getString("is_image_based"));

                        try {
                            items.add(URLDecoder.decode(jsonObject.getString("catelogue_image"), "UTF-8"));

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            items.add("Error");
                        }


                        // item row order: 0 id, 1 name, 2 cost, 3 image link,
                        // 4 description, 5 is_image_based, 6 catalogue image
                        if (Config.All_DATA.get(jsonObject.getString("id")) == null) {
                            // hash map that stores cart data keyed by item id, a list for each id
                            mLocalData = new ArrayList<>();
                            // Only ids without an entry get a new empty list, so cart entries
                            // added earlier survive every reload and section change.
                            Config.All_DATA.put(jsonObject.getString("id"), mLocalData);
                        }

                        // hashMap data for notes by their ids
                        if (Config.All_Notes.get(jsonObject.getString("id")) == null) {
                            // As with the cart map, an existing notes list for this id is kept
                            // rather than replaced.
                            notesList = new ArrayList<String>();
                            Config.All_Notes.put(jsonObject.getString("id"), notesList);
                        }

                        mData.add(items);
                    }
                    // get categories List
                    JSONArray jCatArray = jObject.getJSONArray("categories");
                    // Categories are parsed after the items, and each becomes a row of [id, name].
                    for (int i = 0; i < jCatArray.length(); i++) {
                        ArrayList<String> items = new ArrayList<String>();
                        final JSONObject jCatObject = jCatArray.getJSONObject(i);
                        items.add(jCatObject.getString("id"));
                        items.add(jCatObject.getString("name"));
                        mCatItems.add(items);
                    }
                    // With zero categories, tv keeps its previous array, but the tab loop below
                    // then runs zero times, so it is never read.
                    if (mCatItems != null && mCatItems.size() > 0) {
                        tv = new TextView[mCatItems.size()];
                    }
                    // The tab font is loaded from the app's assets on every successful reply.
                    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/helveticabd.ttf");
                    mBottomLayout.setVisibility(View.VISIBLE);
                    // Tabs from the previous reply are removed so that tab i always lines up with
                    // mCatItems row i.
                    if (mCatContainer.getChildCount() > 0) {
                        mCatContainer.removeAllViews();
                    }
                    for (int i = 0; i < mCatItems.size(); i++) {
                        final int finalI = i;
                        tv[i] = new TextView(this);
                        tv[i].setGravity(Gravity.CENTER);
                        tv[i].setPadding(10, 0, 10, 0);
                        // Only the tab at mSelectedPos gets the selected background. After a
                        // section change that is tab 0; after a tap it is the tapped tab.
                        if (i == mSelectedPos) {
                            tv[i].setBackgroundResource(R.drawable.bottom_bar_selected_sliding);
                        } else {
                            tv[i].setBackgroundResource(R.drawable.bottom_bar_selected_sliding_transparent);
                        }
                        tv[i].setText(mCatItems.get(i).get(1));
                        tv[i].setTypeface(tf);
                        tv[i].setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // finalI is a per-iteration copy, so each tab's listener selects
                                // its own index.
                                mSelectedPos = finalI;
                                setCategory();
                            }
                        });
                        mCatContainer.addView(tv[i]);
                    }
                    // Three sections show the three-button group and two sections show the
                    // two-button group; any other count hides the whole top container.
                    if (sections.size() == 3) {
                        mBtnLayout1.setVisibility(View.VISIBLE);
                        mBtnLayout2.setVisibility(View.GONE);
                        setTextStyleForThreeButtons();
                    } else if (sections.size() == 2) {
                        mBtnLayout1.setVisibility(View.GONE);
                        mBtnLayout2.setVisibility(View.VISIBLE);
                        setTextStyleForTwoButtons();
                    } else if (sections.size() == 1) {
                        // A single section needs no chooser, since it is always the one requested.
                        mTopBtnsContainers.setVisibility(View.GONE);
                    } else {
                        mTopBtnsContainers.setVisibility(View.GONE);
                    }
                    // A new adapter is attached on every successful reply, and it reads mData as
                    // just rebuilt.
                    mList.setAdapter(new EfficientAdapter(this));
                    // The strip is kept only when both items and categories arrived; otherwise the
                    // empty-state view replaces it.
                    if (mData.size() > 0 && mCatItems.size() > 0) {
                        mBottomLayout.setVisibility(View.VISIBLE);
                        mNoItemLayout.setVisibility(View.GONE);
                    } else {
                        mBottomLayout.setVisibility(View.GONE);
                        mNoItemLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On a failed reply both the strip and the empty-state view are hidden, and
                    // the server's message is shown instead.
                    mBottomLayout.setVisibility(View.GONE);
                    mNoItemLayout.setVisibility(View.GONE);
                    Toast.makeText(OrderDetailScreen.this, replyMsg, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // A missing or mistyped key stops parsing here; lists already filled before that
                // point keep their partial contents.
                e.printStackTrace();
            }
        }
    }

    /**
     * The Class EfficientAdapter is an Adapter used to load the entire list of
     * items from the mData array.
     */
    class EfficientAdapter extends BaseAdapter {
        /**
         * Created once per adapter and reused for every new row view.
         */
        LayoutInflater inflater;

        /**
         * Instantiates a new efficient adapter.
         */
        public EfficientAdapter(Context c) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = LayoutInflater.from(c);
        }

        /**
         * The number of items in the list is determined by the number of
         * rows in mData.
         *
         * @return The number of rows in our data array.
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return mData.size();
        }

        /**
         * Not used; always returns null.
         *
         * @param position the position
         * @return null
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return null;
        }

        /**
         * Not used; always returns 0.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(final int pos) {
            return 0;
        }

        /**
         * Make a view to hold each row.
         *
         * @param v,      convertView - The old view to reuse, if possible. Note: You
         *                should check that this view is non-null and of an appropriate type
         *                before using. If it is not possible to convert this view to display
         *                the correct data, this method can create a new view.
         * @param pos     the pos
         * @param parent, the parent that this view will eventually be attached to
         * @return A view corresponding to the data at the specified position.
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         * android.view.ViewGroup)
         */
        public View getView(final int pos, View v, final ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to re-inflate it. We only inflate a new View when the
            // convertViewis null.
            if (v == null) {
                // Rows are inflated without a parent, and the ListView attaches them itself.
                v = inflater.inflate(R.layout.order_row, null);
                // Creates a ViewHolder and stores references to the children
                // views that we want to bind data to.
                holder = new ViewHolder();
                // Every child view of both row variants is looked up once and cached in the holder
                // that is tagged onto the row.
                holder.itemTitle = (TextView) v.findViewById(R.id.item_title);
                holder.itemCost = (TextView) v.findViewById(R.id.item_price);

                holder.itemAdded = (TextView) v.findViewById(R.id.itemsAdded);
                holder.itemAddedCat = (TextView) v.findViewById(R.id.itemAddedCat);

                holder.progressbar = (ProgressBar) v.findViewById(R.id.loaderProgress);
                holder.catImageProgress = (ProgressBar) v.findViewById(R.id.catImageProgress);
                holder.itemImage = (RoundedImageView) v.findViewById(R.id.imageItem);
                holder.catImage = (ImageView) v.findViewById(R.id.catalogue_image);
                holder.imageBased = (RelativeLayout) v.findViewById(R.id.imageBasedContainer);
                holder.noImageBased = (RelativeLayout) v.findViewById(R.id.nonImageBasedContainer);
                v.setTag(holder);
            } else {
                // View already defined, get the ViewHolder
                holder = (ViewHolder) v.getTag();
            }

            // Bind the data efficiently with the holder.

            if (mData.get(pos).get(5).equalsIgnoreCase("0")) {
                // Not Image Based Items
                holder.noImageBased.setVisibility(View.VISIBLE);
                // Both containers are set on every bind, because a recycled row may last have
                // shown the other variant. Any value in column 5 other than "0" selects the
                // catalogue variant.
                holder.imageBased.setVisibility(View.GONE);
                holder.itemTitle.setText(mData.get(pos).get(1));
                // Column 2 holds the cost as sent by the server; only a dollar sign is prefixed.
                holder.itemCost.setText("$" + mData.get(pos).get(2));

                // An id missing from the cart map gets an empty list here too, so later lookups
                // find an entry. The badge stays hidden because the count is zero.
                if (Config.All_DATA.get(mData.get(pos).get(0)) == null) {
                    mLocalData = new ArrayList<>();
                    Config.All_DATA.put(mData.get(pos).get(0), mLocalData);
                    holder.itemAdded.setVisibility(View.GONE);
                } else {
                    // For example, a cart list holding 3 entries shows "3 items added"; an empty
                    // list hides the badge.
                    int j = Config.All_DATA.get(mData.get(pos).get(0)).size();
                    if (j > 0) {
                        holder.itemAdded.setVisibility(View.VISIBLE);
                        holder.itemAdded.setText(j + " items added");
                    } else {
                        holder.itemAdded.setVisibility(View.GONE);
                    }
                }

                // The spinner is shown on every bind and hidden only by a successful load, so it
                // stays visible if the image fails.
                holder.progressbar.setVisibility(View.VISIBLE);

                final ViewHolder holder1 = holder;
                // Column 3 is the decoded image link. fit() scales it to the rounded view, and
                // Picasso drops any earlier request aimed at the same recycled view.
                Picasso.with(OrderDetailScreen.this).load(mData.get(pos).get(3)).fit().into(holder.itemImage, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        holder1.progressbar.setVisibility(View.GONE);
                    }

                    // Nothing is done on failure, which leaves the spinner running.
                    @Override
                    public void onError() {
                    }
                });

                /**
                 * Image Based Items i.e Catalogue Images
                 */
            } else {
                // Catalogue rows show only the image and the badge; title and cost are not bound
                // in this branch.
                holder.noImageBased.setVisibility(View.GONE);
                holder.imageBased.setVisibility(View.VISIBLE);

                // Same cart lookup as the other branch, but it drives the catalogue row's own
                // badge.
                if (Config.All_DATA.get(mData.get(pos).get(0)) == null) {
                    mLocalData = new ArrayList<>();
                    Config.All_DATA.put(mData.get(pos).get(0), mLocalData);
                    holder.itemAddedCat.setVisibility(View.GONE);
                } else {
                    int j = Config.All_DATA.get(mData.get(pos).get(0)).size();
                    if (j > 0) {
                        holder.itemAddedCat.setVisibility(View.VISIBLE);
                        holder.itemAddedCat.setText(j + " items added");
                    } else {
                        holder.itemAddedCat.setVisibility(View.GONE);
                    }
                }
                // Same spinner behaviour as above, using the catalogue row's own progress bar.
                holder.catImageProgress.setVisibility(View.VISIBLE);

                final ViewHolder holder1 = holder;
                // Column 6 is the decoded catalogue image. It is loaded without fit(), so it is
                // not scaled to the view's size.
                Picasso.with(OrderDetailScreen.this).load(mData.get(pos).get(6)).into(holder.catImage, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        holder1.catImageProgress.setVisibility(View.GONE);
                    }

                    // A failed catalogue load leaves catImageProgress visible.
                    @Override
                    public void onError() {
                    }
                });
            }

            // The same view is returned whether it was freshly inflated or recycled.
            return v;
        }

    }

    /**
     * The Class ViewHolder, used to keep references to children views to avoid
     * unnecessary calls to findViewById() on each row.
     */
    static class ViewHolder {
        /**
         * The item title.
         */
        TextView itemTitle;

        /**
         * The item cost.
         */
        TextView itemCost;

        /**
         * The itemadded to cart.
         */
        TextView itemAdded, itemAddedCat;

        /**
         * The progress bar.
         */
        ProgressBar progressbar, catImageProgress;

        /**
         * The item image.
         */
        RoundedImageView itemImage;

        /**
         * The image catalogue Image for item that has
         * type "Image Based"
         */
        ImageView image, catImage;
        /**
         * The two alternative row containers; exactly one of them is visible after each bind.
         */
        RelativeLayout imageBased, noImageBased;
    }
}
