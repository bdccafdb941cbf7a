package com.velbelor.utility;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.velbelor.R;
import com.velbelor.RefineSearchNew;
import com.velbelor.locations.CurrentLocation;

import java.util.List;

/**
 * Static helpers shared by the screens: connectivity, the standard dialogs, e-mail check, the
 * search origin and whether the app is in the foreground.
 */
public class AndroidUtils {

	private static final String TAG = "AndroidUtils";

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Built but not shown; the caller calls show().
	 */
	public static AlertDialog getNetUnvailableAlert(Context context) {
		return getErrorDialog(context, context.getString(R.string.error),
				context.getString(R.string.no_internet_connection), context.getString(R.string.ok));
	}

	/**
	 * A one-button dialog that only closes itself. A null title leaves the dialog without one.
	 */
	public static AlertDialog getErrorDialog(Context context, String title, String msg, String okText) {
		return getDialog(context, title, msg, okText, null, null);
	}

	/**
	 * A dialog with a positive button and, when negativeText is not null, a negative button that
	 * closes it. A null positiveListener just closes the dialog.
	 */
	public static AlertDialog getDialog(Context context, String title, String msg, String positiveText,
			String negativeText, DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(positiveText, positiveListener != null ? positiveListener
				: new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		return builder.create();
	}

	public static void showSimpleDialog(Context context, String msg) {
		getErrorDialog(context, context.getString(R.string.app_name), msg, context.getString(R.string.ok)).show();
	}

	/**
	 * Showing dialog to enable GPS in setting: the positive button opens the location settings.
	 */
	public static void checkGPSonSetting(final Context context) {
		getDialog(context, context.getString(R.string.location_title), context.getString(R.string.gps_unavailable_msg2),
				context.getString(R.string.setting_title), context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).show();
	}

	public static boolean validEmail(String email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * Sets the origin of refined searches (RefineSearchNew.ref_lat/ref_long/ref_address) from the
	 * profile: the stored home location when "location_check" (use current location) is off and a
	 * home location is stored, otherwise the device position in CurrentLocation.
	 */
	public static void setLatLng(Context context) {
		SharedPreferences pref = context.getSharedPreferences("ElanePreference", Context.MODE_PRIVATE);
		String lat = pref.getString("lat", "");
		String lng = pref.getString("long", "");
		if (!pref.getBoolean("location_check", false) && !TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
			RefineSearchNew.ref_lat = lat;
			RefineSearchNew.ref_long = lng;
			RefineSearchNew.ref_address = pref.getString("address", " ");
		} else {
			RefineSearchNew.ref_lat = "" + CurrentLocation.latitude;
			RefineSearchNew.ref_long = "" + CurrentLocation.longitude;
		}
		Log.d(TAG, "setLatLng " + RefineSearchNew.ref_lat + "," + RefineSearchNew.ref_long);
	}

	/**
	 * True when this app's process is the one the user sees (importance FOREGROUND).
	 */
	public static boolean checkIfAppRunning(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.processName != null && info.processName.equals(context.getPackageName())) {
				return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
