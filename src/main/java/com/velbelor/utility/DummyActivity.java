package com.velbelor.utility;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by ImmortalService when the task is removed, only to bring the process back; it shows
 * nothing and finishes at once.
 */
public class DummyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
