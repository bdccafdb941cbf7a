/*
 * Shows the shared merchant rows as a scrolling list, or a none-found panel when a result is
 * empty. Rows arrive only through updateList, called by the parent fragment; until then the list
 * is empty. Each row shows the address, distance, a favourite star, an optional business name and
 * a logo loaded by Picasso. Tapping a row opens MerchantDetails with that row's id.
 */
package com.velbelor.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbelor.MerchantDetails;
import com.velbelor.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

@SuppressLint("WorldWriteableFiles")
public class frgMerchant_Near_List extends Fragment
{

    ListView mList;
    EfficientAdapter adapter;
    Context ctx;
    LinearLayout noneFoundLayout;
    /**
     * Starts as an empty list rather than null, so the adapter counts zero rows before the first
     * update. updateList may still set it to null later.
     */
    private ArrayList<ArrayList<String>> mData = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.merchant_near_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        ctx = getActivity();
        mList = (ListView) view.findViewById(R.id.list);
        noneFoundLayout = (LinearLayout) view.findViewById(R.id.noneFound);
        mList.setDivider(getResources().getDrawable(R.drawable.fav_box_sep_line));

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos, long arg3)
            {
                Intent i = new Intent(getActivity(), MerchantDetails.class);
                MerchantDetails.location_id = "0";
                // getItem returns null, so the clicked row is read straight from mData by
                // position; entry 0 is the merchant id. The static location_id is set to "0"
                // before each launch.
                i.putExtra("id", mData.get(pos).get(0));
                startActivity(i);
            }
        });

        // The adapter reads this fragment's mData field directly, so replacing mData and calling
        // notifyDataSetChanged is all an update needs.
        adapter = new EfficientAdapter(getActivity());
        mList.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public void updateList (ArrayList<ArrayList<String>> data)
    {
        // mList and noneFoundLayout are used below without null checks, so this needs
        // onViewCreated to have run first. The parent's lifecycle callback calls it only after the
        // view exists.
        mData = data;
        if (adapter != null) adapter.notifyDataSetChanged();

        if (mData != null && mData.size() > 0) {
            mList.setVisibility(View.VISIBLE);
            noneFoundLayout.setVisibility(View.GONE);
        }
        else if (mData != null && mData.size() == 0) {
            mList.setVisibility(View.GONE);
            noneFoundLayout.setVisibility(View.VISIBLE);
        }
    }

    class EfficientAdapter extends BaseAdapter
    {

        LayoutInflater inflater;

        public EfficientAdapter(Context c)
        {
            inflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount()
        {

            // Guards against updateList having stored null; in that case the list shows no rows.
            return mData != null? mData.size() : 0;
        }

        @Override
        public Object getItem(int arg0)
        {
            return null;
        }

        @Override
        public long getItemId(int arg0)
        {
            return 0;
        }


        @Override
        public View getView(final int pos, View v, ViewGroup arg2)
        {
            Log.d("frgMerchant_Near_List", "getView");

            ViewHolder holder;
            // A new row view is inflated only when none is recycled. Its child views are looked up
            // once and kept in the tag for reuse.
            if (v == null) {
                v = inflater.inflate(R.layout.merchant_near_row,null);
                holder = new ViewHolder();

                holder.businessName  = (TextView) v.findViewById(R.id.business_name);
                holder.address = (TextView) v.findViewById(R.id.stree_add);
                holder.distance = (TextView) v.findViewById(R.id.miles_dis);
                holder.favImage = (ImageView) v.findViewById(R.id.star_fav);
                holder.logoImage = (ImageView) v.findViewById(R.id.logo_img);
                holder.imageLoader = (ProgressBar) v.findViewById((R.id.imageLoader));

                v.setTag(holder);
            }
            else
                holder = (ViewHolder) v.getTag();

            Log.d("frgMerchant_Near_List", "getView1");
            holder.address.setText(mData.get(pos).get(3));
            holder.distance.setText(mData.get(pos).get(4));

            // The flag "0" shows a gray star; any other value, e.g. "1", shows a yellow one.
            if (mData.get(pos).get(7).equalsIgnoreCase("0"))
                holder.favImage.setBackgroundResource(R.drawable.gray_star);
            else
                holder.favImage.setBackgroundResource(R.drawable.yellow_star);

            Log.d("frgMerchant_Near_List", "getView2");

            // The name at entry 8 is hidden when it is empty or only whitespace.
            if(mData.get(pos).get(8).trim().equals("")) {
                holder.businessName.setVisibility(View.GONE);
            } else {
                // Recycled rows may have hidden the name earlier
                holder.businessName.setVisibility(View.VISIBLE);
                holder.businessName.setText(mData.get(pos).get(8));
            }

            Log.d("frgMerchant_Near_List", "getView3: " + mData.get(pos).get(2));

            // Shown again on every bind because a recycled row may hold a loader hidden by an
            // earlier successful load.
            holder.imageLoader.setVisibility(View.VISIBLE);


            final ProgressBar finalLoader = holder.imageLoader;
            Picasso.with(getActivity()).load(mData.get(pos).get(2)).into(holder.logoImage, new Callback() {
                @Override
                public void onSuccess() {
                    finalLoader.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onError() {

                }
            });

            return v;
        }

        class ViewHolder
        {
            TextView businessName, address, distance, num;
            ImageView logoImage,favImage;
            ProgressBar imageLoader;
        }
    }

}
