/*
 * Shows a fixed screen whose title is the check_out string and whose top-right button is hidden;
 * click closes the activity.
 */
package com.velbelor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class NoLinkedAccount extends Activity {

	private TextView mTitle;
	private ImageButton mCheckOut;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.no_linked);
        
        mTitle = (TextView) findViewById(R.id.title_text);
		mTitle.setText(R.string.check_out);

		mCheckOut = (ImageButton) findViewById(R.id.top_right_btn);
		// INVISIBLE hides the button but keeps its space in the layout.
		mCheckOut.setVisibility(View.INVISIBLE);
		
	}
	
	public void click(View v) {
		// Views other than ok_btn do nothing.
		if (v.getId() == R.id.ok_btn)
			finish();
	}
}
