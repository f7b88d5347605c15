/*
 * Carries the details of one meeting as plain get/set properties: its schedule, place, host,
 * invitation state, location-sharing settings and reminder choices. Every field uses a boxed type
 * or an object reference, so each starts as null, and null can stand for a value not yet set.
 * Nothing here validates or links the fields, so keeping start before end, or status in step with
 * the times, is up to callers.
 */
package com.jalvomex.navtrack.valueobject;

import java.util.Date;

public class NavTrackMeeting {

	/**
	 * Known status strings. status is a plain String field, so nothing here limits it to these
	 * values, and comparisons need equals rather than ==.
	 */
	public static final String STATUS_SCHEDULED = "scheduled";
	public static final String STATUS_CANCELLED = "cancelled";
	public static final String STATUS_IN_PROGRESS = "in-progress";
	public static final String STATUS_FINISHED = "finished";
	
	/**
	 * Known values for locationSharingMode; like the status constants, the setter does not check
	 * them.
	 */
	public static final String SHARING_MODE_SEE_ALL = "see-all";
	public static final String SHARING_MODE_SEE_HOST = "see-host";
	public static final String SHARING_MODE_RESTRICTED = "restricted";
	
	/**
	 * Dates are stored and returned by reference, so changing a Date obtained from a getter
	 * changes the value held by this meeting.
	 */
	private Date declineTime;
	private Long meetingId;
	private String subject;
	private Date startTime;
	private Date endTime;
	private Long locationId;
	private Double radius;
	private Long hostDeviceId;
	/**
	 * Integer rather than int, so reading it into an int while it is null throws
	 * NullPointerException.
	 */
	private Integer shareLocationMinutesBeforeStart;
	private String locationSharingMode;
	private String status;
	private NavTrackAddress address;
	private Long inviteId;
	private Date acceptTime;
	private String pin;
	/**
	 * These Boolean fields can hold true, false or null. A check such as if (getIsHost()) throws
	 * NullPointerException when the value is unset, so Boolean.TRUE.equals avoids that.
	 */
	private Boolean isHost;
	private Boolean reminderHalfHour;
	private Boolean reminderOneHour;
	private Boolean reminderTwoHours;
	/**
	 * An Integer that may be null, independently of the three Boolean reminder flags above.
	 */
	private Integer reminderPreviousDayAtHour;
	
	
	public Date getDeclineTime() {
		return declineTime;
	}
	public void setDeclineTime(Date declineTime) {
		this.declineTime = declineTime;
	}
	public Long getMeetingId() {
		return meetingId;
	}
	public void setMeetingId(Long meetingId) {
		this.meetingId = meetingId;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public Date getStartTime() {
		return startTime;
	}
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public Long getLocationId() {
		return locationId;
	}
	public void setLocationId(Long locationId) {
		this.locationId = locationId;
	}
	public Double getRadius() {
		return radius;
	}
	public void setRadius(Double radius) {
		this.radius = radius;
	}
	public Long getHostDeviceId() {
		return hostDeviceId;
	}
	public void setHostDeviceId(Long hostDeviceId) {
		this.hostDeviceId = hostDeviceId;
	}
	public Integer getShareLocationMinutesBeforeStart() {
		return shareLocationMinutesBeforeStart;
	}
	public void setShareLocationMinutesBeforeStart(
			Integer shareLocationMinutesBeforeStart) {
		this.shareLocationMinutesBeforeStart = shareLocationMinutesBeforeStart;
	}
	public String getLocationSharingMode() {
		return locationSharingMode;
	}
	public void setLocationSharingMode(String locationSharingMode) {
		this.locationSharingMode = locationSharingMode;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public NavTrackAddress getAddress() {
		return address;
	}
	public void setAddress(NavTrackAddress address) {
		this.address = address;
	}
	public Long getInviteId() {
		return inviteId;
	}
	public void setInviteId(Long inviteId) {
		this.inviteId = inviteId;
	}
	public Date getAcceptTime() {
		return acceptTime;
	}
	public void setAcceptTime(Date acceptTime) {
		this.acceptTime = acceptTime;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public Boolean getIsHost() {
		return isHost;
	}
	public void setIsHost(Boolean isHost) {
		this.isHost = isHost;
	}
	public Boolean getReminderHalfHour() {
		return reminderHalfHour;
	}
	public void setReminderHalfHour(Boolean reminderHalfHour) {
		this.reminderHalfHour = reminderHalfHour;
	}
	public Boolean getReminderOneHour() {
		return reminderOneHour;
	}
	public void setReminderOneHour(Boolean reminderOneHour) {
		this.reminderOneHour = reminderOneHour;
	}
	public Boolean getReminderTwoHours() {
		return reminderTwoHours;
	}
	public void setReminderTwoHours(Boolean reminderTwoHours) {
		this.reminderTwoHours = reminderTwoHours;
	}
	public Integer getReminderPreviousDayAtHour() {
		return reminderPreviousDayAtHour;
	}
	public void setReminderPreviousDayAtHour(Integer reminderPreviousDayAtHour) {
		this.reminderPreviousDayAtHour = reminderPreviousDayAtHour;
	}
	
}
