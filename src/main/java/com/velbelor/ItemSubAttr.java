/*
 * Shows the options of one item attribute as a list in which at most one option can be checked.
 * The intent extras item_num, key_value and attr_pos locate the rows in the shared static
 * ItemDetail.mTotalSubAtts, under the key key_value followed by attr_pos. Each row is a list of
 * strings: index 1 is the name, 5 the price, and 3 a "0"/"1" checked flag. A tap flips the flag,
 * writes the rows back and sets itemChanged_attr, which other screens can read.
 */
package com.velbelor;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

import java.util.ArrayList;

public class ItemSubAttr extends AppCompatActivity {
	/**
	 * Set to true by any tap on a row; this class never sets it back to false.
	 */
	public static boolean itemChanged_attr=false;
	private ListView mList;
	/**
	 * Rows from ItemDetail.mTotalSubAtts; selectList changes their index 3 in place.
	 */
	private ArrayList<ArrayList<String>> mData=null;
	int item_num = 0; 
	int attr_pos = 0;
	private String mKey = "";
	private String mTitleValue = "";
	boolean itemcombo = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_sub_cat);
		
		 TextView titleText = (TextView) findViewById(R.id.titleText);
	      ImageButton left_btn = (ImageButton) findViewById(R.id.tbLeftButton);
	      left_btn.setVisibility(View.VISIBLE);
	      
	      left_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	      
	      ImageButton right_btn = (ImageButton) findViewById(R.id.tbRightButton);
	      // INVISIBLE hides the right button but keeps its space in the toolbar.
	      right_btn.setVisibility(View.INVISIBLE);
	      
	      mList = (ListView)findViewById(R.id.listCat);
	      
	      // No divider lines; the row backgrounds draw the grouped box instead.
	      mList.setDivider(null);
		Bundle bundle = getIntent().getExtras();
		// getInt returns 0 when an extra is missing.
		item_num = bundle.getInt("item_num");
		mKey = bundle.getString("key_value");  
		attr_pos = bundle.getInt("attr_pos");
		mTitleValue = bundle.getString("itemName");
		if(bundle.containsKey("itemCombo")){
			itemcombo = bundle.getBoolean("itemCombo");
			 Log.d("_QQ","Got combo item");
		}
	    titleText.setText(mTitleValue);
	    // The key joins the string and the position, e.g. "size" and 2 give "size2".
	    mData = ItemDetail.mTotalSubAtts.get(item_num).get(mKey+attr_pos);
	    mList.setAdapter(new EfficientAdapter(this));
	    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v,
					int pos, long arg3) {
				selectList(pos);
			}
		});
	}
	
	/**
	 * Flags 0,1,0: tapping row 1 gives 0,0,0, and tapping row 2 gives 0,0,1; every other row is
	 * cleared.
	 */
	private void selectList(int position) {
		itemChanged_attr=true;
		for(int i =0;i<mData.size();i++){
			if(i == position){
				if(mData.get(i).get(3).equals("0"))
					mData.get(i).set(3, "1");
				else
					mData.get(i).set(3, "0");
			}else{
				mData.get(i).set(3, "0");
			}
		}
		// Stores the list under the same key and redraws, so the check marks follow the new flags.
		ItemDetail.mTotalSubAtts.get(item_num).put(mKey+attr_pos, mData);
		((EfficientAdapter)mList.getAdapter()).notifyDataSetChanged();
		
	}

	class EfficientAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public EfficientAdapter(Context c) {
            inflater = LayoutInflater.from(c);
        }

        /**
         * A null list shows as empty instead of throwing.
         */
        public int getCount() {
        	if(mData!=null)
        		return mData.size();
        	else
        		return 0;
        }       
        /**
         * The click listener works from the row position, so getItem and getItemId are not needed.
         */
        public Object getItem(int arg0) {
            return null;
        }

        public long getItemId(int arg0) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;            
            // A recycled row reuses the views cached in its tag, so findViewById runs once for
            // each inflated row.
            if (convertView == null) {
            	holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_sub_cat_row, null);
                holder.text = (TextView) convertView.findViewById(R.id.item_sub_name);
                holder.amount = (TextView) convertView.findViewById(R.id.item_sub_price);
                holder.back = (RelativeLayout) convertView.findViewById(R.id.back);
                holder.check = (ImageView) convertView.findViewById(R.id.row_check);
                holder.rightArrow = (ImageButton) convertView.findViewById(R.id.arrow);
                holder.linearSelect = (LinearLayout) convertView.findViewById(R.id.select);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            	 holder.text.setText(mData.get(position).get(1));
                 holder.amount.setText(mData.get(position).get(5));
                 
                 // Any flag other than 0 shows the check mark; the flag must parse as an integer.
                 if(Integer.parseInt(mData.get(position).get(3))==0)
                	 holder.check.setVisibility(View.INVISIBLE);
                 else
                	 holder.check.setVisibility(View.VISIBLE);
                 
                 // Picks the rounded-box piece from the row's position, e.g. four rows get top,
                 // middle, middle, bottom.
                 if(mData.size()==1){
                	 holder.back.setBackgroundResource(R.drawable.settingfullbox);
                 }else if(mData.size()==2){
                	 if(position == 0)
                		 holder.back.setBackgroundResource(R.drawable.settingtopbox);
                	 else if(position == 1)
                		 holder.back.setBackgroundResource(R.drawable.settingbotbox);
                 }else{
                	 if(position == 0)
                		 holder.back.setBackgroundResource(R.drawable.settingtopbox);
                	 else if(position == mData.size()-1)
                		 holder.back.setBackgroundResource(R.drawable.settingbotbox);
                	 else
                		 holder.back.setBackgroundResource(R.drawable.settingmidbox);
                 }             
            return convertView;
        }
        
    }
	 /**
	  * Holds the views of one row, stored in the row's tag.
	  */
	 static class ViewHolder {
         TextView text;
         TextView amount;
         RelativeLayout back;
         ImageView check;
         ImageButton rightArrow;
         LinearLayout linearSelect;
     }

}
