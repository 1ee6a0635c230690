/*
 * Shows one traffic incident on a map inside a dialog with no title bar. newInstance stores the
 * coordinate, incident type and snippet text in the arguments bundle. onCreate copies them into
 * fields, so it must run before onCreateView reads them. onCreateView builds a MapView in code,
 * centres the camera and places a single pin chosen by incident type. The remaining callbacks pass
 * each fragment lifecycle event on to that MapView, which relies on receiving them.
 */
package com.fenlatec.sg.traffic.incidents;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapDialog extends DialogFragment{
	static final String COORDINATE_KEY="coordinate.key";
	static final String INCIDENT_TYPE_KEY = "incident.type.key";
	static final String SNIPPET_TEXT_KEY = "snippet_text_key";
	LatLng mMapCoordinate;
	String mIncidentType;
	String mSnippetText;
	MapView mMapView;
	TextView mSnippetView;
	
	/**
	 * Values go into the arguments bundle rather than constructor fields, so Android can restore
	 * them when it recreates the fragment.
	 */
	public static MapDialog newInstance(LatLng coordinate, String incidentType, String incidentSnippetText) {
		MapDialog f = new MapDialog();
		Bundle args = new Bundle();
		args.putParcelable(COORDINATE_KEY, coordinate);
		args.putString(INCIDENT_TYPE_KEY, incidentType);
		args.putString(SNIPPET_TEXT_KEY, incidentSnippetText);
		f.setArguments(args);
		return f;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        mMapCoordinate = getArguments().getParcelable(COORDINATE_KEY);
        mIncidentType = getArguments().getString(INCIDENT_TYPE_KEY);
        mSnippetText = getArguments().getString(SNIPPET_TEXT_KEY);
        // A theme of 0 lets DialogFragment pick its default theme for the chosen style.
        int style = DialogFragment.STYLE_NO_TITLE, theme = 0;
        setStyle(style, theme);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.layout_map_dialog, container, false);
		mSnippetView = (TextView) v.findViewById(R.id.incident_snippets_text);
		mSnippetView.setText(mSnippetText);
		mSnippetView.setGravity(Gravity.CENTER);
		
		FrameLayout frame = (FrameLayout) v.findViewById(R.id.mapcontainer);
		mMapView = new MapView(getActivity().getApplicationContext());				

		// The MapView needs onCreate with the saved state before it is used, and the later
		// lifecycle forwards depend on this first call.
		mMapView.onCreate(savedInstanceState);
		frame.addView(mMapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        try {
			// The camera and icon factories used in setUpMap need this initialisation. A failure
			// is only printed, and setup still goes ahead.
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
        
        Button close = (Button) v.findViewById(R.id.dialog_btn_close);
        close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        // This runs after the MapView has been created and the maps library initialised, because
        // setUpMap depends on both.
        setUpMap();
		return v;
    }
	private void setUpMap(){
		GoogleMap mapGoogle = mMapView.getMap();
        // Zoom level 14, centred on the incident coordinate.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(mMapCoordinate, 14);
		mapGoogle.moveCamera(update);
		int pinDrawable;
		// Matching is exact and case-sensitive. For example, "accident" in lower case, a null type
		// or any other unlisted string all get the generic incident pin.
		if ("Accident".equals(mIncidentType)){
			pinDrawable = R.drawable.pin_road_accident;
		}
		else if ("Vehicle Breakdown".equals(mIncidentType)){
			pinDrawable = R.drawable.pin_road_breakdown;
		}
		else if ("Obstacle".equals(mIncidentType)){
			pinDrawable = R.drawable.pin_road_obstacle;
		}
		else if ("Road Work".equals(mIncidentType)){
			pinDrawable = R.drawable.pin_road_work;
		}
		else{
			pinDrawable = R.drawable.pin_road_incident;
    	}
		//this first removes all markers from map, then we can retain only one
		mapGoogle.clear();
		// An anchor of (0.5, 1.0) places the bottom-centre of the icon on the coordinate, so the
		// tip of the pin marks the spot.
		mapGoogle.addMarker(new MarkerOptions()
    		.position(mMapCoordinate)	
    		.icon(BitmapDescriptorFactory.fromResource(pinDrawable))
    		.anchor(0.5f, 1.0f));
	}
	/**
	 * mMapView is assigned only in onCreateView, so these forwards expect that view to exist
	 * already.
	 */
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		mMapView.onLowMemory();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	    mMapView.onDestroy();
	  }
	  @Override
	  public void onPause() {
	    super.onPause();
	    mMapView.onPause();
	  }
	  @Override
	  public void onResume() {
	    super.onResume();
	    mMapView.onResume();
	  }
	  @Override
	  public void onSaveInstanceState(Bundle outState){
	    super.onSaveInstanceState(outState);
	    mMapView.onSaveInstanceState(outState);
	  }
}
