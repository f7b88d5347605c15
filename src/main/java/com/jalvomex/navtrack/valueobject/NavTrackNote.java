package com.jalvomex.navtrack.valueobject;

/**
 * A picture note of a trip: the image file's path and when it was taken.
 */
public class NavTrackNote {
	private String image;
	private Long date;
	private boolean confirmed;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
}
