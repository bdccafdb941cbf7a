/*
 * Shows the stored first name, last name and email read from the "ElanePreference" shared
 * preferences, and opens AccountEditFrag for editing inside its own child fragment manager. The
 * edit button passes the currently displayed values as arguments, replaces R.id.linear1 with the
 * editor and adds the transaction to the child back stack. setAccountDetails is the only reader of
 * the preferences. It runs in onViewCreated, in onActivityCreated and on every child back-stack
 * change, so values saved by the editor show up once it pops.
 */
package com.velbelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

public class AccountFrag extends Fragment {
    private View mView;
    private SharedPreferences mPreferenceSetting;
    private TextView mFirstName,mLastName,mEmail;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("AccountFrag", "onResume()");
        setAccountDetails();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.accounts, container, false);
        ((TextView)mView.findViewById(R.id.titleText)).setText(R.string.account_title);
        mFirstName = (TextView) mView.findViewById(R.id.accounts_fName);
        mLastName= (TextView) mView.findViewById(R.id.accounts_lName);
        mEmail=(TextView) mView.findViewById(R.id.accounts_mail);


        //edit
        ImageButton editBtn = (ImageButton) mView.findViewById(R.id.tbRightButton);
        editBtn.setVisibility(View.VISIBLE);
        editBtn.setImageResource(R.mipmap.edit);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new editor instance is created on each click.
                AccountEditFrag acctEditFrag = new AccountEditFrag();

                Bundle args = new Bundle();
                // The editor is seeded from the text on screen, not from the preferences directly.
                args.putString("first_name",mFirstName.getText().toString());
                args.putString("last_name", mLastName.getText().toString());
                // "zip" is always passed as empty.
                args.putString("zip", "");
                args.putString("email", mEmail.getText().toString());
                acctEditFrag.setArguments(args);

                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // The back-stack entry lets a pop, from the editor's save or back button, return
                // to this screen and fire the listener below.
                transaction.addToBackStack(null);
                transaction.replace(R.id.linear1, acctEditFrag).commit();
            }
        });
        // This fragment stays while the edit screen is open, so it shows the saved values again
        // when that screen pops back.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The listener fires both when the editor is pushed and when it is popped, so the
                // details are also reread as the editor opens.
                setAccountDetails();
            }
        });


        //back
        ImageButton backBtn = (ImageButton) mView.findViewById(R.id.tbLeftButton);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This pops the parent manager's stack, leaving this account screen, not the child
                // editor stack.
                getFragmentManager().popBackStack();
            }
        });


        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This reads the preferences again after onViewCreated already did.
        setAccountDetails();
    }

    private void setAccountDetails() {
        // getActivity() must be non-null, which holds for the lifecycle callbacks that call this.
        mPreferenceSetting = getActivity().getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);

        // Missing keys fall back to "", leaving empty fields. If the preferences object is null,
        // only an error is logged and the fields keep their current text.
        if (mPreferenceSetting != null) {
            mFirstName.setText(mPreferenceSetting.getString("firstname", ""));
            mLastName.setText(mPreferenceSetting.getString("lastname", ""));
            mEmail.setText(mPreferenceSetting.getString("email", ""));
        } else {
            Log.e("setAccountDetails", "NULL");
        }
    }


}
