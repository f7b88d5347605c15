/*
 * Records one device's attendance entry for a meeting. It holds identifiers tying it to the
 * meeting, device and invitation, join and leave times, a comment, a tag and a presence flag, all
 * as nullable get/set properties with no logic.
 */
package com.jalvomex.navtrack.valueobject;

import java.util.Date;

public class NavTrackMeetingChecklist {

	private Long checklistId;

	private Long meetingId;

	private Long deviceId;
	
	private Long inviteId;
	
	/**
	 * Dates are kept and returned by reference, so a caller that mutates a returned Date changes
	 * this record.
	 */
	private Date joinTime;
	
	private Date leaveTime;

	private String comment;
	
	private String deviceTag;
	
	/**
	 * A boxed Boolean that can be null, so unboxing it directly in a condition can throw
	 * NullPointerException.
	 */
	private Boolean isPresent;
	
	public Long getChecklistId() {
		return checklistId;
	}

	public void setChecklistId(Long checklistId) {
		this.checklistId = checklistId;
	}

	public Long getMeetingId() {
		return meetingId;
	}

	public void setMeetingId(Long meetingId) {
		this.meetingId = meetingId;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}

	public Long getInviteId() {
		return inviteId;
	}

	public void setInviteId(Long inviteId) {
		this.inviteId = inviteId;
	}

	public Date getJoinTime() {
		return joinTime;
	}

	public void setJoinTime(Date joinTime) {
		this.joinTime = joinTime;
	}

	public Date getLeaveTime() {
		return leaveTime;
	}

	public void setLeaveTime(Date leaveTime) {
		this.leaveTime = leaveTime;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDeviceTag() {
		return deviceTag;
	}

	public void setDeviceTag(String deviceTag) {
		this.deviceTag = deviceTag;
	}

	public Boolean getIsPresent() {
		return isPresent;
	}

	public void setIsPresent(Boolean isPresent) {
		this.isPresent = isPresent;
	}

	
}
