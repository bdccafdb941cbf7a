/*
 * Shows a fixed confirmation layout and closes itself when the view with id ok_btn is passed to
 * click.
 */
package com.velbelor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ForgotSuccess extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_success);
	}

	public void click(View v)
	{
		if (v.getId() == R.id.ok_btn)
		{
			finish();
		}
	}
}
