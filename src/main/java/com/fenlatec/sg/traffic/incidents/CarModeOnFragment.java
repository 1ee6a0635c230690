/*
 * Provides the car-mode banner as a fragment that inflates the frag_car_mode_on layout; TAG lets a
 * host find it again in the fragment manager.
 */
package com.fenlatec.sg.traffic.incidents;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner shown on the map while car mode is on.
 */
public class CarModeOnFragment extends Fragment {

    public final static String TAG = CarModeOnFragment.class.getSimpleName();

    public static CarModeOnFragment newInstance() {
        return new CarModeOnFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false so that the fragment manager, not the inflater, attaches the returned view
        // to the container.
        return inflater.inflate(R.layout.frag_car_mode_on, container, false);
    }
}
