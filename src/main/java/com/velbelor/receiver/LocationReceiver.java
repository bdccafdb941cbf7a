/*
 * Handles a location broadcast by reading the float "nextHit" from the "myPrefs" preferences, and
 * a missing or non-positive value ends the call. Otherwise it starts OrderService when
 * OrderService reports that it is not running. While Config.active_count is above zero, it also
 * sends a "MyElane_needUpdateETA" broadcast.
 */
package com.velbelor.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.velbelor.Config;
import com.velbelor.locations.CurrentLocation;
import com.velbelor.service.OrderService;

@SuppressLint("WorldWriteableFiles")
public class LocationReceiver extends BroadcastReceiver 
{
	private static final String TAG = LocationReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("LocationReceiver", "Got Lat = "+Double.toString(CurrentLocation.latitude)+"; Lon = "+Double.toString(CurrentLocation.longitude));

	  SharedPreferences settings = context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

	  // With the 0F default, a key that was never written takes the same early return as a stored
	  // zero or negative value.
	  float nextHit = settings.getFloat("nextHit", 0F);
		if(nextHit <= 0F)
		{
			Log.d(TAG, "return");
			return;
		}
		
		if(!OrderService.isRunning())
		{
			context.startService(new Intent(context, OrderService.class));
		}
		
		if(Config.active_count > 0 )
		{
			Intent update = new Intent("MyElane_needUpdateETA");
			context.sendBroadcast(update);
		}
		
	}

}
