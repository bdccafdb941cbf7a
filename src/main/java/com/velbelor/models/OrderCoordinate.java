package com.velbelor.models;

/**
 * An order id and its destination latitude/longitude, all as the server sends them (strings);
 * one row of the ordersCoordinate table.
 */
public class OrderCoordinate {

	private String mId;
	private String mLat;
	private String mLng;

	public OrderCoordinate() {
	}

	public OrderCoordinate(String id, String lat, String lng) {
		mId = id;
		mLat = lat;
		mLng = lng;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getLat() {
		return mLat;
	}

	public void setLat(String lat) {
		mLat = lat;
	}

	public String getLng() {
		return mLng;
	}

	public void setLng(String lng) {
		mLng = lng;
	}
}
