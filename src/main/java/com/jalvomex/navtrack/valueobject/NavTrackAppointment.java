/*
 * Holds one appointment slot read from a JSON object. Every field is kept as the string the JSON
 * supplies, and the nested address object is flattened into one display string when the object is
 * built. The class is Serializable, so instances can be written out and read back. The setters let
 * callers replace any value later, including the preformatted address.
 */
package com.jalvomex.navtrack.valueobject;

import java.io.Serializable;

import org.json.JSONObject;

public class NavTrackAppointment implements Serializable {
	/**
	 * Fixed serial number; changing it makes instances serialized under the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -429541299897220176L;
	
	private String day;
	private String date;
	private String name;
	private String timeslot;
	private String location;
	private String availabilityDateId;
	private String appointmentSessionId;
	private String appointmentSetupId;
	/**
	 * Kept as the raw string from the JSON rather than parsed into a boolean.
	 */
	private String isRepeating;
	
	private String address;
	public NavTrackAppointment(JSONObject jsonObj)
	{
		// optString returns an empty string for a missing key, so absent keys leave these fields
		// empty rather than null.
		day = jsonObj.optString("day");
		date = jsonObj.optString("date");
		name = jsonObj.optString("name");
		timeslot = jsonObj.optString("timeslot");
		location = jsonObj.optString("location");
		availabilityDateId = jsonObj.optString("availabilityDateId");
		appointmentSessionId=jsonObj.optString("appointmentSessionId");
		appointmentSetupId=jsonObj.optString("appointmentSetupId");
		isRepeating=jsonObj.optString("isRepeating");
		// optJSONObject yields null when "address" is absent or is not an object; in that case the
		// address stays the empty string set just below.
		JSONObject addressObj = jsonObj.optJSONObject("address");
		address = "";
		if(addressObj != null)
		{
			// Lines are joined with "\n", and addressLine2 and region are added only when they are
			// non-blank after trimming. For addressLine1 "5 Elm St", an empty addressLine2, city
			// "Leeds", an empty region and country "UK", the result is "5 Elm St\nLeeds, UK\n\n".
			// A region of "North" would give "Leeds, North, UK\n\n".
			address +=addressObj.optString("addressLine1")+ "\n";
			if( addressObj.optString("addressLine2")!=null && !addressObj.optString("addressLine2").trim().isEmpty())
			address +=addressObj.optString("addressLine2")+ "\n";
			address +=addressObj.optString("city")+ ", ";
			if( addressObj.optString("region")!=null && !addressObj.optString("region").trim().isEmpty())
			address +=addressObj.optString("region")+", ";
			address +=addressObj.optString("country")+ "\n\n" ;
		}
	}
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTimeslot() {
		return timeslot;
	}
	public void setTimeslot(String timeslot) {
		this.timeslot = timeslot;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getAvailabilityDateId() {
		return availabilityDateId;
	}
	public void setAvailabilityDateId(String availabilityDateId) {
		this.availabilityDateId = availabilityDateId;
	}
	public String getAppointmentSessionId() {
		return appointmentSessionId;
	}
	public void setAppointmentSessionId(String appointmentSessionId) {
		this.appointmentSessionId = appointmentSessionId;
	}
	public String getAppointmentSetupId() {
		return appointmentSetupId;
	}
	public void setAppointmentSetupId(String appointmentSetupId) {
		this.appointmentSetupId = appointmentSetupId;
	}
	public String getIsRepeating() {
		return isRepeating;
	}
	public void setIsRepeating(String isRepeating) {
		this.isRepeating = isRepeating;
	}
}
