/*
 * Pairs an address string with a Position and converts it to and from an Android Bundle, storing
 * the position as an int array under one key and the address under another. Both readBundle and
 * writeBundle return null on null input.
 */
package com.brilabex.sdk.remoteapi.model;

import android.os.Bundle;

public class WayPoint {
	
	private final static String LOCATION = "location";
	private final static String ADDRESS = "address";
	
	private Position Location;
	
	private String strAddress;

	public WayPoint() {
		Location = new Position(0,0);
	}
	
	public WayPoint(String strAddress, int lCenterX, int lCenterY) {

		this.Location = new Position(lCenterX, lCenterY);
		this.strAddress = strAddress;
	}
	
	public static WayPoint readBundle(Bundle bundle) {
		if(bundle == null)return null;
		
		// Element 0 is passed as x and element 1 as y; a Bundle without this key gives null here,
		// and the indexing below throws.
		int [] location = bundle.getIntArray(LOCATION);
		return new WayPoint(bundle.getString(ADDRESS),location[0], location[1]);
	}
	
	public static Bundle writeBundle(WayPoint wayPoint) {
		if(wayPoint == null)return null;
		Bundle bundle = new Bundle();
		bundle.putIntArray(LOCATION, wayPoint.getLocation().toArray());
		bundle.putString(ADDRESS, wayPoint.getStrAddress());
		
		return bundle;
	}
	
	public void SetLocation(int x, int y) {
		this.Location.setPosition(x, y);
	}

	public Position getLocation() {
		return Location;
	}

	public String getStrAddress() {
		return strAddress;
	}

	@Override
	public String toString() {
		return "WayPoint [Location=" + Location + ", Address=" + strAddress
				+ "]";
	}	

}
