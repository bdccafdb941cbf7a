package com.velbelor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

/**
 * The legal page of Settings, shown in SettingFrag's R.id.linear1. Its terms row opens
 * TermCondition; back pops this page off SettingFrag's child back stack.
 */
public class LegalFrag extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mView = inflater.inflate(R.layout.legal, container, false);

		ImageButton mBackButton = (ImageButton) mView.findViewById(R.id.tbLeftButton);
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		RelativeLayout mTermsRelative = (RelativeLayout) mView.findViewById(R.id.legal_terms_layout);
		mTermsRelative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TermCondition.class));
			}
		});

		return mView;
	}
}
