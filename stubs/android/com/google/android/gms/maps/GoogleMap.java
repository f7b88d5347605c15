// Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps): the map renderer of Google Play services is not on these machines.
// The map keeps what is added to it and its camera, and draws nothing. A camera animation ends
// after its duration on the main looper; a later camera move cancels it, as on a device.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Nothing is drawn, and an animated camera jumps to its target when the delay ends, so
 * getCameraPosition never reports the in-between positions the real map gives while it animates.
 */
public class GoogleMap {

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private static final float MAX_ZOOM_LEVEL = 21;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
	private boolean myLocationEnabled;
	private Runnable animation;
	private CancelableCallback animationCallback;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(markers, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(polylines, options);
		polylines.add(polyline);
		return polyline;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(polygons, options);
		polygons.add(polygon);
		return polygon;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(circles, options);
		circles.add(circle);
		return circle;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		polygons.clear();
		circles.clear();
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/**
	 * Fixed at 21 here, while the real map's maximum depends on the camera position and the map
	 * type.
	 */
	public float getMaxZoomLevel() {
		return MAX_ZOOM_LEVEL;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void moveCamera(CameraUpdate update) {
		cancelAnimation();
		cameraPosition = update.applyTo(cameraPosition);
	}

	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		cancelAnimation();
		final CameraPosition target = update.applyTo(cameraPosition);
		animationCallback = callback;
		animation = new Runnable() {
			@Override
			public void run() {
				animation = null;
				animationCallback = null;
				cameraPosition = target;
				if (callback != null) {
					callback.onFinish();
				}
			}
		};
		handler.postDelayed(animation, durationMs);
	}

	private void cancelAnimation() {
		if (animation == null) {
			return;
		}
		handler.removeCallbacks(animation);
		CancelableCallback callback = animationCallback;
		animation = null;
		animationCallback = null;
		if (callback != null) {
			callback.onCancel();
		}
	}
}
