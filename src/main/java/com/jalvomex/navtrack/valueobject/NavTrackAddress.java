/*
 * A plain holder of an address's text parts and coordinates, with only getters and setters. The
 * JSON_ constants are the keys the meeting parser reads from a reply's address object to fill it.
 */
package com.jalvomex.navtrack.valueobject;

/**
 * A street address with its position; the JSON keys name its fields in the server's replies.
 */
public class NavTrackAddress {
	/**
	 * These strings must match the server's key names exactly, or the parser's getString calls
	 * throw.
	 */
	public static final String JSON_ADDRESS_LINE_1 = "addressLine1";
	public static final String JSON_CITY = "city";
	public static final String JSON_REGION = "region";
	public static final String JSON_POSTAL_CODE = "postalCode";
	public static final String JSON_LATITUDE = "latitude";
	public static final String JSON_LONGITUDE = "longitude";

	private String addressLine1;
	private String city;
	private String region;
	/**
	 * Null when the reply has no postal code, because the parser reads it with a null fallback.
	 */
	private String postalCode;
	/**
	 * Boxed, so null means not set rather than 0.0.
	 */
	private Double latitude;
	private Double longitude;

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}
}
