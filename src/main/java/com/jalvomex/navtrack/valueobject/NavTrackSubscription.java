/*
 * Holds the settings of one subscription as plain nullable get/set properties. These cover a pin
 * and name, Boolean feature flags, a connection date, an authorization status and a business type
 * string.
 */
package com.jalvomex.navtrack.valueobject;

import java.util.Date;

public class NavTrackSubscription {
	
	/**
	 * Known businessType values. businessType is a plain String, so these values are not enforced
	 * and should be compared with equals.
	 */
	public static final String BT_APPOINTMENT_MANAGMENT = "appointment-management";
	public static final String BT_FLEET_MANAGMENT = "fleet-management";
	
	private String pin;
	private String name;
	/**
	 * Each flag is a Boolean that may be null, and unboxing an unset flag in a condition throws
	 * NullPointerException. Boolean.TRUE.equals(getActive()) avoids this.
	 */
	private Boolean active;
	private Boolean realTime;
	private Boolean messages;
	private Boolean trips;
	private Boolean tripMessages;
	/**
	 * Returned by reference, so mutating the Date from getConnectDate changes this object's value.
	 */
	private Date connectDate;
	private String authorizationStatus;
	private String businessType;
	
	public String getPin() {
		return pin;
	}
	
	public void setPin(String pin) {
		this.pin = pin;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Boolean getActive() {
		return active;
	}
	
	public void setActive(Boolean active) {
		this.active = active;
	}
	
	public Boolean getRealTime() {
		return realTime;
	}
	
	public void setRealTime(Boolean realTime) {
		this.realTime = realTime;
	}
	
	public Boolean getMessages() {
		return messages;
	}
	
	public void setMessages(Boolean messages) {
		this.messages = messages;
	}
	
	public Boolean getTrips() {
		return trips;
	}
	
	public void setTrips(Boolean trips) {
		this.trips = trips;
	}
	
	public Boolean getTripMessages() {
		return tripMessages;
	}
	
	public void setTripMessages(Boolean tripMessages) {
		this.tripMessages = tripMessages;
	}
	
	public Date getConnectDate() {
		return connectDate;
	}
	
	public void setConnectDate(Date connectDate) {
		this.connectDate = connectDate;
	}
	
	public String getAuthorizationStatus() {
		return authorizationStatus;
	}
	
	public void setAuthorizationStatus(String authorizationStatus) {
		this.authorizationStatus = authorizationStatus;
	}
	
	public String getBusinessType() {
		return businessType;
	}
	
	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

}
