/*
 * Landing menu for the appointment screens, showing the active organization and its PIN and
 * routing the user onward. Views are rebuilt in onResume each time the screen returns to the
 * foreground, so a change of active subscription shows on return. When no organization is stored
 * in the "MyPrefs" preferences, the user is sent to PIN entry. The view-appointments button opens
 * the calendar when professional credentials are stored and the professional login otherwise. Back
 * relaunches the splash screen with an exit extra and closes this menu.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;

/**
 * Activity which has the menu to access the appointments screens.
 *
 */
public class AppointmentMainMenuActivity extends Activity
{
	private SharedPreferences sharedPreferences;
	private Button viewAppointmentsButton;
	private Typeface regularTF;
	private static final String LOGTAG = "AppointmentMainMenuActivity";
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// MODE_MULTI_PROCESS makes the preferences file be re-checked for changes written by other
		// processes.
		sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
		// The font is loaded once and reused for the organization, PIN and button text.
		regularTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		setViewElements();	
	}
	private void setViewElements()
	{
	    // The content view is set here rather than in onCreate, so every resume starts from a
	    // fresh layout.
	    setContentView(R.layout.activity_appointment_main_menu);
		String activeName = new SubscriptionDAO().getInstance(this).getActiveName();
		// The title shows the organization name in parentheses, or the no-organization string when
		// the name is null or empty.
		if(activeName != null && !activeName.isEmpty())
		{
			setTitle(MenuFontCreator.createText(this,getText(R.string.track_ensure) + " (" + activeName + ")"));
		}
		else
		{
			setTitle(MenuFontCreator.createText(this,getText(R.string.track_ensure) + " (" 
					 + getText(R.string.no_organization) + ")"));
		}
		if(!sharedPreferences.contains("organization"))
		{
			// Called only when the key is absent, and before the stored value is read below.
			SessionManager.instantiateSession(this);
		}
		String storedPin = sharedPreferences.getString("organization", "def");
		// "def" is the fallback when the key is missing; an empty or missing value opens
		// EnterPinActivity. finish() does not return, so the views below are still filled.
		if(storedPin.isEmpty() || storedPin.equals("def"))
		{
			Intent i = new Intent(AppointmentMainMenuActivity.this, EnterPinActivity.class);
			startActivity(i);
			finish();
		}
		TextView organization = (TextView)findViewById(R.id.organization);
		organization.setText(activeName);
		organization.setTypeface(regularTF);
		TextView pin = (TextView)findViewById(R.id.pin_number);
		pin.setText(new SubscriptionDAO().getInstance(this).getActivePin());
		pin.setTypeface(regularTF);
		viewAppointmentsButton = (Button) findViewById(R.id.view_appointments);
		viewAppointmentsButton.setTypeface(regularTF);
		viewAppointmentsButton.setVisibility(View.VISIBLE);
		viewAppointmentsButton.setOnClickListener(
				new View.OnClickListener() 
        		{

					@Override
					public void onClick(View v) 
					{
						// Removes the exit flag from this activity's Intent before moving on.
						getIntent().removeExtra("com.titantech.navtrack.exit");
						String professionalPassword = sharedPreferences.getString("professionalPassword", "def");
						Long professionalId = sharedPreferences.getLong("professionalId", 0);
						Intent i;
						// Requires both a non-default password and a positive id; for example, id
						// 0 with a stored password still goes to the login screen.
						if(!professionalPassword.isEmpty() && !professionalPassword.equals("def") 
								&& professionalId != null && professionalId > 0)
						{
							i = new Intent(AppointmentMainMenuActivity.this, AppointmentCalendarActivity.class);
						}	
						else
						{
							i = new Intent(AppointmentMainMenuActivity.this, ProfessionalLoginActivity.class);

						}
						startActivity(i);
					}
				});
	}
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onBackPressed()
	{
	    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    // The splash screen receives this extra as true, and the toast tells the user that another
	    // press closes the app.
	    intent.putExtra("com.titantech.navtrack.exit", true);
	    startActivity(intent);
	    Toast.makeText(AppointmentMainMenuActivity.this, "Press again to close", Toast.LENGTH_LONG).show();
	    finish();
	} 
}
