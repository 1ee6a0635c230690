/*
 * Shows the incident nearest to the user on a button and asks the hosting activity to move the map
 * there. A CursorLoader started in onCreate queries the incidents provider sorted by ascending
 * distance from the user. onLoadFinished reads only the first row, which is the closest incident,
 * writes its distance and message to the button that onCreateView set up, and passes its
 * coordinates to the activity through ZoomToNearestIncidentInterface.
 */
package com.fenlatec.sg.traffic.incidents;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class CarModeOnNearestIncidentFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    public final static String TAG = CarModeOnNearestIncidentFragment.class.getSimpleName();

    private Button btn_nearest_incidents;

    /**
     * The interface for zoom to nearest incident
     */
    public interface ZoomToNearestIncidentInterface {
        public void zoomToNearestIncidentCoord(double latitude, double longtitude);
    }

    /**
     * Factory method
     *
     * @return a new instance of this fragment
     */
    public static CarModeOnNearestIncidentFragment newInstance() {
        CarModeOnNearestIncidentFragment f = new CarModeOnNearestIncidentFragment();
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast here only checks that the host implements the interface; if it does not, the
        // error is logged and the method returns with no other effect.
        try {
            ZoomToNearestIncidentInterface ztnii = (ZoomToNearestIncidentInterface) activity;
        } catch (ClassCastException cce) {
            cce.printStackTrace();
            Log.e(TAG, "Activity does not implement ZoomToNearestIncidentInterface");
            return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the superclass call, loader id 0 is started with this fragment as its callbacks,
        // so its cursor arrives in onLoadFinished, which writes to the button assigned in
        // onCreateView.
        super.onCreate(savedInstanceState);

        // Initialise Loader
        this.getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_map_nearest_incident, container, false);

        btn_nearest_incidents = (Button) v.findViewById(R.id.nearest_incident_detail);

        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

        String[] projections = {
                "_message",
                "_latitude",
                "_longitude",
                "_distance_from_user"
        };
        String selection = null; //No filter
        String[] selectionArg = null; //Not needed, no matching strings

        // Ascending order on _distance_from_user puts the nearest incident in the first row, the
        // only row onLoadFinished reads.
        String sortOrder = String.format("%s ASC", "_distance_from_user");

        CursorLoader cursorLoader = new CursorLoader(getActivity().getApplicationContext(),
                IncidentsContentProvider.CONTENT_URI, projections, selection, selectionArg, sortOrder);

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {

        // moveToFirst returns false on an empty cursor, and that case is shown as the nil text.
        boolean isCursorEmpty = !data.moveToFirst();
        if (isCursorEmpty) {
            //move to first element; if the result is false, there are no elements in cursor
            btn_nearest_incidents.setText(R.string.text_nearest_incident_nil);
        } else {
            String msg = data.getString(data.getColumnIndex("_message"));
            float distanceFromUser = data.getFloat(data.getColumnIndex("_distance_from_user"));
            // %.0f rounds the distance to whole metres, e.g. 1234.6 becomes "Est Distance 1235 m",
            // with the message on the next line.
            String stringToDisplay = String.format("Est Distance %.0f m \n%s", distanceFromUser, msg);
            double latitude = data.getDouble(data.getColumnIndex("_latitude"));
            double longtitude = data.getDouble(data.getColumnIndex("_longitude"));

            btn_nearest_incidents.setText(stringToDisplay);

            // Each non-empty load moves the map to the nearest incident's latitude and longitude.
            ZoomToNearestIncidentInterface ztnii = (ZoomToNearestIncidentInterface) getActivity();
            ztnii.zoomToNearestIncidentCoord(latitude, longtitude);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        //Do nothing, not relevant here
    }
}
