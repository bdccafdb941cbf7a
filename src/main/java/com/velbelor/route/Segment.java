/*
 * Holds one route step: its start GeoPoint, its instruction text, an int length, a distance
 * string, and separate int duration and distance values. All of these are set and read through
 * plain accessors.
 */
package com.velbelor.route;

import com.google.android.maps.GeoPoint;

public class Segment
{
	private GeoPoint start;
	private String instruction;
	private int length;
	private String distance;
	private int mDurationValue;
	private int mDistanceValue;

	public Segment()
	{

	}

	public int getDurationValue()
	{
		return mDurationValue;
	}

	public void setDurationValue(int value)
	{
		mDurationValue = value;
	}

	public int getDistanceValue()
	{
		return mDistanceValue;
	}

	public void setDistanceValue(int value)
	{
		mDistanceValue = value;
	}

	public void setInstruction(String turn)
	{
		instruction = turn;
	}

	public String getInstruction()
	{
		return instruction;
	}

	public void setPoint(GeoPoint point)
	{
		start = point;
	}

	public GeoPoint startPoint()
	{
		return start;
	}

	/**
	 * Copies every field into a new Segment, but the GeoPoint is not duplicated, so both segments
	 * refer to the same start object.
	 */
	public Segment copy()
	{

		Segment s = new Segment();
		s.start = this.start;
		s.instruction = this.instruction;
		s.length = this.length;
		s.distance = this.distance;
		s.mDurationValue = this.mDurationValue;
		s.mDistanceValue = this.mDistanceValue;
		return s;
	}

	public void setLength(int len)
	{
		length = len;
	}

	public int getLength()
	{
		return length;
	}

	public void setDistance(String distance)
	{
		this.distance = distance;
	}

	public String getDistance()
	{
		return distance;
	}
}
