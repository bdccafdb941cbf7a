/*
 * Shows the user's saved credit cards. onCreateView builds the view, onActivityCreated wires the
 * add buttons and requests the card list, and the HTTP callback parses the reply into
 * arrayListCard and attaches CardListAdapter. Each card becomes a four-string row of id,
 * card_type, card_name and card_number, which the adapter reads by index. Tapping an add button or
 * a card row builds a CardDetails fragment with arguments and hands it to the host activity, which
 * is cast to MyElaneMainFrag.
 */
package com.velbelor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentFrag extends Fragment implements HttpResponseCallback{

	private ImageButton mBackButton;
	private TextView mTitleTxt;
	
	private ImageButton addBtn;
	private ImageButton crdAddBtn;
	
	private LinearLayout mNoCardLayout;
	private ListView mCardList;
	
	// management
	HttpServiceElane httpService;
	
	/**
	 * One entry per card, holding id, card_type, card_name and card_number at indexes 0 to 3. It
	 * stays null until a success reply arrives, and the adapter is only created after it is
	 * filled.
	 */
	private ArrayList<ArrayList<String>> arrayListCard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.payment, container, false);
		
		mTitleTxt = (TextView) mView.findViewById(R.id.titleText);

		mTitleTxt.setText(R.string.credit_cards);
		
		addBtn = (ImageButton) mView.findViewById(R.id.tbRightButton);
		addBtn.setVisibility(View.VISIBLE);
		addBtn.setImageResource(R.drawable.addicon);
		
		crdAddBtn = (ImageButton) mView.findViewById(R.id.payment_credit_add);

		mNoCardLayout = (LinearLayout) mView.findViewById(R.id.payment_nocard_layout);
		
		mCardList = (ListView) mView.findViewById(R.id.card_list);

		mBackButton = (ImageButton) mView.findViewById(R.id.tbLeftButton);
		mBackButton.setVisibility(View.VISIBLE);

		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();

			}
		});

		// Created here because onActivityCreated, which runs after onCreateView, uses it to
		// request the card list.
		httpService = new HttpServiceElane(getActivity());
		
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		  super.onActivityCreated(savedInstanceState);
		  
		  View.OnClickListener addClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					// navigate to card details page
					
			
					CardDetails card_details = new CardDetails();
					
					// view_card=newone is passed with no id, whereas a row tap passes oldone plus
					// id and last_digit. The host activity must be a MyElaneMainFrag for the cast
					// that follows.
					Bundle args = new Bundle();
					args.putString("view_card","newone");
					card_details.setArguments(args);
					
					((MyElaneMainFrag)getActivity()).navigateTo(card_details); 
					
				}
			};
			
	
			addBtn.setOnClickListener(addClickListener);
			// The toolbar add button and the in-layout add button share one listener, so both open
			// the same new-card screen.
			crdAddBtn.setOnClickListener(addClickListener);
		
		// The reply arrives in this fragment's onCompleteHttpResponse, and the list has no adapter
		// until then.
		httpService.getCardList(this);
		
	}
	
	static class ViewHolder{
		
		TextView cardType,cardSecNo,cardLastDig;
		RelativeLayout cardBackLayout;
	}
	
	private class CardListAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		Context ctx;

		public CardListAdapter(Context c ) {
			
			ctx = c;
			mInflater = LayoutInflater.from(ctx); 
			
		}
		
		@Override
		public int getCount() {
			return arrayListCard.size();
		}

		@Override
		public Object getItem(int pos) {
			// Returns the position itself, not the card row; row data is read straight from
			// arrayListCard.
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// A recycled row is reused only if it carries a holder; otherwise card_row is inflated
			// and its views are cached in the tag.
			if(convertView!=null && convertView.getTag()!=null){
				
				holder = (ViewHolder) convertView.getTag();
				
			}else{
				convertView = mInflater.inflate(R.layout.card_row, null);
				
				holder = new ViewHolder();
				
				holder.cardType = (TextView) convertView.findViewById(R.id.card_row_name);
				holder.cardSecNo = (TextView) convertView.findViewById(R.id.card_row_secpass);
				holder.cardLastDig = (TextView) convertView.findViewById(R.id.card_row_number);
				
				holder.cardBackLayout = (RelativeLayout) convertView.findViewById(R.id.card_list_back);
				
				convertView.setTag(holder);
				
			}
			
			// With three cards, row 0 gets the top box, row 1 the middle box, and row 2 first the
			// middle box and then the bottom box. A single card gets the full box.
			if(arrayListCard.size()>1){
				
				if(position == 0){
					
					holder.cardBackLayout.setBackgroundResource(R.drawable.settingtopbox);
					
				}
				else{
					holder.cardBackLayout.setBackgroundResource(R.drawable.settingmidbox);
				}
				
				if(position == arrayListCard.size()-1){
					holder.cardBackLayout.setBackgroundResource(R.drawable.settingbotbox);
				}
				
			}else{
				holder.cardBackLayout.setBackgroundResource(R.drawable.settingfullbox);
			}
			
			View.OnClickListener openCardListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				
					CardDetails card_details = new CardDetails();
					
					Bundle args = new Bundle();
					args.putString("view_card","oldone");
					// Index 0 is the card id. Only the last four characters of card_number go to
					// CardDetails, e.g. 1234567812345678 gives 5678.
					args.putString("id", arrayListCard.get(position).get(0));
					
					String cardNo = arrayListCard.get(position).get(3);
					String lastDigit = cardNo.substring(cardNo.length()-4,cardNo.length());
					args.putString("last_digit", lastDigit);
					card_details.setArguments(args);
					
					((MyElaneMainFrag)getActivity()).navigateTo(card_details); 
				}
			};
			
			holder.cardBackLayout.setOnClickListener(openCardListener);
			holder.cardType.setOnClickListener(openCardListener);
			holder.cardSecNo.setOnClickListener(openCardListener);
			holder.cardLastDig.setOnClickListener(openCardListener);
			
			// Index 1, card_type, is used as the row label.
			holder.cardType.setText(arrayListCard.get(position).get(1));

			try{
				
				String cardNo = arrayListCard.get(position).get(3);
				
				// Splits the number into all but the last four characters and the last four, e.g.
				// 1234567812345678 gives 123456781234 and 5678. A number shorter than four
				// characters makes substring throw, which the catch absorbs.
				String seccardNo = cardNo.substring(0,cardNo.length()-4);
				String lastDigit = cardNo.substring(cardNo.length()-4,cardNo.length());
				
				holder.cardSecNo.setText(seccardNo);
				holder.cardLastDig.setText(lastDigit);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return convertView;
		}
	}

	@Override
	public void onCompleteHttpResponse(String response, String requestUrl) {
		
		// A null response changes nothing, leaving the visibility the layout already had.
		if(response!=null){
			
			try{
				
				JSONObject jObject = new JSONObject(response);
				String replyCode = jObject.getString("replyCode");
				
				
				if(replyCode.equalsIgnoreCase("success")){
					
					
					// A fresh list is built on each reply, so a repeated reply replaces the
					// earlier cards rather than appending to them.
					arrayListCard = new ArrayList<ArrayList<String>>();
					
					JSONArray cardArray = jObject.getJSONArray("CardDetail");
					
					for(int k=0;k<cardArray.length();k++){
						
						ArrayList<String> cardData = new ArrayList<String>();
						
						JSONObject object = cardArray.getJSONObject(k);
						
						// If any of the four keys is missing, getString throws JSONException. That
						// aborts the parse and falls through to the no-card layout, with no
						// adapter set.
						cardData.add(object.getString("id"));
						cardData.add(object.getString("card_type"));
						cardData.add(object.getString("card_name"));
						cardData.add(object.getString("card_number"));
						
						arrayListCard.add(cardData);
						
					}
					
					mTitleTxt.setText(getResources().getText(R.string.credit_card_title));
					// The adapter is created only after arrayListCard is filled, so getCount never
					// sees null.
					mCardList.setAdapter(new CardListAdapter(getActivity()));
					mCardList.setDivider(null);
					
					
					// An empty "CardDetail" array shows the no-card layout.
					mNoCardLayout.setVisibility(arrayListCard.isEmpty() ? View.VISIBLE : View.GONE);
					mCardList.setVisibility(arrayListCard.isEmpty() ? View.GONE : View.VISIBLE);
					
				}
				else{
					 
					// Any replyCode other than success, compared ignoring case, is treated as
					// having no cards.
					mNoCardLayout.setVisibility(View.VISIBLE);
					mCardList.setVisibility(View.GONE);
					
				}
				
			}catch(JSONException e){
				
				mNoCardLayout.setVisibility(View.VISIBLE);
				mCardList.setVisibility(View.GONE);
				e.printStackTrace();
			}
			
		}
		
	}

}
