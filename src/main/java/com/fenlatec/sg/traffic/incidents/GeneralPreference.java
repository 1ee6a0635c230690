package com.fenlatec.sg.traffic.incidents;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;

/**
 * This is a class specific to manage the general Preference regarding
 * auto check for accidents and detailed text size settings
 *
 */
public class GeneralPreference extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    private static final String TAG = GeneralPreference.class.getSimpleName();

    /*
     * Preference variables here, does not include filter settings
     */
    private CheckBoxPreference prefPeriodicAccidentCheck;
    private ListPreference    prefListFontSize;
    private CheckBoxPreference prefShakeRefreshCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be loaded before findPreference. The casts assume the XML declares
        // these keys with these preference types.
        addPreferencesFromResource(R.xml.prefs);

        PreferenceScreen prefs = getPreferenceScreen();

        //get ref to all preferences here..
        prefPeriodicAccidentCheck = (CheckBoxPreference) prefs
                .findPreference(getString(R.string.pref_accident_check_key));

        prefListFontSize = (ListPreference) prefs
                .findPreference(getString(R.string.pref_list_font_size_key));

        // Only these two get change listeners; shake refresh changes are not handled here.
        prefPeriodicAccidentCheck.setOnPreferenceChangeListener(this);
        prefListFontSize.setOnPreferenceChangeListener(this);

        prefShakeRefreshCheck = (CheckBoxPreference) prefs
                .findPreference(getString(R.string.pref_shake_refresh_key));

        // shake refresh is only enabled while the ads key is not set
        if (!TrafficIncidentsApplication.getAdsKeySharedPreferences(getApplicationContext())) {
            prefShakeRefreshCheck.setEnabled(true);
        }
        else {
            prefShakeRefreshCheck.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (preference == prefPeriodicAccidentCheck) {
            // newValue is a Boolean for a CheckBoxPreference, so these casts hold.
            Log.v(TAG, String.format("Period Accident Check allowed: %b", (Boolean) newValue));

            if (!(Boolean) newValue) { // if value is false
                shutDownService(PeriodicCheckService.class);
            }
            else {// else value is true, so we start the service
                startDesignatedService(PeriodicCheckService.class);
            }
        }

        return true;
    }

    /**
     * General helper methods
     *
     * @param serviceClass the service to stop
     */
    private void shutDownService(Class<PeriodicCheckService> serviceClass) {
        Intent serviceToShut = new Intent(this, serviceClass);
        // stopService on a service that is not running has no effect.
        stopService(serviceToShut);

        Log.i(TAG, String.format("%s stopped", serviceClass.getSimpleName()));
    }

    private void startDesignatedService(Class<PeriodicCheckService> serviceClass) {
        Intent serviceToStart = new Intent(this, serviceClass);
        startService(serviceToStart);

        Log.i(TAG, String.format("%s started", serviceClass.getSimpleName()));
    }
}
