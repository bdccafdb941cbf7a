/*
 * Flattens titled sections into one list by walking them in order: each section spans its header
 * position plus its adapter's rows, and subtracting earlier sections' sizes turns a list position
 * into a row index of that section's adapter. getItem, getItemViewType and getView repeat this
 * same walk.
 */
package com.velbelor.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of titled sections: each section is a header row followed by the rows of its
 * own adapter, in the order the sections were added. Header rows are not clickable.
 */
public class SeparatedListAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;

	private final Context mContext;
	private final List<String> mTitles = new ArrayList<String>();
	private final List<Adapter> mSections = new ArrayList<Adapter>();
	/** The section whose row is expanded (-1 for none), as handed in by the last addSection. */
	private int mExpandedSection = -1;

	public SeparatedListAdapter(Context context) {
		mContext = context;
	}

	public void addSection(String title, Adapter adapter, int expandedSection) {
		mTitles.add(title);
		mSections.add(adapter);
		mExpandedSection = expandedSection;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : mSections) {
			// Each section adds one header row, so sections of 2 and 3 rows give 7 positions.
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < mSections.size(); i++) {
			Adapter adapter = mSections.get(i);
			int size = adapter.getCount() + 1;
			// With sections of 2 and 3 rows, position 4 skips the first section (size 3), becomes
			// 1 in the second and returns its adapter's item 0.
			if (position == 0) {
				return mTitles.get(i);
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One header type plus every section's own types, matching the offsets getItemViewType
		// hands out.
		int total = 1;
		for (Adapter adapter : mSections) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		for (Adapter adapter : mSections) {
			int size = adapter.getCount() + 1;
			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				// Section types are shifted past the header type and earlier sections' types, e.g.
				// with one-type sections the second section's rows get type 2.
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < mSections.size(); i++) {
			Adapter adapter = mSections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				// The list recycles views per view type, so a convertView passed for a header
				// position came from a header.
				TextView header = convertView instanceof TextView ? (TextView) convertView : newHeader();
				header.setText(mTitles.get(i));
				// Only the header at index mExpandedSection is drawn selected.
				header.setSelected(i == mExpandedSection);
				return header;
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	private TextView newHeader() {
		TextView header = new TextView(mContext);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, mContext.getResources().getDisplayMetrics());
		header.setPadding(pad * 2, pad, pad * 2, pad);
		header.setBackgroundColor(Color.LTGRAY);
		header.setTextColor(Color.BLACK);
		header.setTypeface(Typeface.DEFAULT_BOLD);
		return header;
	}
}
