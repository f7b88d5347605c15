package com.jalvomex.navtrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a route from the directions web service, whose URL the system property
 * navtrack.directions may point elsewhere.
 */
public class GoogleDirectionsAPIUtil {

	private static final String DIRECTIONS_URL = System.getProperty("navtrack.directions",
			"https://maps.googleapis.com/maps/api/directions/json");

	/**
	 * The directions JSON from origin to destination, or null when it can't be had.
	 */
	public static String getJsonString(double originLat, double originLng, double destLat, double destLng) {
		try {
			URL url = new URL(DIRECTIONS_URL + "?origin=" + originLat + "," + originLng
					+ "&destination=" + destLat + "," + destLng);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				in.close();
				return bytes.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
