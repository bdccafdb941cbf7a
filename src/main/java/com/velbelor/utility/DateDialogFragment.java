package com.velbelor.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.velbelor.CardDetails;
import com.velbelor.R;

import java.util.Calendar;

/**
 * The card expiry picker: a month (1-12) and a year (this year to ten years on, the range of
 * CardDetails' spinners). OK hands the choice to the listener as updateChangedDate(year, month,
 * 1), the month counted from 1 like CardDetails' mMonth.
 */
public class DateDialogFragment extends DialogFragment {

	private CardDetails.DateDialogFragmentListener mListener;
	private int mYear;
	private int mMonth;

	/**
	 * month counts from 1; a year or month outside the picker's range shows its nearest value.
	 */
	public static DateDialogFragment newInstance(CardDetails.DateDialogFragmentListener listener, int year, int month) {
		DateDialogFragment frag = new DateDialogFragment();
		frag.mListener = listener;
		frag.mYear = year;
		frag.mMonth = month;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);

		final NumberPicker monthPicker = new NumberPicker(getActivity());
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		monthPicker.setValue(Math.max(1, Math.min(12, mMonth)));

		final NumberPicker yearPicker = new NumberPicker(getActivity());
		yearPicker.setMinValue(thisYear);
		yearPicker.setMaxValue(thisYear + 10);
		yearPicker.setValue(Math.max(thisYear, Math.min(thisYear + 10, mYear)));

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(monthPicker);
		layout.addView(yearPicker);

		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.card_exp_hint3) + " / " + getString(R.string.card_exp_hint4))
				.setView(layout)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.updateChangedDate(yearPicker.getValue(), monthPicker.getValue(), 1);
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
