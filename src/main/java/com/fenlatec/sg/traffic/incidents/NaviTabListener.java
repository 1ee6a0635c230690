package com.fenlatec.sg.traffic.incidents;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

/**
 * Action bar tab listener: selecting a tab filters the incident list by its type (null for All).
 */
public class NaviTabListener<T extends Fragment> implements ActionBar.TabListener {
    private final TrafficIncidents mActivity;
    private final String mIncidentType;

    public NaviTabListener(TrafficIncidents activity, String incidentType) {
        mActivity = activity;
        mIncidentType = incidentType;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mActivity.onTabSelected(mIncidentType);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
