/*
 * Holds one window as three ints that are zero until set. Nothing here bounds the day or checks
 * that fromHour comes before toHour.
 */
package com.jalvomex.navtrack.valueobject;

/**
 * A weekly tracking window: day of the week (Calendar.DAY_OF_WEEK) and hours from and to.
 */
public class NavTrackTrackingSchedule {
	/**
	 * Must be 1 (Sunday) to 7 (Saturday), because the list screen uses it as an index into the
	 * weekday names.
	 */
	private int dayOfWeek;
	private int fromHour;
	private int toHour;

	public NavTrackTrackingSchedule() {
	}

	public NavTrackTrackingSchedule(int dayOfWeek, int fromHour, int toHour) {
		this.dayOfWeek = dayOfWeek;
		this.fromHour = fromHour;
		this.toHour = toHour;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public int getFromHour() {
		return fromHour;
	}

	public void setFromHour(int fromHour) {
		this.fromHour = fromHour;
	}

	public int getToHour() {
		return toHour;
	}

	public void setToHour(int toHour) {
		this.toHour = toHour;
	}
}
