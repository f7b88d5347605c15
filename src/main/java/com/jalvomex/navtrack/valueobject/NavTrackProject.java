/*
 * Holds one project and the work logged for it as plain nullable get/set properties. String
 * constants alongside them name JSON keys that match those properties.
 */
package com.jalvomex.navtrack.valueobject;

/**
 * Representation of a project.
 *
 */
public class NavTrackProject {
	
	/**
	 * These keys are public static but not final, so any code can reassign them and change the key
	 * for everyone. JSON_PROJECT has no matching field here, and JSON_DESCRIPTION pairs with the
	 * projectDescription property despite the difference in name.
	 */
	public static String JSON_PROJECT = "project";
	public static String JSON_PROJECT_ID = "projectId";
	public static String JSON_PROJECT_NAME = "projectName";
	public static String JSON_DESCRIPTION = "description";
	public static String JSON_ASSIGNER = "assigner";
	public static String JSON_DEVICE_PROJECT_RECORD_ID = "deviceProjectRecordId";
	public static String JSON_WORK_DESCRIPTION = "workDescription";
	public static String JSON_TOTAL_HOURS_LOGGED = "totalHoursLogged";
	public static String JSON_TOTAL_MINUTES_LOGGED = "totalMinutesLogged";


	private Long projectId;
	private String projectName;
	private String projectDescription;
	private String assigner;
	private Long deviceProjectRecordId;
	private String workDescription;
	/**
	 * Hours and minutes are separate Integer fields, and either may be null. Nothing here combines
	 * them or limits minutes to the range 0 to 59.
	 */
	private Integer totalHoursLogged;
	private Integer totalMinutesLogged;
	
	
	public Long getProjectId() {
		return projectId;
	}
	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public String getProjectDescription() {
		return projectDescription;
	}
	public void setProjectDescription(String projectDescription) {
		this.projectDescription = projectDescription;
	}
	public String getAssigner() {
		return assigner;
	}
	public void setAssigner(String assigner) {
		this.assigner = assigner;
	}
	public Long getDeviceProjectRecordId() {
		return deviceProjectRecordId;
	}
	public void setDeviceProjectRecordId(Long deviceProjectRecordId) {
		this.deviceProjectRecordId = deviceProjectRecordId;
	}
	public String getWorkDescription() {
		return workDescription;
	}
	public void setWorkDescription(String workDescription) {
		this.workDescription = workDescription;
	}
	public Integer getTotalHoursLogged() {
		return totalHoursLogged;
	}
	public void setTotalHoursLogged(Integer totalHoursLogged) {
		this.totalHoursLogged = totalHoursLogged;
	}
	public Integer getTotalMinutesLogged() {
		return totalMinutesLogged;
	}
	public void setTotalMinutesLogged(Integer totalMinutesLogged) {
		this.totalMinutesLogged = totalMinutesLogged;
	}
	
}
