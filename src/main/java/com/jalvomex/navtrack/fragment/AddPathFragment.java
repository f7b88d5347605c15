/*
 * Records a path while the screen is open and redraws it on the map. Pressing Start schedules a
 * repeating wake-up broadcast to AddPathReceiver about every 10 s. It also starts drawPath, which
 * clears the map, draws the points stored by TripPointsDAO as one filled polygon, and reposts
 * itself every 10 s. onDestroy undoes all three: it stops the redraw loop, cancels the alarm and
 * deletes the stored path points.
 */
package com.jalvomex.navtrack.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.jalvomex.navtrack.AppConstants;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.receiver.AddPathReceiver;
import com.jalvomex.navtrack.sqlite.TripPointsDAO;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AddPathFragment extends Fragment {

	private GoogleMap map;
	private Button startButton;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_trip_map, parent, false);

		map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
				.getMap();
		map.setMyLocationEnabled(true);

		startButton = (Button) v.findViewById(R.id.start);
		startButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), AddPathReceiver.class);
				// Request code 0 with no flags; this PendingIntent is kept in a field because
				// onDestroy passes it to cancel.
				pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);

				alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP with the current time as first trigger makes the first broadcast fire
				// at once, then every 10 000 ms, waking the device if needed.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 10 * 1000, pendingIntent);

				startButton.setVisibility(View.GONE);
				// Posting runs the first draw on the main thread right after this click; drawPath
				// then keeps rescheduling itself.
				startButton.post(drawPath);
			}
		});

		return v;
	}
	
	/** Draws the points recorded so far, again every 10 s while recording. */
	private final Runnable drawPath = new Runnable() {
		@Override
		public void run() {
			map.clear();
			// The stored list is wrapped in a one-element list, so mapToView draws it as a single
			// polygon.
			mapToView(Collections.singletonList(new TripPointsDAO().getInstance(getActivity()).getTripPoints()));
			startButton.postDelayed(this, 10 * 1000);
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		startButton.removeCallbacks(drawPath);
		// alarmManager is only set once Start is pressed, so null means no alarm was ever
		// scheduled.
		if (alarmManager != null) {
			alarmManager.cancel(pendingIntent);
		} 
		TripPointsDAO dao = new TripPointsDAO().getInstance(getActivity());
		// Stored points are deleted when the screen goes away, so the next recording starts with
		// none.
		dao.deletePathPoints();
	}

	/**
	 * Each inner list becomes one filled polygon with a zero-width stroke, in point order.
	 */
	public void mapToView(List<List<NavTrackPoint>> list) {
		for (List<NavTrackPoint> innerList : list) {
			PolygonOptions polygonOptions = new PolygonOptions();
			polygonOptions.fillColor(Color.parseColor(AppConstants.PATH_COLOR));
			polygonOptions.strokeColor(Color.parseColor(AppConstants.PATH_COLOR));
			polygonOptions.strokeWidth(0);
			for (Iterator<NavTrackPoint> iter = innerList.iterator(); iter
					.hasNext();) {
				NavTrackPoint point = iter.next();
				polygonOptions.add(new LatLng(point.getLatitude(), point
						.getLongitude()));
			}
			map.addPolygon(polygonOptions);
		}
	}
}
