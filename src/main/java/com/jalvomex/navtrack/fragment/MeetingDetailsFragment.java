/*
 * Shows the stored details of one meeting. onCreate fetches the meeting from MeetingDAO by the id
 * in the activity's intent. onCreateView inflates the layout, gives labels the bold font and
 * values the regular one, then fills each value from that meeting, mapping the sharing mode to a
 * localized phrase. Nothing is downloaded or refreshed, so the screen reflects the stored meeting
 * as it was when the view was built.
 */
package com.jalvomex.navtrack.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.sqlite.MeetingDAO;
import com.jalvomex.navtrack.valueobject.NavTrackAddress;
import com.jalvomex.navtrack.valueobject.NavTrackMeeting;

public class MeetingDetailsFragment extends Fragment {
	View view;
	NavTrackMeeting meeting;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get meeting ID from intent
		Long meetingId = getActivity().getIntent().getLongExtra("com.titantech.navtrack.meeting", -1);
		MeetingDAO meetingDAO = new MeetingDAO().getInstance(getActivity());
		meeting = meetingDAO.getMeeting(meetingId);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_meeting_details, container, false);
        
	    // Loaded again on every onCreateView call, since neither typeface is kept in a field.
	    Typeface regularTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf");
	    Typeface boldTF = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Bold.ttf");
	    
	    ((TextView) view.findViewById(R.id.meeting_subject)).setTypeface(boldTF);
	    ((TextView) view.findViewById(R.id.status_label)).setTypeface(boldTF);
	    ((TextView) view.findViewById(R.id.status)).setTypeface(regularTF);
	    ((TextView) view.findViewById(R.id.start_time_label)).setTypeface(boldTF);
	    ((TextView) view.findViewById(R.id.start_time)).setTypeface(regularTF);
	    ((TextView) view.findViewById(R.id.end_time_label)).setTypeface(boldTF);
	    ((TextView) view.findViewById(R.id.end_time)).setTypeface(regularTF);
	    ((TextView) view.findViewById(R.id.location_label)).setTypeface(boldTF);
	    ((TextView) view.findViewById(R.id.location)).setTypeface(regularTF);
	    ((TextView) view.findViewById(R.id.location_sharing_mode_label)).setTypeface(boldTF);
	    ((TextView) view.findViewById(R.id.location_sharing_mode)).setTypeface(regularTF);
	    ((TextView) view.findViewById(R.id.start_sharing_location_label)).setTypeface(boldTF);
	    ((TextView) view.findViewById(R.id.start_sharing_location)).setTypeface(regularTF);
	    
	    // Set data
	    // title
	    ((TextView) view.findViewById(R.id.meeting_subject)).setText(meeting.getSubject());
	    // status
	    ((TextView) view.findViewById(R.id.status)).setText(meeting.getStatus());
	    // start time
	    ((TextView) view.findViewById(R.id.start_time)).setText(AppConstants.MEETING_TIME_FORMAT.format(meeting.getStartTime()));
	    // end time
	    ((TextView) view.findViewById(R.id.end_time)).setText(AppConstants.MEETING_TIME_FORMAT.format(meeting.getEndTime()));
	    // location
	    String locationString;
	    // A street address is shown only when both a location id and an address object exist;
	    // otherwise the location_device text is used. A null postal code drops the trailing part,
	    // giving "city, region" with no trailing space.
	    if (meeting.getLocationId() != null && meeting.getAddress() != null) {
	    	NavTrackAddress address = meeting.getAddress();
	    	String postalCode = "";
	    	if (address.getPostalCode() != null)
	    		postalCode = " " + address.getPostalCode();
	    	locationString = address.getAddressLine1() + "\n" + address.getCity() + ", " + address.getRegion() + postalCode;
	    } else {
	    	locationString = getText(R.string.location_device).toString();
	    }
	    ((TextView) view.findViewById(R.id.location)).setText(locationString);
	    // location sharing mode
	    String locationSharingModeString;
	    // Matched exactly and case-sensitively: only "restricted" and "see-host" get their own
	    // text, and any other value falls through to see-all.
	    if (meeting.getLocationSharingMode().equals("restricted")) {
	    	locationSharingModeString = getText(R.string.location_sharing_mode_restricted).toString();
	    } else if (meeting.getLocationSharingMode().equals("see-host")) {
	    	locationSharingModeString = getText(R.string.location_sharing_mode_see_host).toString();
	    } else {
	    	locationSharingModeString = getText(R.string.location_sharing_mode_see_all).toString();
	    }
	    ((TextView) view.findViewById(R.id.location_sharing_mode)).setText(locationSharingModeString);
	    // start sharing location before meeting start
	    String startSharingLocationString =  meeting.getShareLocationMinutesBeforeStart() + " " + getText(R.string.minutes_before_meeting_start).toString();
	    ((TextView) view.findViewById(R.id.start_sharing_location)).setText(startSharingLocationString);
	    
        return view;
	}
}
