/*
 * Shows traffic incidents from IncidentsContentProvider as pins on a map, optionally with a shaded
 * search radius around the user, and offers a car mode that refreshes on a timer. onCreate sets up
 * the map and starts a CursorLoader, and onLoadFinished turns each cursor row into a pin in a new
 * IncidentsPinOverlay. The launching intent sets the mode: a widget item id narrows the query to
 * one incident and hides the menu, while a filter bundle adds a RadiusOverlay and makes each
 * refresh locate the user first through gotLocation. Refreshes clear the overlays and hand the
 * download to DownloadUpdateIncidentsVolley. The car mode Timer reaches the main thread only
 * through mMainHandler.
 */
package com.fenlatec.sg.traffic.incidents;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the loader callback for incident rows, the receiver of UserLocation fixes, and the
 * object the nearest-incident fragment calls to recentre the map.
 */
public class IncidentsMap extends MapActivity implements LoaderManager.LoaderCallbacks<Cursor>, UserLocation.LocationResult, CarModeOnNearestIncidentFragment.ZoomToNearestIncidentInterface{

	
	/**
	 * Bundle key under which onSaveInstanceState stores isWidgetMap.
	 */
	private static final String ISWIGETMAP_KEY = "isWidgetMap_key";
	/**
	 * Bundle key for the incident _id that handleIntent passes to restartLoader and onCreateLoader
	 * reads back.
	 */
	public static final String POSITION_ID_EXTRA = "incidentsMap.position.id.extra";
	private static final String TAG = IncidentsMap.class.getSimpleName();
	private static final int DEFAULT_ZOOM = 13;
	/**
	 * Coordinates are integer microdegrees, the unit GeoPoint expects; onCreate centres the map on
	 * SG_LAT and SG_LONG.
	 */
	public static final int SG_LAT = 1356685;
	public static final int SG_LONG = 103811188;
	public static final int SG_TANGLIN_LAT = 1315500;
	public static final int SG_TANGLIN_LONG = 103815400;
	
	private MapView map;
	/**
	 * True when started from the widget; onCreateOptionsMenu then inflates no menu.
	 */
	private boolean isWidgetMap = false;
    private MapController controller;
    private AdView adView;
    /**
     * Radius circle around the user, present only in filtered mode.
     */
    private RadiusOverlay mRadiusOverlay;
    /**
     * toggleCarMode treats null as car mode being off; onPause and onResume also reset it to null.
     */
    private Timer mTimer = null;
    /**
     * Main-thread handler through which timer ticks post refreshes; nulled when car mode is
     * toggled off so later ticks post nothing.
     */
    private Handler mMainHandler = null;
    private DownloadUpdateIncidentsVolley mVolleyDownloader = null;

	/**
	 * Car-mode refresh period in milliseconds: 180000 ms is 3 minutes.
	 */
	private static final int TIMER_CAR_MODE_DELAY = 180000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The ads preference picks the layout with the ad view or the ads-free one, which is why
		// adView is null-checked below.
		if( TrafficIncidentsApplication.getAdsKeySharedPreferences(getApplicationContext()) )
			setContentView(R.layout.activity_map);
		else{
			setContentView(R.layout.activity_map_ads_free);
		}
		
		// find my map
		map = (MapView) findViewById(R.id.mapview);
		map.getOverlays().clear();
		controller = map.getController();
		map.setBuiltInZoomControls(true);
		map.setSatellite(false);
		
		// display singapore first
		final GeoPoint singapore = new GeoPoint(SG_LAT, SG_LONG);
		controller.setCenter(singapore);
		controller.setZoom(DEFAULT_ZOOM);
		adView = (AdView) findViewById( R.id.adView_map) ;
		if( adView != null ){
			AdRequest adRequest = new AdRequest();
			// Ads are requested in test mode when running on the emulator.
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			adView.loadAd(adRequest);
		}

		// Initialize the Loader
		getLoaderManager().initLoader(0, null, this);

		// result OK !
		setResult(RESULT_OK);

        // The restored value is provisional: handleIntent, called below, resets isWidgetMap and
        // recomputes it from the intent.
        if( savedInstanceState != null ){
        	isWidgetMap = savedInstanceState.getBoolean(ISWIGETMAP_KEY, false);
        }

        // Built once here and reused by handleMapRefresh and gotLocation for each download.
        mVolleyDownloader = new DownloadUpdateIncidentsVolley(this,
                                                              getContentResolver(),
                                                              null);

        // check the intent
        handleIntent(getIntent());
}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false when nothing was inflated leaves the widget map without an options menu.
        boolean bResult = false;
		super.onCreateOptionsMenu(menu);
        Log.d(TAG, String.format("Inflating Menu - boolean isWidgetMap:%b", isWidgetMap));
        if( !isWidgetMap ){
            getMenuInflater().inflate(R.menu.activity_traffic_map, menu);
            bResult = true;
        }
        return bResult;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            break;
        case R.id.map_car_mode:
            toggleCarMode();
            break;
        case R.id.map_refresh:
            handleMapRefresh();
            break;
        default:
            bResult = super.onOptionsItemSelected(item);
            break;
        }
        return bResult;
    }
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle filterArgs) {
		String[] projections = {
				"_type",
				"_message",
				"_latitude",
				"_longitude",
                "_distance_from_user"
		};
        String selection = null;
        String[] selectionArg = null;
        // Null arguments, as from onCreate, leave the selection empty so every row returns;
        // arguments from handleIntent restrict it to one _id, e.g. position 7 gives selection
        // _id=? with the argument "7".
        if( filterArgs != null ){
            int position = filterArgs.getInt(IncidentsMap.POSITION_ID_EXTRA);
            List<String> selectArgs = new ArrayList<String>();
            selectArgs.add(Integer.toString(position));
            selection = "_id=?";
            selectionArg = selectArgs.toArray(new String[0]);

        }

        CursorLoader cursorLoader = new CursorLoader(
								        getApplicationContext(), 
								        IncidentsContentProvider.CONTENT_URI,
								        projections,
								        selection, 
								        selectionArg, 
								        null
								        );

        return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty cursor adds no overlay and leaves the map unchanged.
		if(data.moveToFirst() ){
	    	// add marker to map 
	    	IncidentsPinOverlay incidentsPins = new IncidentsPinOverlay(
	    									        getResources().getDrawable(R.drawable.pin_road_incident) );
            GeoPoint singleLocation = null;
	    	do{

	    		String type = data.getString(data.getColumnIndex("_type"));
	    		String msg = data.getString(data.getColumnIndex("_message"));
	    		double lati = data.getDouble(data.getColumnIndex("_latitude"));
	    		double longti = data.getDouble(data.getColumnIndex("_longitude"));
	    		// Stored degrees become GeoPoint microdegrees, e.g. 1.3 becomes 1300000; the int
	    		// cast truncates toward zero.
	    		GeoPoint coordinate = new GeoPoint((int)(lati * 1E6), (int)(longti * 1E6));
                // Only a one-row result, as from the widget's single-incident query, sets the
                // point the map animates to after the loop.
                if( data.getCount() == 1 && (data.getPosition() == 0 )){
                   if( singleLocation == null )
                       singleLocation = coordinate;
                }
                final OverlayItem overlayItem = new OverlayItem(coordinate, type, msg);

                // Types are matched case-insensitively; any other type keeps -1 and falls back to
                // the overlay's default incident pin.
                int res_id = -1;
                if(type.equalsIgnoreCase("Road Work")){
                    res_id = R.drawable.pin_road_work;
                }else if(type.equalsIgnoreCase("Vehicle Breakdown")){
                    res_id = R.drawable.pin_road_breakdown;
                }else if(type.equalsIgnoreCase("Accident")){
                    res_id = R.drawable.pin_road_accident;
                }else if(type.equalsIgnoreCase("Obstacle")){
                    res_id = R.drawable.pin_road_obstacle;
                }

                if( res_id != -1 ){
                    Drawable marker = getResources().getDrawable(res_id);
                    // Anchors the pin's bottom centre on the coordinate, e.g. a 40x60 image gets
                    // bounds (-20,-60,20,0), the same anchoring boundCenterBottom gives the
                    // default pin.
                    marker.setBounds(-marker.getIntrinsicWidth()/2,
                                     -marker.getIntrinsicHeight(),
                                      marker.getIntrinsicWidth()/2,
                                      0);
                    overlayItem.setMarker(marker);
                }
	    		incidentsPins.addOverlay(overlayItem);
	    		 
	    	}while( data.moveToNext() );
	    	List<Overlay> listOfOverlay = map.getOverlays();
	    	listOfOverlay.add(incidentsPins);
	    	map.invalidate();
            if( singleLocation != null )
                map.getController().animateTo(singleLocation);
		}

		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Removes every overlay, including the radius circle, and redraws the empty map.
	 */
	private void clearOverlays(){
		List<Overlay> listOfOverlay = map.getOverlays();
		listOfOverlay.clear();
        map.invalidate();
	}
	/*
	 * checks intent. If bundle exists, restart loader with bundle argument for 
	 * query-ing incident db. POSITION_ID_EXTRA is key for integer value to indicate 
	 * incident id  
	 */
	private void handleIntent(Intent intent) {
        Bundle bundleId = null;

        boolean bHomeAsUpEnabled = true;
        // Reset first so an intent without the widget extra counts as a normal map.
        isWidgetMap = false;

		if( intent.hasExtra(TrafficIncidentsWidgetProvider.EXTRA_ITEM) ){
			// A missing id reads as -1 and is still passed on as the filter.
			int id = intent.getIntExtra(TrafficIncidentsWidgetProvider.EXTRA_ITEM, -1);
			bundleId = new Bundle();
			bundleId.putInt(IncidentsMap.POSITION_ID_EXTRA, id);

            bHomeAsUpEnabled = false;
            // Widget launches are locked to portrait and get no Up button.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            isWidgetMap = true;
		}

        if( intent.hasExtra(TrafficIncidents.EXTRA_FILTER_BUNDLE) ){
            Log.d(TAG, "hasExtraFilterBundle");
            Bundle bundle_loc = intent.getBundleExtra(TrafficIncidents.EXTRA_FILTER_BUNDLE);
            // Missing coordinates default to 0, 0, and a missing radius reads as 0, giving a
            // zero-size circle.
            double userLatitude = bundle_loc.getDouble(TrafficIncidents.EXTRA_FILTER_LAT, 0);
            double userLongtitude = bundle_loc.getDouble(TrafficIncidents.EXTRA_FILTER_LONG, 0);

            int max_radius = bundle_loc.getInt(TrafficIncidents.EXTRA_FILTER_MAX_RADIUS);
            Log.d(TAG, String.format("Incident Radius: %d", max_radius ) );

            mRadiusOverlay = new RadiusOverlay(max_radius, userLatitude, userLongtitude);
            map.getOverlays().add(mRadiusOverlay);
        }

        // Home is only enabled if not started by Widget
        getActionBar().setDisplayHomeAsUpEnabled(bHomeAsUpEnabled);
		// Restarting loader 0 with the id bundle replaces the unfiltered query started in
		// onCreate.
		if( bundleId != null )
			getLoaderManager().restartLoader(0, bundleId, this);
	}


    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putBoolean(ISWIGETMAP_KEY, isWidgetMap);
    }
    private void handleMapRefresh(){

        // A filter bundle in the launch intent means results depend on the user's position, so a
        // new location fix is needed before downloading.
        boolean bUserInfoNeedsUpdate = getIntent().hasExtra(TrafficIncidents.EXTRA_FILTER_BUNDLE);

        // check if device has network connectivity
        if (!TrafficIncidentsApplication.isDataNetworkAvailable(this)) {
            Toast.makeText(this, R.string.toast_network_no_connectivity,
                    Toast.LENGTH_LONG).show();
        }else{

            if( bUserInfoNeedsUpdate ){
                UserLocation userLoc = new UserLocation();
                TrafficIncidentsApplication.showGenericProgressWheelDialog(this, true, getString(R.string.info_text_getting_user_location));
                // gotLocation receives the fix later; a false return means no lookup started, so
                // gotLocation(null) is called at once to dismiss the progress dialog and show the
                // not-available toast.
                boolean setupOK = userLoc.getLocation(this, this);
                if( setupOK == false ){
                    // jump straight to gotLocation with null value
                    gotLocation(null);
                }
                // In this branch the download starts in gotLocation, not here.
                return;
            }

            // else just a normal map update mode
            Toast.makeText(this, R.string.toast_map_update, Toast.LENGTH_SHORT).show();
            // Old pins and any radius circle are cleared before the download starts with null
            // location criteria.
            clearOverlays();
            mVolleyDownloader.startWorkflowWithUrlString("https://traffic-incidents.example/json?type=Map", null);
            
        }

    }

    /**
     * Converts a ground distance to a pixel radius at the given latitude by scaling the equator
     * value by 1/cos(latitude); at 60 degrees cos is 0.5, so 100 equator pixels become 200.
     */
    public static int metersToRadius(float meters, MapView map, double latitude) {
        return (int) (map.getProjection().metersToEquatorPixels(meters) * (1/ Math.cos(Math.toRadians(latitude))));
    }

    @Override
    public void gotLocation(Location loc) {
        // dismiss the progress dialog shown while locating the user
        TrafficIncidentsApplication.showGenericProgressWheelDialog(this, false, null);

        if( loc == null ){
            Toast.makeText(this,
                    R.string.toast_location_not_available,
                    Toast.LENGTH_LONG).show();
        }else{
            // The filter bundle is expected here because location lookups start only in
            // handleMapRefresh's filter branch.
            int max_radius = getIntent().getBundleExtra(TrafficIncidents.EXTRA_FILTER_BUNDLE).getInt(TrafficIncidents.EXTRA_FILTER_MAX_RADIUS);
            final LocationCriteria locCriteria = new LocationCriteria(loc.getLatitude(), loc.getLongitude(), max_radius);

            // All overlays go, old pins and the previous circle included, before the circle is
            // redrawn at the new fix.
            map.getOverlays().clear();
            mRadiusOverlay = new RadiusOverlay(max_radius,loc.getLatitude(), loc.getLongitude()  );
            map.getOverlays().add(mRadiusOverlay);

            // The criteria carry the fix and radius along with the download.
            mVolleyDownloader.startWorkflowWithUrlString("https://traffic-incidents.example/json?type=Map", locCriteria);
        }
    }


    /**
     * Holds the pins of one load; size and createItem expose mOverlays to ItemizedOverlay.
     */
    class IncidentsPinOverlay extends ItemizedOverlay<OverlayItem>{

		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

		public IncidentsPinOverlay(Drawable defaultMarker){
			// boundCenterBottom anchors the default pin by its bottom centre; it is used for types
			// without a pin of their own.
			super(boundCenterBottom(defaultMarker));
		}

		public void addOverlay(OverlayItem overlay){
			mOverlays.add(overlay);
			// populate must follow each add so ItemizedOverlay re-reads size and createItem;
			// without it new pins are neither drawn nor tappable.
			populate();
		}
		
		public int size(){
			return mOverlays.size();
		}
		
		protected OverlayItem createItem(int i){
			return mOverlays.get(i);
		}
		
		/**
		 * Shows the incident type as title and its message as body; returning true consumes the
		 * tap.
		 */
		protected boolean onTap(int index){
			OverlayItem item = mOverlays.get(index);
			AlertDialog.Builder dialog = new AlertDialog.Builder(IncidentsMap.this);
			dialog.setTitle(item.getTitle());
			dialog.setMessage(item.getSnippet());
			dialog.show();
			return true;
		}
	}

    // Draws the search radius around the user and a fixed 1 km circle at the centre
    class RadiusOverlay extends Overlay {
        /**
         * Centre in microdegrees and radius in metres, both fixed at construction.
         */
        private GeoPoint userCentre;
        private int radius;
        private Paint mPaint;
        private Paint mPaintOrigin;

        public RadiusOverlay(int aRadius, double lat, double lon) {
            userCentre = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6) );
            Log.d(TAG, String.format("lat:%.2f, lon:%.2f", lat,lon));
            this.radius = aRadius;
            mPaint = new Paint();
            mPaint.setDither(true);
            mPaint.setColor(0x30FF0040);
            mPaint.setStrokeWidth(5);
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStrokeJoin(Paint.Join.ROUND);

            // Copies every fill setting and changes only the colour, for the inner circle.
            mPaintOrigin = new Paint(mPaint);
            mPaintOrigin.setColor(0x600000FF );

        }

        @Override
        public void draw(Canvas canvas, MapView map, boolean shadow) {
            // Draws only in the non-shadow pass, so each circle is painted once per frame.
            if (!shadow) {
                Projection projection = map.getProjection();
                Point pixelCentre = new Point();
                projection.toPixels(userCentre, pixelCentre);
                // Converted without a latitude correction, unlike metersToRadius.
                float radiusPx = projection.metersToEquatorPixels(this.radius);
                final float debugPortionRadiusPx = projection.metersToEquatorPixels(1000.0f);
                Log.d(TAG, "draw circle");
                canvas.drawCircle(pixelCentre.x, pixelCentre.y, radiusPx, mPaint);
                canvas.drawCircle(pixelCentre.x, pixelCentre.y, debugPortionRadiusPx, mPaintOrigin);
                super.draw(canvas, map, shadow);
            }



        }
    }

    // CAR MODE
    private void toggleCarMode() {

        // A null timer means car mode is off, so this branch turns it on.
        if( mTimer == null ){
            mTimer = new Timer();
            mMainHandler = new Handler();
            // First refresh after 3 s, then one every TIMER_CAR_MODE_DELAY; the Handler is created
            // here on the main thread so ticks can post back to it.
            mTimer.scheduleAtFixedRate(new CarModeUpdateTask() ,
                    3000,
                    TIMER_CAR_MODE_DELAY);
            // Keeps the display on while car mode runs; cleared on toggle-off and in onPause.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Toast.makeText(this,
                    R.string.toast_car_mode_on,
                    Toast.LENGTH_LONG).show();

            showCarModeOnFragment(true);
            return;
        }else{
            // Nulling mMainHandler after cancel stops a tick that is already running from posting
            // a refresh.
            mTimer.cancel();
            mTimer = null;
            mMainHandler = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Toast.makeText(this,
                    R.string.toast_car_mode_off,
                    Toast.LENGTH_SHORT).show();

            showCarModeOnFragment(false);
            return;
        }
    }

    /**
     * Adds the car-mode fragments when turning on and removes whichever exist when turning off.
     */
    private void showCarModeOnFragment(boolean bTurnOnCarMode) {
        FragmentManager fm = getFragmentManager();

        if( bTurnOnCarMode ){

            CarModeOnFragment cmf = (CarModeOnFragment)
                                        fm.findFragmentByTag( CarModeOnFragment.TAG );
            CarModeOnNearestIncidentFragment cmif = (CarModeOnNearestIncidentFragment)
                                        fm.findFragmentByTag( CarModeOnNearestIncidentFragment.TAG );

            // Adding only when neither tag is found prevents duplicate fragments when car mode is
            // turned on again.
            if( cmf == null && cmif == null ){

                // if it doesnt already exist. create and add
                cmf= CarModeOnFragment.newInstance();

                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.add(R.id.carModeOnFragment, cmf, CarModeOnFragment.TAG );


                // The nearest-incident panel is added only in filtered mode.
                if( getIntent().hasExtra(TrafficIncidents.EXTRA_FILTER_BUNDLE) ){
                    cmif = CarModeOnNearestIncidentFragment.newInstance();
                    ft.add(R.id.carModeNearestIncidentFrag, cmif, CarModeOnNearestIncidentFragment.TAG);
                }

                // Both adds take effect together in this single commit.
                ft.commit();



            }
        }else{
            CarModeOnFragment cmf = (CarModeOnFragment)
                    fm.findFragmentByTag( CarModeOnFragment.TAG );
            CarModeOnNearestIncidentFragment cmif = (CarModeOnNearestIncidentFragment)
                    fm.findFragmentByTag( CarModeOnNearestIncidentFragment.TAG );

            // Either fragment may exist alone, so each is removed separately within one commit.
            if( cmf != null || cmif != null ){
                // removes it if it already exists
                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                if( cmf != null )
                    ft.remove(cmf);
                if( cmif != null )
                    ft.remove(cmif);
                ft.commit();

            }

        }
    }


    @Override
    protected void onPause() {

        super.onPause();
        // stop timer and relevant handler
        if( mTimer != null ){
            mTimer.cancel();
            mTimer = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Car mode is always off after resuming: its fragments are removed and mTimer reset, so
        // the next toggle starts it afresh.
        showCarModeOnFragment(false);
        mTimer = null;
    }

    /**
     * Runs on the Timer's background thread, so it only forwards work to the main thread.
     */
    private class CarModeUpdateTask extends TimerTask{
        @Override
        public void run() {
            Handler mainHandler = mMainHandler;
            if( mainHandler != null ){
                // Posts to the main thread with a 500 ms delay, since handleMapRefresh touches
                // views and shows toasts, which must happen there.
                mainHandler.postDelayed(
                        new Runnable(){
                            @Override
                            public void run() {
                                // nothing much just invoke handle map refresh
                                handleMapRefresh();
                            }
                        },
                      500);
            }
        }
    }

    @Override
    public void zoomToNearestIncidentCoord(double Lati, double Longi){
        // Converts the degrees from the fragment into GeoPoint microdegrees before animating.
        GeoPoint processedCoordinate = new GeoPoint((int) ( Lati * 1E6 ), (int) (Longi * 1E6));
        map.getController().animateTo(processedCoordinate);

    }
}
