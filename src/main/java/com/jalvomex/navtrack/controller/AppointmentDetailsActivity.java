/*
 * Shows one appointment's date, timeslot and location and lets the user either reschedule or
 * cancel it. onCreate reads the appointment, the day and the session id from the launching Intent.
 * When no appointment object is passed, it fetches one in the background through
 * HttpGetAppointmentDetailsTask and fills the views when the response arrives. Cancelling goes
 * through a comment dialog that starts HttpCancelAppointmentTask, which closes the screen when the
 * server reports success. Rescheduling hands the session id to AppointmentRescheduleActivity and
 * finishes this screen.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.valueobject.NavTrackAppointment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity which displays the details of a particular appointment.
 *
 */
public class AppointmentDetailsActivity extends Activity
{
	private TextView dateView;
	private TextView timeslotView;
	private TextView locationView;
	private Button rescheduleButton;
	private Button cancelButton;
	private String cancelReason;
	private NavTrackAppointment appointment;
	/**
	 * Epoch milliseconds of the appointment day, taken from the "date" extra; it is 0 when the
	 * extra is absent, which falls before today.
	 */
	private Long dateLong;
	/**
	 * Session id sent with the detail, cancel and reschedule requests; it comes from the passed
	 * appointment when there is one, otherwise from the "appointmentSessionId" extra.
	 */
	private Long appointmentSessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_detail);
		if(getIntent().getSerializableExtra("appointment")!=null)
		{
			appointment = (NavTrackAppointment) getIntent().getSerializableExtra("appointment");
		}
		else
		{
			appointmentSessionId = getIntent().getLongExtra("sessionId", 0L);
		}
		dateLong = getIntent().getLongExtra("date", 0);
		appointmentSessionId = getIntent().getLongExtra("appointmentSessionId", 0);
	
		// Runs after dateLong and appointment are read, because it uses both to decide which
		// buttons stay visible.
		setViewComponents();
		if(appointment != null)
		{
			// The appointment's own session id takes precedence over the Intent extra.
			appointmentSessionId=Long.valueOf(appointment.getAppointmentSessionId());
			mapAppointmentToActivity(appointment);
		}
		else
		{
			if(!ServerUtil.isConnected(this))
			{
				AlertHelper.notConnectedAlert(this).show();
			}
			else
			{
				new HttpGetAppointmentDetailsTask().execute();
			}
		}
	}
	
	private void setViewComponents()
	{
		dateView = (TextView) findViewById(R.id.date_detail);
		timeslotView = (TextView) findViewById(R.id.timeslot_detail);
		locationView = (TextView) findViewById(R.id.location_detail);
		rescheduleButton = (Button) findViewById(R.id.reschedule_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		
		// Builds midnight of today in the default time zone. An appointment dated yesterday falls
		// below it and both buttons are hidden; one dated at today's midnight is not less, so a
		// button stays. Both are hidden too when no appointment was passed, as it is only fetched
		// later and its kind is not known yet.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if(appointment == null || dateLong < c.getTimeInMillis())
		{
			cancelButton.setVisibility(View.GONE);
			rescheduleButton.setVisibility(View.GONE);
		}
		else
		{
			// For today or later, a repeating appointment ("Y") can only be rescheduled and any
			// other can only be cancelled, so exactly one button remains.
			if(appointment.getIsRepeating().equals("Y"))
			{
				cancelButton.setVisibility(View.GONE);
			}
			else
			{
				rescheduleButton.setVisibility(View.GONE);
			}
		}
		rescheduleButton.setOnClickListener(
				new View.OnClickListener() 
        		{
					public void onClick(View view)
					{
						Intent intent = new Intent(AppointmentDetailsActivity.this, AppointmentRescheduleActivity.class);
						intent.putExtra("appointmentSessionId", appointmentSessionId);
						startActivity(intent);
						// Closes this screen so it is not left on the back stack beneath the
						// reschedule screen.
						finish();
					}
				});
		
		cancelButton.setOnClickListener(
				new View.OnClickListener() 
        		{
					public void onClick(View view)
					{
						showCancelMessageDialog();
					}
				});
	}

	private class HttpGetAppointmentDetailsTask extends AsyncTask<Void, Void, String> 
	{
		protected String doInBackground(Void... params) 
		{
			return ServerUtil.getAppointmentDetails(appointmentSessionId, AppointmentDetailsActivity.this);
		}
		
		protected void onPostExecute(String result) 
		{
			// A null result or a parse failure leaves the views unfilled and only logs a stack
			// trace.
			if (result != null)
			{
				try 
				{
					JSONObject jsonObj = new JSONObject(result);
					appointment = new NavTrackAppointment(jsonObj);
					mapAppointmentToActivity(appointment);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}	
			}
		}
	}
	private void mapAppointmentToActivity(NavTrackAppointment appointment)
	{
		// The shown date comes from dateLong, not from the appointment, formatted as weekday, full
		// month name, two-digit day and four-digit year.
		Date date = new Date(dateLong);
		SimpleDateFormat df = new SimpleDateFormat("EEEE, MMMM dd, yyyy" , Locale.CANADA);
		String formattedDate = df.format(date);
		dateView.setText(formattedDate);
		timeslotView.setText(appointment.getTimeslot());
		// Location name and address are separated by a blank line.
		String locationText = appointment.getLocation() + "\n\n" + appointment.getAddress();
		locationView.setText(locationText);
	}
	private class HttpCancelAppointmentTask extends AsyncTask<Void, Void, String> 
	{
		/**
		 * Values are captured at construction, so the request uses the id and reason as they were
		 * when OK was pressed.
		 */
		Long appointmentSessionId;
		String cancelComment;
		public HttpCancelAppointmentTask(Long appointmentSessionId, String cancelComment)
		{
			this.appointmentSessionId = appointmentSessionId;
			this.cancelComment = cancelComment;
		}
		protected String doInBackground(Void... params) 
		{
			return ServerUtil.cancelAppointment(appointmentSessionId, cancelComment);
		}
				
		protected void onPostExecute(final String result) 
		{
			if (result != null)
			{
				try 
				{
					JSONObject jsonObj = new JSONObject(result);
					Boolean success = jsonObj.getBoolean("success");
					// The screen closes only when "success" is true; a missing key makes
					// getBoolean throw, which is caught below and leaves the screen open.
					if(success != null && success)
					{
						finish();
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Asks for a free-text reason in a five-line field; OK checks connectivity and starts the
	 * cancel request, while Back only dismisses the dialog.
	 */
	private void showCancelMessageDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.cancel_appt));

		final EditText input = new EditText(this); 
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
		input.setSingleLine(false);
		input.setLines(5);
		builder.setView(input);

		builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The reason is stored before the request starts; an empty reason is still sent.
				cancelReason = input.getText().toString();
				if(!ServerUtil.isConnected(AppointmentDetailsActivity.this))
				{
					AlertHelper.notConnectedAlert(AppointmentDetailsActivity.this).show();
				}
				else
				{
					new HttpCancelAppointmentTask(appointmentSessionId, cancelReason).execute();
				}
			}
		});
		builder.setNegativeButton(getText(R.string.back), new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
