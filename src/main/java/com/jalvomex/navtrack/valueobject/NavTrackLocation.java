/*
 * Describes a named, typed location with an address. A static table, filled once when the class
 * loads, maps each of five type strings to a map-marker drawable resource.
 */
package com.jalvomex.navtrack.valueobject;

import com.jalvomex.navtrack.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Object representing a location, e.g. a stop on a trip.
 *
 */
public class NavTrackLocation {

	public static final String TYPE_WAREHOUSE = "warehouse";
	public static final String TYPE_STORE = "store";
	public static final String TYPE_HOUSE = "house";
	public static final String TYPE_HUB = "hub";
	public static final String TYPE_HEADQUARTERS = "headquarters";
	
	/**
	 * Lookup from type string to drawable resource id; get returns null for any type that is not
	 * among the five constants. The map is public and mutable, so entries added anywhere are seen
	 * by every user of the class.
	 */
	public static Map<String, Integer> markersMap = new HashMap<String, Integer>(); 
	static {
		markersMap.put(TYPE_WAREHOUSE, R.drawable.marker_warehouse);
		markersMap.put(TYPE_STORE, R.drawable.marker_store);
		markersMap.put(TYPE_HOUSE, R.drawable.marker_house);
		markersMap.put(TYPE_HUB, R.drawable.marker_hub);
		markersMap.put(TYPE_HEADQUARTERS, R.drawable.marker_headquarters);
	}
	
	/**
	 * JSON key names for the locationName and locationType properties.
	 */
	public static String JSON_LOCATION_NAME = "locationName";
	public static String JSON_LOCATION_TYPE = "locationType";
	
	private NavTrackAddress address;
	private String locationName;
	private String locationType;
	
	public NavTrackAddress getAddress() {
		return address;
	}
	public void setAddress(NavTrackAddress address) {
		this.address = address;
	}
	
	public String getLocationName() {
		return locationName;
	}
	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
	public String getLocationType() {
		return locationType;
	}
	public void setLocationType(String locationType) {
		this.locationType = locationType;
	}
	
	
}
