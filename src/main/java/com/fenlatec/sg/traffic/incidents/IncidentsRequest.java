/*
 * Volley request that downloads a JSON array of incidents and turns it into Incident objects with
 * Gson. When location criteria are given, it keeps only incidents within the maximum distance of
 * the user and stores each kept one's distance on it. parseNetworkResponse does the decoding and
 * filtering, and deliverResponse passes the list to the listener.
 */
package com.fenlatec.sg.traffic.incidents;

import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class IncidentsRequest extends Request<List<Incident>> {

	private final Response.Listener<List<Incident>> mListener;
    /**
     * Null means no distance filtering.
     */
    private LocationCriteria mUserCriteria;

    public IncidentsRequest(int method, String url,
	            Response.Listener<List<Incident>> listener, Response.ErrorListener errorListener, LocationCriteria userLocCriteria) {
		super(method, url, errorListener);

		mListener = listener;
        mUserCriteria = userLocCriteria;
	}


	public IncidentsRequest(String url,
			Response.Listener<List<Incident>> listener, Response.ErrorListener errorListener, LocationCriteria userLocCriteria) {
		this(Method.GET, url, listener, errorListener, userLocCriteria);
	}

	/**
	 * Parses the raw network response into a list of incidents
	 *
	 */
	@Override
	protected Response<List<Incident>> parseNetworkResponse(
			NetworkResponse response) {
		List<Incident> incidentList = null;
		try {
			// Decodes the bytes with the charset named in the response headers.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            incidentList = workOnJSONResponse(json, mUserCriteria);

		} catch (UnsupportedEncodingException e) {

			// An unsupported charset falls back to the platform's default decoding of the same
			// bytes.
			String json = new String(response.data);
            incidentList = workOnJSONResponse(json, mUserCriteria);

		} catch (IOException e){
			// This handler must stay after its subclass UnsupportedEncodingException, or Java
			// rejects the earlier catch as unreachable.
			return Response.error(new ParseError(e) );

		}

		return Response.success( incidentList
				, HttpHeaderParser.parseCacheHeaders(response) );
	}

	@Override
	protected void deliverResponse(List<Incident> response) {
		mListener.onResponse(response);
	}

    /*
     * JSON -> OBJECT METHODS
     */
    private ArrayList<Incident> workOnJSONResponse(String json_from_network, LocationCriteria userCriteria)
    {

        // TypeToken keeps the element type that generic erasure would drop, so Gson builds
        // Incident objects rather than maps.
        Type collectionType = new TypeToken< ArrayList<Incident> >(){}.getType();
        Gson gson = new Gson();
        ArrayList<Incident> aList = gson.fromJson(json_from_network, collectionType );
        ArrayList<Incident> resultList = new ArrayList<Incident>();

        // Without criteria the parsed list is returned as is.
        if( userCriteria != null ){
            for (Incident incident: aList){
                if( shouldAddIncidentToList(incident, userCriteria) )
                    resultList.add(incident);
            }
        }
        else
            resultList = aList;
        return resultList;

    }

    private boolean shouldAddIncidentToList(Incident incident, LocationCriteria userCriteria) {
        boolean bShouldAdd = false;
        // distanceBetween writes the distance in metres into results[0]; the other slots may
        // receive bearings.
        float[] results = new float[3];
        Location.distanceBetween(userCriteria.getUserLatitude(),
                userCriteria.getUserLongtitude(),
                incident.getLatitude(),
                incident.getLongitude(),
                results);

        float absDistance = Math.abs(results[0]);
        // Strictly less than: with a 5000 m limit, an incident 4200 m away is kept and its
        // distance stored, but one exactly 5000 m away is dropped.
        if( Math.abs(results[0]) < userCriteria.get_max_distance_criterion() ){
            bShouldAdd = true;
            // add the distance to location into incident's field as well
            storeDistanceFromUserLocationIntoIncident(incident, absDistance);
        }
        return bShouldAdd;
    }

    private void storeDistanceFromUserLocationIntoIncident(Incident incident,
                                                           float computedDistanceFromUser) {
        incident.setDistanceFromUserLocation(computedDistanceFromUser);
    }

}
