/*
 * Builds the app's alert dialogs and handles their confirm buttons. Each factory method stores its
 * context in the shared static field, creates an AlertDialog with localized text and returns it
 * unshown, attaching either the shared dismiss listener or a listener that ends the current trip.
 * Those trip listeners clear the local trip tables and session trip, and for end or transfer start
 * a background task that sends the trip id to the server. They then send a stop-tracking request
 * to the tracking service and open the main menu, finishing the current activity. The tasks and
 * service intents read the static context, so a factory method must run before its listener fires.
 */
package com.jalvomex.navtrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.jalvomex.navtrack.controller.MainMenuActivity;
import com.jalvomex.navtrack.service.TrackingScheduleProcess;
import com.jalvomex.navtrack.sqlite.LogonDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;

public class AlertHelper {
	/**
	 * Shared by all factory methods, so the last caller wins. The tasks read it on the worker
	 * thread for preferences and device info, and the listeners use it to build the stop-tracking
	 * intent.
	 */
	private static Context context = null;
	
	/**
	 * Reused by every dialog whose button only closes it; it holds no state, so one instance
	 * serves them all.
	 */
	private static DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
        	dialog.dismiss();
        }

    };

	public static AlertDialog notConnectedAlert(Context context) {
		AlertHelper.context = context;
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setMessage(context.getText(R.string.not_connected_to_network));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ok), dismissListener);
		return dialog;
	}
	
	/**
	 * Unlike the confirm dialogs, OK here ends the trip locally with no server request.
	 */
	public static AlertDialog tripCompleted(Activity activity) {
		AlertHelper.context = activity;
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setTitle(R.string.you_have_arrived);
		dialog.setMessage(activity.getText(R.string.trip_complete));
		TripCompleteListener conf = new TripCompleteListener(activity, dialog);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ok), conf);
		return dialog;
	}
	
	/**
	 * OK runs ConfirmEndTripListener and Cancel only dismisses; tripId is carried through to the
	 * server end-trip request.
	 */
	public static AlertDialog confirmEndTripAlert(Activity activity,  String tripId) {
		AlertHelper.context = activity;
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setTitle(R.string.are_you_sure);
		dialog.setMessage(activity.getText(R.string.end_trip_message));
		ConfirmEndTripListener conf = new ConfirmEndTripListener(activity, tripId);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ok), conf);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.cancel), dismissListener);
		return dialog;
	}
	
	/**
	 * The positive button is labelled continue and runs ConfirmTransferTripListener; tripId goes
	 * to the server transfer request.
	 */
	public static AlertDialog confirmTransferTripAlert(Activity activity, String tripId) {
		AlertHelper.context = activity;
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setTitle(R.string.are_you_sure);
		dialog.setMessage(activity.getText(R.string.transfer_trip_message));
		ConfirmTransferTripListener conf = new ConfirmTransferTripListener(activity, tripId);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.continue_str), conf);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.cancel), dismissListener);
		return dialog;
	}
	
	/**
	 * Title and message are used as given rather than looked up as resource ids, so callers can
	 * pass runtime text.
	 */
	public static AlertDialog infoAlert(Activity activity, CharSequence title, CharSequence message) {
		AlertHelper.context = activity;
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.ok), dismissListener);
		return dialog;
	}
	
	private static class HttpTransferTripTask extends AsyncTask<String, Void, String> {
        /** The system calls this to perform work in a worker thread and
          * delivers it the parameters given to AsyncTask.execute() */

		@Override
        protected String doInBackground(String... params) {
			// MODE_MULTI_PROCESS makes the preferences reload values written by other processes;
			// the stored organization value is sent as the pin, with a fallback when none is
			// saved.
			SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
	    	String storedPin = settings.getString("organization", "def");
	    	NavTrackDevice device = DeviceUtil.getDeviceInfo(AlertHelper.context);
	    	// params[0] is the single trip id passed to execute.
	    	return ServerUtil.transferTrip(params[0], storedPin, device);
        }
		
		@Override
        protected void onPostExecute(String result) {
        }

    }

	
	
	private static class HttpEndTripTask extends AsyncTask<String, Void, String> {
        /** The system calls this to perform work in a worker thread and
          * delivers it the parameters given to AsyncTask.execute() */

		@Override
        protected String doInBackground(String... params) {
			SharedPreferences settings = context.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
	    	String storedPin = settings.getString("organization", "def");
	    	NavTrackDevice device = DeviceUtil.getDeviceInfo(AlertHelper.context);
	    	// params[0] is the trip id passed to execute.
	    	return ServerUtil.endTrip(params[0], storedPin, device);
        }
		
		@Override
        protected void onPostExecute(String result) {
        }

    }
	
	
	
	
	
	public static class TripCompleteListener  implements DialogInterface.OnClickListener { 
		Activity activity = null;
		AlertDialog dialog = null;
		
		public TripCompleteListener(Activity activity, AlertDialog dialog) {
			this.activity = activity;
			this.dialog = dialog;
		}
		
	    public void onClick(DialogInterface dialog, int which) {
	    	// Local trip data is cleared before the activity finishes, so the main menu opens with
	    	// no active trip.
	    	new LogonDAO().getInstance(activity).resetTripTables();
	    	SessionManager.removeTrip(activity);
	    	Intent scheduleIntent = new Intent(AlertHelper.context,TrackingScheduleProcess.class);
	        // This boolean extra marks the service request as a request to stop tracking.
	        scheduleIntent.putExtra("com.titantech.navtrack.stopTracking", true);
	        activity.startService(scheduleIntent);
			// Go to MainMenu
			Intent i = new Intent(activity, MainMenuActivity.class);
	    	activity.startActivity(i);
	    	// Finishing removes the trip screen from the back stack, so Back from the main menu
	    	// does not return to it.
	    	activity.finish();
	    }
	}
	
	public static class ConfirmTransferTripListener  implements DialogInterface.OnClickListener { 
		Activity activity = null;
		String tripId = null;
		
		
		
		public ConfirmTransferTripListener(Activity activity, String tripId) {
			this.activity = activity;
			this.tripId = tripId;
		}
		
	    public void onClick(DialogInterface dialog, int which) {
	    	new LogonDAO().getInstance(activity).resetTripTables();
	    	SessionManager.removeTrip(activity);
	    	HttpTransferTripTask task = new HttpTransferTripTask();
    		// Runs asynchronously; the activity finishes right after, so the transfer is not
    		// awaited and its outcome is not shown.
    		task.execute(tripId);
	    	//stop tracking
	    	Intent scheduleIntent = new Intent(AlertHelper.context,TrackingScheduleProcess.class);
	        scheduleIntent.putExtra("com.titantech.navtrack.stopTracking", true);
	        activity.startService(scheduleIntent);
			// Go to MainMenu
			Intent i = new Intent(activity, MainMenuActivity.class);
	    	activity.startActivity(i);
	    	activity.finish();
	    }
	}
	
	public static class ConfirmEndTripListener  implements DialogInterface.OnClickListener { 
		Activity activity = null;
		String tripId = null;
		
		
		
		public ConfirmEndTripListener(Activity activity, String tripId) {
			this.activity = activity;
			this.tripId = tripId;
		}
		
	    public void onClick(DialogInterface dialog, int which) {
	    	// Here the session trip is removed before the tables are reset; both happen before the
	    	// server call starts.
	    	SessionManager.removeTrip(activity);
	    	new LogonDAO().getInstance(activity).resetTripTables();
	    	HttpEndTripTask task = new HttpEndTripTask();
    		// The end-trip request runs on a worker thread while this handler goes on to stop
    		// tracking and leave the screen.
    		task.execute(tripId);
	    	//stop tracking
	    	Intent scheduleIntent = new Intent(AlertHelper.context,TrackingScheduleProcess.class);
	        scheduleIntent.putExtra("com.titantech.navtrack.stopTracking", true);
	        activity.startService(scheduleIntent);
			// Go to MainMenu
			Intent i = new Intent(activity, MainMenuActivity.class);
	    	activity.startActivity(i);
	    	activity.finish();
	    }
	}
}
