/*
 * Holds app-wide helpers that share a few preference files and static fields. A network check
 * reads the active connection. A once-per-version dialog flag lives in its own private preferences
 * file. One download notification is tracked in static fields, and a progress-wheel dialog is
 * shown at once but dismissed after a delay. A location filter string set is kept in a second
 * private file and seeded with defaults, and an ads flag is kept in the default preferences.
 * Instance methods use this Application as their Context, while static ones need a Context from
 * the caller.
 */
package com.fenlatec.sg.traffic.incidents;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Application class with static methods
 */

public class TrafficIncidentsApplication extends Application {
    private static final String TAG = TrafficIncidentsApplication.class.getSimpleName();

    /**
     * Name of the private preferences file and the key under which the location filter string set
     * is stored; both are public so other classes can open the same file.
     */
    public static final String FILTERSPREF = "com.fenlatec.sg.traffic.incidents.filters.pref";
    public static final String FITLERSETKEY = "filter.set.key";
    /**
     * The dialog flag and the last seen version code both live in the APPSHOWDIALOGPREF file.
     * INVALID_APP_VER is the default when no version was ever stored, so the first check never
     * matches a real version code.
     */
    private static final String APPSHOWDIALOGKEY = "app.show.dialog.key";
    private static final String APPVERKEY = "app.show.dialog.app.ver.key";
    public static final String APPSHOWDIALOGPREF = "com.fenlatec.sg.traffic.incidents.app.show.dialog.pref";
    private static final int INVALID_APP_VER = -1;
    /**
     * Unlike the other keys, this one is written to the default shared preferences, not to either
     * named file.
     */
    private static final String ADSKEY = "ads.key";

    public static final String SKU_ADS = "remove_ads";
    public static final int SKU_REQUEST_CODE = 11010;

    /**
     * The feed and record-one URLs differ only in their type parameter; the widget's refresh click
     * downloads from URL_INCIDENT_JSON_WIDGET.
     */
    public static final String URL_INCIDENT_JSON_MAP = "https://feed-service.example/json?type=Map";
    public static final String URL_INCIDENT_JSON_LIST = "https://feed-service.example/json?type=List";
    public static final String URL_INCIDENT_JSON_WIDGET = "https://feed-service.example/json?type=Widget";
    public static final String URL_RECORD_ONE_LIST = "https://feed-service.example/getrecordone?type=List";
    public static final String URL_RECORD_ONE_MAP = "https://feed-service.example/getrecordone?type=Map";
    public static final String URL_RECORD_ONE_WIDGET = "https://feed-service.example/getrecordone?type=Widget";
    public static final String URL_VERIFY = "http://feed-service.example/verify";

    /**
     * Static state shared by every call of showDownloadIncidentUpdatesNotif: sNotif_id is -1 while
     * no notification is posted and holds the posted id while one is showing.
     */
    private static NotificationManager sNotMgr = null;
    private static int sNotif_id = -1;

    /*
    check whether a data network is connected
     */
    public static boolean isDataNetworkAvailable(Context ctx) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so a null result and
        // a network that is not connected both give false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info != null && info.isConnected()) {
            result = true;
        }
        return result;
    }

    /*
    retrieve SharedPreferences for determining whether or not to show dialog
     */

    private void setAppVerSharedPreferences(int app_version_code) {
        SharedPreferences prefs = getSharedPreferences(APPSHOWDIALOGPREF, Context.MODE_PRIVATE);
        // commit writes synchronously; its success result is ignored.
        prefs.edit().putInt(APPVERKEY, app_version_code).commit();
    }

    private int getAppVerFromSharedPreferences() {
        // Returns INVALID_APP_VER when no version was ever saved.
        return getSharedPreferences(APPSHOWDIALOGPREF, Context.MODE_PRIVATE).getInt(APPVERKEY, INVALID_APP_VER);
    }

    /**
     * A caller passes false to stop the dialog until the version code next changes.
     */
    public void setAppShowDialogSharedPreferences(boolean shouldShowDialog) {
        SharedPreferences prefs = getSharedPreferences(APPSHOWDIALOGPREF, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(APPSHOWDIALOGKEY, shouldShowDialog).commit();
    }

    private boolean getShowAppDialogSharedPreferences() {
        // Defaults to true, so the dialog shows if the flag was never written.
        return getSharedPreferences(APPSHOWDIALOGPREF, Context.MODE_PRIVATE).getBoolean(APPSHOWDIALOGKEY, true);
    }

    /*
    logic regarding whether to show dialog
     */
    public boolean shouldShowAppDialog(int current_app_version) {
        // Example: stored version 5, current 6, so store 6, reset the flag to true and return
        // true. A later call with 6 returns the stored flag, which stays true until
        // setAppShowDialogSharedPreferences(false) is called.
        boolean result = false;

        // if shared preference APP_VER is not the same, we store latest value for next call and show dialog
        if (getAppVerFromSharedPreferences() != current_app_version) {
            result = true;
            setAppVerSharedPreferences(current_app_version);
            setAppShowDialogSharedPreferences(true);
        } else {
            result = getShowAppDialogSharedPreferences();
        }

        return result;
    }

    /*
    show or cancel the notification for downloading incident updates
     */
    public static synchronized void showDownloadIncidentUpdatesNotif(Context context, boolean show) {
        // synchronized on the class so a show and a cancel cannot interleave their check-then-set
        // of the two static fields. The notification always uses id 1.
        final int notif_id = 1;

        if (show) {
            // A show while one is already recorded does nothing, so repeated calls do not rebuild
            // or re-notify.
            if (sNotif_id == -1) {
                sNotMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setSmallIcon(R.drawable.ic_download);
                builder.setContentTitle((context.getString(R.string.app_name)));
                builder.setContentText(context.getString(R.string.notif_content_text_update));
                sNotMgr.notify(notif_id, builder.build());
                sNotif_id = notif_id;
            }
        } else {
            // A cancel only acts if an earlier show obtained the manager and recorded this id;
            // otherwise it is a no-op. The manager is kept after cancelling.
            if (sNotMgr != null) {
                if (sNotif_id == notif_id) {
                    sNotMgr.cancel(sNotif_id);
                    sNotif_id = -1;
                }
            }
        }
    }

    /*
    we bind the progress dialog to the activity here
    */
    public static void showGenericProgressWheelDialog(final Activity act, boolean shouldShow, String info_text) {
        // Show and dismiss meet through the fragment TAG: show adds the dialog under that tag, and
        // the delayed task finds it by the same tag.
        FragmentManager fm = act.getFragmentManager();

        if (shouldShow) {
            FragmentTransaction ft = fm.beginTransaction();
            GenericProgressiveWheelDialogFragment progressDialog = GenericProgressiveWheelDialogFragment.newInstance(info_text);
            progressDialog.show(ft, GenericProgressiveWheelDialogFragment.TAG);
            // Runs the show transaction now, so a lookup by tag straight after finds the fragment.
            act.getFragmentManager().executePendingTransactions();
        } else {
            // delay the dismissal so it is not 'too fast' for users
            Handler handler = new Handler();
            Runnable dismissGenericProgressWheelTask = new Runnable() {
                @Override
                public void run() {
                    FragmentManager fm = act.getFragmentManager();
                    // The fragment is looked up when the task runs, not when it is posted; if none
                    // is found by then, nothing happens.
                    GenericProgressiveWheelDialogFragment progressDialog = (GenericProgressiveWheelDialogFragment)
                            fm.findFragmentByTag(GenericProgressiveWheelDialogFragment.TAG);
                    if (progressDialog != null) {
                        Log.d(TAG, "ProgressiveWheel Dialog dismissed");
                        progressDialog.dismiss();
                    }
                }
            };
            // Dismissal waits 1500 ms after the hide call.
            handler.postDelayed(dismissGenericProgressWheelTask, 1500);
        }
    }

    /*
    store filters in additional shared preferences
     */

    private static void setLocationFiltersSetWithSet(Set<String> latestSet, Context ctx) {
        SharedPreferences filtersSetPref = ctx.getSharedPreferences(FILTERSPREF, Context.MODE_PRIVATE);
        // Replaces the whole stored set with the one given.
        filtersSetPref.edit().putStringSet(FITLERSETKEY, latestSet).commit();
    }

    private static void setDefaultLocationFiltersSet(Context ctx) {
        // The seven default filter strings written on first use.
        String[] filters = new String[] {"PIE", "AYE", "BKE", "TPE", "SLE", "KPE", "ECP"};
        Set<String> defLocFilters = new HashSet<String>(Arrays.asList(filters));
        TrafficIncidentsApplication.setLocationFiltersSetWithSet(defLocFilters, ctx);
    }

    public static SharedPreferences addDefaultLocationFiltersIfRequired(Context ctx) {
        SharedPreferences filtersSetPref = ctx.getSharedPreferences(FILTERSPREF, Context.MODE_PRIVATE);
        // Defaults are written only when the key is absent. A set the user emptied by removing
        // filters still has the key, so it stays empty and is not reseeded.
        if (!filtersSetPref.contains(FITLERSETKEY)) {
            setDefaultLocationFiltersSet(ctx);
        }
        return filtersSetPref;
    }

    public static Set<String> getLocationFiltersSet(Context ctx) {
        SharedPreferences filtersSetPref = ctx.getSharedPreferences(FILTERSPREF, Context.MODE_PRIVATE);
        // Falls back to a new empty set when the key is missing. The set returned by getStringSet
        // must not be modified, so callers copy it before changing it.
        Set<String> currentLocFiltersSet = filtersSetPref.getStringSet(FITLERSETKEY, new HashSet<String>());
        return currentLocFiltersSet;
    }

    public static void addFilterToFiltersSet(Context ctx, String filter) {
        // Copies into a new HashSet and stores the copy. Adding a filter already present leaves
        // the set as it was but still rewrites it.
        Set<String> currentLocFiltersSet = new HashSet<String>(TrafficIncidentsApplication.getLocationFiltersSet(ctx));
        currentLocFiltersSet.add(filter);
        TrafficIncidentsApplication.setLocationFiltersSetWithSet(currentLocFiltersSet, ctx);
    }

    public static void removeFilterFromFiltersSet(Context ctx, String filter) {
        // Removing a filter that is not in the set is a no-op apart from the rewrite.
        Set<String> currentLocFiltersSet = new HashSet<String>(TrafficIncidentsApplication.getLocationFiltersSet(ctx));
        currentLocFiltersSet.remove(filter);
        TrafficIncidentsApplication.setLocationFiltersSetWithSet(currentLocFiltersSet, ctx);
    }

    /*
    store ADS setting
     */
    public static void setAdsKeySharedPreferences(boolean ads, Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putBoolean(ADSKEY, ads).commit();
    }

    public static boolean getAdsKeySharedPreferences(Context ctx) {
        // Defaults to true when never written; adsKeySharedPreferencesExists tells "never set"
        // apart from an explicit true.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ADSKEY, true);
    }

    public static boolean adsKeySharedPreferencesExists(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx).contains(ADSKEY);
    }

}
