/*
 * Holds one point in the form its source gives: doubles with an optional radius, a Location fix
 * with its time, a trip_points cursor row, or the string lat/lng pair with a string trip
 * reference. Each constructor fills only its own fields and leaves the rest null. Callers must
 * therefore read the fields that match how the point was made.
 */
package com.jalvomex.navtrack.valueobject;

import android.database.Cursor;
import android.location.Location;

/**
 * A point of a trip or path: a location (latitude, longitude), a zone point with a radius, or a
 * fleet trip point sent as text (lat, lng).
 */
public class NavTrackPoint {
	/**
	 * Key names used for a point in JSON.
	 */
	public static final String JSON_LATITUDE = "latitude";
	public static final String JSON_LONGITUDE = "longitude";
	public static final String JSON_DATE = "date";

	private Double latitude;
	private Double longitude;
	private Long date;
	private Long tripId;
	private Double distanceRemaining;
	private Double radius;
	private Boolean confirmed;
	/**
	 * Kept apart from latitude and longitude; setting one pair never changes the other.
	 */
	private String lat;
	private String lng;
	private String refTripId;

	public NavTrackPoint() {
	}

	public NavTrackPoint(Double latitude, Double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public NavTrackPoint(Double latitude, Double longitude, Double radius) {
		// Delegates so the coordinates are set in one place.
		this(latitude, longitude);
		this.radius = radius;
	}

	/**
	 * The fix's time is the point's date, as TripPointsDAO stores it.
	 */
	public NavTrackPoint(Location location) {
		this(location.getLatitude(), location.getLongitude());
		// Location.getTime is milliseconds since the epoch, so date uses the same unit as the
		// stored column.
		this.date = location.getTime();
	}

	/**
	 * Reads the trip_points row at the cursor's position.
	 */
	public NavTrackPoint(Cursor cursor) {
		// latitude, longitude, date and trip are read without checking their column index, so the
		// cursor must include all four.
		this(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude")));
		this.date = cursor.getLong(cursor.getColumnIndex("date"));
		this.tripId = cursor.getLong(cursor.getColumnIndex("trip"));
		// getDouble on an SQL NULL would give 0.0. Checking isNull keeps a missing distance as
		// null instead of a false zero; the same applies when the column is absent (-1).
		int distanceIndex = cursor.getColumnIndex("distance_remaining");
		if (distanceIndex != -1 && !cursor.isNull(distanceIndex)) {
			this.distanceRemaining = cursor.getDouble(distanceIndex);
		}
		int confirmedIndex = cursor.getColumnIndex("confirmed");
		// Stored as an integer: 1 reads as true and any other value as false. When the column is
		// absent the field stays null.
		if (confirmedIndex != -1) {
			this.confirmed = cursor.getInt(confirmedIndex) == 1;
		}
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

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public Long getTripId() {
		return tripId;
	}

	public void setTripId(Long tripId) {
		this.tripId = tripId;
	}

	public Double getDistanceRemaining() {
		return distanceRemaining;
	}

	public void setDistanceRemaining(Double distanceRemaining) {
		this.distanceRemaining = distanceRemaining;
	}

	public Double getRadius() {
		return radius;
	}

	public void setRadius(Double radius) {
		this.radius = radius;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getRefTripId() {
		return refTripId;
	}

	public void setRefTripId(String refTripId) {
		this.refTripId = refTripId;
	}
}
