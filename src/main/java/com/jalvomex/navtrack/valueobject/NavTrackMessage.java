/*
 * A plain holder of a message's trip, text, position, id and state, with only getters and setters.
 */
package com.jalvomex.navtrack.valueobject;

import java.util.Date;

/**
 * A trip message (sent from the device or received from the server) or a reminder.
 */
public class NavTrackMessage {
	private Long tripId;
	/**
	 * Text, while received below is a Date, so the two times can't be compared without parsing.
	 */
	private String sentTime;
	/**
	 * The coordinates are strings here, unlike the doubles in NavTrackPoint.
	 */
	private String latitude;
	private String longitude;
	private String message;
	/**
	 * Boxed, so null (not set) stays distinct from false.
	 */
	private Boolean confirmed;
	/**
	 * Null until an id is assigned.
	 */
	private Long messageId;
	private Date received;

	public Long getTripId() {
		return tripId;
	}

	public void setTripId(Long tripId) {
		this.tripId = tripId;
	}

	public String getSentTime() {
		return sentTime;
	}

	public void setSentTime(String sentTime) {
		this.sentTime = sentTime;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Date getReceived() {
		return received;
	}

	public void setReceived(Date received) {
		this.received = received;
	}
}
