/*
 * Shows a tipping screen that loads the user's saved payment cards, lets the user pick one, and
 * sends a tip for the order named by the "order_id" extra. onCreate wires the views and asks
 * HttpServiceElane for the card list. The reply reaches onCompleteHttpResponse, which fills mData
 * with one four-string row per card and attaches PaymentListAdapter. A tap moves the "1" flag to
 * the tapped row, and the pay button sends the flagged card's id and the typed amount through
 * payTip; alertPayTipReply shows the result. mData is shared by the click handler, the adapter and
 * the pay path.
 */
package com.velbelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.utility.AndroidUtils;
import com.velbelor.utility.MyFragActivity;
import com.velbelor.utility.UtilityList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both requests pass this activity as the callback, so their replies arrive in
 * onCompleteHttpResponse, which tells them apart by URL.
 */
public class TippingScreen extends Activity implements HttpResponseCallback {
	ProgressDialog dialog;

	private ScrollView mScroll;
	private ListView mList_payment;
	private EditText mPayEdit;

	/**
	 * Filled from column 0 of the flagged row by selectPaymentCard; it keeps its earlier value
	 * when no row is flagged.
	 */
	private String mPaymentAccountId = "";
	/**
	 * Each row holds card id, card_type, card_number and a selection flag "1" or "0", at indexes 0
	 * to 3; the list stays null until the card list reply arrives.
	 */
	private ArrayList<ArrayList<String>> mData = null;

	HttpServiceElane httpService;
	/**
	 * Set to true when the placeholder row opens MyFragActivity; being public and static, it
	 * outlives this instance.
	 */
	public static boolean paymentFrag = false;
	private String order_id = "";
	/**
	 * Index of the last tapped card row, with -1 meaning none; it is static and so is shared
	 * across instances.
	 */
	static int pay_check;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tipping);
		// The launching Intent must carry extras, because getExtras() is dereferenced directly.
		order_id = getIntent().getExtras().getString("order_id");

		TextView tx = (TextView) findViewById(R.id.title_text);
		tx.setText(R.string.tipping);

		ImageButton topRightBtn = (ImageButton) findViewById(R.id.top_right_btn);
		topRightBtn.setVisibility(View.INVISIBLE);

		ImageButton mBack = (ImageButton) findViewById(R.id.top_back_btn);
		mBack.setBackgroundResource(R.drawable.back_btn);
		mBack.setVisibility(View.VISIBLE);

		mPayEdit = (EditText) findViewById(R.id.tip_edit_text);

		// Reset here because the static field would otherwise keep the index from an earlier
		// screen.
		pay_check = -1;
		// Payment List setup
		mList_payment = (ListView) findViewById(R.id.payment_list_items);
		// Dividers are removed because each row draws its own top, middle or bottom box
		// background.
		mList_payment.setDivider(null);
		mScroll = (ScrollView) findViewById(R.id.scroll);

		mList_payment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// When cards exist, a tap selects that card; otherwise the only row is the "select
				// payment option" placeholder, which sends the user to MyFragActivity to add one.
				if (mData != null & mData.size() > 0) {
					selectList(pos);
					pay_check = pos;
					Log.e("", "" + pay_check);
				} else{
					paymentFrag = true;
					Log.v("CheckOutScreen", "1::" + CheckOutScreen.paymentFrag);
					Intent i = new Intent(TippingScreen.this,
							MyFragActivity.class);
					startActivity(i);
				}

			}
		});

		httpService = new HttpServiceElane(this);

		// The adapter is attached only when this reply arrives, so the list shows no rows until
		// then.
		httpService.getCardList(this);
	}

	/**
	 * Dispatches by view id: back finishes the screen, pay starts payTip, and any other id is
	 * ignored.
	 */
	public void click(View v) {
		if (v.getId() == R.id.top_back_btn)
			finish();
		else if (v.getId() == R.id.pay_btn)
			payTip();

	}



	/**
	 * Sets the flag to "1" at the given position and "0" everywhere else, so at most one row stays
	 * flagged. For example, tapping position 1 of three cards gives 0, 1, 0; the adapter is then
	 * told to redraw the check icons.
	 */
	private void selectList(int position) {
		for (int i = 0; i < mData.size(); i++) {
			if (i == position)
				mData.get(i).set(3, "1");
			else
				mData.get(i).set(3, "0");

		}
		((PaymentListAdapter) mList_payment.getAdapter()).notifyDataSetChanged();

	}

	/**
	 * Function to locate the chosen payment option.
	 */
	private void selectPaymentCard() {

		// The loop does not stop at the first match, so if several rows carry "1" (for instance,
		// several server defaults before any tap), the last one wins.
		for (int i = 0; i < mData.size(); i++) {
			if (mData.get(i).get(3).equalsIgnoreCase("1"))
				mPaymentAccountId = mData.get(i).get(0);

		}
	}

	/**
	 * Reads mData straight from the enclosing activity, so changes to that list show after
	 * notifyDataSetChanged.
	 */
	class PaymentListAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public PaymentListAdapter(final Context context) {
			this.inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			// With no cards, one row is still reported so that the placeholder can be drawn.
			return mData.size() > 0 ? mData.size() : 1;
		}

		@Override
		public Object getItem(final int position) {
			return null;
		}

		@Override
		public long getItemId(final int position) {
			return 0;
		}

		@Override
		public View getView(final int pos, View v, final ViewGroup parent) {
			if (mData.size() <= 0) {
				v = inflater.inflate(R.layout.custom_item_list, null);
				TextView tx = (TextView) v.findViewById(R.id.title_text);
				tx.setText(getResources().getString(
						R.string.select_payment_option));
			} else {

				// The holder caches the row's child views in the view tag, so recycled rows skip
				// the findViewById lookups.
				CheckOutScreen.ViewHolder holder;
				if (v == null) {
					holder = new CheckOutScreen.ViewHolder();
					v = inflater.inflate(R.layout.item_sub_cat_row, null);
					holder.text = (TextView) v.findViewById(R.id.item_sub_name);
					holder.amount = (TextView) v
							.findViewById(R.id.item_sub_price);
					holder.back = (RelativeLayout) v.findViewById(R.id.back);
					holder.cardEnc = (TextView) v
							.findViewById(R.id.card_encrypted);
					holder.check = (ImageView) v.findViewById(R.id.row_check);
					holder.linearSelect = (LinearLayout) v
							.findViewById(R.id.select);
					v.setTag(holder);

				} else {
					holder = (CheckOutScreen.ViewHolder) v.getTag();
				}

				holder.text.setText(mData.get(pos).get(1));
				String num = mData.get(pos).get(2);
				holder.cardEnc.setVisibility(View.VISIBLE);
				// Splits the card number into its last four characters and the rest; for example,
				// "XXXXXXXXXXXX1234" shows "1234" and "XXXXXXXXXXXX". This relies on card_number
				// having at least four characters.
				holder.amount
						.setText(num.substring(num.length() - 4, num.length()));
				holder.cardEnc.setText(num.substring(0, num.length() - 4));

				// The flag is parsed as an int: 0 hides the check mark and any other value shows
				// it.
				if (Integer.parseInt(mData.get(pos).get(3)) == 0)
					holder.check.setVisibility(View.INVISIBLE);
				else
					holder.check.setVisibility(View.VISIBLE);

				// The background follows the row's place in the list: a single card gets the full
				// box, and two cards get top and bottom. With more cards, the first gets top, the
				// last bottom and the rest middle; four cards give top, mid, mid, bot.
				if (mData.size() == 1)
					holder.back.setBackgroundResource(R.drawable.settingfullbox);
				else if (mData.size() == 2) {
					if (pos == 0)
						holder.back
								.setBackgroundResource(R.drawable.settingtopbox);
					else if (pos == 1)
						holder.back
								.setBackgroundResource(R.drawable.settingbotbox);
				} else {
					if (pos == 0)
						holder.back
								.setBackgroundResource(R.drawable.settingtopbox);
					else if (pos == mData.size() - 1)
						holder.back
								.setBackgroundResource(R.drawable.settingbotbox);
					else
						holder.back
								.setBackgroundResource(R.drawable.settingmidbox);

				}

			}

			return v;
		}

	}

	/**
	 * Function to send tip for payment. Calls httpService.payTip() for making payment.
	 */
	private void payTip() {
		// The card id is refreshed from the current flags before anything is sent.
		selectPaymentCard();
		if (mPaymentAccountId!=null && !mPaymentAccountId.equals("")) {
			// The amount is sent as the trimmed text and is not checked for being a number here.
			if (mPayEdit.getText().toString().trim().equals(""))
				// Only OK: the user stays here to enter an amount.
				AndroidUtils.getErrorDialog(this, getString(R.string.error),
						getString(R.string.tip_error), getString(R.string.ok)).show();
			else
				httpService.payTip(mPaymentAccountId, mPayEdit.getText()
								.toString().trim(), order_id, this);

		} else {
			// No flagged card was found, so the user is told to add a payment method.
			AlertDialog errorDialog = AndroidUtils.getErrorDialog(this, null,
					getString(R.string.payment_add_error),
					getString(R.string.ok));
			errorDialog.show();
		}
	}

	/**
	 * The dialog cannot be cancelled. Its OK button always leaves for MainActivity with
	 * FLAG_ACTIVITY_CLEAR_TOP, after the pay reply's message.
	 */
	public void alertPayTipReply(String title, String msg) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(title);
		dialog.setMessage(msg);
		dialog.setCancelable(false);

		dialog.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent intent = new Intent(TippingScreen.this,
								MainActivity.class);
						// CLEAR_TOP, when MainActivity is already in the task, removes the
						// activities above it, including this screen.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				});

		dialog.show();
	}

	@Override
	public void onCompleteHttpResponse(String response, String requestUrl) {
		if (response != null) {
			// The two URL checks are independent ifs; a URL matching neither is ignored.
			if (requestUrl.contains("users/cardList")) {
				try {

					// A fresh list replaces the old one before parsing, so a repeated reply never
					// appends duplicate rows.
					mData = new ArrayList<ArrayList<String>>();
					JSONObject jResObj = new JSONObject(response);
					String replyCode = jResObj.getString("replyCode");
					// A missing "CardDetail" key throws JSONException, which is caught below, and
					// no adapter is attached.
					JSONArray jArray = jResObj.getJSONArray("CardDetail");
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jObj = jArray.getJSONObject(i);
						ArrayList<String> item = new ArrayList<String>();
						item.add(jObj.getString("id"));
						item.add(jObj.getString("card_type"));
						item.add(jObj.getString("card_number"));
						// The server's default marker becomes the initial flag, so a default card
						// can be paid with without any tap.
						item.add(jObj.getString("set_default_card"));
						mData.add(item);
					}

					// Rows are parsed whatever the reply code, but they are shown only on
					// "success".
					if (replyCode != null && (replyCode.equalsIgnoreCase("success"))) {
						mScroll.setVisibility(View.VISIBLE);
						mList_payment
								.setAdapter(new PaymentListAdapter(
										getApplicationContext()));
						// The list sits inside a ScrollView, so its height is set from its
						// children to show every row.
						UtilityList.setListViewHeightBasedOnChildren(mList_payment);


					}
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}
			// Both outcomes show replyMsg in the leaving dialog, with only the title differing; a
			// missing replyMsg throws JSONException and no dialog is shown.
			if (requestUrl.contains("order/payTip")) {

				try {

					JSONObject jObj = new JSONObject(response);
					String replyCode = jObj.getString("replyCode");
					String replyMsg = jObj.getString("replyMsg");
					if (replyCode.equalsIgnoreCase("success"))
						alertPayTipReply(getResources().getString(R.string.success),
								replyMsg);
					else
						alertPayTipReply(getResources().getString(R.string.error),
								replyMsg);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
