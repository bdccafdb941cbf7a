/*
 * Holds one order's display data as a serializable bean of plain fields. Every setter stores its
 * value unchanged and every getter returns it as stored, except getLogo, which URL-decodes the
 * logo on each call.
 */
package com.velbelor.models;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class OrderInfo implements Serializable
{
	private int id;
	private String merchantName;
	private String street_address;
	private String place_time;
	private int itemQty;
	private String date;
	private String arrive_time;
	private String logo;
	private String order_state;
	private int isPayment;
	
	
	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	public String getMerchantName()
	{
		return merchantName;
	}
	public void setMerchantName(String name)
	{
		merchantName = name;
	}
	public String getStreet_address()
	{
		return street_address;
	}
	public void setStreet_address(String address)
	{
		street_address = address;
	}
	
	public String getPlace_time() {
		return place_time;
	}
	public void setPlace_time(String place_time) {
		this.place_time = place_time;
	}
	
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public int getItemQty() {
		return itemQty;
	}
	public void setItemQty(int itemQty) {
		this.itemQty = itemQty;
	}
	
	public String getArrive_time() {
		return arrive_time;
	}
	public void setArrive_time(String arrive_time) {
		this.arrive_time = arrive_time;
	}
	/**
	 * Decodes with UTF-8 on every call, so the field keeps the encoded form: a stored "a%2Fb+c"
	 * comes back as "a/b c", with %2F turned into a slash and the plus into a space.
	 */
	public String getLogo() {
		// An order without a logo gives null, which Picasso loads as no image.
		if (logo == null)
			return null;
		// res starts empty, so a failed decode returns an empty string instead of the stored logo.
		String res = "";
		try
		{
			res = URLDecoder.decode(logo, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			
		}
		return res;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getOrder_state() {
		return order_state;
	}
	public void setOrder_state(String order_state) {
		this.order_state = order_state;
	}
	public int getIsPayment()
	{
		return isPayment;
	}
	public void setIsPayment(int isPayment)
	{
		this.isPayment = isPayment;
	}
}
