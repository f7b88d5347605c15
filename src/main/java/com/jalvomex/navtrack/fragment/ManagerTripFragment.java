package com.jalvomex.navtrack.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.jalvomex.navtrack.AlertHelper;
import com.jalvomex.navtrack.DeviceUtil;
import com.jalvomex.navtrack.R;
import com.jalvomex.navtrack.ServerUtil;
import com.jalvomex.navtrack.valueobject.NavTrackDevice;
import com.jalvomex.navtrack.valueobject.NavTrackPoint;
import com.jalvomex.navtrack.valueobject.NavTrackZone;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one trip on a map for a manager: the planned path area, its zones, and the points actually
 * travelled, with a truck marker on the last one.
 */
public class ManagerTripFragment extends Fragment {
	
	private GoogleMap map;
	private Double lastLat;
    private Double lastLong;
    private String tripId; 
	private Polyline polyLine;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //confirm that we have a connection
        if (!ServerUtil.isConnected(getActivity())) {
        	AlertHelper.notConnectedAlert(getActivity()).show();
		}
        
        // The trip id comes from the hosting activity's intent; without it the activity is closed,
        // but onCreateView still runs afterwards and starts the fetch with a null id.
        tripId = getActivity().getIntent().getStringExtra("com.titantech.navtrack.trip");
        if(tripId == null || tripId.isEmpty()){
        	getActivity().finish();
        } 
    }
    



    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflate the layout.
        View v = inflater.inflate(R.layout.fragment_trip_map, parent, false);
        
        
        //try to hide some fields
        final ImageButton mylocation = (ImageButton) v.findViewById(R.id.my_location);
        // These controls belong to the shared trip-map layout and do not apply in this read-only
        // manager view.
        mylocation.setVisibility(View.GONE);
        
        final TextView distanceLeft = (TextView) v.findViewById(R.id.distance_remaining);
        distanceLeft.setVisibility(View.GONE);
        
        final ImageButton navigation = (ImageButton) v.findViewById(R.id.navigate);
        navigation.setVisibility(View.GONE);
        
        final Button startButton = (Button) v.findViewById(R.id.start);
        startButton.setVisibility(View.GONE);           
        
        
       // The map must be obtained before the fetch, because onPostExecute draws straight onto it.
       loadMap();
       
       //get trip from server
       new HttpGetTripTask().execute(tripId);

        
        return v;
        
    }
    
    private void loadMap(){
    	//get map!
    	SupportMapFragment smFrag = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // getMap can return null when the map is not ready, in which case drawing later throws and
        // the task's catch shows the error.
        map = smFrag.getMap();
    }
    
    private class HttpGetTripTask extends AsyncTask<String, Void, String> {
		// Taken when the task is made on the main thread: once the user leaves the screen,
		// getActivity() returns null on the worker thread.
		private final Context context = getActivity();

		@Override
		protected String doInBackground(String... params) {
			// Falls back to "def" when no organization is stored, and the request is still sent.
			String organizationPin = context.getSharedPreferences("MyPrefs", Context.MODE_MULTI_PROCESS).getString("organization", "def");
			NavTrackDevice device = DeviceUtil.getDeviceInfo(context);
			return ServerUtil.managerGetTripFromServer(params[0],organizationPin,device);
		}
		
		@Override
        protected void onPostExecute(String jsonTripResponse) {
			try {
				// Any parse failure of the top-level object or of the coordinates and zones arrays
				// aborts the whole draw; only individual trip points are skipped when bad.
				JSONObject jsonPath = new JSONObject(jsonTripResponse);
				

				//parse actual path of trip
				List<NavTrackPoint> pathGeomPoints = new ArrayList<NavTrackPoint>();
				JSONArray jsonCoordinates = jsonPath.getJSONArray("coordinates");
		        for (int i = 0; i < jsonCoordinates.length(); i++ ){
		        	
		        	//create a geom point from json object
		        	NavTrackPoint pathGeomPoint = new NavTrackPoint(jsonCoordinates.getJSONObject(i).getDouble(NavTrackPoint.JSON_LATITUDE), jsonCoordinates.getJSONObject(i).getDouble(NavTrackPoint.JSON_LONGITUDE));
		        	pathGeomPoints.add(pathGeomPoint);
		        }
		        
		        //parse path zones
		        List<NavTrackZone> pathZones = new ArrayList<NavTrackZone>();
		    	JSONArray jsonZones = jsonPath.getJSONArray("zones");
		    	
		    	//fill zone objects from json string
		    	for(int i = 0; i < jsonZones.length(); i++){
		    		NavTrackZone zone = new NavTrackZone();
		    		JSONObject jsonZone = jsonZones.getJSONObject(i);
		    		if(jsonZone.has("zoneId")&&!jsonZone.isNull("zoneId")){
		    			zone.setZoneId(jsonZone.getLong("zoneId"));
		    		}
		    		if(jsonZone.has("pathId")&&!jsonZone.isNull("pathId")){
		    			zone.setPathId(jsonZone.getLong("pathId"));
		    		}
		    		if(jsonZone.has("zoneType")&&!jsonZone.isNull("zoneType")){
		    			zone.setZoneType(jsonZone.getString("zoneType"));
		    		}
		    		if(jsonZone.has("color")&&!jsonZone.isNull("color")){
		    			zone.setColor(jsonZone.getString("color"));
		    		}
		    		if(jsonZone.has("argbColor")&&!jsonZone.isNull("argbColor")){
		    			zone.setArgbColor(jsonZone.getString("argbColor"));
		    		}
		    		if(jsonZone.has("zoneShape")&&!jsonZone.isNull("zoneShape")){
		    			zone.setZoneShape(jsonZone.getString("zoneShape"));
		    		}
		    		if(jsonZone.has("zonePoints")&&!jsonZone.isNull("zonePoints")){
		    			JSONArray jsonZonePoints = jsonZone.getJSONArray("zonePoints");
		    			List<NavTrackPoint> zonePoints = new ArrayList<NavTrackPoint>();
		    			for(int j = 0; j<jsonZonePoints.length(); j++){
		    				// Zone coordinates are read as strings and converted, so numeric or
		    				// quoted values both work, but a non-numeric string throws and aborts
		    				// the draw.
		    				Double latitude = Double.valueOf(jsonZonePoints.getJSONObject(j).getString("latitude"));
		    				Double longitude = Double.valueOf(jsonZonePoints.getJSONObject(j).getString("longitude"));
		    				Double radius;
		    				if(jsonZonePoints.getJSONObject(j).has("radius")&&!jsonZonePoints.getJSONObject(j).isNull("radius")){
		    					radius = Double.valueOf(jsonZonePoints.getJSONObject(j).getString("radius"));
		    				}else{
		    					// A point without a radius gets 1000, which becomes the circle
		    					// radius in metres if this zone is a circle.
		    					radius = 1000D;
		    				}
		    				zonePoints.add(new NavTrackPoint(latitude,longitude,radius));
		    			}
		    			zone.setZonePoints(zonePoints);
		    		}
		    		pathZones.add(zone);
		    	}
				
				//create last coordinates that trip passes through
	            JSONArray jsonPoints = jsonPath.getJSONArray("tripPoints");
	            
	            List<NavTrackPoint> existingPoints = new ArrayList<NavTrackPoint>();
	            for (int i = 0; i < jsonPoints.length(); i++) {
	                
	                //create a point
	                NavTrackPoint geoPoint = new NavTrackPoint();
	                
            		// Each trip point is parsed on its own so a point lacking latitude, longitude
            		// or time is dropped while the rest still draw.
            		try{
            			JSONObject geoPointJson = jsonPoints.getJSONObject(i);
            			
            			//set values of point
            			geoPoint.setLatitude(geoPointJson.getDouble("latitude"));
            			geoPoint.setLongitude(geoPointJson.getDouble("longitude"));
            			geoPoint.setDate(geoPointJson.getLong("time"));
            			
            			existingPoints.add(geoPoint);
	                
            		}catch(Exception e){
                		//skip points with missing fields and continue
            		}
	            }
	            
	            if (!existingPoints.isEmpty()) {
	                // The last point in server order is taken as the current position; the list is
	                // not re-sorted by time.
	                NavTrackPoint lastExistingPoint = existingPoints.get(existingPoints.size() - 1);
	                
	                lastLat = lastExistingPoint.getLatitude();
	                lastLong = lastExistingPoint.getLongitude();
	                
	                
	                //add in the last point if it exists.
	                MarkerOptions last_point = new MarkerOptions();
	                last_point.position(new LatLng(lastExistingPoint.getLatitude(), lastExistingPoint.getLongitude()));
	                BitmapDescriptor truckIcon = BitmapDescriptorFactory.fromResource(R.drawable.trucky_marker_48);
	                last_point.icon(truckIcon);
	                
	                map.addMarker(last_point);
	                
	                
	                
	            } else {	            	
	            	//add a marker somewhere 
	            	MarkerOptions last_point = new MarkerOptions();
	                // With no trip points yet the marker and the camera go to the first point of
	                // the planned path area.
	                lastLat = pathGeomPoints.get(0).getLatitude();
	                lastLong = pathGeomPoints.get(0).getLongitude();
	                last_point.position(new LatLng(lastLat, lastLong));
	                BitmapDescriptor truckIcon = BitmapDescriptorFactory.fromResource(R.drawable.trucky_marker_48);
	                last_point.icon(truckIcon);
	                
	                map.addMarker(last_point);               
	                
	            }
	            
	            //Show line of actual path                
	            polyLine = map.addPolyline(new PolylineOptions().width(5)
						.color(Color.BLUE));
		        List<LatLng> points = new ArrayList<LatLng>();
		        
		        for(NavTrackPoint pnt : existingPoints){
		        	points.add(new LatLng(pnt.getLatitude(),pnt.getLongitude()));
		        }
		        //add points to the polyline
		        polyLine.setPoints(points);
		        
				 //NOW map points and fences and everything
		        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(lastLat, lastLong)).bearing(45).tilt(90).zoom(map.getMaxZoomLevel()).build();
				map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		        
		        // Zones are drawn after the camera move and only when every earlier step
		        // succeeded.
		        mapToView(pathGeomPoints,pathZones);

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, context.getText(R.string.error), Toast.LENGTH_LONG).show();
			}
        }

	}

	// map a nav track path
	public void mapToView(List<NavTrackPoint> pathGeomPoints,
			List<NavTrackZone> pathZones) {

		// first the actual POLYGON of the path
		PolygonOptions pathPolygonOptions = new PolygonOptions();
		// set some color options and width to zero so the line disappears
		pathPolygonOptions.fillColor(Color.parseColor("#5000FF00"));
		// The fill is 0x50 alpha green, roughly 31% opaque, so the path area stays translucent
		// over the map.
		pathPolygonOptions.fillColor(Color.parseColor("#5000FF00"));
		// Zero stroke width hides the outline so only the fill shows.
		pathPolygonOptions.strokeWidth(0);
		

		// add points of path Polygon
		for (NavTrackPoint pathPoint : pathGeomPoints) {
			pathPolygonOptions.add(new LatLng(pathPoint.getLatitude(),
					pathPoint.getLongitude()));
		}
		
		map.addPolygon(pathPolygonOptions);

		// now the zones
		for (NavTrackZone zone : pathZones) {

			// now we check if it's a polygon
			if ("polygon".equals(zone.getZoneShape())) {
				// if so create a polygon
				PolygonOptions polygonOptions = new PolygonOptions();

				// set some color options and width to zero
				polygonOptions.fillColor(Color.parseColor(zone.getArgbColor()));
				polygonOptions
						.strokeColor(Color.parseColor(zone.getArgbColor()));
				polygonOptions.strokeWidth(0);

				// now add in lat / longs to the polygon
				for (NavTrackPoint polyPoint : zone.getZonePoints()) {
					polygonOptions.add(new LatLng(
							polyPoint.getLatitude(),
							polyPoint.getLongitude()));
				}

				// finally add it to the map
				map.addPolygon(polygonOptions);
			}
			// if the zone is a rectangle
			else if ("rectangle".equals(zone.getZoneShape())) {
				// then make a polygon
				PolygonOptions polygonOptions = new PolygonOptions();

				// set some color options and width to zero
				polygonOptions.fillColor(Color.parseColor(zone.getArgbColor()));
				polygonOptions
						.strokeColor(Color.parseColor(zone.getArgbColor()));
				polygonOptions.strokeWidth(0);

				// get the two opposite corner points of the rectangle
				NavTrackPoint p1 = zone.getZonePoints().get(0);
				NavTrackPoint p2 = zone.getZonePoints().get(1);

				// now add in 4 corner lat / longs
				polygonOptions.add(new LatLng(p1.getLatitude(), p1.getLongitude()));
				polygonOptions.add(new LatLng(p1.getLatitude(), p2.getLongitude()));
				polygonOptions.add(new LatLng(p2.getLatitude(), p2.getLongitude()));
				polygonOptions.add(new LatLng(p2.getLatitude(), p1.getLongitude()));

				// finally add it to the map
				map.addPolygon(polygonOptions);
				

			}
			// if the zone is a circle
			else if ("circle".equals(zone.getZoneShape())) {

				// Only the first point is used as centre and radius; further points are ignored.
				NavTrackPoint p1 = zone.getZonePoints().get(0);

				CircleOptions circleOptions = new CircleOptions();

				// set some color options and width to zero
				circleOptions.fillColor(Color.parseColor(zone.getArgbColor()));
				circleOptions.strokeColor(Color.parseColor(zone.getArgbColor()));
				circleOptions.strokeWidth(0);

				// set center point and radius
				circleOptions.radius(p1.getRadius());
				circleOptions.center(new LatLng(p1.getLatitude(), p1.getLongitude()));

				map.addCircle(circleOptions);				

			}
		}
	}

}
