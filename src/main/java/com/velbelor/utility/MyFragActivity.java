package com.velbelor.utility;

import android.os.Bundle;
import android.util.Log;

import com.velbelor.CheckOutScreen;
import com.velbelor.MyElaneMainFrag;
import com.velbelor.PaymentFrag;
import com.velbelor.TippingScreen;

/**
 * Opens the payment page (cards list, add a card) for a screen that has no card yet: checkout,
 * a saved order (both set CheckOutScreen.paymentFrag) or tipping (TippingScreen.paymentFrag).
 * The flags are cleared here; back from the payment page returns to that screen.
 */
public class MyFragActivity extends MyElaneMainFrag {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("MyFragActivity", "checkout=" + CheckOutScreen.paymentFrag + " tipping=" + TippingScreen.paymentFrag);
		if (savedInstanceState != null) {
			// the fragment manager restores the payment page itself
			return;
		}
		if (CheckOutScreen.paymentFrag || TippingScreen.paymentFrag) {
			CheckOutScreen.paymentFrag = false;
			TippingScreen.paymentFrag = false;
			navigateTo(new PaymentFrag());
		} else {
			finish();
		}
	}
}
