/*
 * Shows a month calendar of a professional's appointments, with the selected day's appointments
 * listed below it. The activity keeps three pieces of state: the first-of-month timestamp, the
 * selected day and the professional id. The calendar listener and two background tasks share that
 * state. A month change refetches the days that have appointments, and a day change refetches that
 * day's list. onResume reruns both fetches. Tapping a row opens AppointmentDetailsActivity for
 * that appointment.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mustafaferhan.MFCalendarView;
import com.mustafaferhan.onMFCalendarViewListener;
import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.service.LocationService;
import com.jalvomex.navtrack.valueobject.NavTrackAppointment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentCalendarActivity extends Activity {

	private SharedPreferences sharedPreferences;
	/**
	 * Local midnight on day 1 of the displayed month, in milliseconds; it is sent to the server to
	 * pick the month whose appointment dates are marked.
	 */
	private Long firstOfMonth;
	private Long professionalId;
	private ListView appointmentsListView;
	private MFCalendarView calendarView;
	/**
	 * Milliseconds of the selected day; it starts as the current time and is replaced on each date
	 * pick.
	 */
	private Long date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_calendar);

		sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
		professionalId = sharedPreferences.getLong("professionalId", 0);

		appointmentsListView = (ListView) findViewById(R.id.calendar_appt_details_list);
		calendarView = (MFCalendarView) findViewById(R.id.appointments_calendar);

		// The background tasks read professionalId from preferences again before each request, so
		// this intent value is replaced once a fetch runs.
		professionalId = getIntent().getLongExtra("com.titantech.navtrack.professionalId", 0);

		// Truncates the current time to the start of the month. For example, any moment in a month
		// becomes that month's day 1 at 00:00:00.000 local time.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		firstOfMonth = c.getTimeInMillis();

		date = System.currentTimeMillis();

		// onResume runs right after onCreate and starts the dates fetch again, so on first display
		// the dates request is sent twice.
		if(ServerUtil.isConnected(AppointmentCalendarActivity.this)) {
			new HttpGetAppointmentDatesTask().execute();
		} else {
			AlertHelper.notConnectedAlert(AppointmentCalendarActivity.this).show();
		}
        calendarView.setOnCalendarViewListener(new onMFCalendarViewListener() {

        	@Override	
        	public void onDisplayedMonthChanged(int month, int year, String title) {
        	  //when the calandar month is changed
        		Calendar c = Calendar.getInstance();
        		// The listener's month is 1-based while Calendar months are 0-based, so month 3
        		// becomes index 2, which is March.
        		c.set(year, month-1, 1);
        		c.set(Calendar.HOUR_OF_DAY, 0);
        		c.set(Calendar.MINUTE, 0);
        		c.set(Calendar.SECOND, 0);
        		c.set(Calendar.MILLISECOND, 0);
        		
        		firstOfMonth = c.getTimeInMillis();

        		if(ServerUtil.isConnected(AppointmentCalendarActivity.this)) {
        			new HttpGetAppointmentDatesTask().execute();
        		} else {
        			AlertHelper.notConnectedAlert(AppointmentCalendarActivity.this).show();
        		}
        	}
        	@Override
        	public void onDateChanged(String date) {
        	  // when the date of the calendar is changed
        		try {
					Date changeDate = AppConstants.NT_FORMAT_YYYY_MM_DD.parse(date);
					// A date string that fails to parse only logs the error; the selected day
					// stays as it was and no fetch starts.
					AppointmentCalendarActivity.this.date = changeDate.getTime();
					if(ServerUtil.isConnected(AppointmentCalendarActivity.this)) {
						new HttpGetAppointmentsTask().execute();
					} else {
						AlertHelper.notConnectedAlert(AppointmentCalendarActivity.this).show();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
        	}
    	});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.actionbar_professional_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if(item.getItemId() == R.id.action_logout) {
			logout();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Ends the session, stops the background location service, opens AppointmentMainMenuActivity
	 * and finishes this screen so Back does not return to it.
	 */
	private void logout() {
		SessionManager.logOut(this);
		Intent locationIntent = new Intent(this, LocationService.class);
		stopService(locationIntent);
		Intent loginIntent = new Intent(this, AppointmentMainMenuActivity.class);
		startActivity(loginIntent);
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(ServerUtil.isConnected(AppointmentCalendarActivity.this)) {
			new HttpGetAppointmentDatesTask().execute();
			new HttpGetAppointmentsTask().execute();
		} else {
			AlertHelper.notConnectedAlert(AppointmentCalendarActivity.this).show();
		}
	}

	/**
	 * Fetches the days of the displayed month that have appointments and marks them on the
	 * calendar.
	 */
	private class HttpGetAppointmentDatesTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void ... voidArgs) {
			String responseString = null;
			// The id comes from preferences first; if it is not positive, the SessionManager id is
			// used. If neither is positive, null is returned and the calendar is left unchanged.
			professionalId = sharedPreferences.getLong("professionalId", 0);
			if(professionalId != null && professionalId > 0) {
				responseString = ServerUtil.getAppointmentDates(professionalId, firstOfMonth, 
						AppointmentCalendarActivity.this);
			} else {
				if(SessionManager.getProfessionalId(AppointmentCalendarActivity.this) != null &&
						SessionManager.getProfessionalId(AppointmentCalendarActivity.this) > 0) {
					responseString = ServerUtil.getAppointmentDates(SessionManager.getProfessionalId(AppointmentCalendarActivity.this),
							firstOfMonth, AppointmentCalendarActivity.this);
				}
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(final String responseString) {
			if(responseString != null) {
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					JSONArray jsonDates = jsonObject.getJSONArray("dates");
					ArrayList<String> dates = new ArrayList<String>();
					// An empty "dates" array skips setEvents, so markers from the previously shown
					// month stay in place. Any parse error is only logged.
					if(jsonDates != null && jsonDates.length() > 0) {
						for(int i = 0; i < jsonDates.length(); i++) {
							String dateStr = jsonDates.getString(i);
							dates.add(dateStr);
						}
						calendarView.setEvents(dates);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads the appointments for the selected day and puts them into the list view.
	 */
	private class HttpGetAppointmentsTask extends AsyncTask<Void, Void, String> {

		HttpGetAppointmentsTask() {
		}

		@Override
		protected String doInBackground(Void ... voidArgs) {
			String responseString = null;
			professionalId = sharedPreferences.getLong("professionalId", 0);
			if(professionalId != null && professionalId > 0 && date != null && date > 0) {
				responseString = ServerUtil
						.getAppointmentsForProfessionalOnDate(
								professionalId, date, AppointmentCalendarActivity.this);
			} else {
				if(SessionManager.getProfessionalId(AppointmentCalendarActivity.this) != null &&
						SessionManager.getProfessionalId(AppointmentCalendarActivity.this) > 0) {
					responseString = ServerUtil
							.getAppointmentsForProfessionalOnDate(
									SessionManager.getProfessionalId(AppointmentCalendarActivity.this), 
									date, AppointmentCalendarActivity.this);
				}
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(final String responseString) {
			if(responseString != null){
				try {
					JSONObject jsonObject = new JSONObject(responseString);
					JSONArray appointmentsJsonList = jsonObject.getJSONArray("appointmentList");
					// The array is turned back into text and parsed again by the helper. A failure
					// on any element discards the whole list, and the list view keeps its previous
					// adapter.
					List<NavTrackAppointment> appointmentList = parseAppointmentsFromJson(appointmentsJsonList.toString());
					// A new adapter replaces the old one on every successful load.
					appointmentsListView.setAdapter(new AppointmentsAdapter(AppointmentCalendarActivity.this, appointmentList));
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}

		/**
		 * Builds one NavTrackAppointment per array element, in server order; an empty array gives
		 * an empty list.
		 */
		private List<NavTrackAppointment> parseAppointmentsFromJson(String result) throws JSONException {
			List<NavTrackAppointment> appointmentList = new ArrayList<NavTrackAppointment>();
			JSONArray jsonArray = new JSONArray(result);
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				NavTrackAppointment appointment = new NavTrackAppointment(jsonObject);
					
				appointmentList.add(appointment);
			}
			return appointmentList;
		}

	}
	
	private class AppointmentsAdapter extends ArrayAdapter<NavTrackAppointment> {
		
		public AppointmentsAdapter(Context context, List<NavTrackAppointment> appointmentList) {
			super(context, R.layout.list_item_appointment, appointmentList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NavTrackAppointment appointment = getItem(position);
			// Recycled rows are reused; the click listener is set again on every bind so a reused
			// row opens the appointment it now shows.
			if(convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_appointment,
						parent, false);
			}
			TextView nameText = (TextView) convertView.findViewById(R.id.appt_info);
			TextView timeslotText = (TextView) convertView.findViewById(R.id.appt_timeslot);
			
			timeslotText.setText(appointment.getTimeslot());
			nameText.setText(appointment.getName());
			convertView.setOnClickListener(new DetailClickListener(appointment));
			return convertView;
		}
		
		private class DetailClickListener implements View.OnClickListener {
			
			NavTrackAppointment appointment;

			public DetailClickListener(NavTrackAppointment appointment) {
				this.appointment = appointment;
			}

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AppointmentDetailsActivity.class);
				intent.putExtra("appointment", appointment);
				// The activity's date field is read at click time, so it carries the most recently
				// selected day.
				intent.putExtra("date", date);
				intent.putExtra("sessionId", appointment.getAppointmentSessionId());
				startActivity(intent);
			}
			
		}
	}
}
