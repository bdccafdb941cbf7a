/*
 * Lets the user narrow a search by keyword, location, radius and ticked categories, held in the
 * public static ref_* fields and mirrored into the "ElanePreference" preferences. onCreate wires
 * the screen and asks the HTTP service for categories, and onCompleteHttpResponse turns the reply
 * into rows with an "All Categories" row at index 0 and installs the CatList adapter. The adapter
 * keeps one 0/1 flag per row in chkArray, rebuilds ref_data from them as rows are drawn, and flips
 * them on row taps. onResume refreshes radius, coordinates and address each time, and restores the
 * saved keyword and categories on the first resume only. Back writes the selection out and sets
 * ref_seacrh_post.
 */
package com.velbelor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.locations.CurrentLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefineSearchNew extends AppCompatActivity implements HttpResponseCallback{

    private RelativeLayout mLocationLayout,mRadiusLayout;
    private EditText mKeywordEdt;
    private ListView catListView;
    private TextView mRadiusTxt,mLocationTxt;
    /**
     * Set by a restored "all" selection or a tap on row 0, and cleared by a tap on any other row.
     * While set, getView copies row 0's flag to every row and SaveSearchResult stores "all".
     */
    boolean chkAll;

    /**
     * Request codes for the location and radius pickers; the radius one is 51.
     */
    private final int ID_LOCATION_SELECT = 50;
    private final int ID_RADIUS_SELECT = ID_LOCATION_SELECT+1;
    ImageButton top_back_btn,top_home_btn;
    StringBuilder data;
    SharedPreferences mPreferenceSetting;
    SharedPreferences.Editor mSetter;
    /**
     * Set to true each time the user leaves with back.
     */
    public static boolean ref_seacrh_post = false;
    /**
     * Selection shared with other screens: ref_data is comma-separated category ids or "all". The
     * coordinates are first read from CurrentLocation when the class loads.
     */
    public static String ref_data = "",ref_keyword ="",ref_radius="20",ref_lat=""+CurrentLocation.latitude,
                                    ref_long=""+CurrentLocation.longitude,ref_address=" ";
    /**
     * One flag per row of refineCatList, index 0 being "All Categories"; replaced whenever a
     * CatList is built.
     */
    ArrayList<Integer> chkArray;
    /**
     * The saved ref_data split on commas, set on the first resume and read by the adapter to
     * pre-tick rows.
     */
    List<String> catList;
    /**
     * Rows as [id, name]; row 0 is the added ["0", "All Categories"].
     */
    private ArrayList<ArrayList<String>> refineCatList;
    HttpServiceElane httpService;


    @Override
    protected void onResume() {
        super.onResume();
        // The saved keyword and categories are restored only on the first resume, so coming back
        // from the radius or location screen keeps what the user typed and ticked. Cleared first,
        // so if reading preferences throws below, the selection is empty rather than left over.
        boolean restore = catList == null;
        if (restore) ref_data ="";
        try {

            // Opened once and reused on later resumes.
            if (mPreferenceSetting == null) {
                mPreferenceSetting = getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);
            }

            // A unit equal to "kimi", ignoring case, is shown as "km". Any other unit text is
            // appended as is, so a stored radius of "15" with unit "miles" reads "15 miles".
            if(Config.DEFAULT_DISTANCE.equalsIgnoreCase("kimi")) {
                mRadiusTxt.setText(mPreferenceSetting.getString("radius", "20") + "  km");
            } else {
                mRadiusTxt.setText(mPreferenceSetting.getString("radius", "20") + " " + Config.DEFAULT_DISTANCE);
            }
            // The refine request sends the radius the labels show.
            ref_radius = mPreferenceSetting.getString("radius", "20");
            if (restore) {
                ref_data =mPreferenceSetting.getString("ref_data","");
                ref_keyword =mPreferenceSetting.getString("ref_keyword","");
            }
            // Refreshed from the current location on every resume rather than read back from the
            // "ref_lat"/"ref_lng" keys SaveSearchResult writes.
            ref_lat =""+CurrentLocation.latitude;
            ref_long =""+CurrentLocation.longitude;

            ref_address = mPreferenceSetting.getString("ref_add", " ");

            // A blank saved address falls back to the "home" preference, which may itself be
            // empty.
            if(ref_address.trim().equals("")){
                ref_address = mPreferenceSetting.getString("home","");
            }

            mLocationTxt.setText(ref_address);
            // Later resumes stop here, keeping the typed keyword and the adapter's flags.
            if (!restore) return;
            mKeywordEdt.setText(ref_keyword);

            catList = new ArrayList<>();
            // "3,7" yields ["3","7"], and an empty ref_data yields [""], so get(0) below has an
            // element. Arrays.asList gives a fixed-size list.
            String catArray[] = ref_data.split(",");
            catList = Arrays.asList(catArray);

            if(catList.get(0).equals("all")){
                chkAll = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_setting_new);

        httpService = new HttpServiceElane(this);

        TextView mTitle = (TextView)findViewById(R.id.titleText);
        mTitle.setText(R.string.search);
        mTitle.requestFocus();
        ImageButton btnBack = (ImageButton) findViewById(R.id.tbLeftButton);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mLocationLayout = (RelativeLayout)findViewById(R.id.refine_location);
        mRadiusLayout = (RelativeLayout)findViewById(R.id.refine_radius);
        mKeywordEdt = (EditText)findViewById(R.id.refine_keyword);
        catListView = (ListView)findViewById(R.id.setting_search_catlist);

        mLocationTxt = (TextView)findViewById(R.id.refine_locationTxt);
        mRadiusTxt = (TextView)findViewById(R.id.refine_radiusTxt);

        // Starts as "all"; getView replaces it when it draws a ticked row.
        data = new StringBuilder("all");

        // The reply arrives later through onCompleteHttpResponse; until then refineCatList is null
        // and no adapter is set.
        httpService.getCatsList(this);

        mLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(RefineSearchNew.this, LocationFrag.class);
                intent.putExtra("view", "search");
                // onResume rereads the address from preferences when this screen returns.
                startActivityForResult(intent, ID_LOCATION_SELECT);
            }
        });

        mRadiusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RefineSearchNew.this,RefineRadius.class);
                // onResume rereads "radius" from preferences when this screen returns.
                startActivityForResult(intent,ID_RADIUS_SELECT);
            }
        });


    }

    @Override
    public void onBackPressed() {
        // Saved before the activity finishes, so the static fields and preferences hold the
        // selection once this screen closes.
        SaveSearchResult();
        super.onBackPressed();
    }

    /**
     * With chkAll set the categories are stored as "all" whatever is ticked; otherwise ref_data is
     * whatever getView or a tap last left. Each value is committed synchronously on its own. The
     * radius is not written here.
     */
    private void SaveSearchResult() {
        ref_seacrh_post =true;
        ref_keyword = mKeywordEdt.getText().toString();
        if(chkAll){
            ref_data ="all";
        }


        mPreferenceSetting = getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);

        mPreferenceSetting.edit().putString("ref_data",ref_data).commit();
        mPreferenceSetting.edit().putString("ref_keyword",ref_keyword).commit();
        mPreferenceSetting.edit().putString("ref_lat",ref_lat).commit();
        mPreferenceSetting.edit().putString("ref_lng",ref_long).commit();
        mPreferenceSetting.edit().putString("ref_add",ref_address).commit();

    }

    /**
     * Adapter over refineCatList: the constructor seeds chkArray from the saved selection, getView
     * draws each checkbox and rebuilds ref_data, and row taps flip flags and redraw.
     */
    private class CatList extends BaseAdapter {

        LayoutInflater inflater;

        CatList(Context c) {

            inflater = LayoutInflater.from(c);

            // Every flag starts at 0 before the saved selection is applied.
            chkArray = new ArrayList<>();

            for(int i=0;i<refineCatList.size();i++) {
                chkArray.add(i,0);
            }

            // True for a saved list of ids: ["3","7"] gives true and ["all"] false. An empty
            // selection [""] also gives true and then matches no row.
            boolean hasSavedIds =(!catList.get(0).equals("all")) & (catList.size() > 0);

            if (hasSavedIds) {

                // Row 0 is skipped, so the added id "0" is never matched. trim() strips the space
                // getView leaves before the first id.
                for(int j= 0 ;j<catList.size();j++){

                    try {
                        // Each saved entry is a category id; the row holding that id is ticked.
                        // Ids no row holds are skipped.
                        for (int k = 1; k < refineCatList.size(); k++)
                            if (refineCatList.get(k).get(0).equals(catList.get(j).trim()))
                                chkArray.set(k,1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            } else {
                // Posted to the list view, so it runs on a later pass of the main thread, after
                // setAdapter returns. With "all" saved, every flag, row 0 included, becomes 1.
                catListView.post(new Runnable() {
                    public void run() {
                        if(catList.get(0).equals("all")) {
                            for (int i = 0; i < refineCatList.size(); i++) {
                                chkArray.set(i, 1);
                            }
                            chkAll = true;
                        }
                    }
                });
            }

        }

        @Override
        public int getCount() {

            // Zero until the category reply has built refineCatList.
            if (refineCatList != null)
                return refineCatList.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Views without a holder tag are inflated fresh rather than cast.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.cat_row, null);
                holder.catTxt = (TextView) convertView.findViewById(R.id.cat_name);
                holder.catCheck = (ImageView) convertView.findViewById(R.id.cat_check);
                holder.listBack = (RelativeLayout) convertView.findViewById(R.id.cat_relative);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Index 1 of a row is the display name.
            holder.catTxt.setText(refineCatList.get(position).get(1));

            if (chkAll) {
                // Row 0's flag goes to every row, drawn or not.
                if (chkArray.get(0) == 1) {
                    for (int k = 0; k < chkArray.size(); k++) {
                        chkArray.set(k, 1);
                    }
                }

                if(chkArray.get(0)==0){
                    for (int k = 0; k < chkArray.size(); k++) {
                        chkArray.set(k, 0);
                    }
                }
            }

            for (int k = 0; k < chkArray.size(); k++) {


                // The checkbox depends only on this row's flag; a ticked row also rebuilds the
                // category string from all flags.
                if (chkArray.get(position) == 0) {
                    holder.catCheck.setBackgroundResource(R.drawable.big_checkbox);
                } else {
                    holder.catCheck.setBackgroundResource(R.drawable.big_checkbox_selected);

                    // Row 0 ticked gives data "all"; ref_data is assigned only in the other
                    // branch.
                    if(chkArray.get(0) == 1){
                        data = new StringBuilder("all");
                    } else {
                        // This row is ticked and row 0 is not, so at least one ",id" is appended
                        // and setCharAt has a character to replace. Example: flags [0,0,1,0,1]
                        // over ids ["0","3","5","8","9"] build ",5,9", which becomes " 5,9".
                        data = new StringBuilder("");
                        for (int z = 0; z < chkArray.size(); z++) {
                            if (z == 0) {
                                if (chkArray.get(z) == 1) {
                                    data.append(refineCatList.get(z).get(0));
                                }

                            } else {
                                if (chkArray.get(z) == 1) {

                                    data.append("," + refineCatList.get(z).get(0));
                                }
                            }

                        }
                        data.setCharAt(0, ' ');
                        data.trimToSize();
                        ref_data= data.toString();
                    }

                }
            }

            // Set on every bind, replacing the listener left from the row's previous position.
            holder.listBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Row 0 toggles itself and sets chkAll, so the redraw spreads its state to
                    // every row. Any other row clears chkAll and toggles itself; unticking it also
                    // unticks row 0.
                    if (position == 0) {
                        chkAll = true;
                        if (chkArray.get(0) == 0) {
                            chkArray.set(0, 1);
                        } else {
                            chkArray.set(0, 0);
                        }
                    } else {
                        chkAll = false;
                        if (chkArray.get(position) == 0) {
                            chkArray.set(position, 1);
                        } else {
                            chkArray.set(position, 0);
                            chkArray.set(0, 0);
                        }
                    }

                    // Redraw, so getView recomputes the checkboxes and ref_data. getView rebuilds
                    // ref_data only from ticked rows, so with none left it is emptied here.
                    if (!chkArray.contains(1)) ref_data = "";
                    notifyDataSetChanged();

                }
            });
            return convertView;
        }

    }

    /**
     * Holds a row's views in its tag so getView skips the lookups on reuse.
     */
    static class ViewHolder {
        TextView catTxt;
        ImageView catCheck;
        RelativeLayout listBack;
    }

    /**
     * A null body, unparsable JSON, a missing "replyCode" or any code but "success" leaves
     * everything as it was. Otherwise each "allCategories" entry becomes an [id, category_name]
     * row. An empty array sets no adapter, and a JSONException mid-array leaves refineCatList
     * partly filled with no adapter set.
     */
    @Override
    public void onCompleteHttpResponse(String jsonResponse, String requestUrl) {

        if (jsonResponse != null) {
            JSONObject jObjectResponse;
            String replyCode;

            try {
                jObjectResponse = new JSONObject(jsonResponse);
                replyCode = jObjectResponse.getString("replyCode");

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            Log.d("RefineSearchNew", requestUrl + " -> " + jsonResponse);

            if (replyCode.equals("success")) {

                refineCatList = new ArrayList<>();

                try {

                    JSONArray cats = jObjectResponse.getJSONArray("allCategories");
                    for (int i = 0; i < cats.length(); i++) {
                        JSONObject cat = cats.getJSONObject(i);
                        ArrayList<String> arr = new ArrayList<>();
                        arr.add(cat.getString("id"));
                        arr.add(cat.getString("category_name"));
                        refineCatList.add(arr);
                    }

                    if (refineCatList.size() > 0) {

                        ArrayList<String> one = new ArrayList<>();
                        one.add("0");
                        one.add("All Categories");
                        // Inserted after parsing, so reply ids 3 and 5 end up as rows "0", "3",
                        // "5", and every chkArray index is one past the reply's order.
                        refineCatList.add(0, one);


                        // The constructor reads catList, which the first onResume sets, and resets
                        // chkArray.
                        catListView.setAdapter(new CatList(this));

                        catListView.setVisibility(View.VISIBLE);
                        ((CatList) catListView.getAdapter()).notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
