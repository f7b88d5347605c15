/*
 * A plain holder of a device's identifiers and the details a manager sees, with only getters and
 * setters; each field stays null until it is set.
 */
package com.jalvomex.navtrack.valueobject;

/**
 * The device's identity as sent with every request, and a device of the organisation as the
 * manager sees it.
 */
public class NavTrackDevice {
	private String osId;
	private String phone;
	private String mac;
	private String imei;
	private String version;
	/**
	 * Held as text like joinDate; no date parsing is done here.
	 */
	private String lastConnect;
	private String deviceTag;
	private String joinDate;
	/**
	 * Boxed, so null means the id isn't known yet.
	 */
	private Long deviceId;

	public String getOsId() {
		return osId;
	}

	public void setOsId(String osId) {
		this.osId = osId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getLastConnect() {
		return lastConnect;
	}

	public void setLastConnect(String lastConnect) {
		this.lastConnect = lastConnect;
	}

	public String getDeviceTag() {
		return deviceTag;
	}

	public void setDeviceTag(String deviceTag) {
		this.deviceTag = deviceTag;
	}

	public String getJoinDate() {
		return joinDate;
	}

	public void setJoinDate(String joinDate) {
		this.joinDate = joinDate;
	}

	public Long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(Long deviceId) {
		this.deviceId = deviceId;
	}
}
