/*
 * Builds the linked-accounts page. onCreateView finds the views and creates httpService, and
 * onActivityCreated and every click handler then use it, so they can only run after onCreateView.
 * onActivityCreated asks for the list, and the reply reaches onCompleteHttpResponse, which
 * rebuilds arrayListLink through addRows and calls showList to bind a fresh LinkListAdapter.
 * Approve, deny and delete replies toast the server's message and, on success, ask for the list
 * again, so the rows always come from the server and never from local edits.
 */
package com.velbelor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velbelor.httputils.HttpServiceElane;
import com.velbelor.interfaces.HttpResponseCallback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the link requests other users sent (approve or deny), the user's linked accounts (tap
 * to set a nickname, delete) and the requests the user sent, waiting for an answer (delete
 * withdraws one). The add button opens NewAccountFrag. Replies are told apart by URL;
 * each change reloads the list.
 */
public class LinkedAccountFrag extends Fragment implements HttpResponseCallback {

	private ImageButton mBackButton;
	private ImageButton addBtn;

	private TextView mNoDataTxt;
	private ListView mLinkList;

	/**
	 * This fragment is passed as the callback, so every reply comes back through
	 * onCompleteHttpResponse.
	 */
	HttpServiceElane httpService;

	/**
	 * Each inner list holds, by index: 0 id, 1 first_name, 2 last_name, 3 nickname, 4 email,
	 * 5 kind ("request" for a request to approve, "linked" for a linked account or a request
	 * sent), 6 status ("pending" until the other side answers). Requests come first.
	 */
	private ArrayList<ArrayList<String>> arrayListLink = new ArrayList<ArrayList<String>>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.linked_accounts, container, false);

		addBtn = (ImageButton) mView.findViewById(R.id.tbRightButton);
		addBtn.setVisibility(View.VISIBLE);
		addBtn.setImageResource(R.drawable.addicon);

		mNoDataTxt = (TextView) mView.findViewById(R.id.linked_nodata);
		mLinkList = (ListView) mView.findViewById(R.id.linked_list);

		mBackButton = (ImageButton) mView.findViewById(R.id.tbLeftButton);
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		httpService = new HttpServiceElane(getActivity());

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The click casts the host to MyElaneMainFrag, so this page must be hosted by that
		// activity; openNickname relies on the same cast.
		addBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MyElaneMainFrag) getActivity()).navigateTo(new NewAccountFrag());
			}
		});

		// Runs again each time this page comes back from NewAccountFrag or LinkedAccountEditFrag.
		httpService.getLinkAccounts(this);
	}

	/**
	 * Only indices 0 to 4 go to LinkedAccountEditFrag; the kind and status stay behind.
	 */
	private void openNickname(ArrayList<String> link) {
		LinkedAccountEditFrag editFrag = new LinkedAccountEditFrag();

		Bundle args = new Bundle();
		args.putString("id", link.get(0));
		args.putString("first_name", link.get(1));
		args.putString("last_name", link.get(2));
		args.putString("nickname", link.get(3));
		args.putString("email", link.get(4));
		editFrag.setArguments(args);

		((MyElaneMainFrag) getActivity()).navigateTo(editFrag);
	}

	/**
	 * Nothing is sent unless Yes is tapped; the negative button has no listener and only closes
	 * the dialog.
	 */
	private void confirmDelete(final String id) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(getResources().getString(R.string.warning));
		dialog.setMessage("Remove this linked account?");
		dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				httpService.deleteLinkRequest(id, LinkedAccountFrag.this);
			}
		});
		dialog.setNegativeButton(getResources().getString(R.string.no), null);
		dialog.show();
	}

	/**
	 * Kept in each row view's tag so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView name, email, status;
		Button approve, deny, delete;
	}

	private class LinkListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public LinkListAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return arrayListLink.size();
		}

		@Override
		public Object getItem(int pos) {
			return arrayListLink.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// A recycled view without a tag is treated as new and inflated again.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(R.layout.linked_account_row, parent, false);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.linked_row_name);
				holder.email = (TextView) convertView.findViewById(R.id.linked_row_email);
				holder.status = (TextView) convertView.findViewById(R.id.linked_row_status);
				holder.approve = (Button) convertView.findViewById(R.id.linked_row_approve);
				holder.deny = (Button) convertView.findViewById(R.id.linked_row_deny);
				holder.delete = (Button) convertView.findViewById(R.id.linked_row_delete);

				convertView.setTag(holder);
			}

			// Made final so the listeners below capture this row's values. The listeners are set
			// again on every bind, since a recycled view would otherwise act on the id of the row
			// it last showed.
			final ArrayList<String> link = arrayListLink.get(position);
			final String id = link.get(0);
			boolean isRequest = link.get(5).equals("request");

			// The nickname, when set, stands in for the name.
			String name = link.get(1) + " " + link.get(2);
			// Example: first_name "Ana", empty last_name and nickname "Mum" give "Mum (Ana)". With
			// no nickname the result is "Ana", because trim drops the space the empty part leaves.
			holder.name.setText(link.get(3).length() > 0 ? link.get(3) + " (" + name.trim() + ")" : name.trim());
			holder.email.setText(link.get(4));

			if (isRequest) {
				holder.status.setText("Wants to link accounts with you");
			} else if (link.get(6).equalsIgnoreCase("pending")) {
				holder.status.setText("Waiting for approval");
			} else {
				holder.status.setText("Linked");
			}

			// Each visibility is set in both cases because a recycled row keeps whatever the
			// previous binding left.
			holder.approve.setVisibility(isRequest ? View.VISIBLE : View.GONE);
			holder.deny.setVisibility(isRequest ? View.VISIBLE : View.GONE);
			holder.delete.setVisibility(isRequest ? View.GONE : View.VISIBLE);

			holder.approve.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					httpService.approaveLinkRequest(id, LinkedAccountFrag.this);
				}
			});

			holder.deny.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					httpService.denyLinkRequest(id, LinkedAccountFrag.this);
				}
			});

			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmDelete(id);
				}
			});

			// Only an account already linked takes a nickname.
			if (isRequest || link.get(6).equalsIgnoreCase("pending")) {
				// Cleared rather than left alone, since the view may still carry the click of a
				// linked row it showed before.
				convertView.setOnClickListener(null);
			} else {
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openNickname(link);
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Appends one row per object and stores kind at index 5; a null array (key absent from the
	 * reply) adds nothing. Missing optional fields become empty strings, but a missing id throws
	 * and ends the whole parse.
	 */
	private void addRows(JSONArray array, String kind) throws JSONException {
		if (array == null) {
			return;
		}
		for (int k = 0; k < array.length(); k++) {
			JSONObject object = array.getJSONObject(k);

			ArrayList<String> linkData = new ArrayList<String>();
			linkData.add(object.getString("id"));
			linkData.add(object.optString("first_name"));
			linkData.add(object.optString("last_name"));
			linkData.add(object.optString("nickname"));
			linkData.add(object.optString("email"));
			linkData.add(kind);
			linkData.add(object.optString("status"));

			arrayListLink.add(linkData);
		}
	}

	/**
	 * Builds a new adapter over arrayListLink on each call. The no-data text and the list are
	 * shown in turn, so an empty list shows only the text.
	 */
	private void showList() {
		mLinkList.setAdapter(new LinkListAdapter(getActivity()));
		mNoDataTxt.setVisibility(arrayListLink.size() > 0 ? View.GONE : View.VISIBLE);
		mLinkList.setVisibility(arrayListLink.size() > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCompleteHttpResponse(String response, String requestUrl) {

		// Replies that arrive after the page has closed are dropped.
		if (response == null || !isAdded()) {
			return;
		}

		try {
			JSONObject jObject = new JSONObject(response);
			// A reply without replyCode throws here and is only logged, so the page keeps what it
			// already showed.
			String replyCode = jObject.getString("replyCode");

			// Replies are matched by a substring of the request URL, so each branch covers one
			// endpoint.
			if (requestUrl.contains("users/linkAccounts")) {

				// The list is emptied before the reply code is checked, so a failed reply leaves
				// the page showing the no-data text.
				arrayListLink = new ArrayList<ArrayList<String>>();
				if (replyCode.equalsIgnoreCase("success")) {
					addRows(jObject.optJSONArray("link_requests"), "request");
					addRows(jObject.optJSONArray("linked_accounts"), "linked");
					// Requests this user sent stay "pending" until the other side answers.
					addRows(jObject.optJSONArray("sent_requests"), "linked");
				}
				showList();

			} else if (requestUrl.contains("users/approaveLinkRequest")
					|| requestUrl.contains("users/denyLinkRequest")
					|| requestUrl.contains("users/deleteLinkRequest")) {

				// The toast shows replyMsg whether the action worked or not; an absent message
				// gives an empty toast.
				Toast.makeText(getActivity(), jObject.optString("replyMsg"), Toast.LENGTH_SHORT).show();

				if (replyCode.equalsIgnoreCase("success")) {
					// Only a success reloads, which sends the reply back through the first branch
					// to redraw the list.
					httpService.getLinkAccounts(this);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
