/*
 * Sends trip points, together with the device, pin and trip reference, to
 * ServerUtil.saveFleetTripPoint on a background thread. The returned string is then handed to a
 * caller-supplied callback on the main thread. Construct the task and execute it once; AsyncTask
 * refuses a second run of the same instance.
 */
package com.jalvomex.navtrack;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import java.util.List;

/**
 * A background task that sends a list of trip points to the server
 */

public class HttpSaveFleetTripPointTask extends AsyncTask<Void, Void, String> {
	private NavTrackDevice device;
	private String pin;
	private String refTripId;
	private List<NavTrackPoint> points;
	private Context context;
	private PostExecutor callback;

	/**
	 * Receives the server result string once the background call finishes.
	 */
	public interface PostExecutor {
		void execute(String result);
	}

	public HttpSaveFleetTripPointTask(Context context, NavTrackDevice device,
			String pin, String refTripId, List<NavTrackPoint> points, PostExecutor callback) {
		this.context = context;
		this.device = device;
		this.pin = pin;
		this.refTripId = refTripId;
		// Keeps the caller's list reference, so the caller must leave the list unchanged until the
		// task completes.
		this.points = points;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		// Runs on a worker thread. Its return value is passed to onPostExecute.
		return ServerUtil.saveFleetTripPoint(device, pin, refTripId, points);
	}

	@Override
	protected void onPostExecute(String serverResult) {
		// Runs on the main thread. The callback must be non-null, or this throws
		// NullPointerException.
		callback.execute(serverResult);
	}

}
