/*
 * Holds one point of interest along a route, with its location, category, name, address, remaining
 * time and remaining distance, and converts it to and from an Android Bundle. writeBundle stores
 * the location as a two-element int array under one key and each other field under its own key.
 * readBundle reads those same keys back and rebuilds the object through the full constructor. Both
 * methods return null for null input.
 */
package com.brilabex.sdk.remoteapi.model;

import android.os.Bundle;

public class PoiOnRoute {
	private Position		Location;
	private String			strCategory;
	private String			strName;
	private String			strAddress;
	private int				timeRemaining;
	private int				distanceRemaining;

	private final static String LOCATION			= "location";
	private final static String CATEGORY			= "category";
    private final static String NAME				= "name";
    private final static String ADDRESS				= "address";
    private final static String TIME_REMAINING		= "time_remaining";
    private final static String DISTANCE_REMAINING	= "distance_remaining";

	public PoiOnRoute()
	{
		// Only the location is set here, at (0, 0); the strings stay null and the ints stay 0.
		Location = new Position();
	}

	public PoiOnRoute(int locationX, int locationY, String Category, String Name,
                      String Address, int TimeRemaining, int DistanceRemaining)
	{
		Location			= new Position(locationX, locationY);
		this.strCategory	= Category;
		this.strName		= Name;
		this.strAddress		= Address;
		this.timeRemaining	= TimeRemaining;
		this.distanceRemaining = DistanceRemaining;
	}

	public String getAddress() {
		return strAddress;
	}

	public String getCategory() {
		return strCategory;
	}

	public int getDistanceRemaining() {
		return distanceRemaining;
	}

	public Position getLocation() {
		return Location;
	}

	public String getName() {
		return strName;
	}

	public int getTimeRemaining() {
		return timeRemaining;
	}

	public void setAddress(String address) {
		this.strAddress = address;
	}

	public void setCategory(String category) {
		this.strCategory = category;
	}

	public void setDistanceRemaining(int distanceRemaining) {
		this.distanceRemaining = distanceRemaining;
	}

	/**
	 * A new Position replaces the old one, so a Position returned earlier by getLocation keeps its
	 * former coordinates.
	 */
	public void setLocation(int lX, int lY) {
		Location = new Position(lX, lY);
	}

	public void setName(String name) {
		this.strName = name;
	}

	public void setTimeRemaining(int timeRemaining) {
		this.timeRemaining = timeRemaining;
	}

	@Override
	public String toString() {
		return "PoiOnRoute [Location=" + Location + ", Category=" + strCategory + ", Name=" + strName
				+ ", Address=" + strAddress + ", timeRemaining=" + timeRemaining + ", distanceRemaining="
				+ distanceRemaining + "]";
	}

	/** Read data from bundle */
	public static PoiOnRoute readBundle(Bundle bundle)
	{
		if (bundle == null)	return null;

		// The bundle must carry an array of at least two ints here, X at index 0 and Y at index 1,
		// as writeBundle stores it.
		int[] location	= bundle.getIntArray(LOCATION);

		// Int keys absent from the bundle read as 0 and absent string keys read as null.
		return new PoiOnRoute(
                location[0], location[1],
                bundle.getString(CATEGORY),
                bundle.getString(NAME),
                bundle.getString(ADDRESS),
                bundle.getInt(TIME_REMAINING),
                bundle.getInt(DISTANCE_REMAINING));
	}

	/** Write data to Bundle */
	public static Bundle writeBundle(PoiOnRoute o)
	{
		if (o == null)	return null;

		Bundle bundle	= new Bundle();

		// For example, a location of (3, 7) is stored as {3, 7}.
		bundle.putIntArray(LOCATION, o.getLocation().toArray());
		bundle.putString(CATEGORY, o.getCategory());
        bundle.putString(NAME, o.getName());
        bundle.putString(ADDRESS, o.getAddress());
        bundle.putInt(TIME_REMAINING, o.getTimeRemaining());
        bundle.putInt(DISTANCE_REMAINING, o.getDistanceRemaining());

		return bundle;
	}
}
