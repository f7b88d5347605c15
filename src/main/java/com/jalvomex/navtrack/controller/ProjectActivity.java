/*
 * Shows one project fetched from the server and lets the device start or stop logging work on it.
 * The project id comes in as an intent extra. Each resume reloads the project through
 * HttpGetProjectTask, which fills the text views and reveals the stop or the start button
 * depending on whether the project is current. Start sends a timestamp through
 * HttpStartProjectTask. Stop first asks for a work description, keeps it in a field, and sends it
 * with a timestamp through HttpStopProjectTask, which reloads the project on success. All three
 * tasks read the organization pin from the same shared preferences.
 */
package com.jalvomex.navtrack.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.SessionManager;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackProject;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectActivity extends Activity {
	
	private Typeface regularTF;
	private Typeface boldTF;
	private Button startButton;
	private Button stopButton;
	private String projectId;
	private String workDescription;
	
	/**
	 * Read by all three tasks and by onBackPressed; opened with MODE_MULTI_PROCESS.
	 */
	private SharedPreferences sharedpreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before anything else so it is set before any later callback or task can read
		// it.
		sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project);
		// The title is the track_ensure text followed by the active subscription's name in
		// parentheses.
		String title = getText(R.string.track_ensure) + " (" + new SubscriptionDAO().getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));
		// Loaded here because mapToView needs both typefaces, and mapToView only runs after the
		// fetch that onResume starts.
		regularTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
		boldTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
		TextView workDescriptionLabel = (TextView) findViewById(R.id.work_description_label);
		workDescriptionLabel.setTypeface(boldTF);
		TextView assignerDescription = (TextView) findViewById(R.id.assigner_description);
		assignerDescription.setTypeface(boldTF);
		TextView totalTimeLoggedDescription = (TextView) findViewById(R.id.total_time_logged_description);
		totalTimeLoggedDescription.setTypeface(boldTF);
		//add start button functionality
		startButton = (Button) findViewById(R.id.start_btn);
		// Both buttons stay hidden until the project response says which one applies, so neither
		// can be pressed before the state is known.
		startButton.setVisibility(View.GONE);
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a connection nothing is sent and only the alert appears.
				if (ServerUtil.isConnected(ProjectActivity.this)) {
					new HttpStartProjectTask().execute();
	            } else {
	       			AlertHelper.notConnectedAlert(ProjectActivity.this).show();
	            }
			}
		});
		//add stop button functionality
		stopButton = (Button) findViewById(R.id.stop_btn);
		stopButton.setVisibility(View.GONE);
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stopping asks for a work description first; the request goes out only from the
				// finish button, and cancel leaves the project running.
				AlertDialog.Builder builder = new AlertDialog.Builder(ProjectActivity.this);
				builder.setTitle(getText(R.string.work_description));
				final EditText input = new EditText(ProjectActivity.this);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
				input.setSingleLine(false);
				input.setLines(5);
	            builder.setView(input);
				builder.setPositiveButton(getText(R.string.finish), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is stored in the field before the task starts because
						// HttpStopProjectTask reads workDescription in doInBackground instead of
						// taking it as a parameter.
						workDescription = input.getText().toString();
						if (ServerUtil.isConnected(ProjectActivity.this)) {
							new HttpStopProjectTask().execute();
			            } else {
			       			AlertHelper.notConnectedAlert(ProjectActivity.this).show();
			            }
					}
				});
				builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
		// This key matches the one ProjectsActivity puts, where the value is the project's id as a
		// string; without the extra, projectId stays null and is passed to the server calls as is.
		projectId = getIntent().getStringExtra("com.titantech.navtrack.project");
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so returning to this
		// screen refetches the project and its totals.
		if (ServerUtil.isConnected(this)) {
			new HttpGetProjectTask().execute();
        } else {
   			AlertHelper.notConnectedAlert(this).show();
        }
	}
	
	/**
	 * Copies the fetched fields into the text views. The time line is built from the two numbers,
	 * e.g. hours 3 and minutes 5 give "3" + hours_short + " 5" + minutes_short; both getters must
	 * return non-null values because toString is called on them.
	 */
	private void mapToView(NavTrackProject project) {
		TextView projectName = (TextView) findViewById(R.id.project_name);
		projectName.setText(project.getProjectName());
		projectName.setTypeface(boldTF);		
		TextView projectDescription = (TextView) findViewById(R.id.project_description);
		projectDescription.setText(project.getProjectDescription());
		projectDescription.setTypeface(regularTF);		
		TextView workDescription = (TextView) findViewById(R.id.work_description);
		workDescription.setText(project.getWorkDescription());
		workDescription.setTypeface(regularTF);		
		TextView assigner = (TextView) findViewById(R.id.assigner);
		assigner.setText(project.getAssigner());
		assigner.setTypeface(regularTF);		
		TextView totalTimeLogged = (TextView) findViewById(R.id.total_time_logged);
		totalTimeLogged.setText(project.getTotalHoursLogged().toString() + getText(R.string.hours_short) + " " + project.getTotalMinutesLogged().toString() + getText(R.string.minutes_short));
		totalTimeLogged.setTypeface(regularTF);		
		
	}
	
	private class HttpGetProjectTask extends AsyncTask<String, Void, String> {
		
		/**
		 * Created in onPreExecute and dismissed in the finally block of onPostExecute, so the
		 * spinner closes after success, a null result, or a JSON error.
		 */
		ProgressDialog progressDialog;		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// display progress dialogue
            progressDialog = new ProgressDialog(ProjectActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getText(R.string.loading));
            // Tapping outside the dialog does not close it while the request runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			// "def" is the value used when no organization pin is stored.
			String pin = sharedpreferences.getString("organization", "def");
	    	NavTrackDevice device = DeviceUtil.getDeviceInfo(ProjectActivity.this);
			return ServerUtil.getProject(pin, device, projectId);
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null) {
					// The response needs a project object with every key read below; a missing key
					// throws JSONException, which is only logged, so the fields stay empty and
					// both buttons stay hidden.
					JSONObject jsonIn = new JSONObject(result);
					JSONObject jsonProject = jsonIn.getJSONObject(NavTrackProject.JSON_PROJECT);
					NavTrackProject project = new NavTrackProject();
					project.setProjectId(jsonProject.getLong(NavTrackProject.JSON_PROJECT_ID));
					project.setProjectName(jsonProject.getString(NavTrackProject.JSON_PROJECT_NAME));
					project.setProjectDescription(jsonProject.getString(NavTrackProject.JSON_DESCRIPTION));
					project.setDeviceProjectRecordId(jsonProject.getLong(NavTrackProject.JSON_DEVICE_PROJECT_RECORD_ID));
					project.setWorkDescription(jsonProject.getString(NavTrackProject.JSON_WORK_DESCRIPTION));
					project.setAssigner(jsonProject.getString(NavTrackProject.JSON_ASSIGNER));
					project.setTotalHoursLogged(jsonProject.getInt(NavTrackProject.JSON_TOTAL_HOURS_LOGGED));
					project.setTotalMinutesLogged(jsonProject.getInt(NavTrackProject.JSON_TOTAL_MINUTES_LOGGED));
					// When the server marks this as the current project the stop button is
					// offered; otherwise the start button is.
					if (jsonProject.getBoolean("isCurrentProject")) {
						stopButton.setVisibility(View.VISIBLE);
					} else {
						startButton.setVisibility(View.VISIBLE);						
					}
				    mapToView(project);
				} else {
					// A null result is the failure case and shows an error alert instead of the
					// project.
					AlertHelper.infoAlert(ProjectActivity.this, getText(R.string.error), getText(R.string.failed_to_connect_to_server)).show();
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				//cancel progress dialogue
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Starts the project without a progress dialog; the screen changes only when the response
	 * arrives.
	 */
	private class HttpStartProjectTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... urls) {
			String pin = sharedpreferences.getString("organization", "def");
	    	NavTrackDevice device = DeviceUtil.getDeviceInfo(ProjectActivity.this);
			// The timestamp is the current time in milliseconds since the epoch, sent as a decimal
			// string.
			return ServerUtil.startProject(pin, device, projectId, String.valueOf(new Date().getTime()));
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed request (a null result, or one that is not JSON and throws below) changes
			// nothing.
			if (result == null)
				return;
			try {
				JSONObject jsonIn = new JSONObject(result);
				// Only a "success" status swaps the buttons and records this project as current
				// through SessionManager; any other status leaves the screen as it was.
				if (jsonIn.getString("status").equals("success")) {
			    	startButton.setVisibility(View.GONE);
			    	stopButton.setVisibility(View.VISIBLE);
			    	SessionManager.setCurrentProjectId(ProjectActivity.this, projectId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Stops the project, sending the same kind of millisecond timestamp together with the work
	 * description entered in the dialog.
	 */
	private class HttpStopProjectTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... urls) {
			String pin = sharedpreferences.getString("organization", "def");
	    	NavTrackDevice device = DeviceUtil.getDeviceInfo(ProjectActivity.this);
			return ServerUtil.stopProject(pin, device, projectId, String.valueOf(new Date().getTime()), workDescription);
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed request (a null result, or one that is not JSON and throws below) changes
			// nothing.
			if (result == null)
				return;
			try {
				JSONObject jsonIn = new JSONObject(result);
				if (jsonIn.getString("status").equals("success")) {
			    	stopButton.setVisibility(View.GONE);
			    	startButton.setVisibility(View.VISIBLE);
			    	// After the current project id is cleared, the project is fetched again so the
			    	// shown fields match the server's state after stopping.
			    	SessionManager.removeCurrentProjectId(ProjectActivity.this);
			    	if (ServerUtil.isConnected(ProjectActivity.this)) {
						new HttpGetProjectTask().execute();
			        } else {
			   			AlertHelper.notConnectedAlert(ProjectActivity.this).show();
			        }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// "def" is the default when the key is absent. An empty or absent id leads back to the
		// project list; any other value leads to the main menu. finish() keeps this screen off the
		// back stack.
		String currentProjectId = sharedpreferences.getString("currentProjectId", "def");
		Intent intent;
		if (currentProjectId.isEmpty() || currentProjectId.equals("def")) {
			intent = new Intent(this, ProjectsActivity.class);
		} else {
			intent = new Intent(this, MainMenuActivity.class);
		}		
		startActivity(intent);
		finish();
	}

}
