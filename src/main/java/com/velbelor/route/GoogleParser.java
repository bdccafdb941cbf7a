package com.velbelor.route;

import android.text.Html;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.velbelor.webServices.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a Directions reply (JSON) from its URL and builds the Route of the first route in it:
 * the overview polyline as points (or the steps' start and end points when the reply has no
 * polyline), one Segment per step, and the legs' summed duration (seconds) and distance
 * (metres). parse() fetches over the network, so it runs off the main thread; it returns null
 * when there is no route and never throws.
 */
public class GoogleParser implements Parser
{
	private static final String TAG = "GoogleParser";

	private final String mFeedUrl;

	public GoogleParser(String feedUrl)
	{
		mFeedUrl = feedUrl;
	}

	@Override
	public Route parse()
	{
		try {
			RestClient client = new RestClient(mFeedUrl);
			client.Execute(RestClient.RequestMethod.GET);
			String response = client.getResponse();
			if (response == null) {
				return null;
			}

			JSONObject json = new JSONObject(response);
			if (!"OK".equals(json.optString("status"))) {
				Log.d(TAG, "status " + json.optString("status"));
				return null;
			}
			JSONArray routes = json.getJSONArray("routes");
			if (routes.length() == 0) {
				return null;
			}
			JSONObject jsonRoute = routes.getJSONObject(0);

			Route route = new Route();
			List<GeoPoint> stepPoints = new ArrayList<GeoPoint>();
			int duration = 0;
			int distance = 0;
			JSONArray legs = jsonRoute.getJSONArray("legs");
			for (int l = 0; l < legs.length(); l++) {
				JSONObject leg = legs.getJSONObject(l);
				duration += leg.getJSONObject("duration").getInt("value");
				distance += leg.getJSONObject("distance").getInt("value");

				JSONArray steps = leg.optJSONArray("steps");
				for (int s = 0; steps != null && s < steps.length(); s++) {
					JSONObject step = steps.getJSONObject(s);
					Segment segment = new Segment();
					GeoPoint start = toGeoPoint(step.getJSONObject("start_location"));
					segment.setPoint(start);
					segment.setInstruction(Html.fromHtml(step.optString("html_instructions")).toString().trim());
					JSONObject stepDistance = step.getJSONObject("distance");
					segment.setDistance(stepDistance.optString("text"));
					segment.setLength(stepDistance.getInt("value"));
					segment.setDistanceValue(stepDistance.getInt("value"));
					segment.setDurationValue(step.getJSONObject("duration").getInt("value"));
					route.addSegment(segment);

					stepPoints.add(start);
					if (step.has("end_location")) {
						stepPoints.add(toGeoPoint(step.getJSONObject("end_location")));
					}
				}
			}
			route.setDuration(duration);
			route.setDistance(distance);

			JSONObject overview = jsonRoute.optJSONObject("overview_polyline");
			if (overview != null && overview.optString("points").length() > 0) {
				route.addPoints(decodePolyLine(overview.getString("points")));
			} else {
				route.addPoints(stepPoints);
			}
			return route;
		} catch (Exception e) {
			Log.e(TAG, "no route from " + mFeedUrl + ": " + e);
			return null;
		}
	}

	private static GeoPoint toGeoPoint(JSONObject location) throws Exception
	{
		return new GeoPoint((int) (location.getDouble("lat") * 1E6), (int) (location.getDouble("lng") * 1E6));
	}

	/**
	 * Decodes an encoded polyline (5 decimal places, zig-zag deltas in 5-bit chunks) into points.
	 */
	private static List<GeoPoint> decodePolyLine(String poly)
	{
		List<GeoPoint> decoded = new ArrayList<GeoPoint>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < poly.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int shift = 0;
				int result = 0;
				int b;
				do {
					b = poly.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				delta[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			decoded.add(new GeoPoint(lat * 10, lng * 10));
		}
		return decoded;
	}
}
