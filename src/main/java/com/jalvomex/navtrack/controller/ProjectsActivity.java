/*
 * Lists the organization's projects, first from a cached copy in the private file "projectsFile"
 * and then from the server. Each resume reads and shows the cache; when connected,
 * HttpGetProjectsTask fetches the list, rewrites the cache and redraws it. Swipe-to-refresh runs
 * the same task. Tapping a row opens ProjectActivity with that project's id, and the row adapter
 * uses the typefaces loaded in onCreate.
 */
package com.jalvomex.navtrack.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackProject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsActivity extends Activity {
	
	private TextView messageText;

	private ListView projectsListView;
	private Typeface regularTF;
	private Typeface boldTF;
	private SwipeRefreshLayout swipeView;
	
	private SharedPreferences sharedpreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_projects);
		// The Up arrow is handled in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		String title = getText(R.string.track_ensure) + " (" + new SubscriptionDAO().getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));
		regularTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
		boldTF = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
		//projects list
		projectsListView = (ListView) findViewById(R.id.projects_list);
		//open the selected project
		projectsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// The adapter holds NavTrackProject objects, so the item at the tapped position is
				// the project itself; its id goes out as a string under the key ProjectActivity
				// reads.
				NavTrackProject project = (NavTrackProject) parent.getItemAtPosition(position);
				Intent projectIntent = new Intent(ProjectsActivity.this, ProjectActivity.class);
				projectIntent.putExtra("com.titantech.navtrack.project", project.getProjectId().toString());
				startActivity(projectIntent);
			}
		});
		messageText = (TextView) findViewById(R.id.message);
		swipeView = (SwipeRefreshLayout) findViewById(R.id.swipe);
		swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeView.setRefreshing(true);
				if (ServerUtil.isConnected(ProjectsActivity.this)) {
					new HttpGetProjectsTask().execute();
		        } else {
		   			AlertHelper.notConnectedAlert(ProjectsActivity.this).show();
		        }
			}
		});
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Records whether the cached list was shown, which decides below whether being offline
		// needs an alert.
		Boolean foundCurrentHistory = false;
		try {
			//look for local copy of projects
			FileInputStream path = this.openFileInput("projectsFile");
			BufferedInputStream is = new BufferedInputStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			// Copies the file byte by byte into memory; the buffered stream keeps each read() from
			// going to the file directly.
			while((b  = is.read()) != -1) { 
				bytes.write(b);
			}
			// Decoded with the platform default charset, the same one getBytes uses when the task
			// writes the file.
			String json = new String(bytes.toByteArray());
			JSONObject projectsJson = new JSONObject(json);
			List<NavTrackProject> projects = getProjects(projectsJson);
			mapToView(projects);
			foundCurrentHistory = true;
			//cleanup
			bytes.close();
			path.close();
			is.close();
		} catch (Exception e) {
			// Any failure (no file, read error, bad JSON or missing keys) deletes the file, so a
			// broken cache is not read again.
			foundCurrentHistory = false;
			deleteFile("projectsFile");
		}
		// Offline with a good cache shows the cached list and no alert. Offline without a cache
		// shows the alert. Online shows the cache first and then the server's list.
		if (ServerUtil.isConnected(this)) {
			//refresh the local copy with the latest projects
			new HttpGetProjectsTask().execute();
        } else if (!foundCurrentHistory) {
   			AlertHelper.notConnectedAlert(this).show();
        }
	}
	
	/**
	 * The adapter is replaced only when there is at least one project.
	 */
	private void mapToView(List<NavTrackProject> projects) {
		// An empty list hides the list view and shows the message; a list that is not empty shows
		// the list view and hides the message.
		if (projects.isEmpty()) {
			projectsListView.setVisibility(View.GONE);
			messageText.setVisibility(View.VISIBLE);
		} else {
			projectsListView.setVisibility(View.VISIBLE);
			messageText.setVisibility(View.GONE);
			//set projects list adapter
	        ViewProjectsAdapter adapter = new ViewProjectsAdapter(ProjectsActivity.this, projects);
	        projectsListView.setAdapter(adapter);
		}
	}
	
	/**
	 * Expects a top-level "projects" array whose elements each carry an id, a name and a
	 * description, otherwise it throws JSONException; other project fields stay unset. An empty
	 * array gives an empty list, which shows the message view.
	 */
	private List<NavTrackProject> getProjects(JSONObject json) throws JSONException {
		JSONArray jsonProjects = json.getJSONArray("projects");
		List<NavTrackProject> projects = new ArrayList<NavTrackProject>();
		for(int i=0;i<jsonProjects.length();i++) {
			NavTrackProject project = new NavTrackProject();
			project.setProjectId(jsonProjects.getJSONObject(i).getLong(NavTrackProject.JSON_PROJECT_ID));
			project.setProjectName(jsonProjects.getJSONObject(i).getString(NavTrackProject.JSON_PROJECT_NAME));
			project.setProjectDescription(jsonProjects.getJSONObject(i).getString(NavTrackProject.JSON_DESCRIPTION));
			projects.add(project);
		}
		return projects;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up opens the main menu explicitly and finishes, the same as back.
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			Intent i = new Intent(this, MainMenuActivity.class);
			startActivity(i);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MainMenuActivity.class);
		startActivity(intent);
		finish();
	}
	
	private class ViewProjectsAdapter extends ArrayAdapter<NavTrackProject> {
		
		  private final Context context;
		  private final List<NavTrackProject> projects;
		 
		  public ViewProjectsAdapter(Context context, List<NavTrackProject> projects) {
		    super(context, R.layout.list_item_project, projects);
		    this.context = context;
		    this.projects = projects;
		  }
		 
		  /**
		   * Inflates a fresh row on every call and ignores convertView, which is why the
		   * ViewHolder lint warning is suppressed.
		   */
		  @Override
		  @SuppressLint("ViewHolder")
		  public View getView(int position, View convertView, ViewGroup parent) {
		    // choose a layout
		    NavTrackProject project = projects.get(position);
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.list_item_project, parent, false);
		 
		    TextView textView = (TextView) rowView.findViewById(R.id.project_name);
		    textView.setText(project.getProjectName());
		    textView.setTypeface(boldTF);
 
		    textView = (TextView) rowView.findViewById(R.id.project_description);
		    textView.setText(project.getProjectDescription());
		    textView.setTypeface(regularTF);
		    
		    return rowView;
		  }
	}
	
	private class HttpGetProjectsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			// Uses the same pin key and "def" fallback as the project screen.
			String pin = sharedpreferences.getString("organization", "def");
	    	NavTrackDevice device = DeviceUtil.getDeviceInfo(ProjectsActivity.this);
			return ServerUtil.getProjects(pin, device);
		}

		@Override
		protected void onPostExecute(String result) {
			//see if we have a valid server response
			try {
				if (result != null) {
					// Parsing comes before deleteFile, so a response that is not JSON throws
					// before the old cache is removed and the cache survives.
					JSONObject jsonIn = new JSONObject(result);
					deleteFile("projectsFile");
					if (result != null && !result.isEmpty()) {
						FileOutputStream fos = ProjectsActivity.this.openFileOutput("projectsFile", Context.MODE_PRIVATE);
						fos.write(result.getBytes());
						fos.close();
					}
				    // If the parsed object lacks the expected keys, the exception is only logged
				    // and the list keeps its previous contents.
				    mapToView(getProjects(jsonIn));
				} else {
					AlertHelper.infoAlert(ProjectsActivity.this, getText(R.string.error), getText(R.string.failed_to_connect_to_server)).show();
				}				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
			    // Ends the swipe spinner for every outcome of the request, including parse
			    // failures.
			    swipeView.setRefreshing(false);
			}
		}
	}
}
