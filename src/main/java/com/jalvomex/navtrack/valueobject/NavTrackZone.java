/*
 * Describes one zone as plain get/set properties: identifiers, a type, two colour strings, a shape
 * name and the list of points that outline it.
 */
package com.jalvomex.navtrack.valueobject;

import java.util.List;

public class NavTrackZone {
	
	/**
	 * Known zoneShape values. zoneShape is a plain String, so the setter accepts any value and
	 * comparisons need equals.
	 */
	public static final String ZONE_SHAPE_CIRCLE = "circle";
	public static final String ZONE_SHAPE_POLYGON = "polygon";
	public static final String ZONE_SHAPE_RECTANGLE = "rectangle";
	
	private Long zoneId;
	private Long pathId;
	private String zoneType;
	private String color;
	private String argbColor;
	private String zoneShape;
	/**
	 * The list is stored and returned by reference, not copied, so changes a caller makes to it
	 * change this zone's points.
	 */
	private List<NavTrackPoint> zonePoints;
	
	public Long getZoneId() {
		return zoneId;
	}
	
	public void setZoneId(Long zoneId) {
		this.zoneId = zoneId;
	}
	
	public Long getPathId() {
		return pathId;
	}
	
	public void setPathId(Long pathId) {
		this.pathId = pathId;
	}
	
	public String getZoneType() {
		return zoneType;
	}
	
	public void setZoneType(String zoneType) {
		this.zoneType = zoneType;
	}
	
	public String getColor() {
		return color;
	}
	
	public void setColor(String color) {
		this.color = color;
	}

	public String getArgbColor() {
		return argbColor;
	}

	public void setArgbColor(String argbColor) {
		this.argbColor = argbColor;
	}

	public String getZoneShape() {
		return zoneShape;
	}

	public void setZoneShape(String zoneShape) {
		this.zoneShape = zoneShape;
	}

	public List<NavTrackPoint> getZonePoints() {
		return zonePoints;
	}

	public void setZonePoints(List<NavTrackPoint> zonePoints) {
		this.zonePoints = zonePoints;
	}
	
}
