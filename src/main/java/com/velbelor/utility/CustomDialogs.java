package com.velbelor.utility;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.velbelor.R;

/**
 * Toasts and dialogs bound to one context. Dialogs need a live Activity; with any other context
 * (or a finishing Activity) only the toast is shown.
 */
public class CustomDialogs {

	private Context mContext;
	private ProgressDialog mProgressDialog;

	public CustomDialogs(Context context) {
		mContext = context;
	}

	private boolean canShowDialog() {
		return (mContext instanceof Activity) && !((Activity) mContext).isFinishing();
	}

	public void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	public void showProgressDialog() {
		if (!canShowDialog()) {
			return;
		}
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage(mContext.getString(R.string.loading_data));
			mProgressDialog.setCancelable(false);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * Safe to call when nothing is showing.
	 */
	public void hideProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			try {
				mProgressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				// the window is already gone with its Activity
			}
		}
	}

	/**
	 * Shows the "no network" alert at once.
	 */
	public void showNetUnavailableAlert() {
		if (canShowDialog()) {
			AndroidUtils.getNetUnvailableAlert(mContext).show();
		} else {
			showToast(mContext.getString(R.string.no_internet_connection));
		}
	}

	/**
	 * A one-button message dialog; a null onOk just closes it.
	 */
	public void showMessageDialog(String message, String title, DialogInterface.OnClickListener onOk) {
		if (!canShowDialog()) {
			showToast(message);
			return;
		}
		AndroidUtils.getDialog(mContext, title, message, mContext.getString(R.string.ok), null, onOk).show();
	}
}
