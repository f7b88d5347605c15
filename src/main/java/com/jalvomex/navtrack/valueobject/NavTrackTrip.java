/*
 * Holds one trip for display and tracking as mutable properties, plus string constants naming JSON
 * keys. The start and end locations exist in two forms, plain strings or NavTrackLocation objects.
 * Each full constructor fills only one form and leaves the other null, so callers must read the
 * getters that match the constructor used. The last known position is a separate
 * latitude/longitude pair set afterwards, and createDate and percentComplete are set only through
 * their setters.
 */
package com.jalvomex.navtrack.valueobject;

public class NavTrackTrip {
	/**
	 * Keys are public static and not final, so reassigning one changes it for all code. There are
	 * no keys here for createDate or percentComplete, and destLatitude and destLongitude have no
	 * field of their own in this class.
	 */
	public static String JSON_TRIP_ID = "tripId";
	public static String JSON_PATH_NAME = "pathName";
	public static String JSON_ASSIGNED_BY = "assignedBy";
	public static String JSON_START_LOCATION = "startLocation";
	public static String JSON_END_LOCATION = "endLocation";
	public static String JSON_START_TIME = "startTime";
	public static String JSON_END_TIME = "endTime";
	public static String JSON_TRIP_NUMBER = "tripNumber";
	public static String JSON_TRAILER_NUMBER = "trailerNumber";
	public static String JSON_ORGANIZATION_NAME = "organizationName";
	public static String JSON_REMAINING_DISTANCE = "remainingDistance";
	public static String JSON_DESTINATION_LATITUDE = "destLatitude";
	public static String JSON_DESTINATION_LONGITUDE = "destLongitude";


	private Long tripId;
	private String pathName;
	private String assignedBy;
	private String startLocation;
	private String endLocation;
	/**
	 * Times and remainingDistance are kept as the strings given, not parsed, so no format or unit
	 * is checked here.
	 */
	private String startTime;
	private String endTime;
	private String trailerNumber;
	private String tripNumber;
	private String organizationName;
	private String createDate;
	private String percentComplete;
	private String remainingDistance;
	/**
	 * Last known coordinates; they stay null until setLastLocation or the individual setters run.
	 */
	private Double lastLat;
	private Double lastLng;
	
	/**
	 * Object forms of the start and end locations. Only the second constructor sets them; the
	 * first leaves them null.
	 */
	private NavTrackLocation startLocationVO;
	private NavTrackLocation endLocationVO;
	
	
	/**
	 * Fills the string form of the start and end locations and leaves startLocationVO and
	 * endLocationVO null. trailerNumber comes before tripNumber in this parameter list, the
	 * reverse of the key constants, so positional calls must follow this order.
	 */
	public NavTrackTrip(Long tripId, String pathName, String assignedBy, String startLocation, String endLocation, String startTime, String endTime, String trailerNumber, String tripNumber, String organizationName, String remainingDistance)
	{
		this.tripId = tripId;
		this.pathName = pathName;
		this.assignedBy = assignedBy; 
		this.startLocation = startLocation;
		this.endLocation = endLocation;
		this.startTime =  startTime;
		this.endTime = endTime;
		this.trailerNumber = trailerNumber;
		this.tripNumber = tripNumber;
		this.organizationName = organizationName;
		this.remainingDistance = remainingDistance;
	}
	
	/**
	 * Works like the string-form constructor with the same parameter order, but stores
	 * NavTrackLocation objects and leaves startLocation and endLocation null. The objects are kept
	 * by reference, not copied.
	 */
	public NavTrackTrip(Long tripId, String pathName, String assignedBy, NavTrackLocation startLocationVO, NavTrackLocation endLocationVO, String startTime, String endTime, String trailerNumber, String tripNumber, String organizationName, String remainingDistance)
	{
		this.tripId = tripId;
		this.pathName = pathName;
		this.assignedBy = assignedBy; 
		this.startLocationVO = startLocationVO;
		this.endLocationVO = endLocationVO;
		this.startTime =  startTime;
		this.endTime = endTime;
		this.trailerNumber = trailerNumber;
		this.tripNumber = tripNumber;
		this.organizationName = organizationName;
		this.remainingDistance = remainingDistance;
	}
	
	/**
	 * Replaces both coordinates in one call; passing null for either leaves that coordinate unset.
	 */
	public void setLastLocation(Double lastLat, Double lastLng) {
		this.lastLat = lastLat;
		this.lastLng = lastLng;
	}
	
	/**
	 * Leaves every field null, for callers that fill the trip through its setters.
	 */
	public NavTrackTrip()
	{
		
	}
	
	public Long getTripId() {
		return tripId;
	}
	public void setTripId(Long tripId) {
		this.tripId = tripId;
	}
	public String getPathName() {
		return pathName;
	}
	public void setPathName(String pathName) {
		this.pathName = pathName;
	}
	public String getAssignedBy() {
		return assignedBy;
	}
	public void setAssignedBy(String assignedBy) {
		this.assignedBy = assignedBy;
	}

	public String getStartLocation() {
		return startLocation;
	}

	public void setStartLocation(String startLocation) {
		this.startLocation = startLocation;
	}

	public String getEndLocation() {
		return endLocation;
	}

	public void setEndLocation(String endLocation) {
		this.endLocation = endLocation;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getTrailerNumber() {
		return trailerNumber;
	}

	public void setTrailerNumber(String trailerNumber) {
		this.trailerNumber = trailerNumber;
	}

	public String getTripNumber() {
		return tripNumber;
	}

	public void setTripNumber(String tripNumber) {
		this.tripNumber = tripNumber;
	}

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getPercentComplete() {
		return percentComplete;
	}

	public void setPercentComplete(String percentComplete) {
		this.percentComplete = percentComplete;
	}

	public String getRemainingDistance() {
		return remainingDistance;
	}

	public void setRemainingDistance(String remainingDistance) {
		this.remainingDistance = remainingDistance;
	}

	public Double getLastLat() {
		return lastLat;
	}

	public void setLastLat(Double lastLat) {
		this.lastLat = lastLat;
	}

	public Double getLastLng() {
		return lastLng;
	}

	public void setLastLng(Double lastLng) {
		this.lastLng = lastLng;
	}

	public NavTrackLocation getStartLocationVO() {
		return startLocationVO;
	}

	public void setStartLocationVO(NavTrackLocation startLocationVO) {
		this.startLocationVO = startLocationVO;
	}

	public NavTrackLocation getEndLocationVO() {
		return endLocationVO;
	}

	public void setEndLocationVO(NavTrackLocation endLocationVO) {
		this.endLocationVO = endLocationVO;
	}
	
	
	
}
