/*
 * Holds a route for drawing. addPoints and addSegment append, so a second call extends the line
 * rather than replacing it. The getters hand out the lists themselves, so a caller's changes land
 * here. Duration and distance stay 0 until set.
 */
package com.velbelor.route;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A route: the points of its line, its steps, and its total duration (seconds) and distance
 * (metres).
 */
public class Route
{
	private final List<GeoPoint> points = new ArrayList<GeoPoint>();
	private final List<Segment> segments = new ArrayList<Segment>();
	private int mDuration;
	private int mDistance;

	public Route()
	{

	}

	public void addPoints(List<GeoPoint> newPoints)
	{
		points.addAll(newPoints);
	}

	public List<GeoPoint> getPoints()
	{
		return points;
	}

	public void addSegment(Segment segment)
	{
		segments.add(segment);
	}

	public List<Segment> getSegments()
	{
		return segments;
	}

	public void setDuration(int seconds)
	{
		mDuration = seconds;
	}

	public int getDuration()
	{
		return mDuration;
	}

	public void setDistance(int metres)
	{
		mDistance = metres;
	}

	public int getDistance()
	{
		return mDistance;
	}
}
