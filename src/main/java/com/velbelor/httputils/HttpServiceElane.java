/*
 * Builds the request URL and parameter map for each endpoint of the remote ordering service, then
 * hands them to the inherited httpGet and httpPost helpers along with the caller's
 * HttpResponseCallback. Most methods pass their path through getBaseUrl, which adds the session id
 * from App and the device type from Config. A few methods skip that suffix, and a few add further
 * path segments after it. The device id is kept in a static field and added as "udid" to the
 * signup and Facebook login maps. The location-based calls read coordinates from static fields of
 * CurrentLocation or RefineSearchNew at call time, so those fields must be filled before the call.
 */
package com.velbelor.httputils;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.velbelor.App;
import com.velbelor.Config;
import com.velbelor.RefineSearchNew;
import com.velbelor.interfaces.HttpResponseCallback;
import com.velbelor.locations.CurrentLocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class HttpServiceElane extends HttpUtils
{
	/**
	 * Read once, when the class is initialised, from the system property "velbelor.base_url", with
	 * the built-in default as fallback. Each endpoint path is appended directly, so the value must
	 * end with a slash, as the default does.
	 */
	public static final String BASE_URL = System.getProperty("velbelor.base_url", "https://www.ordering-service.example/api_v2/");
	/**
	 * Static, so every instance shares it. Each constructor overwrites it with the same
	 * Settings.Secure.ANDROID_ID value.
	 */
	private static String android_id;
	
	public HttpServiceElane(Context mContext) 
	{
		super(mContext);
		android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public void consumerSignup(HashMap<String, String> httpParams, HttpResponseCallback callback)
	{
		// Writes "udid" into the caller's own map, so the caller sees that entry afterwards. The
		// URL gets no sid/agent suffix.
		httpParams.put("udid", android_id);
		httpPost(BASE_URL + "consumers/register", httpParams, true, callback, true, true);
	}
	
	public void checkFBUserExists(String facebook_id, HttpResponseCallback callback)
	{
		// The Facebook id is appended after the suffix, unencoded. For example, id "123" gives
		// BASE_URL + "consumers/fbcheck/sid:S/agent:A/123".
		httpGet(getBaseUrl(BASE_URL + "consumers/fbcheck") + "/" + facebook_id, false, callback, true);
	}
	
	public void fbLogin(HashMap<String, String> httpParams, boolean showProgress, HttpResponseCallback callback)
	{
		// Mutates the caller's map with "udid", as signup does. Here the URL carries the sid/agent
		// suffix, and the caller's showProgress flag is passed through.
		httpParams.put("udid", android_id);
		httpPost(getBaseUrl(BASE_URL + "consumers/fbLogin"), httpParams, true, callback, showProgress);
	}
	
	public void fbRegister(HashMap<String, String> httpParams, HttpResponseCallback callback)
	{
		httpParams.put("udid", android_id);
		// Same endpoint as fbLogin, but the URL has no sid/agent suffix and the call uses the
		// five-argument httpPost form.
		httpPost(BASE_URL + "consumers/fbLogin", httpParams, true, callback, true);
	}
	
	public void loginConsumer(String mUserName, String mPassword, boolean showProgress, HttpResponseCallback callback)
	{
		// Uri.encode percent-escapes reserved characters such as "/" and spaces, so each
		// credential stays a single path segment. Both segments follow the sid/agent suffix, not
		// the endpoint name.
		httpGet(getBaseUrl(BASE_URL + "consumers/login") + "/" + Uri.encode(mUserName) + "/" + Uri.encode(mPassword), false, callback, showProgress);		
	}
	
	public void forgotPassword(String emailAddress, HttpResponseCallback callback)
	{
		// The email is encoded in the same way and placed after the suffix.
		httpGet(getBaseUrl(BASE_URL + "consumers/forgetPassword") + "/" + Uri.encode(emailAddress), false, callback, true);
	}
	
	public void logoutConsumer(HttpResponseCallback callback)
	{
		httpGet(getBaseUrl(BASE_URL + "consumers/logout"), true, callback, true, true);
	}
	
	public void getPreferenceSetting(boolean showProgress, HttpResponseCallback callback)
	{
		httpGet(getBaseUrl(BASE_URL + "consumers/getPreference"), true, callback, showProgress, true);
	}
	
	public void updatePreferenceSettings(HashMap<String, String> httpParams, HttpResponseCallback callback)
	{
		httpPost(getBaseUrl(BASE_URL + "consumers/updatePreference"), httpParams, true, callback, true, true);
	}
	
	public void getUserFavorites(HttpResponseCallback callback)
	{
		httpGet(getBaseUrl(BASE_URL + "users/favorite"), true, callback, false, true);
	}
	
	public void getNearbyMerchants(HttpResponseCallback callback, String radius)
	{
		// Coordinates are read from CurrentLocation when the call is made and joined in their
		// string form. Only the radius goes into the POST body.
		String url = BASE_URL + "merchants/nearyou/" +
				 	 CurrentLocation.latitude +
				 	 "/" +
				 	 CurrentLocation.longitude;
		
		HashMap<String, String> inputParams = new HashMap<String, String>();
		inputParams.put("radius", radius);
		
		httpPost(getBaseUrl(url), inputParams, true, callback, false, true);
	}
	
	public void getNearbyMerchants_Refine(HttpResponseCallback callback)
	{
		// Every search input comes from RefineSearchNew's static fields, so they must be set
		// before this call. Latitude and longitude appear twice: as path segments, and again as
		// the body fields "lat" and "long".
		String url = BASE_URL + "merchants/nearyou/" +
				 	 RefineSearchNew.ref_lat +
				 	 "/" +
				 	 RefineSearchNew.ref_long;
		
		HashMap<String, String> inputParams = new HashMap<String, String>();
		inputParams.put("keyword", RefineSearchNew.ref_keyword);
		inputParams.put("categories", RefineSearchNew.ref_data);
		inputParams.put("radius", RefineSearchNew.ref_radius);
		inputParams.put("lat", RefineSearchNew.ref_lat);
		inputParams.put("long", RefineSearchNew.ref_long);
		
		httpPost(getBaseUrl(url), inputParams, true, callback, true, true);
	}
	
	public void getSavedOrders(HttpResponseCallback callback)
	{
		// The saved, active and recent order lists below use the same GET pattern and differ only
		// in path. The active list also embeds the current coordinates.
		httpGet(getBaseUrl(BASE_URL + "order/saved"), true, callback, false, true);
	}
	
	public void getActiveOrders(HttpResponseCallback callback)
	{
		httpGet(getBaseUrl(BASE_URL + "order/active/" + CurrentLocation.latitude + "/" + CurrentLocation.longitude), true, callback, false, true);
	}
	
	public void getMerchantDetails(String merchant_id, String merchant_lat, String merchant_lon, String location_id, HttpResponseCallback callback)
	{
		// Four positional segments (merchant id, latitude, longitude, location id) come before the
		// suffix, so their order must not change.
		httpGet(getBaseUrl(BASE_URL + "merchants/details/" + merchant_id + "/" + merchant_lat + "/" + merchant_lon + "/" + location_id), true, callback, true, true);
	}
	
	public void getRecentOrders(HttpResponseCallback callback)
	{
		httpGet(getBaseUrl(BASE_URL + "order/recent"), true, callback, false, true);
	}
	
	public void addMerchantToFavorite(String merchantID, HttpResponseCallback callback)
	{
		HashMap<String, String> inputParams = new HashMap<String, String>();
		// The merchant id travels in the path, so the posted map is deliberately empty. Removal
		// below follows the same shape.
		httpPost(getBaseUrl(BASE_URL + "merchants/add_favorite/" + merchantID), inputParams, true, callback, true, true);
	}
	
	public void removeMerchantToFavorite(String merchantID, HttpResponseCallback callback)
	{
		HashMap<String, String> inputParams = new HashMap<String, String>();
		httpPost(getBaseUrl(BASE_URL + "merchants/remove_favorite/" + merchantID), inputParams, true, callback, true, true);
	}
	
	public void getListOfItems(String merchantId, String location_id, String mSelectedSection, String mCatId, String orderTypeVar, HttpResponseCallback callback)
	{
		// Five positional segments, joined unencoded. A null argument would appear as the text
		// "null" in the path.
		httpGet(getBaseUrl(BASE_URL + "items/showlist/" + merchantId + "/" + location_id + "/" + mSelectedSection + "/" + mCatId + "/" + orderTypeVar), true, callback, true, true);
	}
	
	public void getItemDetail(String merchantId, String location_id, String mItemId, HttpResponseCallback callback)
	{
		httpGet(getBaseUrl(BASE_URL + "items/detail/" + merchantId + "/" + location_id + "/" + mItemId), true, callback, true, true);
	}
	
	public void checkOrderPauseState(String orderID, boolean isShowProgress, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "order/isPause/" + orderID), true, callback, isShowProgress, true);
	}
	
	public void getOrderCoordinates(HttpResponseCallback callback, boolean isShowProgress) 
	{
		httpGet(getBaseUrl(BASE_URL + "order/ordersCoordinate"), true, callback, isShowProgress, true);
	}
	
	public void listOfOrders(String json_hit, String lat, String lng, HttpResponseCallback callback, boolean isShowProgress) 
	{
		HashMap<String, String> inputParams = new HashMap<String, String>();
		// The JSON string is sent as the single form field "json_data", while the coordinates go
		// in the path.
		inputParams.put("json_data", json_hit);
		
		httpPost(getBaseUrl(BASE_URL + "order/listorder/" + lat + "/" + lng), inputParams, true, callback, isShowProgress, true);
	}
	
	public void pauseResumeAPICall(int isPause, String order_id, HttpResponseCallback callback) 
	{
		// The flag sent is the inverse of isPause: 1 sends "/0", and any other value (0, 2, -1)
		// sends "/1". For example, order "42" with isPause 1 requests BASE_URL +
		// "order/pauseResume/42/0/sid:S/agent:A".
		if(isPause == 1)
		{
			httpGet(getBaseUrl(BASE_URL + "order/pauseResume/"+ order_id +"/0"), true, callback, true, true);
		}
		else
		{
			httpGet(getBaseUrl(BASE_URL + "order/pauseResume/"+ order_id +"/1"), true, callback, true, true);
		}
	}
	
	public void cancelOrderAPICall(String order_id, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "order/cancel/"+ order_id), true, callback, true, true);
	}
	
	public void getOrderDetail(String order_id, HttpResponseCallback callback, boolean showProgress) 
	{
		httpGet(getBaseUrl(BASE_URL + "order/detail/"+ order_id), true, callback, showProgress, true);
	}
	
	public void markOrderFavorite(String order_id, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "users/doFavourite/"+ order_id), true, callback, true, true);
	}
	
	public void removeOrderFromFavorite(String order_id, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "users/deleteFavouriteOrder/"+ order_id), true, callback, true, true);
	}
	
	public void getOrderCart(String order_id, HttpResponseCallback callback) 
	{
		// Fetches the order's cart data from the "order/editNotes" endpoint.
		httpGet(getBaseUrl(BASE_URL + "order/editNotes/"+ order_id), true, callback, true, true);
	}
	
	// Appends the session id and the device agent to the request URL.
	private String getBaseUrl(String url)
	{
		// The sid and device type are read on every call, so a request built after login carries
		// the current sid. A null sid is concatenated as the text "null". For example,
		// "order/recent" with sid S and type A becomes "order/recent/sid:S/agent:A".
		return url + "/sid:"+App.getSID() + "/agent:" + Config.deviceType;
	}
	
	public void getOffers(HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "items/getOffers"), true, callback, false, true);
	}

	public void getActiveCount(HttpResponseCallback callback, boolean showProgress) 
	{
		httpGet(getBaseUrl(BASE_URL + "order/activeOrderCount"), true, callback, showProgress, true);
	}
	
	public void getCatsList(HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "categories/categoryList"), true, callback, true, true);
	}
	
	public void updateProfile(HashMap<String, String> httpParams, HttpResponseCallback callback) 
	{
		httpPost(getBaseUrl(BASE_URL + "consumers/updateProfile"), httpParams, true, callback, true, true);
	}
	
	public void changePassword(String old_Password, String new_Password, HttpResponseCallback callback) 
	{
		HashMap<String, String> httpParams = new HashMap<String, String>();
		// Both passwords are Uri.encoded into the path, and the posted map is empty.
		httpPost(getBaseUrl(BASE_URL + "users/updatePassword/"+ Uri.encode(old_Password) + "/"+ Uri.encode(new_Password)), httpParams, true, callback, true, true);
	}
	
	public void getCardList(HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "users/cardList"), true, callback, true, true);
	}
	
	public void getCardDetails(String id, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "users/card_detail/"+id), true, callback, true, true);
	}
	
	public void deleteCard(String id, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "users/deleteCard/"+id), true, callback, true, true);
	}
	
	public void editCard(HashMap<String, String> httpParams, HttpResponseCallback callback) 
	{
		httpPost(getBaseUrl(BASE_URL + "users/editCard"), httpParams, true, callback, true, true);
	}
	
	public void payTip(String credit_card_id, String tip_amount, String order_id, HttpResponseCallback callback) 
	{
		HashMap<String, String> httpParams = new HashMap<String, String>();
		// Unlike most order calls, all three values travel in the POST body, and only the endpoint
		// is in the path.
		httpParams.put("credit_card_id", credit_card_id);
		httpParams.put("tip_amount", tip_amount);
		httpParams.put("order_id", order_id);
		
		httpPost(getBaseUrl(BASE_URL + "order/payTip"), httpParams, true, callback, true, true);
	}
	
	public void checkOutUnderRadius(String mCartId, String arrive_time, HttpResponseCallback callback) 
	{
		// The cart id and arrival time are inserted as given, before the suffix.
		httpGet(getBaseUrl(BASE_URL + "checkout/isUnderRadius/" + mCartId + "/" + arrive_time), true, callback, true, true);
	}
	
	public void verifyPassword(String password, HttpResponseCallback callback) 
	{
		// Encoded like the login credentials, so any character in the password stays inside one
		// segment.
		httpGet(getBaseUrl(BASE_URL + "consumers/verifyPassword/"+Uri.encode(password)), true, callback, true, true);
	}
	
	public void checkOutSaveDraft(String mCartId, String mPaymentAccountId, String transportMode, HttpResponseCallback callback) 
	{
		// Segment order is cart, payment account, transport mode. checkOutLinkOrder and
		// checkOutOnMyWay keep the cart id first and the transport mode last.
		httpGet(getBaseUrl(BASE_URL + "checkout/saveDraft/"+mCartId+"/"+mPaymentAccountId + "/" + transportMode), true, callback, true, true);
	}
	
	public void checkOutLinkOrder(String mCartId, String mLinkOrderId, String transportMode, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "checkout/linkOrder/"+mCartId+"/"+mLinkOrderId + "/" +transportMode), true, callback, true, true);
	}
	
	public void checkOutOnMyWay(String mCartId, String mPaymentAccountId, String arrive_time, String transportMode, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "checkout/onMyWay/"+mCartId+"/"+mPaymentAccountId+"/"+arrive_time + "/" + transportMode), true, callback, true, true);
	}
	
	public void checkOutConfirm(String merchantId, String location_id, String lat, String lng, String json_hit, HttpResponseCallback callback) 
	{
		HashMap<String, String> inputParams = new HashMap<String, String>();
		// The cart JSON goes as the "json_data" form field, as in listOfOrders. The merchant,
		// location and coordinates form the path.
		inputParams.put("json_data", json_hit);
		
		httpPost(getBaseUrl(BASE_URL + "checkout/confirm/" + merchantId+"/"+location_id+"/"+lat+"/"+lng ), inputParams, true, callback, true, true);
	}
	
	public void SendFeedBack(String merchantName, String merchantCity, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "merchants/feedback/" + merchantName+"/"+merchantCity), true, callback, true, true);
	}
	
	public void deleteSavedOrder(String id_order, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "order/deleteSavedOrder/" + id_order), true, callback, true, true);
	}
	
	public void addLinkRequest(String mail, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "users/addLinkRequest/" + mail), true, callback, true, true);
	}

	public void sendNickName(String id, String nickName, HttpResponseCallback callback) 
	{
		try 
		{
			// URLEncoder does form encoding, so a space becomes "+" rather than the "%20" that
			// Uri.encode gives elsewhere in this class.
			httpGet(getBaseUrl(BASE_URL + "users/sendnickName/" + id+"/"+URLEncoder.encode(nickName,"UTF-8")), true, callback, true, true);
		} catch (UnsupportedEncodingException e) 
		{
			// Every Java platform must support UTF-8, so this branch is not expected to run. If it
			// did, no request would be sent and the callback would never be invoked.
			e.printStackTrace();
		}
	}
	
	public void denyLinkRequest(String id, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "users/denyLinkRequest/" + id), true, callback, true, true);
	}

	public void approaveLinkRequest(String id, HttpResponseCallback callback) 
	{
		// The link-request calls all send a single id segment and differ only in endpoint name.
		httpGet(getBaseUrl(BASE_URL + "users/approaveLinkRequest/" + id), true, callback, true, true);
	}
	
	public void deleteLinkRequest(String id, HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "users/deleteLinkRequest/" + id), true, callback, true, true);
	}

	public void getLinkAccounts(HttpResponseCallback callback) 
	{
		httpGet(getBaseUrl(BASE_URL + "users/linkAccounts"), true, callback, true, true);
	}

	public void orderUnderRadius(String id_order, String lat, String lon, String transportMode, HttpResponseCallback callback) 
	{
		// Segment order is order id, latitude, longitude, transport mode, then the suffix.
		httpGet(getBaseUrl(BASE_URL + "order/isUnderRadius/"+id_order+"/"+lat+"/"+lon + "/" + transportMode), true, callback, true, true);
	}

	public void orderOnMyWay(String id_order, String mPaymentAccountId, String lat, String lon, String transportMode, HttpResponseCallback callback) 
	{
		// Same as orderUnderRadius, with the payment account id inserted as the second segment.
		httpGet(getBaseUrl(BASE_URL + "order/onMyWay/"+id_order+"/"+mPaymentAccountId+"/"+lat+"/"+lon+ "/" + transportMode), true, callback, true, true);
	}
}
