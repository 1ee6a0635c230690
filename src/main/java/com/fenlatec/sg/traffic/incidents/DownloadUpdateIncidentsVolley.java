/*
 * Downloads the incidents feed with a Volley request and replaces the provider's rows with the
 * result. startWorkflowWithUrlString shows the download notification, then downloadWithVolley
 * appends the app_batch parameter and queues an IncidentsRequest that carries the optional
 * location criteria. On success the listener rewrites the table and onPostExecute reports to the
 * callback, refreshes the widgets and hides the notification. On error only the notification is
 * hidden, and the callback is not called.
 */
package com.fenlatec.sg.traffic.incidents;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.List;

/**
 * Downloads the incidents with Volley and stores them in the incidents database
 */
public class DownloadUpdateIncidentsVolley {

    /**
     * One queue per instance, created in the constructor from the given context.
     */
    private RequestQueue      mRequestQueue;
    private ContentResolver   mResolver = null;
    private DownloadUpdateIncidentsTask.PostTaskInterface mPostTaskInterface = null;
    private Context           mContext = null;
    private LocationCriteria  mCurrentUserLocationCriteria;

    public DownloadUpdateIncidentsVolley(Context context, ContentResolver resolver,
                                         DownloadUpdateIncidentsTask.PostTaskInterface anInterface) {

        mRequestQueue = Volley.newRequestQueue(context);
        mContext = context;
        mResolver = resolver;
        mPostTaskInterface = anInterface;
    }

    /**
     * Entry point for downloading and storing the incidents
     * @param urlString the feed url
     * @param userCriteria optional location filter, may be null
     */
    public void startWorkflowWithUrlString(String urlString, LocationCriteria userCriteria) {
        // The notification shown here is hidden later by either onPostExecute or the error
        // listener.
        TrafficIncidentsApplication.showDownloadIncidentUpdatesNotif(mContext, true);
        downloadWithVolley(urlString, userCriteria);
    }

    private void downloadWithVolley(String urlString, LocationCriteria userCriteria) {
        mCurrentUserLocationCriteria = userCriteria;

        Uri.Builder builder = Uri.parse(urlString).buildUpon();

        String appbatch = "YOUR_APP_BATCH";
        builder.appendQueryParameter("app_batch", appbatch);
        final String finalUrlString = builder.build().toString();

        IncidentsRequest downloadPayloadReq = new IncidentsRequest(Request.Method.GET, finalUrlString,
                createMyReqSuccessListener(),
                createMyReqErrorListener(), userCriteria);
        // The request is tagged with this instance, and that tag is cancelled before the new
        // request is added, so a new download drops any request this object still has pending and
        // only the latest one delivers.
        downloadPayloadReq.setTag(this);
        mRequestQueue.cancelAll(this);
        mRequestQueue.add(downloadPayloadReq);
    }

    private Response.Listener<List<Incident>> createMyReqSuccessListener() {
        return new Response.Listener<List<Incident>>() {
            @Override
            public void onResponse(List<Incident> incidentsList) {
                // updateIncidentsDatabase returns true only when at least one incident was stored.
                boolean isUpdated = updateIncidentsDatabase(incidentsList);
                onPostExecute(isUpdated);
            }
        };
    }

    private Response.ErrorListener createMyReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //call off downloading update progress bar
                TrafficIncidentsApplication.showDownloadIncidentUpdatesNotif(null, false);
                error.printStackTrace();
            }
        };
    }

    private boolean updateIncidentsDatabase(List<Incident> incidents) {
        // All rows are cleared before the empty check, so an empty list leaves an empty table and
        // returns false.
        mResolver.delete(IncidentsContentProvider.CONTENT_URI, null, null);

        if (incidents.isEmpty()) {
            return false;
        }

        // _id values run from 0 in list order, e.g. three incidents get 0, 1 and 2.
        int id = 0;
        for (Incident incident : incidents) {
            ContentValues values = new ContentValues();
            values.put("_id", id++);
            values.put("_message", incident.getMessage());
            values.put("_type", incident.getType());
            values.put("_latitude", incident.getLatitude());
            values.put("_longitude", incident.getLongitude());
            values.put("_distance_from_user", incident.getDistanceFromUserLocation());

            mResolver.insert(IncidentsContentProvider.CONTENT_URI, values);
        }
        return true;

    }

    /**
     * Works like DownloadUpdateIncidentsTask.onPostExecute: the callback gets isUpdated, widgets
     * refresh only when it is true, and the notification is hidden in every case.
     */
    private void onPostExecute(final boolean isUpdated) {

        if (mPostTaskInterface != null) {
            mPostTaskInterface.onPostTask(isUpdated);
        }

        if (isUpdated) {
            //Just trigger update only if new update has been succesfully downloaded
            //Update Widget UI
            AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
            String pkgName = mContext.getPackageName();
            String providerClassName = TrafficIncidentsWidgetProvider.class.getName();
            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(pkgName, providerClassName));
            if (appWidgetIds.length != 0) { // only if there are widgets added
                mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stack_view);
            }
        }

        //call off downloading update progress bar
        TrafficIncidentsApplication.showDownloadIncidentUpdatesNotif(null, false);
    }

}
