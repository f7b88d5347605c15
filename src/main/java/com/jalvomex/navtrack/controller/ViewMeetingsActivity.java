/*
 * On each resume the list is first drawn from the meeting table for the stored organization pin.
 * Then, when online, a background task fetches the server's meetings, parses each into a
 * NavTrackMeeting, merges them into the table and redraws. Parsing is strict: a missing required
 * key throws, which ends the refresh before the redraw. A tap opens the meeting or its invitation
 * by meeting id and finishes, and Back and Up both lead to the main menu.
 */
package com.jalvomex.navtrack.controller;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.MenuFontCreator;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.sqlite.MeetingDAO;
import com.jalvomex.navtrack.sqlite.SubscriptionDAO;
import com.jalvomex.navtrack.valueobject.NavTrackAddress;
import com.jalvomex.navtrack.valueobject.NavTrackMeeting;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the organization's meetings. The server's list is stored in the meeting table, which the
 * meeting screens read, and the stored meetings are shown, also when offline.
 */
public class ViewMeetingsActivity extends ListActivity {

	/**
	 * The organization pin, or "def" when none is stored. It keys the local query and the server
	 * request, and is set on every parsed meeting.
	 */
	private String pin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_meetings);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		String title = getText(R.string.track_ensure) + " (" + new SubscriptionDAO().getInstance(this).getActiveName() + ")";
		setTitle(MenuFontCreator.createText(this, title));
		SharedPreferences sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS);
		// Read once per creation; a pin changed elsewhere is seen only when the screen is created
		// again.
		pin = sharedPreferences.getString("organization", "def");
		// The message view stands in for the list whenever there are no rows.
		getListView().setEmptyView(findViewById(R.id.message));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stored rows are drawn first so the list shows at once, also when offline.
		mapToView();
		if (ServerUtil.isConnected(this)) {
			new HttpGetMeetingsTask().execute();
		}
	}

	private void mapToView() {
		List<NavTrackMeeting> meetings = new MeetingDAO().getInstance(this).getMeetings(pin);
		// super.getView inflates or reuses the row and puts the meeting's toString into
		// meeting_subject; the setText calls below then overwrite it.
		setListAdapter(new ArrayAdapter<NavTrackMeeting>(this, R.layout.list_item_meeting, R.id.meeting_subject, meetings) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				NavTrackMeeting meeting = getItem(position);
				((TextView) row.findViewById(R.id.meeting_subject)).setText(meeting.getSubject());
				((TextView) row.findViewById(R.id.start_time)).setText(AppConstants.MEETING_TIME_FORMAT.format(meeting.getStartTime()));
				((TextView) row.findViewById(R.id.status)).setText(meeting.getStatus());
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		NavTrackMeeting meeting = (NavTrackMeeting) l.getItemAtPosition(position);
		// An accepted or joined meeting opens the meeting itself; any other opens the invitation.
		Class<?> screen = meeting.getAcceptTime() != null ? MeetingActivity.class : JoinMeetingActivity.class;
		Intent i = new Intent(this, screen);
		// The meeting screens read the id under this key. The id is unboxed to a long, so a null
		// id would throw here.
		i.putExtra("com.titantech.navtrack.meeting", meeting.getMeetingId().longValue());
		startActivity(i);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back always starts the main menu and finishes, because this screen's callers don't stay
		// on the stack.
		startActivity(new Intent(this, MainMenuActivity.class));
		finish();
	}

	/**
	 * Reads one meeting of the "meetings" reply; the keys are the meeting's property names, times
	 * in epoch milliseconds.
	 */
	private NavTrackMeeting parseJsonMeeting(JSONObject json) throws Exception {
		// Each getX throws JSONException when its key is missing, so those keys are required. Only
		// locationId, inviteId, reminderPreviousDayAtHour and postalCode are optional.
		NavTrackMeeting meeting = new NavTrackMeeting();
		meeting.setPin(pin);
		meeting.setMeetingId(json.getLong("meetingId"));
		meeting.setSubject(json.getString("subject"));
		// For example, 0 becomes the epoch start, 1970-01-01 UTC.
		meeting.setStartTime(new Date(json.getLong("startTime")));
		meeting.setEndTime(new Date(json.getLong("endTime")));
		meeting.setShareLocationMinutesBeforeStart(json.getInt("shareLocationMinutesBeforeStart"));
		meeting.setLocationSharingMode(json.getString("locationSharingMode"));
		meeting.setStatus(json.getString("status"));
		meeting.setHostDeviceId(json.getLong("hostDeviceId"));
		meeting.setIsHost(json.getBoolean("isHost"));
		meeting.setRadius(json.getDouble("radius"));
		// The address is read only when locationId is present, and then its "address" object must
		// be there as well.
		if (json.has("locationId")) {
			meeting.setLocationId(json.getLong("locationId"));
			JSONObject addressJson = json.getJSONObject("address");
			NavTrackAddress address = new NavTrackAddress();
			address.setAddressLine1(addressJson.getString(NavTrackAddress.JSON_ADDRESS_LINE_1));
			address.setCity(addressJson.getString(NavTrackAddress.JSON_CITY));
			address.setRegion(addressJson.getString(NavTrackAddress.JSON_REGION));
			// A missing postal code leaves the field null instead of throwing.
			address.setPostalCode(addressJson.optString(NavTrackAddress.JSON_POSTAL_CODE, null));
			address.setLatitude(addressJson.getDouble(NavTrackAddress.JSON_LATITUDE));
			address.setLongitude(addressJson.getDouble(NavTrackAddress.JSON_LONGITUDE));
			meeting.setAddress(address);
		}
		if (json.has("inviteId")) meeting.setInviteId(json.getLong("inviteId"));
		meeting.setReminderHalfHour(json.getBoolean("reminderHalfHour"));
		meeting.setReminderOneHour(json.getBoolean("reminderOneHour"));
		meeting.setReminderTwoHours(json.getBoolean("reminderTwoHours"));
		if (json.has("reminderPreviousDayAtHour")) meeting.setReminderPreviousDayAtHour(json.getInt("reminderPreviousDayAtHour"));
		return meeting;
	}

	private class HttpGetMeetingsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return ServerUtil.getMeetings(pin, DeviceUtil.getDeviceInfo(ViewMeetingsActivity.this));
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// A null or non-JSON result throws here and is caught below, leaving the list as
				// drawn in onResume.
				JSONArray meetings = new JSONObject(result).getJSONArray("meetings");
				MeetingDAO meetingDAO = new MeetingDAO().getInstance(ViewMeetingsActivity.this);
				// Runs before the merge loop below.
				meetingDAO.cleanMeetings();
				for (int i = 0; i < meetings.length(); i++) {
					NavTrackMeeting meeting = parseJsonMeeting(meetings.getJSONObject(i));
					// A stored meeting keeps its row, with its answer to the invite; only its status changes.
					if (meetingDAO.getMeeting(meeting.getMeetingId()) == null)
						meetingDAO.addMeeting(meeting);
					else
						meetingDAO.updateMeetingStatus(meeting.getMeetingId(), meeting.getStatus());
				}
				// Redrawn because the list on screen was read before this task finished.
				mapToView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
