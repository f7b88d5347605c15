/*
 * Lets the user pick a new date plus a start and end time for an appointment and submits the
 * change to the server. The three pick buttons open dialogs through showDialog and onCreateDialog;
 * their listeners store the chosen values in the mYear to mMinuteTo fields and refresh the labels.
 * The reschedule button parses the chosen date, checks connectivity and runs
 * HttpRescheduleAppointmentTask. That task checks the time order and the date before sending the
 * request and reports the server's answer with toasts. Time dialogs use a custom picker whose
 * minute spinner moves in 15-minute steps.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity to reschedule an Appointment
 *
 */
public class AppointmentRescheduleActivity extends Activity
{
	// date and time
	private TextView dateText;
	private Button pickDateButton;

	private TextView timeFromText;
	private TextView timeToText;
	private Button pickTimeFromButton;
	private Button pickTimeToButton;

	private EditText rescheduleComment;
	private Button rescheduleApptButton;
	
	/**
	 * Set only when the reschedule button parses the date, then checked by the background task.
	 */
	private Date rescheduleDate;
	/**
	 * Built in the task as "H:M - H:M" without zero padding; for example 9, 0, 10, 30 gives "9:0 -
	 * 10:30".
	 */
	private String timeslot;

	private Long appointmentSessionId;

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_TO_DIALOG_ID = 1;
	static final int TIME_FROM_DIALOG_ID = 2;

	private int mYear;
	private int mMonth;
	private int mDay;
	
	/**
	 * Start and end times as hour of day and minute; onCreate sets only the start, so the end
	 * fields begin at 0.
	 */
	private int mHourFrom;
	private int mMinuteFrom;
	
	private int mHourTo;
	private int mMinuteTo;
	

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() 
	{
		public void onDateSet(DatePicker view, int year, 
				int monthOfYear, int dayOfMonth) 
		{
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDate();
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetFromListener = new TimePickerDialog.OnTimeSetListener()
	{	
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		{
			mHourFrom = hourOfDay;
			mMinuteFrom = minute;
			updateTimeFrom();
		}

	};

	private TimePickerDialog.OnTimeSetListener mTimeSetToListener = new TimePickerDialog.OnTimeSetListener()
	{

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		{
			mHourTo = hourOfDay;
			mMinuteTo = minute;
			updateTimeTo();
		}
		
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_reschedule);

		// capture our View elements
		setViewComponents();
		
		// Id passed from the details screen; it is 0 when absent.
		appointmentSessionId = getIntent().getLongExtra("appointmentSessionId", 0);

		// get the current date
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		// The start time is the current hour of day (0 to 23) and minute.
		mHourFrom = c.get(Calendar.HOUR_OF_DAY);
		mMinuteFrom = c.get(Calendar.MINUTE);
			


	}
	private void setViewComponents()
	{
		dateText = (TextView) findViewById(R.id.date_detail);
		timeFromText = (TextView) findViewById(R.id.time_from_detail);
		timeToText = (TextView) findViewById(R.id.time_to_detail);

		pickDateButton = (Button) findViewById(R.id.set_date_button);
		pickTimeFromButton = (Button) findViewById(R.id.set_time_from_button);
		pickTimeToButton = (Button) findViewById(R.id.set_time_to_button);
		
		rescheduleApptButton = (Button) findViewById(R.id.reschedule_appt_button);
		rescheduleComment = (EditText) findViewById(R.id.reschedule_comment);
		
		dateText.setText("Date: ");
		timeFromText.setText("New Start Time: ");
		timeToText.setText("New End Time: ");

		// Add a click listener to the button
		pickDateButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v) 
					{
						showDialog(DATE_DIALOG_ID);
					}
				});

		// Add a click listener to the button
		pickTimeFromButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showDialog(TIME_FROM_DIALOG_ID);
			}
		});

		// Add a click listener to the button
		pickTimeToButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				showDialog(TIME_TO_DIALOG_ID);
			}
		});
		
		rescheduleApptButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View view)
					{						
						try 
						{
							// The month field is 0-based, hence +1; for example mDay 5 and mMonth
							// 2 give "5/3/" followed by the year. A parse failure is only logged,
							// and no request is sent.
							String dateStr = mDay + "/" + (mMonth + 1) + "/" + mYear;
							rescheduleDate = AppConstants.APPOINTMENT_TIME_FORMAT.parse(dateStr);
							if(!ServerUtil.isConnected(AppointmentRescheduleActivity.this))
							{
								AlertHelper.notConnectedAlert(AppointmentRescheduleActivity.this).show();
							}
							else
							{
								new HttpRescheduleAppointmentTask().execute();
							}	
						} 
						catch (ParseException e) 
						{
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onBackPressed()
	{
		// Back goes to the calendar rather than to the previous screen.
		Intent i = new Intent(AppointmentRescheduleActivity.this, AppointmentCalendarActivity.class);
		startActivity(i);
		finish();
	} 

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Managed dialogs are created on the first showDialog for each id and reused afterwards,
		// so each picker starts from the values that were current when it was first opened.
		Dialog dialog = null;
		switch (id) 
		{
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		case TIME_FROM_DIALOG_ID:
			dialog = new CustomTimePickerDialog(this, mTimeSetFromListener, mHourFrom, mMinuteFrom, true);
			break;
		case TIME_TO_DIALOG_ID:
			dialog = new CustomTimePickerDialog(this, mTimeSetToListener, mHourTo, mMinuteTo, true);
			break;
		}
		return dialog;
	}
	// updates the date in the TextView
	private void updateDate() 
	{
		dateText.setText(
				new StringBuilder()
					// Month is 0 based so add 1		
					.append("Date: ").append(mDay).append("/").append(mMonth + 1).append("/")
					.append(mYear).append(" "));
	}
	
	// updates the time from in the TextView
	public void updateTimeFrom() 
	{
		// A minute of 0 gets an extra "0", so 9:0 shows as 9:00; the other picker minutes (15, 30,
		// 45) already have two digits.
		if(mMinuteFrom > 0)
		{
			timeFromText.setText(new StringBuilder().append("New Start Time: ").append(mHourFrom).append(":").append(mMinuteFrom));
		}
		else
		{
			timeFromText.setText(new StringBuilder().append("New Start Time: ").append(mHourFrom).append(":").append(mMinuteFrom).append("0"));

		}
	}

	// updates the time to in the TextView
	public void updateTimeTo() 
	{
		if(mMinuteTo > 0)
		{
			timeToText.setText(new StringBuilder().append("New End Time: ").append(mHourTo).append(":").append(mMinuteTo));
		}
		else
		{
			timeToText.setText(new StringBuilder().append("New End Time: ").append(mHourTo).append(":").append(mMinuteTo).append("0"));
		}
	}

	/**
	 * A TimePickerDialog whose minute spinner offers only quarter hours. The spinner holds an
	 * index from 0 to 3, which is multiplied back into minutes when the user confirms.
	 */
	private class CustomTimePickerDialog extends TimePickerDialog 
	{
		private TimePicker timePicker;
		private final OnTimeSetListener callback;
		private static final int TIME_PICKER_INTERVAL = 15;

		public CustomTimePickerDialog(Context context,
				OnTimeSetListener callBack, int hourOfDay, int minute,
				boolean is24HourView) 
		{
			// the minute spinner works in steps of TIME_PICKER_INTERVAL
			super(context, TimePickerDialog.THEME_HOLO_DARK, callBack, hourOfDay,
					minute / TIME_PICKER_INTERVAL, is24HourView);
			super.setTitle(R.string.set_time);
			// Kept here so onClick can call the listener itself with the index converted back to
			// minutes; the constructor passed minute / 15, so 37 becomes index 2, which means 30.
			callback = callBack;

		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only the positive button sets the time. timePicker is found in onAttachedToWindow, and
			// if that lookup failed nothing is reported. Otherwise index 3, for example, reaches the
			// listener as 45 minutes.
			if (which == BUTTON_POSITIVE && callback != null && timePicker != null)
			{
				timePicker.clearFocus();
				callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
			}
		}

		// intentionally empty; the time is reported from onClick only
		@Override
		protected void onStop()
		{
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) 
		{
			// Resets the title so it stays the set_time string while the user scrolls.
			super.setTitle(R.string.set_time);
		}

		@Override
		public void onAttachedToWindow()
		{
			super.onAttachedToWindow();
			try {
				// The platform's public ids reach the dialog's TimePicker and its minute
				// NumberPicker. On any failure the exception is logged, the spinner keeps its
				// normal range and timePicker may stay null.
				Resources system = Resources.getSystem();
				timePicker = (TimePicker) findViewById(system.getIdentifier(
						"timePicker", "id", "android"));

				NumberPicker mMinuteSpinner = (NumberPicker) timePicker
						.findViewById(system.getIdentifier("minute", "id", "android"));
				mMinuteSpinner.setMinValue(0);
				// 60 / 15 - 1 = 3, so the spinner values run from 0 to 3 with the labels "00",
				// "15", "30" and "45".
				mMinuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
				List<String> displayedValues = new ArrayList<String>();
				for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
					displayedValues.add(String.format("%02d", i));
				}
				mMinuteSpinner.setDisplayedValues(displayedValues
						.toArray(new String[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private class HttpRescheduleAppointmentTask extends AsyncTask<Void, Void, String> 
	{
		protected String doInBackground(Void... params) 
		{
			// The timeslot is built before validation, so it is set even when the request is
			// refused.
			timeslot = mHourFrom + ":" + mMinuteFrom + " - " + mHourTo + ":" + mMinuteTo;
			// Rejects an end time before the start, while equal times pass; for example a start of
			// 10:30 and an end of 10:15 returns null, which leads to the "valid date" toast.
			if(mHourFrom > mHourTo || (mHourFrom == mHourTo && mMinuteFrom > mMinuteTo))
			{
				return null;
			}
			else
			{
				// A missing date, or a date and start time earlier than the current moment, also
				// returns null without contacting the server.
				if(rescheduleDate != null && rescheduleDate.getTime() + (mHourFrom * 60 + mMinuteFrom) * 60000L >= System.currentTimeMillis())	
				{
					return ServerUtil.rescheduleAppointment(appointmentSessionId, rescheduleDate, timeslot,
															rescheduleComment.getText().toString());
				}
				else
				{
					return null;
				}
			}
		}
		
		
		protected void onPostExecute(final String result) 
		{
			if (result != null)
			{
				try 
				{
					JSONObject jsonObj = new JSONObject(result);
					// Success shows a toast and closes the screen; the other flags produce
					// messages, and a response that matches none of the checks shows nothing.
					if(jsonObj.has("success") && jsonObj.getBoolean("success"))
					{
						Toast.makeText(AppointmentRescheduleActivity.this, "Appointment rescheduled", Toast.LENGTH_SHORT).show();
						finish();
					}
					else if(jsonObj.has("dateUnavailable") && jsonObj.getBoolean("dateUnavailable"))
					{
						Toast.makeText(AppointmentRescheduleActivity.this, "You are unavailable on this date/time", Toast.LENGTH_SHORT).show();
					}
					else if(jsonObj.has("conflict") && jsonObj.getBoolean("conflict"))
					{
						Toast.makeText(AppointmentRescheduleActivity.this, "There was a conflict with another appointment", Toast.LENGTH_SHORT).show();

					}
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			else
			{
				 // null means the local checks refused the input or the server call returned
				 // nothing.
				 Toast.makeText(AppointmentRescheduleActivity.this, "Please select a valid date and timeslot", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
