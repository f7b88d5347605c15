/*
 * Shows which devices are present for one meeting and keeps that list current by downloading the
 * checklist once a minute. onCreate loads the meeting from MeetingDAO using the id in the
 * activity's intent, then starts polling through a Handler and a Runnable that reposts itself;
 * onDestroy removes it. Each download runs in HttpGetMeetingChecklistTask, whose onPostExecute
 * parses the server's checklist array with parseJsonChecklist and installs a new
 * ChecklistsAdapter. Pulling down triggers one extra download outside the timer. Rows turn green
 * or red by presence and show a join or leave time when one is known.
 */
package com.jalvomex.navtrack.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.sqlite.MeetingDAO;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackMeeting;
import com.jalvomex.navtrack.valueobject.NavTrackMeetingChecklist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingChecklistFragment extends Fragment {
	/**
	 * Loaded once in onCreate and read by every background download for its id, so it must be set
	 * before the first runnable.run().
	 */
	private NavTrackMeeting meeting;
	private ListView checklistListView;
	private Activity activity;
	private SwipeRefreshLayout swipeWidget;
	private Typeface regularTF;
	private Typeface boldTF;
	
	/**
	 * 60000 ms, so one download per minute while the fragment lives.
	 */
	private int intervalMillis = 60000;
	/**
	 * A Handler made with no arguments binds to the creating thread's looper. Since onCreate runs
	 * on the main thread, each repost runs there too, and that is where AsyncTask.execute is
	 * called.
	 */
	private Handler handler;
	
	/**
	 * Reposts itself, so polling goes on until the callback is removed from handler, which
	 * onDestroy does.
	 */
	private Runnable runnable = new Runnable() {
		@Override 
		public void run() {
			// download latest checklist
			new HttpGetMeetingChecklistTask().execute();
			
			// schedule the runnable again after intervalMillis
			handler.postDelayed(runnable, intervalMillis);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		
		// Get meeting ID from intent
		Long meetingId = activity.getIntent().getLongExtra("com.titantech.navtrack.meeting", -1);
		// A missing intent extra gives -1, which is passed to getMeeting as is.
		MeetingDAO meetingDAO = new MeetingDAO().getInstance(activity);
		meeting = meetingDAO.getMeeting(meetingId);
		
		handler = new Handler();
		// Calling run() directly starts the first download now and schedules the next one a minute
		// later. This happens before onCreateView, so onPostExecute relies on the list and swipe
		// views being set by the time the result arrives.
		runnable.run();
		
		// Safe to load after polling starts: onPostExecute is posted to the main thread and cannot
		// run until onCreate returns, so no row is built before these fonts exist.
		regularTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf");
		boldTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Bold.ttf");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_meeting_checklist, container, false);
		
		checklistListView = (ListView) view.findViewById(R.id.checklist);
		
		swipeWidget = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		swipeWidget.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        	@Override
        	public void onRefresh() {
        		// Stopped again unconditionally at the end of onPostExecute.
        		swipeWidget.setRefreshing(true);
        		new HttpGetMeetingChecklistTask().execute();
        	}
    	});
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// stop polling once the screen is gone
		handler.removeCallbacks(runnable);
	}
	
	/**
	 * Each run sends only the organization pin, the device info and the meeting id, with no
	 * password.
	 */
	private class HttpGetMeetingChecklistTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
	    	SharedPreferences sharedpreferences = activity.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
	    	
			//get credentials
			String pin = sharedpreferences.getString("organization", "def");
			NavTrackDevice device = DeviceUtil.getDeviceInfo(activity);

			// The meeting id is sent as a decimal string, e.g. 42 becomes "42".
			return ServerUtil.getMeetingChecklist(pin, device, String.valueOf(meeting.getMeetingId()));
		}
		
		@Override
	  	protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// update list
			if (result != null) {
				// Only reached for a non-null result; a null result skips straight to stopping the
				// spinner, keeping the old list without a toast.
				try {
					// Unlike the trips call, the response is an object whose "checklist" key holds
					// the array.
					JSONObject object = new JSONObject(result);
					JSONArray array = object.getJSONArray("checklist");
					List<NavTrackMeetingChecklist> checklists = new ArrayList<NavTrackMeetingChecklist>();

					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						// If any element fails parseJsonChecklist, the whole update is abandoned
						// and the previous adapter stays.
						checklists.add(parseJsonChecklist(obj));
					}
					
					ChecklistsAdapter checklistAdapter = new ChecklistsAdapter(activity, checklists);
					checklistListView.setAdapter(checklistAdapter);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(activity, getText(R.string.error), Toast.LENGTH_LONG).show();
				}
			}
			
			// Runs on success, on a parse error and on a null result alike.
			swipeWidget.setRefreshing(false);
		}
	}
	
	/**
	 * Backs the list with parsed checklist entries. Each row shows a device name coloured by
	 * presence, plus a label and time chosen by presence and by which timestamps the server sent.
	 */
	public class ChecklistsAdapter extends ArrayAdapter<NavTrackMeetingChecklist> {
	    private final Context context;
	    private final List<NavTrackMeetingChecklist> checklists;
	 
	    public ChecklistsAdapter(Context context, List<NavTrackMeetingChecklist> checklists) {
	        super(context, R.layout.list_item_meeting_checklist, checklists);
	        this.context = context;
	        this.checklists = checklists;
	    }
	 
	    @SuppressLint("ViewHolder")
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// position indexes the list given to super, so it stays in range.
	    	NavTrackMeetingChecklist checklist = checklists.get(position);
	    	
	        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View rowView = inflator.inflate(R.layout.list_item_meeting_checklist, parent, false);
	        
	        // update row with new information
	        TextView timeLabelView = (TextView) rowView.findViewById(R.id.time_label);
	        timeLabelView.setTypeface(boldTF);
	        
	        TextView timeView = (TextView) rowView.findViewById(R.id.time);
	        timeView.setTypeface(regularTF);
	        
	        TextView deviceNameView = (TextView) rowView.findViewById(R.id.device_name);
	        deviceNameView.setTypeface(boldTF);
	        
	        String deviceName;
	        // A device without a tag falls back to a generated name, e.g. device id 17 shows the
	        // unnamed_device text followed by " (ID: 17)".
	        if (checklist.getDeviceTag() != null) {
	        	deviceName = checklist.getDeviceTag();
	        } else {
	        	deviceName = getText(R.string.unnamed_device).toString() + " (ID: " + checklist.getDeviceId() + ")";
	        }
	        deviceNameView.setText(deviceName);
	        
	        // isPresent is required by parseJsonChecklist, so every row takes one of these two
	        // branches.
	        if (checklist.getIsPresent()) {
	        	// green if present
	        	deviceNameView.setTextColor(Color.GREEN);
	        	
	        	// "joined at"
    			TextView labelView = (TextView) rowView.findViewById(R.id.time_label);
    			labelView.setText(getText(R.string.entered_meeting_zone_at));
    			
        		// join time
    			timeView = (TextView) rowView.findViewById(R.id.time);
    			// parseJsonChecklist leaves joinTime unset when the server sends none; the label and
    			// time are then hidden.
    			if (checklist.getJoinTime() != null) {
    				// Formatted with the shared MEETING_TIME_FORMAT so join and leave times look
    				// the same.
    				timeView.setText(AppConstants.MEETING_TIME_FORMAT.format(checklist.getJoinTime()));
    			} else {
    				labelView.setVisibility(View.INVISIBLE);
    				timeView.setVisibility(View.INVISIBLE);
    			}
	        	
	        } else {
	        	// red if not present
	        	deviceNameView.setTextColor(Color.RED);
	        	
	        	// leaveTime is set by parseJsonChecklist when the server sends one.
	        	if (checklist.getLeaveTime() != null) {
	        		// "left at"
	    			TextView labelView = (TextView) rowView.findViewById(R.id.time_label);
	    			labelView.setText(getText(R.string.left_meeting_zone_at));
	    			
	    			// leave time
	    			TextView leaveTimeView = (TextView) rowView.findViewById(R.id.time);
	    			leaveTimeView.setText(AppConstants.MEETING_TIME_FORMAT.format(checklist.getLeaveTime()));
	        	} else {
	        		// hide "left at"
	        		TextView labelView = (TextView) rowView.findViewById(R.id.time_label);
	    			// INVISIBLE rather than GONE keeps the hidden views' space, so rows with and
	    			// without a time keep the same layout.
	    			labelView.setVisibility(View.INVISIBLE);
	    			
	    			// hide leave time
	    			TextView leaveTimeView = (TextView) rowView.findViewById(R.id.time);
	    			leaveTimeView.setVisibility(View.INVISIBLE);
	        	}
	        }
	        
	        return rowView;
	    }
	 
	    @Override
		public NavTrackMeetingChecklist getItem(int position) {
	        return checklists.get(position);
	    }
	}
	
	/**
	 * The keys checklistId, meetingId, deviceId and isPresent are required; a missing one throws
	 * JSONException. The other fields are set only when present and not JSON null, otherwise left
	 * as a fresh NavTrackMeetingChecklist has them. Times are read as milliseconds since the
	 * epoch, the unit new Date(long) expects.
	 */
	public NavTrackMeetingChecklist parseJsonChecklist(JSONObject json) throws JSONException {
		NavTrackMeetingChecklist checklist = new NavTrackMeetingChecklist();
		
		checklist.setChecklistId(json.getLong("checklistId"));
		checklist.setMeetingId(json.getLong("meetingId"));
		checklist.setDeviceId(json.getLong("deviceId"));
		// has() alone would accept an explicit null, and getLong on a JSON null throws, hence the
		// isNull check on every optional key.
		if (json.has("inviteId") && !json.isNull("inviteId")) checklist.setInviteId(json.getLong("inviteId"));
		if (json.has("joinTime") && !json.isNull("joinTime")) checklist.setJoinTime(new Date(json.getLong("joinTime")));
		if (json.has("leaveTime") && !json.isNull("leaveTime")) checklist.setLeaveTime(new Date(json.getLong("leaveTime")));
		checklist.setIsPresent(json.getBoolean("isPresent"));
		if (json.has("comment") && !json.isNull("comment")) checklist.setComment(json.getString("comment"));
		if (json.has("deviceTag") && !json.isNull("deviceTag")) checklist.setDeviceTag(json.getString("deviceTag"));
		
		return checklist;
	}
}
