/*
 * Shows Singapore traffic incidents in a list fragment and lets the user filter them three ways:
 * by incident type through action-bar tabs, by distance from the user through an action-bar
 * drop-down list, or by search keyword. Every refresh goes through onClick(null), which runs on
 * resume, on navigation changes, on shake and on pull-to-refresh. It either downloads all
 * incidents, or first gets the user location and then downloads with a LocationCriteria, and the
 * downloader reports back through onPostTask. toggleLocFilter switches the action bar between tab
 * mode, whose tabs come from a cursor loader over incident types, and list mode, whose spinner
 * index maps to a radius; the current mode survives rotation in the saved-state bundle. An ads
 * flag in shared preferences, cleared after a purchase or a verified signature, decides the
 * layout, shake support and the Donate menu entry.
 */
package com.fenlatec.sg.traffic.incidents;

import static com.fenlatec.sg.traffic.incidents.TrafficIncidentsApplication.getAdsKeySharedPreferences;
import static com.fenlatec.sg.traffic.incidents.TrafficIncidentsApplication.isDataNetworkAvailable;
import static com.fenlatec.sg.traffic.incidents.TrafficIncidentsApplication.setAdsKeySharedPreferences;
import static com.fenlatec.sg.traffic.incidents.TrafficIncidentsApplication.showGenericProgressWheelDialog;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.ActionBar;
import android.app.ActionBar.OnNavigationListener;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnActionExpandListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenlatec.sg.traffic.incidents.DownloadUpdateIncidentsTask.PostTaskInterface;
import com.fenlatec.sg.traffic.incidents.DrawerAdapter.FilterButtonsClickedInterface;
import com.fenlatec.sg.traffic.incidents.IncidentsFragment.ObtainLatLngFromListViewInterface;
import com.fenlatec.sg.traffic.incidents.ShowWhatIsNewDialogFragment.OnClickPurchaseInterface;
import com.fenlatec.sg.traffic.incidents.UserLocation.LocationResult;
import com.fenlatec.sg.traffic.incidents.VerifySigVolley.OnResponseFromVerification;
import com.fenlatec.sg.traffic.incidents.util.IabHelper;
import com.fenlatec.sg.traffic.incidents.util.IabResult;
import com.fenlatec.sg.traffic.incidents.util.Purchase;
import com.squareup.seismic.ShakeDetector;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrafficIncidents extends Activity implements 
	OnQueryTextListener, OnCloseListener, OnActionExpandListener, PostTaskInterface, OnClickListener, LocationResult, 
	OnNavigationListener, LoaderManager.LoaderCallbacks<Cursor>, FilterButtonsClickedInterface, 
	ObtainLatLngFromListViewInterface, OnClickPurchaseInterface, OnResponseFromVerification, 
	ShakeDetector.Listener	{

  /**
   * TAG also prefixes the public extra keys below, so those keys are namespaced by this class's
   * simple name.
   */
  private static final String TAG = TrafficIncidents.class.getSimpleName();
  private static final String BASE64ENCODEDPUBLICKEY = null;																							//to verify Google signature, this is the public key obtained from developer
  
  /**
   * Request code for the map activity; onActivityResult hands any other request code to the
   * billing helper.
   */
  private final static int SHOW_MAP_REQUEST = 9990;
  /**
   * Id of the Donate item, which onPrepareOptionsMenu adds in code rather than from the menu
   * resource; onMenuItemSelected routes it to the purchase flow.
   */
  private final static int MENU_ITEM_DONATE = 445;
  
  /**
   * launchMap builds a bundle with these keys only while a location filter is active: latitude,
   * longitude and radius in metres.
   */
  public static final String	EXTRA_FILTER_BUNDLE	= TAG + ".Extra.Filtered.By.Location";
  public static final String	EXTRA_FILTER_LAT = TAG + ".latitude";
  public static final String	EXTRA_FILTER_LONG = TAG + ".longtitude";
  public static final String	EXTRA_FILTER_MAX_RADIUS	= TAG + ".Radius";
  
  /**
   * Radii in metres; radiusSelected picks one from spinner indexes 1, 2 and 3.
   */
  public final static int RADIUS_2KM	= 2000;
  public final static int RADIUS_5KM	= 5000;
  public final static int RADIUS_10KM	= 10000;
  
  /**
   * onCreateOptionsMenu passes the opposite mode to toggleLocFilter, so the toggle lands back on
   * this saved mode.
   */
  private int actionBarNaviModeToRestore = ActionBar.NAVIGATION_MODE_TABS;	//to ensure modes are being restored after rotation
  
  private TrafficIncidentsApplication app;
  private DownloadUpdateIncidentsVolley mVolleyDownloader = null;
  private IncidentsFragment incidentsFrag;
  private SearchView searchView;
  private MenuItem searchViewMenuItem; 
  private ImageButton mFilterAddCaptureBtn;
  private TextView mFilterAddCaptureText;
  private RelativeLayout mFilterCaptureLayout;
  private AdView adView;
  private TextView infoText, updateInfoText;
  /**
   * Set by gotLocation, and null when no fix was obtained; kept across rotation so a recreated
   * activity does not start a new location search.
   */
  private Location ascertainedUserLocation;
  /**
   * True while the list-mode spinner is on any entry other than index 0; onClick then fetches the
   * location before downloading.
   */
  private boolean isFilteredByUserLocation;
  private boolean showWhatIsNewDialog;
  private static final String KEY_ISFILTEREDBYUSERLOCATION 
  	= "isFilteredByUserLocation_Key";
  private static final String KEY_SHOWWHATISNEWDIALOG = "showWhatIsNewDialog_key";
  private static final String KEY_ASCERTAINEDUSERLOCATION = "ascertainedUserLocation_key";
  private static final String KEY_ISRESUMESHOULDNOTEREFRESH = "isResumeShouldNotRefresh_key";
  private static final String KEY_ACTIONBARNAVIMODETORESTORE = "actionBarNaviModeToRestore_key";
  /**
   * Set when the map returns RESULT_OK so that the next onResume skips exactly one refresh; that
   * onResume clears it again.
   */
  private boolean isResumeShouldNotRefresh;
  private MapFragment	mMapFrag;
  private GoogleMap mGoogleMap;
  private IabHelper	mIabHelper;
  private String[] mDrawerItems;
  private DrawerLayout 	mDrawerLayout;
  private ListView 	mDrawerList;
  private ShakeDetector	mShakeDetector;
  /**
   * Lets only one refresh start per round of shakes; onPostTask clears it when the download
   * reports back.
   */
  private boolean isShakeRefreshing = false;
  private TextView mLongClickReminder;
  private RelativeLayout mShakeRefreshingLayout;
  
  /**
   * A verified signature clears the ads flag, so later checks through getAdsKeySharedPreferences
   * treat the app as ad-free; a failed check only logs and changes nothing.
   */
  public void verificationWithResult(boolean signatureVerified, 
		  String signedData, String signature) {
	  if (signatureVerified) {
		  Log.d(TAG, "Sig Verification Success");
		  setAdsKeySharedPreferences(false, getApplicationContext());
	  } else Log.d(TAG, "Sig Verification Failed");
	  
  }
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);			//calls onCreate of base class
        if (savedInstanceState != null)	//read before the menu, which super.onRestoreInstanceState builds
        	actionBarNaviModeToRestore = savedInstanceState.getInt(KEY_ACTIONBARNAVIMODETORESTORE, ActionBar.NAVIGATION_MODE_TABS);
        

        //Initialize mIabHelper
        mIabHelper = new IabHelper(this, BASE64ENCODEDPUBLICKEY);
        // Setup completes asynchronously and a failure is only logged; the purchase flow and
        // onActivityResult still call mIabHelper afterwards.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(final IabResult result) {
               if (!result.isSuccess()) {
                  Log.d(TAG, "Problem setting up In App Billing: " + result);
               }
            }
         });

    
        // Ads flag true selects the layout that holds an ad view; the ad-free layout has none,
        // which the null check on adView below relies on.
        if (getAdsKeySharedPreferences(getApplicationContext()))
        	setContentView(R.layout.activity_traffic_incidents);
        //sets contentview from xml file. Each layout xml is internally represented by View/ViewGroup Objects
        else setContentView(R.layout.activity_traffic_incidents_ads_free);
        // Runs before incidentsFrag is assigned; handleIntent looks the fragment up itself when
        // the field is null.
        handleIntent(getIntent());	//search intent
        
        //Nav Drawer stuff
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // DrawerItemClickListener maps positions 0, 1 and 2 of this array to map, settings and
        // search.
        mDrawerItems = getResources().getStringArray(R.array.drawer_items);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new DrawerAdapter(this, mDrawerItems));
        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        adView = (AdView) findViewById(R.id.adView);
        if (adView != null) {
        	AdRequest adRequest = new AdRequest();
        	// Marks the emulator as a test device, so ads served there are test ads.
        	adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
        	adView.loadAd(adRequest);
        	
        	}	//should be null if premium version, layout different for regular and premium
       
        infoText = (TextView) findViewById(R.id.infoText);
        // Shows the version name, with a premium suffix when ads are off (see appVersion).
        infoText.setText(appVersion());
        updateInfoText = (TextView) findViewById(R.id.updateInfoText);
        mFilterCaptureLayout = (RelativeLayout) findViewById(R.id.keyword_filter_capture_overlay);
        mFilterAddCaptureText = (TextView) findViewById(R.id.filter_capture_text);
        mFilterAddCaptureBtn = (ImageButton) findViewById(R.id.filter_capture_btn);
        mFilterAddCaptureBtn.setOnClickListener(this);
        
        // Must be assigned before shouldShowWhatIsNewDialog, which calls app.shouldShowAppDialog
        // and would otherwise hit a null reference.
        app = (TrafficIncidentsApplication) getApplication();
        showWhatIsNewDialog = shouldShowWhatIsNewDialog();
        
        // Reset on every create; on recreation onRestoreInstanceState runs after onCreate and
        // overwrites these with the saved values.
        isFilteredByUserLocation = false;
        isResumeShouldNotRefresh = false;
        
        //Start periodic checker service
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so the periodic check service starts unless the user has turned the
		// preference off.
		boolean toStartPeriodCheckService 
			= prefs.getBoolean(getString(R.string.pref_accident_check_key), true);
		if (toStartPeriodCheckService) {
	        Intent mIntent = new Intent(this, PeriodicCheckService.class);
	        startService(mIntent);
		}
		
		// The activity is passed as the PostTaskInterface, so every download, whether for all
		// incidents or for a location, ends in onPostTask.
		mVolleyDownloader 
			= new DownloadUpdateIncidentsVolley(getApplicationContext(), 
					getContentResolver(), this);
		
		mLongClickReminder = (TextView) findViewById(R.id.long_click_reminder);
		// After 20 seconds the reminder slides down by its own height over 3 seconds and is then
		// removed; the height is read when the runnable runs, after layout has measured the view.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
	         public void run() {
	     			Interpolator mInterpolator = new DecelerateInterpolator();
	    				mLongClickReminder.animate()
	    					.translationYBy(mLongClickReminder.getHeight())
	    					.setDuration(3000)
	    					.setListener(new AnimatorListener() {

								@Override
								public void onAnimationCancel(Animator animation) {}

								@Override
								public void onAnimationEnd(Animator animation) {
									// GONE rather than INVISIBLE, so the reminder stops taking
									// space once it has slid away.
									mLongClickReminder.setVisibility(View.GONE);	
								}

								@Override
								public void onAnimationRepeat(Animator animation) {}

								@Override
								public void onAnimationStart(Animator animation) {}
	    						
	    					});
	         	 }},  20000);
		
    } 
    
    @Override
    public void onDestroy() {
    	// Releases the billing connection and then drops the helper reference.
    	super.onDestroy();
    	if (mIabHelper != null)
    		mIabHelper.dispose();
    	mIabHelper = null;
    	}

    
    @Override
    protected void onPause() {
    	super.onPause();
    	// The detector is created only in onResume and only when ads are off, so it may be null
    	// here.
    	if (mShakeDetector != null)
    		mShakeDetector.stop();
    	}
    
    /**
     * Builds the version name, plus " Premium Version" when the ads flag is false; for example
     * versionName 2.1 gives "2.1 Premium Version". If the package lookup fails, only the suffix or
     * an empty string is left.
     */
    private String appVersion() {
    	StringBuilder builder = new StringBuilder();
    	 try { PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
       		  builder.append(pInfo.versionName);
        } catch (NameNotFoundException e) {
	       		e.printStackTrace();
	    }
    	 
    	if (!getAdsKeySharedPreferences(getApplicationContext()))
    		builder.append(" Premium Version");
    	
        	return builder.toString();
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);	//calls base class
        getMenuInflater().inflate(R.menu.activity_traffic_incidents, menu);
        
     // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Kept in a field because onLoadFinished, the drawer and clickedFilterText use it, and
        // they assume the menu has already been created.
        searchViewMenuItem = menu.findItem(R.id.search);
        searchView = 
                (SearchView) searchViewMenuItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(this);
        
        MenuItem menuItem = menu.findItem(R.id.search);
        // ICE_CREAM_SANDWICH is API level 14. From that level on, collapsing the action view
        // reaches onClose through onMenuItemActionCollapse; older devices call onClose directly
        // from the SearchView.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        	menuItem.setOnActionExpandListener(this);		//available only on Ice Cream Sandwich on
        else searchView.setOnCloseListener(this);
       
        //toggling navigation mode restored after rotation
       switch (actionBarNaviModeToRestore) {
       // A saved tabs mode toggles from list, which restarts the type loader; onLoadFinished then
       // rebuilds the tabs. A saved list mode toggles from tabs, which sets up the radius spinner.
       case ActionBar.NAVIGATION_MODE_TABS:
    	   toggleLocFilter(ActionBar.NAVIGATION_MODE_LIST);
    	   break;
       case ActionBar.NAVIGATION_MODE_LIST:
    	   toggleLocFilter(ActionBar.NAVIGATION_MODE_TABS);
    	   break;
       default: break;
       }
		return true;
        
         
    }

    /**
     * Every item, including unknown ids, is reported as handled by returning true.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
      switch (item.getItemId()) {
        case R.id.map:
          launchMap();
          break;
        case R.id.filter_loc:
          // -1 asks toggleLocFilter to switch away from whatever mode the action bar is in now.
          toggleLocFilter(-1);
          break;
        case R.id.settings:
        	launchPreferenceActivity();
        	break;
        case R.id.help:
        	showHelp();
        	break;
        case MENU_ITEM_DONATE:
        	onClickPurchaseInterface();
        	break;
        default:
          break;
      }
      return true;
    }
    
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	handleIntent(intent);
    	}
    
    
    /**
     * Reacts only to ACTION_SEARCH intents, from onCreate or onNewIntent, and passes the query
     * text on to the list fragment.
     */
    private void handleIntent(Intent intent) {
        // Get the search filter keywords from a search dialog box or suggestion click
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        String query = intent.getStringExtra(SearchManager.QUERY);

    // filters the view of all incidents
    
    if (incidentsFrag == null) incidentsFrag 
    	= (IncidentsFragment) getFragmentManager().findFragmentById(R.id.listIncidentFragment);

    Log.d(TAG, String.format("Query String: %s, Fragment: %s", query, incidentsFrag));
    
    incidentsFrag.actOnSearchQuery(query);
   
    }
    }
    
	@Override
	public boolean onQueryTextChange(String query) {
	// Clearing the text removes the keyword filter at once. Returning false leaves the SearchView
	// its default handling.
	if (query.equals("")) {
		if (incidentsFrag == null) incidentsFrag 
	    	= (IncidentsFragment) getFragmentManager().findFragmentById(R.id.listIncidentFragment);
		incidentsFrag.actOnEmptyQuery();
		}	
		return false;
	}



	@Override
	public boolean onQueryTextSubmit(String query) {
		// A non-empty submit offers to save the keyword as a favourite. Returning false lets the
		// SearchView send the ACTION_SEARCH intent that handleIntent acts on.
		if (!query.isEmpty())
		showKeyWordFilterCaptureLayout(true, query);
		return false;
	}
	
	@Override
	public boolean onClose() {
		Log.d(TAG, "onClose()");
		if (incidentsFrag == null) incidentsFrag 
	    	= (IncidentsFragment) getFragmentManager().findFragmentById(R.id.listIncidentFragment);
		incidentsFrag.actOnEmptyQuery();
		return false;
	}


	/**
	 * Collapsing clears the search filter and hides the save-keyword overlay; returning true
	 * allows the collapse.
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {	//item here refers to the menu item
		onClose();
		if (item == searchViewMenuItem)
		showKeyWordFilterCaptureLayout(false, null);
		return true;
	}



	/**
	 * Returning true lets the search view expand; while it is expanded, onLoadFinished leaves the
	 * tabs alone.
	 */
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean(KEY_ISFILTEREDBYUSERLOCATION, isFilteredByUserLocation);
		state.putBoolean(KEY_SHOWWHATISNEWDIALOG, showWhatIsNewDialog);
		state.putParcelable(KEY_ASCERTAINEDUSERLOCATION, ascertainedUserLocation);	//does not reset location, does not trigger another location search
		state.putBoolean(KEY_ISRESUMESHOULDNOTEREFRESH, isResumeShouldNotRefresh);
		// Stores the mode the action bar is in at this moment; onCreate reads it back, before the
		// menu is built.
		state.putInt(KEY_ACTIONBARNAVIMODETORESTORE, getActionBar().getNavigationMode());
	}
	
  	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if (state != null) {
			// The defaults apply only when a key is missing from the bundle.
			isFilteredByUserLocation = state.getBoolean(KEY_ISFILTEREDBYUSERLOCATION, false);
			showWhatIsNewDialog = state.getBoolean(KEY_SHOWWHATISNEWDIALOG, false);
			ascertainedUserLocation 
					= state.getParcelable(KEY_ASCERTAINEDUSERLOCATION);
			isResumeShouldNotRefresh = state.getBoolean(KEY_ISRESUMESHOULDNOTEREFRESH);
		}
	}

	
	@Override
	protected void onResume() {														//refresh if coming back from prefactivity
		// Every resume refreshes through onClick(null), except the one right after the map
		// returned RESULT_OK.
		super.onResume();
		if (isResumeShouldNotRefresh)
			isResumeShouldNotRefresh = false;
		else onClick(null);		
		if (updateInfoText != null)
			setUpdateInfoText();
		//what is new dialog
		final RelativeLayout overlayLayout = (RelativeLayout) findViewById(R.id.instruction_overlay);
		// The flag is cleared once the dialog is shown, and onSaveInstanceState stores it, so
		// rotation does not show the dialog again. A touch hides the overlay, and the listener
		// returns false so the touch still reaches the views underneath.
		if (showWhatIsNewDialog) {
			showWhatIsNewDialog(true);
			showWhatIsNewDialog = false;
			overlayLayout.setVisibility(View.VISIBLE);
			overlayLayout.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					overlayLayout.setVisibility(View.INVISIBLE);
					return false;
				}
				
				});
			
			}
		else {
			overlayLayout.setVisibility(View.INVISIBLE);
		}
		
		//check for google play services
		checkForGooglePlayServices(this);
		
		// Shake-to-refresh is offered only when the ads flag is false. The preference defaults to
		// off, and the detector is stopped whenever the preference is off.
		if (!getAdsKeySharedPreferences(getApplicationContext())) {
			SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);	//shake to refresh
			if (mShakeDetector == null)
		        mShakeDetector = new ShakeDetector(this);
		   SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TrafficIncidents.this);
	      boolean shakeToEnable
	           		= pref.getBoolean(getString(R.string.pref_shake_refresh_key), false);
	      
	      if (shakeToEnable)
	            mShakeDetector.start(mSensorManager);
	      else 	mShakeDetector.stop();
		}
	
	
	}
  	
  	private void setUpdateInfoText() {
  		// Shows the preamble followed by the last successful update time, or "NEVER" if none has
  		// been stored yet.
  		SharedPreferences prefs = getSharedPreferences(IncidentsFragment.UPDATEINFOPREF, MODE_PRIVATE);
  		String valueString = prefs.getString(IncidentsFragment.UPDATEINFOKEY, "NEVER");
  		updateInfoText.setText(String.format("%s %s", 
  				getString(R.string.update_info_text_preamble), valueString));
  		}
  	
	@Override
	public void onPostTask(boolean success) {
		// On success, stores the current time with the pattern day, short month, then
		// hours:minutes:seconds, using the US locale so month names are English. It then restarts
		// loader 1 in tab mode so the tabs pick up any new incident types.
		if (success) {
		Date date = new Date();		
		SimpleDateFormat df = new SimpleDateFormat("dd MMM HH:mm:ss", 
				Locale.US);		//datetime variable
		String dateString = df.format(date);
		SharedPreferences prefs = getSharedPreferences(IncidentsFragment.UPDATEINFOPREF, MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(IncidentsFragment.UPDATEINFOKEY, dateString);
		editor.commit();
		setUpdateInfoText();
		
		final ActionBar actionBar = getActionBar();		//restart if filtered by incident type
		if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS)
			getLoaderManager().restartLoader(1, null, this);
		}
		// The shake overlay is hidden whether or not the download succeeded, and the guard is
		// reset so that a new shake can start a refresh.
		if (isShakeRefreshing) {
			mShakeRefreshingLayout = (RelativeLayout) findViewById(R.id.shake_refreshing_overlay);
			mShakeRefreshingLayout.setVisibility(View.GONE);
		}
			
		isShakeRefreshing = false;

	}
	
	
	private void launchMap() {
	    Intent intent = new Intent(this, IncidentsMap.class);
	    // Reads ascertainedUserLocation, which gotLocation sets, and adds the radius of the
	    // current spinner entry.
	    if (isFilteredByUserLocation) {
	    	Bundle locationBundle = new Bundle();
	    	locationBundle.putDouble(EXTRA_FILTER_LAT, ascertainedUserLocation.getLatitude());
	    	locationBundle.putDouble(EXTRA_FILTER_LONG, ascertainedUserLocation.getLongitude());
	    	locationBundle.putInt(EXTRA_FILTER_MAX_RADIUS, radiusSelected());
	    	intent.putExtra(EXTRA_FILTER_BUNDLE, locationBundle);
	    	}
	    startActivityForResult(intent, SHOW_MAP_REQUEST);
	  }
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		// Only RESULT_OK from the map suppresses the next refresh. Other request codes, such as
		// 11010 from the purchase flow, go to the billing helper.
		if (requestCode == SHOW_MAP_REQUEST) {
			if (resultCode == RESULT_OK)
				isResumeShouldNotRefresh = true;
			}
		else mIabHelper.handleActivityResultWithVolley(requestCode, resultCode, data);
		}
	
	//Launch whatisnew dialog fragment
		private void showWhatIsNewDialog(boolean toShow) {
			if (toShow) {
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = 
				fm.beginTransaction();
				ShowWhatIsNewDialogFragment sdf = 
						ShowWhatIsNewDialogFragment.newInstance();
				ft.addToBackStack(null);
				sdf.show(ft, ShowWhatIsNewDialogFragment.TAG);
				}
		}
		
		/**
		 * Compares versionCode with what app.shouldShowAppDialog remembers. If the package lookup
		 * fails, the dialog is shown anyway.
		 */
		private boolean shouldShowWhatIsNewDialog() {
			PackageInfo pkgInfo;
	        int current_app_version;
			try {
				// The name is taken from this class's Java package, so the lookup succeeds only
				// when that matches the installed package name.
				pkgInfo = getPackageManager().getPackageInfo(TrafficIncidents.class.getPackage().getName(), 0);
				current_app_version = pkgInfo.versionCode;
			} catch (NameNotFoundException e) {
				e.printStackTrace();
				return true;
			}
			return app.shouldShowAppDialog(current_app_version);
		}
		

		@Override
		public void onClick(View sourceView) {
			// The save-keyword button stores the keyword kept in the text view's tag, then hides
			// the overlay. Every other source, including null, means refresh.
			if (sourceView != null && sourceView.getId() == R.id.filter_capture_btn) {
				if (mFilterAddCaptureText != null) {
					String keywordToSave = (String) mFilterAddCaptureText.getTag();
					saveKeyWordToFilter(keywordToSave);
					showKeyWordFilterCaptureLayout(false, null);
					Toast.makeText(this, "Keyword Saved!", Toast.LENGTH_SHORT).show();
			}}
			else {
			// Without a network nothing is downloaded; an active location filter is switched off
			// by moving the spinner back to index 0.
			if (!isDataNetworkAvailable(this)) {
				if (this.isFilteredByUserLocation) {	
					setActionBarSpinnerToIndex(0);
					isFilteredByUserLocation = false;
					}
				Toast noNetworkToast 	//non-blocking UI 
		        = Toast.makeText(this, R.string.toast_network_no_connectivity, Toast.LENGTH_LONG);
		        noNetworkToast.show();
		        }
			else  if (isFilteredByUserLocation) {
				// The progress wheel is shown before setUpOK is checked, so that gotLocation(null)
				// on a failed setup can dismiss it.
				UserLocation userLocation = new UserLocation();
				boolean setUpOK = userLocation.getLocation(getApplicationContext(), this);
				showGenericProgressWheelDialog(this, true, 
						getString(R.string.info_text_getting_user_location));
				if (!setUpOK)
					gotLocation(null);
				}
				else {
					Log.d(TAG, "downloading all incidents");
				downloadAllIncidents();
				}
			
			// Detects pull-to-refresh by comparing simple class names. The pull indicator is
			// closed after 1 second, whether or not the download has finished.
			if (sourceView != null && sourceView.getClass().getSimpleName().equals(PullToRefreshListView.class.getSimpleName())) {	//means this .onclick was driven by pulltorefesh
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					         public void run() {
					             ((PullToRefreshListView) sourceView).onRefreshComplete();
					         	 }}, 	
					         		1000);
				}
			}
		}


		/**
		 * Passing null criteria means no location filtering, so all incidents are fetched.
		 */
		private void downloadAllIncidents() {
			String url = "https://traffic-feed.example/json?type=List";
			mVolleyDownloader.startWorkflowWithUrlString(url, null);
		}


		@Override
		public void gotLocation(Location loc) {
			// Stored even when null. A null location gives a toast and moves the spinner back to
			// index 0; otherwise the download is limited to radiusSelected metres around the fix.
			ascertainedUserLocation = loc;
			showGenericProgressWheelDialog(this, false, null);
			if (loc == null) {
				Log.d(TAG, "location null");
				Toast.makeText(TrafficIncidents.this, R.string.toast_location_not_available, Toast.LENGTH_LONG).show();}
			else Log.d(TAG, String.format("location: %.2f, %.2f", loc.getLatitude(), loc.getLongitude()));
			if (loc == null) setActionBarSpinnerToIndex(0);
			else {
				LocationCriteria userLocCriteria = 
						new LocationCriteria(loc.getLatitude(), loc.getLongitude(), radiusSelected());
				String url = "https://traffic-feed.example/json?type=List";
				mVolleyDownloader.startWorkflowWithUrlString(url, userLocCriteria);
				showGenericProgressWheelDialog(this, false, null);
			}
		}


		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Index 0 means no location filter and every other index means a radius filter.
				// Every selection starts a refresh.
				isFilteredByUserLocation = itemPosition != 0;
				
				Log.d(TAG, String.format("NavigationItemPosition %d:", itemPosition));
				onClick(null);
				return true;
			}
		
		/**
		 * Maps spinner index to metres: index 2 gives 5000. Index 0, or any index above 3, gives
		 * 0.
		 */
		private int radiusSelected() { 	/*what is the drop down option selected [2km?5km?10km...]
										then set the radius*/
			final ActionBar actionBar = getActionBar();
			int radiusResult = 0;
			
			switch (actionBar.getSelectedNavigationIndex()) {
			case 1:
				radiusResult = RADIUS_2KM;
				break;
			case 2:
				radiusResult = RADIUS_5KM;
				break;
			case 3:
				radiusResult = RADIUS_10KM;
				break;
			default: break;
				}
			return radiusResult;
				
		}
		
		private void setActionBarSpinnerToIndex(int positionIndex) {
			final ActionBar actionBar = getActionBar();
			actionBar.setSelectedNavigationItem(positionIndex);
		}
	
	private void addTabs(ActionBar actionBar, List<String> incidentTypes) {
		// Switches to tab mode before adding, so tabs appear in list order with "All" first.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		Log.d(TAG, String.format("ListOfTypes:%s", incidentTypes.toString()));
		for (String type : incidentTypes) {
			addTab(actionBar, type);
			}
		}
	
	private void addTab(final ActionBar actionBar, String incidentType) {					//need to tag with incidentType, so that when tab selected, set that tag
		ActionBar.Tab aTab;
		// The "All" tab passes a null type, which clears the type filter; every other tab filters
		// on its own label text.
		if (incidentType.equals("All")) {
			aTab = actionBar.newTab().setText("All");
			aTab.setTabListener(new NaviTabListener<IncidentsFragment>(		//resets any filter the user set
					this, null));

			}
		else {
			aTab = actionBar.newTab().setText(incidentType);
			aTab.setTabListener(new NaviTabListener<IncidentsFragment>(
					this, incidentType));
					}
			actionBar.addTab(aTab);
		}
	
	private void removeTabs(ActionBar actionBar) {
		// Leaves the action bar in list mode; populuateTabsWithIncidentTypesCursor then calls
		// addTabs, which switches back to tabs.
		actionBar.removeAllTabs();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	}
	
	public void onTabSelected(String incidentType) {
		if (incidentsFrag == null) incidentsFrag 
    	= (IncidentsFragment) getFragmentManager().findFragmentById(R.id.listIncidentFragment);
		// A null type means no type filter.
		incidentsFrag.actOnTabSelectionNullIfDefault(incidentType);
	}
	
	/**
	 * "All" always comes first, followed by each _type row in cursor order, which the loader sorts
	 * ascending. An empty cursor gives only the "All" tab.
	 */
	private void populuateTabsWithIncidentTypesCursor(final Cursor incidentTypesCursor) {
		boolean bNotEmpty = incidentTypesCursor.moveToFirst();
		ArrayList<String> listOfTypes = new ArrayList<String>();
		listOfTypes.add("All");
		if (bNotEmpty) {
			do {
				String type = incidentTypesCursor.getString(
					incidentTypesCursor.getColumnIndex("_type"));
				listOfTypes.add(type);
			} while (incidentTypesCursor.moveToNext());
		}
		removeTabs(getActionBar());
		Log.d(TAG, "Populating Tabs");
		addTabs(getActionBar(), listOfTypes);
	}

	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored; this activity only ever starts loader id 1, and it always
		// queries the type list.
		String [] projection = {"_type"};
		
		CursorLoader typeCursorLoader
			= new CursorLoader(getApplicationContext(), IncidentsContentProvider.TYPES_CONTENT_URI, projection, null, null, "_type ASC");
		
		return typeCursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor incidentTypesCursor) {
		if (!searchViewMenuItem.isActionViewExpanded())	//no tabs while the search view is expanded
			populuateTabsWithIncidentTypesCursor(incidentTypesCursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Also leaves list mode; tabs come back only when the loader delivers again.
		removeTabs(getActionBar());
		Log.d(TAG, "Removed Tabs bec of Loader Reset");
	}

	/**
	 * A mode of -1 toggles from the current mode. List mode goes to tabs: the loader restart
	 * rebuilds the tabs, the location filter is dropped and a refresh starts. Tab or standard mode
	 * goes to list: the type filter is cleared and the radius spinner is installed.
	 */
	private void toggleLocFilter(int naviMode) {
		ActionBar actionBar = getActionBar();
		if (naviMode == -1) {				//-1 triggered by menu, does the toggling
		naviMode = actionBar.getNavigationMode();
		Log.d(TAG, String.format("naviMode: %d", naviMode));
		}
		
		switch (naviMode) {
			case ActionBar.NAVIGATION_MODE_LIST:
				{
				getLoaderManager().restartLoader(1, null, this); 
				isFilteredByUserLocation = false;
				onClick(null);
				}
				break;
			case ActionBar.NAVIGATION_MODE_TABS:
			case ActionBar.NAVIGATION_MODE_STANDARD:
				{
				onTabSelected(null);			//reset any incidentType filter previously set...
				// The loader is destroyed so that a later delivery cannot rebuild the tabs while
				// list mode is active.
				getLoaderManager().destroyLoader(1);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				SpinnerAdapter spinAdapter 
				= ArrayAdapter.createFromResource(
				this, R.array.action_filter, 
				android.R.layout.simple_spinner_dropdown_item);
				actionBar.setListNavigationCallbacks(spinAdapter, this);
				}
			break;
			default: break;
				}	
		}
	@Override
	public void hearShake() {
		Log.d(TAG, "Shaking");
		// Shows the refreshing overlay and refreshes; onPostTask hides it and clears the guard.
		if (!isShakeRefreshing) {
			isShakeRefreshing = true;
			Log.d(TAG, "Refreshing...");
			mShakeRefreshingLayout = (RelativeLayout) findViewById(R.id.shake_refreshing_overlay);
			mShakeRefreshingLayout.setVisibility(View.VISIBLE);
			onClick(null);
			}
	}
	
	private void launchPreferenceActivity() {
		Intent prefActivity = new Intent(this, GeneralPreference.class);
		startActivity(prefActivity);
	}
	
	
	
	/**
	 * Each drawer action runs 200 ms after the drawer starts closing. Positions from 3 upward run
	 * an empty action, though the item is still checked and the drawer still closes.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
        	Runnable delayed;
        	Handler handler = new Handler();
	    	    switch (position) {
	    	    case 0:
	    	    	delayed	= new Runnable() {
	    	    						public void run() {
					    	    			launchMap();
				    	    			}
	    	    					};
	    	    			break;
	    	    case 1: 
	    	    	delayed	= new Runnable() {
    	    			public void run() {
    	    							launchPreferenceActivity();
	    	    		}
	    	    	};
	    	    	break;
	    	    case 2: 
	    	    	delayed	= new Runnable() {
    	    			public void run() {
    	    							searchViewMenuItem.expandActionView();
	    	    		}
	    	    	};
	    	    	break;
	    	    default: delayed	= new Runnable() {
    	    			public void run() {

		    	    		}
	    	    	};
	    	    	break;
	    	    
	    	    }
            // Highlight the selected item and close the drawer
            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawerList);
            
	    	    // run the action once the drawer has started closing
	    	    handler.postDelayed(delayed, 200);
	    	    }
	}
	    
	    @Override
		public void clickedFilterText(String text) {
	    	// setQuery with submit true calls onQueryTextSubmit, which shows the save-keyword
	    	// overlay. The hide call that follows is needed so a keyword that is already saved is
	    	// not offered again.
	    	mDrawerLayout.closeDrawer(mDrawerList);
	    	searchViewMenuItem.expandActionView();
        	SearchView searchView = (SearchView) searchViewMenuItem.getActionView();
        	searchView.setQuery(text, true);
        	showKeyWordFilterCaptureLayout(false, null);
			}

		@Override
		public void clickedRemoveFilter(String text) {
			// Removes the keyword from the stored filter set.
			TrafficIncidentsApplication.removeFilterFromFiltersSet(
					TrafficIncidents.this, text);
			}

	private void showKeyWordFilterCaptureLayout(boolean toShow, String filterText) {	//filterText may be null
		if (toShow) {
			mFilterCaptureLayout.setVisibility(View.VISIBLE);
			if (filterText!=null) {
				String textToSet = String.format("Add '%s' keyword(s) as favourite filter?", filterText);
				mFilterAddCaptureText.setText(textToSet);
				// The tag keeps the raw keyword, which onClick reads when the save button is
				// pressed.
				mFilterAddCaptureText.setTag(filterText);
				}
			}
		else mFilterCaptureLayout.setVisibility(View.GONE);
	}
	
	private void saveKeyWordToFilter(String keyword) {
		TrafficIncidentsApplication.
			addFilterToFiltersSet(TrafficIncidents.this, keyword.toUpperCase());
	}

	@Override
	public void onObtainedLatLng(LatLng aLatLong, String type, String aSnippet) {
		// Any earlier map dialog with the same tag is removed in the same transaction, so only one
		// is on screen; back stack entries let Back close it.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().
			      findFragmentByTag("dialog_frag");
	    if (prev != null)
	        ft.remove(prev);
		ft.addToBackStack(null);
		MapDialog.newInstance(aLatLong, type, aSnippet).show(ft, "dialog_frag");
	}

	@Override
	public void onObtainedSameLatLngasLast() {
		}
	
	/**
	 * A recoverable status shows the Play Services error dialog. Any other failure shows a toast
	 * and ends the activity.
	 */
	private void checkForGooglePlayServices(Context ctx) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
		if (status != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0);
				dialog.show();
				}
			else {
				Toast.makeText(ctx, 
					"Google Play Store Service Error, "
					+ "inform developer!", Toast.LENGTH_LONG).show();
				finish();
				}}
		}
	
	@Override
	public void onClickPurchaseInterface() {
		final String SKU = "remove_ads";
		// The purchase result comes back through onActivityResult with request code 11010. A
		// success with the matching SKU clears the ads flag and closes the app after 2 seconds, so
		// the next start uses the ad-free layout.
		mIabHelper.launchPurchaseFlow(this, SKU, 11010, new 
				IabHelper.OnIabPurchaseFinishedListener() {
			   public void onIabPurchaseFinished(final IabResult result,
			      final Purchase info) {
			      if (result.isFailure()) {
			         Log.d(TAG, "Error purchasing: " + result);
			         }
			      else if (info.getSku().equals(SKU)) {
			    	 setAdsKeySharedPreferences(false, getApplicationContext());
			    	 Toast.makeText(TrafficIncidents.this, 
			    			 "Payment Success. App will shut down in 2 seconds. Please start it again!", 
			    			 Toast.LENGTH_LONG).show();
			    	 TrafficIncidents.this.finishAfterWait();
                  }
               }
            });
		}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		 boolean result = super.onPrepareOptionsMenu(menu);
		 // Adds Donate at most once, and only while the ads flag is true.
		 if (menu.findItem(MENU_ITEM_DONATE) == null 
				 && getAdsKeySharedPreferences(getApplicationContext()))
			 menu.add(Menu.NONE, MENU_ITEM_DONATE, Menu.NONE, "Donate");
		 return result;
		
	}
	
	private void finishAfterWait() {
		// Delays finish() by 2 seconds so the payment toast stays visible before the activity
		// closes.
		Handler handle = new Handler();
		handle.postDelayed(new Runnable() {

			@Override
			public void run() {
				TrafficIncidents.this.finish();
			}}
		, 2000);
	}
	
	 public void showHelp() {
	    	// Create the fragment and show it as a dialog.
	    	FragmentManager fm = getFragmentManager();
	    	FragmentTransaction ft = fm.beginTransaction();
	    	// Loads the quick-start page from the app's assets. The fragment is added without a
	    	// back-stack entry, unlike the what's-new dialog.
	    	String url = "file:///android_asset/SG Traffic Incidents Quick Start.htm";
	    	TutorialDialogFragment tuf = TutorialDialogFragment.newInstance(url);
	    	ft.add(tuf, TutorialDialogFragment.TAG);
	    	ft.commit();
	    }
	 
}
