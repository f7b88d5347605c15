/*
 * Shows the details of a cancelled appointment. For a one-off appointment, every detail comes from
 * the intent extras and is shown at once. For a repeating one, a background task fetches the
 * cancelled occurrences using the setup-history id. The occurrences are then rendered as a list of
 * date lines. Both paths share the "MMM dd, yyyy" formatter and the view fields bound in
 * setViewComponents.
 */
package com.jalvomex.navtrack.controller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class AppointmentCancelledDetailsActivity extends AppCompatActivity {

	private TextView descriptionText;
	private TextView clientNameText;
	private TextView timeText;
	private TextView commentText;
	private LinearLayout datesListLayout;
	/**
	 * Used only on the main thread, both in onCreate and in the task's onPostExecute.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_cancelled_details);

		// The views must be bound before either mapping method runs, because both write to these
		// fields.
		setViewComponents();
		
		Intent intent = getIntent();
		// A missing id defaults to 0 and is sent to the server as is.
		long appointmentSetupHistoryId = intent.getLongExtra("appointmentSetupHistoryId", 0);
		boolean isRepeating = intent.getBooleanExtra("isRepeating", false);
		String clientFirstName = intent.getStringExtra("clientFirstName");
		String clientLastName = intent.getStringExtra("clientLastName");
		String comment = intent.getStringExtra("comment");
		if(isRepeating) {
			if(ServerUtil.isConnected(AppointmentCancelledDetailsActivity.this)) {
				new HttpGetListOfCancelledAppointmentsTask(appointmentSetupHistoryId, 
						clientFirstName, clientLastName, comment).execute();
			} else {
				// Offline, the screen keeps the layout's default texts and no retry is made.
				AlertHelper.notConnectedAlert(AppointmentCancelledDetailsActivity.this).show();
			}
		} else {
			String timeFrom = intent.getStringExtra("timeFrom");
			String timeTo = intent.getStringExtra("timeTo");
			// A missing date extra gives 0, which formats as the epoch day.
			long dateMillis = intent.getLongExtra("date", 0);
			Date date = new Date(dateMillis);
			
			mapNonRepeatingDetailsToView(clientFirstName, clientLastName, comment, timeFrom,
					timeTo, date);
		}
		
	}
	
	private void mapRepeatingDetailsToView(String clientFirstName, String clientLastName, 
			String comment, List<String> dates) {
		// The single time line is hidden; each occurrence becomes its own TextView appended to the
		// dates layout, in the order received.
		timeText.setVisibility(View.GONE);
		descriptionText.setText(R.string.the_following_repeating_appointment_was_cancelled);
		// String concatenation turns a missing name extra into the text "null".
		clientNameText.setText(clientFirstName + " " + clientLastName);
		commentText.setText(comment);
		
		for(String date : dates) {
			TextView childView = new TextView(AppointmentCancelledDetailsActivity.this);
			childView.setText(date);
			datesListLayout.addView(childView);
		}
	}

	private void mapNonRepeatingDetailsToView(String clientFirstName, String clientLastName, 
			String comment, String timeFrom, String timeTo, Date date) {
		datesListLayout.setVisibility(View.GONE);
		descriptionText.setText(R.string.the_following_appointment_was_cancelled);
		clientNameText.setText(clientFirstName + " " + clientLastName);
		// Produces, for example, "9:00 - 10:00 " followed by the date formatted as "MMM dd, yyyy".
		timeText.setText(timeFrom + " - " + timeTo + " " + sdf.format(date));
		commentText.setText(comment);
	}

	private void setViewComponents() {
		descriptionText = (TextView) findViewById(R.id.description);
		clientNameText = (TextView) findViewById(R.id.client_name);
		timeText = (TextView) findViewById(R.id.time);
		commentText = (TextView) findViewById(R.id.comment);
		datesListLayout = (LinearLayout) findViewById(R.id.dates_list_view);
	}
	
	/**
	 * Holds the names and comment so they can be shown together with the fetched dates once the
	 * request finishes.
	 */
	private class HttpGetListOfCancelledAppointmentsTask extends AsyncTask<Void, Void, String> {

		private Long appointmentSetupHistoryId;
		private String clientFirstName;
		private String clientLastName;
		private String comment;

		public HttpGetListOfCancelledAppointmentsTask(Long appointmentSetupHistoryId, 
				String clientFirstName, String clientLastName, 
				String comment) {
			this.appointmentSetupHistoryId = appointmentSetupHistoryId;
			this.clientFirstName = clientFirstName;
			this.clientLastName = clientLastName;
			this.comment = comment;
		}

		@Override
		protected String doInBackground(Void ... params) {
			return ServerUtil.getListOfCancelledAppointments(appointmentSetupHistoryId, 
					AppointmentCancelledDetailsActivity.this);
		}

		@Override
		protected void onPostExecute(final String result) {
		    // A response that cannot be parsed, or has no "appointments" array, is only logged;
		    // the dates list stays empty.
		    try {
		    	JSONObject jsonAppointments = new JSONObject(result);

				JSONArray jsonAppointmentArray = jsonAppointments.getJSONArray("appointments");
				List<String> dates = generateListOfDateStrings(jsonAppointmentArray);
				mapRepeatingDetailsToView(clientFirstName, clientLastName, comment, dates);
		    	
			} catch (Exception e) {
		    	e.printStackTrace();
		    }
		}

		/**
		 * Each element needs "timeFrom", "timeTo" and a millisecond "date", and becomes a line
		 * like "MMM dd, yyyy timeFrom - timeTo". If an element is bad, the loop stops there, but
		 * the lines built so far are still returned.
		 */
		private List<String> generateListOfDateStrings(JSONArray jsonArray) {
			List<String> dates = null;
			try {
				dates = new ArrayList<String>();

				for(int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonAppointment = jsonArray.getJSONObject(i);
					String timeFrom = jsonAppointment.getString("timeFrom");
					String timeTo = jsonAppointment.getString("timeTo");

					long dateMillis = jsonAppointment.getLong("date");
					Date date = new Date(dateMillis);
					String dateString = sdf.format(date) + " " + timeFrom + " - " + timeTo;
					dates.add(dateString);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return dates;
		}

	}
}
