/*
 * Turns push callbacks into server registration calls and local notifications. Registration and
 * unregistration are forwarded to ServerUtilities, and errors are only logged and shown through
 * displayMessage. A message, or a notice of deleted messages, first sets the static fields bundle,
 * not_message and key, and then calls generateNotification, which reads those fields instead of
 * taking parameters. generateNotification broadcasts to a running app, stops ImmortalService when
 * an order ends, chooses a notification id and launch extras from key, and posts the notification.
 */
package com.velbelor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.velbelor.db.DatabaseHelper;
import com.velbelor.push.ServerUtilities;
import com.velbelor.service.ImmortalService;
import com.velbelor.utility.AndroidUtils;
import com.velbelor.utility.MyElaneUtils;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	/**
	 * Notification body text: the "message" extra in onMessage, or the formatted deleted-messages
	 * text in onDeletedMessages.
	 */
	private static String not_message=null;
	/**
	 * Chooses the branch in generateNotification, which turns a null value into "" before
	 * comparing.
	 */
	private static String key = null;
	/**
	 * Extras of the last message, kept so generateNotification can read ORDER_ID from them.
	 */
	static Bundle bundle=null;
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		MyElaneUtils.displayMessage(getString(R.string.gcm_registered));
		// Sends the new registration id to the app's server.
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		MyElaneUtils.displayMessage(getString(R.string.gcm_unregistered));
		// The server is contacted only if GCMRegistrar records this device as registered there.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, registrationId);
		} else {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
			Log.i(TAG, "Received message");
			// This fixed resource text goes only to displayMessage; the notification body comes
			// from not_message.
			String message = getString(R.string.gcm_message);

			MyElaneUtils.displayMessage(message);

			// These statics outlive the call; onDeletedMessages sets key and text anew for its own
			// notice.
			bundle=intent.getExtras();
			not_message=bundle.getString("message");
			key =bundle.getString("KEY_NOTE");
				Log.e("KEY_NOTE", "" + key);
				Log.e("Bundle", "" + bundle.keySet());
			// generateNotification reads the three statics just assigned, so they must be set
			// before this call.
			generateNotification(context, message);
		}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		String message = getString(R.string.gcm_deleted, total);

		MyElaneUtils.displayMessage(message);
		// The notice carries no key of its own: the plain notification with this text.
		key = null;
		not_message = message;
		generateNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		MyElaneUtils.displayMessage(getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		MyElaneUtils.displayMessage(getString(R.string.gcm_recoverable_error,
				errorId));
		// The base class decides whether the operation is retried.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Issues a notification to inform the user that server has sent a message.
	 */
	private static void generateNotification(Context context, String message) {
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		int note_id = 0;
		// The app's own launch intent; most branches add extras to it, and the default branch
		// replaces it.
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String title = context.getString(R.string.app_name);
		
		
		
		// Check if APP is running !
		Log.e(TAG, "running : " + AndroidUtils.checkIfAppRunning(context));
		// The broadcast is sent before null is turned into "", so a missing key arrives as the
		// string "null".
		if (AndroidUtils.checkIfAppRunning(context)){
			Log.d(TAG, "App running sended broadcast");
			Intent in = new Intent("msgReceived");
			in.putExtra("OrderNotifKey", "" + key);
			context.sendBroadcast(in);
		}
		
		// A missing KEY_NOTE falls through to the default notification
		if (key == null) {
			key = "";
		}
		
		// Stop Service !
		if (key.trim().equalsIgnoreCase("ORDER_COMPLETE") || key.trim().equalsIgnoreCase("ORDER_DISCARDED")){
			Log.d(TAG, "stopping");
			Config.active_count = 0;
			if (ImmortalService.isService)
				context.stopService(new Intent(context, ImmortalService.class));
		}
				
		
					
		// Only this test trims key; the later tests compare the value as received.
		if(key.trim().equalsIgnoreCase("ADD_LINKED")){
			Notification notification = new Notification(icon, not_message, when);
			notificationIntent.putExtra("key", Config.NOTE_ADD_LINKED);
			Log.e("key :::", "" + key);
			note_id = Config.NOTE_ADD_LINKED;
		}else if(key.equalsIgnoreCase("APPROAVE_LINK")){
			Notification notification = new Notification(icon, not_message, when);
			notificationIntent.putExtra("key", Config.NOTE_ADD_LINKED);
			Log.e("key :::", "" + key);
			note_id = Config.NOTE_ADD_LINKED;
		}else if(key.equalsIgnoreCase("PAYMENT_DECLINE")){
			Notification notification = new Notification(icon, not_message, when);
			notificationIntent.putExtra("key", Config.NOTE_PAYMENT_DECLINE);
			note_id = Config.NOTE_PAYMENT_DECLINE;
			Log.e("key :::", "" + key);
		}else if(key.equalsIgnoreCase("CREDIT_CARD")){
			Notification notification = new Notification(icon, not_message, when);
			notificationIntent.putExtra("key", Config.NOTE_CREDIT_CARD);
			Log.e("key :::", "" + key);
			note_id = Config.NOTE_CREDIT_CARD;
		}else if(key.equalsIgnoreCase("ORDER_PENDING")){
			String order_id= "";
			Notification notification = new Notification(icon, not_message, when);
			try {
				order_id=bundle.getString("ORDER_ID");
			} catch (Exception c) {}
			notificationIntent.putExtra("key", Config.NOTE_OTHER);
			notificationIntent.putExtra("order_id", order_id);
			Log.e("GCMIntentService", "order_id :: "+order_id);
			Log.e("key :::", "" + key);
			
			// An order id gives each order its own notification: "57" gives id 57. A missing or
			// non-numeric ORDER_ID parses to 0 and falls back to the fixed NOTE_OTHER.
			int ordId = getOrderId(order_id);
			note_id =  (ordId == 0) ? Config.NOTE_OTHER: ordId ;
			Log.e("NOTE_ORDER2222", "" + note_id);
		}else if(key.equalsIgnoreCase("ORDER_NEW")){
			String order_id= "";
			Notification notification = new Notification(icon, not_message, when);
			try {
				order_id=bundle.getString("ORDER_ID");
			} catch (Exception c) {}
			notificationIntent.putExtra("key", Config.NOTE_OTHER);
			notificationIntent.putExtra("order_id", order_id);
			Log.e("GCMIntentService", "order_id :: "+order_id);
			Log.e("key :::", "" + key);
			// Same id rule as ORDER_PENDING: the numeric order id, or NOTE_OTHER.
			int ordId = getOrderId(order_id);
			note_id =  (ordId == 0) ? Config.NOTE_OTHER: ordId ;
			Log.e("NOTE_ORDER2222", "" + note_id);
		}else if(key.equalsIgnoreCase("ORDER_COMPLETE")){
			String order_id= "";
			Notification notification = new Notification(icon, not_message, when);
			try {
				order_id=bundle.getString("ORDER_ID");
			} catch (Exception c) {}
			// Completed orders fall back to NOTE_ORDER_COM when the order id is not numeric.
			notificationIntent.putExtra("key", Config.NOTE_ORDER_COM);
			notificationIntent.putExtra("order_id", order_id);
			Log.e("GCMIntentService", "order_id Order Comp:: "+order_id);
			Log.e("key :::", "" + key);
			
			int ordId = getOrderId(order_id);
			note_id =  (ordId == 0) ? Config.NOTE_ORDER_COM: ordId ;
			Log.e("NOTE_ORDER_COM3333", "" + note_id + "ORDER id :: "+ordId);
			// Deletes the order's local records; an unparsable ORDER_ID passes "0", because ordId
			// is then 0.
			deleteRecordOnly(String.valueOf(ordId), context);
		}else if(key.equalsIgnoreCase("ORDER_TIP")){
			Log.e("notficatio  type :::","ORDER_TIP");
			Notification notification = new Notification(icon, not_message, when);
			// No try block here, and the id is fixed, so each tip notification replaces the
			// previous one.
			String order_id=bundle.getString("ORDER_ID");
			notificationIntent.putExtra("key", Config.NOTE_ORDER_TIP);
			notificationIntent.putExtra("order_id", order_id);
			Log.e("GCMIntentService", "order_id Order Comp:: "+order_id);
			Log.e("key :::", "" + key);
			note_id = Config.NOTE_ORDER_TIP;
		}else if(key.equalsIgnoreCase("ORDER_DISCARDED")){
			String order_id= "";
			Notification notification = new Notification(icon, not_message, when);
			try {
				order_id=bundle.getString("ORDER_ID");
			} catch (Exception c) {}
			// Discarded orders open with the same key extra and fallback id as completed ones.
			notificationIntent.putExtra("key", Config.NOTE_ORDER_COM);
			notificationIntent.putExtra("order_id", order_id);
			Log.e("GCMIntentService", "order_id Order discarded :: "+order_id);
			Log.e("key :::", "" + key);
			
			// Each discarded order gets its own notification, as a completed one does.
			int ordId = getOrderId(order_id);
			note_id =  (ordId == 0) ? Config.NOTE_ORDER_COM: ordId ;
			deleteRecordOnly(String.valueOf(ordId), context);
		}else if(key.equalsIgnoreCase("ORDER_LINKED")){
			String order_id= "";
			Notification notification = new Notification(icon, not_message, when);
			try {
				order_id=bundle.getString("ORDER_ID");
			} catch (Exception c) {}
			notificationIntent.putExtra("key", Config.NOTE_ORDER_LINKED);
			notificationIntent.putExtra("order_id", order_id);
			Log.e("GCMIntentService", "order_id Order Linked:: "+order_id);
			Log.e("key ### :::", "" + key);
			int ordId = getOrderId(order_id);
			// Linked orders fall back to NOTE_ORDER_LINKED when no numeric id is given.
			note_id = (ordId == 0) ? Config.NOTE_ORDER_LINKED: ordId;
			Log.e("NOTE_ORDER_LINKED", "" + note_id);
		}else {
			Notification notification = new Notification(icon, not_message, when);
			// The splash screen opens with no extras, and note_id stays 0.
			notificationIntent = new Intent(context, MyElaneSplash.class);
		}
		
		// NEW_TASK is needed because the activity is started from outside an activity; CLEAR_TOP
		// removes activities above an existing instance of the target.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT: an existing PendingIntent with this request code takes the new extras.
		PendingIntent intent=PendingIntent.getActivity(context, note_id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		
		// setAutoCancel removes the notification when the user taps it.
		NotificationCompat.Builder builder =
				 new NotificationCompat.Builder(context)
			        .setSmallIcon(R.drawable.ic_launcher)
			        .setContentTitle(title)
			        .setContentText(not_message)
			        .setAutoCancel(true)
			        .setContentIntent(intent);
		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same id replaces the shown notification, so the id decides which
		// notices stack.
		notificationManager.notify(note_id, builder.build());
	}
	
	/**
	 * Any failure to parse gives 0: null, "", "12a" or a number beyond int range; "0" also gives
	 * 0, and callers treat 0 as no id.
	 */
	private static int getOrderId(String orderId){
		int ord =0;
		try{
			ord=Integer.parseInt(orderId);
		}catch(Exception e){}
		return ord;
	}
	/**
	 * Database errors are printed and ignored, so a failed delete still lets the notification be
	 * posted.
	 */
	private static void deleteRecordOnly(String id,Context ctx) {
		try{
			DatabaseHelper.getInstance(ctx).deleteRecordsByOrderId(id);			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
