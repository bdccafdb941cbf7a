/*
 * Lists the sub-options of one item category and keeps their selection state in the shared
 * ItemDetail.mTotalCats table. onCreate reads the category key, item index and select mode from
 * the intent, takes that category's rows from the table, and binds them to the list through
 * EfficientAdapter. Tapping a row that has sub-attributes opens ItemSubAttr. Any other tap goes to
 * selectList, which toggles selection flags by mode and writes the rows back. onResume then syncs
 * each combo row's own flag with the sub-attribute selections held in ItemDetail.mTotalSubAtts,
 * and every row is a list of strings read by index.
 */
package com.velbelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;

public class ItemSubCategory extends Activity {

	private TextView mTitle;
	private ImageButton mCheckOut, mBackBtn;
	private ListView mList;
	private EfficientAdapter adapter;

	private String mKey = "", mTitleValue = "";
	/**
	 * isMultiSelect comes from the "multi_select" extra. In mode 0 at most one row stays selected,
	 * mode 1 toggles rows freely, and mode 2 toggles rows and uses index 7 to track rows selected
	 * beyond limitedMultiSelectCount.
	 */
	private int mItem_num = 0, isMultiSelect = 0,limitedMultiSelectCount=0;
	private String limitedMultiSelectMsg="";
	/**
	 * Set to true by every selectList call and never reset here; being static, it outlives this
	 * activity.
	 */
	public static boolean itemChanged = false;
	private LinkedTreeMap<String, ArrayList<ArrayList<String>>> mSubCatDetails = null;
	/**
	 * The rows of this category, the same list object stored in mSubCatDetails, so edits here
	 * change the shared table. Per row: index 1 is the name, index 2 a number that marks a combo
	 * when above 0, index 3 the selection "0" or "1", index 5 the price text, index 6 a number
	 * that sends taps to ItemSubAttr when above 0, and index 7 a "0"/"1" flag used in mode 2.
	 */
	private ArrayList<ArrayList<String>> mData = null;
	private TextView mBottomText;
	private LinearLayout mBottomTextLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_sub_cat);

		mTitle = (TextView) findViewById(R.id.titleText);

		// top bar right button
		mCheckOut = (ImageButton) findViewById(R.id.tbRightButton);
		mCheckOut.setVisibility(View.INVISIBLE);
		mBackBtn = (ImageButton) findViewById(R.id.tbLeftButton);
		mBackBtn.setVisibility(View.VISIBLE);
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mBottomTextLayout=(LinearLayout)findViewById(R.id.bottom_layout);
		mBottomText=(TextView)findViewById(R.id.bottom_text);
		mList = (ListView) findViewById(R.id.listCat);
		mList.setDivider(null);
		Bundle bundle = this.getIntent().getExtras();
		mKey = bundle.getString("key_value");
		mItem_num = bundle.getInt("item_num");
		mTitleValue = bundle.getString("itemName");
		// multi_select and limited_select_count arrive as strings; a missing or non-numeric value
		// makes parseInt throw and onCreate fail.
		isMultiSelect = Integer.parseInt(bundle.getString("multi_select"));
        limitedMultiSelectCount= Integer.parseInt(bundle.getString("limited_select_count"));
		limitedMultiSelectMsg=bundle.getString("limited_select_msg");
		Log.v("ITEM detail", mItem_num + "__" + mKey + "___"
				+ ItemDetail.mTotalCats.size() + "___"
				+ bundle.getString("key_value"));

		mTitle.setText(mTitleValue);

		// Indexes the shared ItemDetail.mTotalCats list by item number, then picks this category's
		// rows by key.
		mSubCatDetails = ItemDetail.mTotalCats.get(mItem_num);
		mData = new ArrayList<ArrayList<String>>();
		mData = mSubCatDetails.get(mKey);
		// Only mode 2 shows the bottom bar, which carries the limit message from the intent.
		if (isMultiSelect == 2) {
			mBottomTextLayout.setVisibility(View.VISIBLE);
			mBottomText.setText(limitedMultiSelectMsg);
		} else {
			mBottomTextLayout.setVisibility(View.GONE);
		}
		adapter = new EfficientAdapter(ItemSubCategory.this);
		mList.setAdapter(adapter);

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// Rows whose index 6 parses above 0 open ItemSubAttr instead of toggling here.
				// attr_pos passes the row position, and onResume later reads that row's
				// sub-attributes under mKey plus that position.
				if (Integer.parseInt(mData.get(pos).get(6)) > 0) {
					Intent i = new Intent(ItemSubCategory.this,
							ItemSubAttr.class);
					i.putExtra("item_num", mItem_num);
					i.putExtra("itemName", mData.get(pos).get(1));
					i.putExtra("key_value", mKey);
					i.putExtra("attr_pos", pos);
					// itemCombo is true when index 2 parses above 0; the same test marks combo
					// rows in onResume and getView.
					if(Double.parseDouble(mData.get(pos).get(2)) > 0){ // COMBO
						i.putExtra("itemCombo", true);
					} else {
						i.putExtra("itemCombo", false);
					}
					startActivity(i);
				} else {
					selectList(pos);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Comboitems
		for(int j = 0; j < mData.size(); j++) {
			if(Integer.parseInt(mData.get(j).get(6)) > 0 && Double.parseDouble(mData.get(j).get(2)) > 0) { // Do we have a comboitem?
				Log.d("_QQ","onResume got comboitem");
				ArrayList<ArrayList<String>> subAttrData = ItemDetail.mTotalSubAtts.get(mItem_num).get(mKey + j);
				boolean combochecked = false;
				// The combo counts as chosen if any sub-attribute row has a non-zero index 3; an
				// empty list leaves it unchecked.
				for (int k = 0; k < subAttrData.size(); k++){
					if(Integer.parseInt(subAttrData.get(k).get(3)) != 0){
						combochecked = true;
					}
				}
				if(combochecked) { // Is the comboitem checked?
					Log.d("_QQ", "onresume - comboitem checked");
					// notifyDataSetChanged is called only when a flag actually flips, so an
					// unchanged list is not redrawn.
					if (mData.get(j).get(3).equals("0")) {
						mData.get(j).set(3, "1");
						adapter.notifyDataSetChanged();
					}
				} else { // If not checked
					Log.d("_QQ", "onresume - comboitem not checked");
					if (mData.get(j).get(3).equals("1")) {
						mData.get(j).set(3, "0");
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void selectList(int position) {
		itemChanged = true;
		// The tapped row toggles and every other row is cleared, so tapping the already selected
		// row leaves none selected.
		if (isMultiSelect == 0) {
			for (int i = 0; i < mData.size(); i++) {
				if (i == position) {
					if (mData.get(i).get(3).equals("0")) {
						mData.get(i).set(3, "1");
					} else {
						mData.get(i).set(3, "0");
					}
				} else {
					mData.get(i).set(3, "0");
				}
			}
		} else if (isMultiSelect == 1) {
			// Only the tapped row toggles; the other rows keep their state.
			if (mData.get(position).get(3).equals("0")) {
				mData.get(position).set(3, "1");
			} else {
				mData.get(position).set(3, "0");
			}

		}
		else if (isMultiSelect == 2) {
			int countMultiSelect=0;
			if (mData.get(position).get(3).equals("0")) {
				mData.get(position).set(3, "1");
			} else {
				mData.get(position).set(3, "0");
			}
			// Counts the selected rows and clears index 7 on every unselected row, so only
			// selected rows can carry that flag.
			for (int i = 0; i < mData.size(); i++) {
				if(mData.get(i).get(3).equals("1"))
					countMultiSelect++;
				else
					mData.get(i).set(7, "0");
			}
			// Past the limit, flags beyond count minus limit are cleared in list order. Example
			// with limit 2: selecting rows 0 to 3 flags rows 2 and 3. Deselecting row 0 then gives
			// count 3 and differ 1. checkPaidCount 2 exceeds differ, so the first flagged row, row
			// 2, is cleared, leaving only row 3 flagged.
			if(countMultiSelect>limitedMultiSelectCount)
			{
				int differ=countMultiSelect-limitedMultiSelectCount;
				int checkPaidCount=0;
				for(int i=0;i<mData.size();i++){
					if(mData.get(i).get(7).equals("1")){
						checkPaidCount++;
					}
				}
				if(checkPaidCount>differ){
					int paidDiffer=checkPaidCount-differ;
					for(int i=0;i<mData.size();i++){
						if(paidDiffer > 0 && mData.get(i).get(7).equals("1")){
							mData.get(i).set(7, "0");
							paidDiffer --;
						}

					}
				}
			// The tapped row's index 7 follows its new selection, so a row newly selected past the
			// limit is the one flagged.
			if(mData.get(position).get(3).equals("1"))
				mData.get(position).set(7, "1");
			else
				mData.get(position).set(7, "0");
			}
			else{
					// At or below the limit, no row is flagged.
					for (int i = 0; i < mData.size(); i++) {
						mData.get(i).set(7, "0");
					}
			}
			Log.e("COUNTER","counter : "+countMultiSelect);
			Log.v("DATA", "MultiSelect : "+mData);
			
		}
		// Stores the list under mKey and puts the map back at mItem_num in ItemDetail.mTotalCats.
		// Modes other than 0, 1 and 2 change nothing above but still reach this point.
		mSubCatDetails.put(mKey, mData);
		ItemDetail.mTotalCats.set(mItem_num, mSubCatDetails);
		((EfficientAdapter) mList.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Caches a row's child views in the row's tag, so getView skips findViewById when a row view
	 * is reused.
	 */
	static class ViewHolder {
		TextView text;
		TextView amount;

		ImageView check;

		RelativeLayout back;

		ImageButton rightArrow;

		LinearLayout linearSelect;
	}

	class EfficientAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public EfficientAdapter(Context c) {
			inflater = LayoutInflater.from(c);

		}

		@Override
		public int getCount() {
			// A null mData shows as an empty list.
			return (mData != null) ? mData.size() : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {

			ViewHolder holder;

			// Rows are inflated only when the list has no view to reuse. A reused view keeps its
			// old visibility and background, so every branch below sets them again.
			if (v == null) {
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.item_sub_cat_row, null);
				holder.text = (TextView) v.findViewById(R.id.item_sub_name);
				holder.amount = (TextView) v.findViewById(R.id.item_sub_price);
				holder.back = (RelativeLayout) v.findViewById(R.id.back);
				holder.check = (ImageView) v.findViewById(R.id.row_check);
				holder.rightArrow = (ImageButton) v.findViewById(R.id.arrow);
				holder.linearSelect = (LinearLayout) v.findViewById(R.id.select);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.text.setText(mData.get(pos).get(1));
			holder.amount.setText(mData.get(pos).get(5));
			// Rows with sub-attributes show the arrow and show the price only for combos. The
			// arrow is made non-focusable because a focusable child in a ListView row keeps the
			// row's click listener from firing.
			if (Integer.parseInt(mData.get(pos).get(6)) > 0) {
				if(Double.parseDouble(mData.get(pos).get(2)) > 0) {
					Log.d("_QQ", "Comboitem!");
					holder.amount.setVisibility(View.VISIBLE);
				} else {
					holder.amount.setVisibility(View.GONE);
				}
				holder.rightArrow.setVisibility(View.VISIBLE);
				holder.rightArrow.setFocusable(false);
				holder.rightArrow.setFocusableInTouchMode(false);

			} else {
				holder.amount.setVisibility(View.VISIBLE);
				holder.rightArrow.setVisibility(View.GONE);

			}
			// In mode 2 the price shows only on rows whose index 7 is "1", overriding the choice
			// above; INVISIBLE keeps its space in the layout.
			if(isMultiSelect==2)
			{
				if(mData.get(pos).get(7).equals("1"))
				{
					holder.amount.setVisibility(View.VISIBLE);
				}
				else{
					holder.amount.setVisibility(View.INVISIBLE);
				}
			}
			// Index 3 must parse as an integer; any non-zero value shows the check mark.
			if (Integer.parseInt(mData.get(pos).get(3)) == 0) {
				holder.check.setVisibility(View.INVISIBLE);
			} else {
				holder.check.setVisibility(View.VISIBLE);
			}

			// Backgrounds join the rows into one box: a lone row gets the full box, the first row
			// the top, the last row the bottom and the others the middle.
			if (mData.size() == 1) {
				holder.back.setBackgroundResource(R.drawable.settingfullbox);
			} else if (mData.size() == 2) {

				if (pos == 0) {
					holder.back.setBackgroundResource(R.drawable.settingtopbox);
				} else if (pos == 1) {
					holder.back.setBackgroundResource(R.drawable.settingbotbox);
				}

			} else {
				if (pos == 0) {
					holder.back.setBackgroundResource(R.drawable.settingtopbox);
				} else if (pos == mData.size() - 1) {
					holder.back.setBackgroundResource(R.drawable.settingbotbox);
				} else {
					holder.back.setBackgroundResource(R.drawable.settingmidbox);
				}

			}
			return v;
		}

	}

}
