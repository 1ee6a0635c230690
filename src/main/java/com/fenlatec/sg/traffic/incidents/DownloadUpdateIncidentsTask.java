/*
 * Downloads the incidents XML feed in the background and replaces every row of the incidents
 * provider with the parsed result. onPreExecute shows the download notification, doInBackground
 * opens the feed with the app_batch parameter added, parses it in workOnStream and rewrites the
 * table, and onPostExecute reports to the optional callback, refreshes any widgets and hides the
 * notification. When a LocationCriteria is given, only incidents within its maximum distance are
 * kept, and each kept incident stores its distance from the user.
 */
package com.fenlatec.sg.traffic.incidents;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This AsyncTask is responsible for download and updating of incidents database
 */
public class DownloadUpdateIncidentsTask extends AsyncTask<String, Void, ArrayList<Incident>> {

    private static final String TAG = DownloadUpdateIncidentsTask.class.getSimpleName();

    /**
     * Optional callback run on the UI thread after the task ends; isUpdated is true only when
     * doInBackground returned a non-null list.
     */
    public static interface PostTaskInterface {
        void onPostTask(boolean isUpdated);
    }

    private ContentResolver resolver;
    private PostTaskInterface anInterface;
    private Context mContext;
    /**
     * Optional location filter; when it is null every parsed incident is stored and no distance
     * from the user is computed.
     */
    private LocationCriteria mUserCriteria;

    public DownloadUpdateIncidentsTask(ContentResolver aResolver, PostTaskInterface anInterface, Context context,
                                       LocationCriteria userCriteria) {
        resolver = aResolver;
        this.anInterface = anInterface;
        mContext = context;
        mUserCriteria = userCriteria;
    }

    /**
     * Same as the full constructor but without a location filter; the two-argument form below also
     * drops the completion callback.
     */
    public DownloadUpdateIncidentsTask(ContentResolver aResolver, PostTaskInterface anInterface, Context context) {
        this(aResolver, anInterface, context, null);
    }

    public DownloadUpdateIncidentsTask(ContentResolver aResolver, Context context) {
        this(aResolver, null, context, null);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the download notification before the background work starts; onPostExecute hides
        // it again.
        TrafficIncidentsApplication.showDownloadIncidentUpdatesNotif(mContext, true);
    }

    @Override
    protected ArrayList<Incident> doInBackground(String... params) {
        HttpsURLConnection urlConnection = null;
        ArrayList<Incident> resultList = null;
        try {
            // params[0] is the feed address and must use https, because the opened connection is
            // cast to HttpsURLConnection; the app_batch query parameter is appended to it.
            Uri.Builder builder = Uri.parse(params[0]).buildUpon();
            String appbatch = "YOUR_APP_BATCH";
            builder.appendQueryParameter("app_batch", appbatch);
            URL url = new URL(builder.build().toString());
            Log.d(TAG, String.format("query url: %s", builder.build().toString()));

            urlConnection = (HttpsURLConnection) url.openConnection();
            InputStream in = urlConnection.getInputStream();

            resultList = workOnStream(in, mUserCriteria);

            // All existing rows are removed before the empty check, so a feed that yields no
            // incidents leaves the table empty and the task returns null, which onPostExecute
            // reports as not updated.
            int rowDeleted = resolver.delete(IncidentsContentProvider.CONTENT_URI, null, null);
            Log.d(TAG, String.format("Row(s) deleted: %d", rowDeleted));

            if (resultList.isEmpty()) {
                return null;
            }

            // Rows get consecutive _id values starting at 0, in the order the feed listed them.
            int id = 0;
            for (Incident incident : resultList) {
                ContentValues values = new ContentValues();
                values.put("_id", id++);
                values.put("_message", incident.getMessage());
                values.put("_type", incident.getType());
                values.put("_latitude", incident.getLatitude());
                values.put("_longitude", incident.getLongitude());
                values.put("_distance_from_user", incident.getDistanceFromUserLocation());

                resolver.insert(IncidentsContentProvider.CONTENT_URI, values);
            }

        } catch (IOException e) {
            // A failure to connect or open the stream leaves resultList null, so the task reports
            // not updated and the table is left untouched.
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return resultList;
    }

    @Override
    protected void onPostExecute(ArrayList<Incident> result) {
        super.onPostExecute(result);

        boolean isUpdated = result != null;

        if (anInterface != null) {
            anInterface.onPostTask(isUpdated);
        }

        if (isUpdated) {
            //Just trigger update only if new update has been succesfully downloaded
            //Update Widget UI
            AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
            String pkgName = mContext.getPackageName();
            String providerClassName = TrafficIncidentsWidgetProvider.class.getName();
            // Looks up every widget of TrafficIncidentsWidgetProvider in this package; notifying
            // their stack_view makes those collection views reload from the rewritten table.
            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(pkgName, providerClassName));
            if (appWidgetIds.length != 0) { // only if there are widgets added
                mgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stack_view);
            }
        }

        //call off downloading update progress bar
        TrafficIncidentsApplication.showDownloadIncidentUpdatesNotif(null, false);
    }

    /**
     * Workhorse to work on the input stream
     *
     * @param in the XML feed
     * @param userCriteria optional location filter, may be null
     * @return the parsed incidents
     */
    private ArrayList<Incident> workOnStream(InputStream in, LocationCriteria userCriteria) {
        // Each entry tag starts a new Incident that the message, latitude, longitude and type tags
        // then fill in. The type tag is treated as the last field, so the incident is only
        // considered for the list there, and an entry without a d:Type tag is never added.
        ArrayList<Incident> aList = new ArrayList<>();
        Incident incident = null;

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // The factory is left without namespace processing, so getName returns prefixed names
            // such as d:Message, which the comparisons below match while ignoring case.
            parser.setInput(reader);

            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tagname = parser.getName();
                        if (tagname.equalsIgnoreCase("entry")) {
                            incident = new Incident();
                        } else if (tagname.equalsIgnoreCase("d:Message")) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, which the next call to parser.next moves past.
                            incident.setMessage(parser.nextText());
                        } else if (tagname.equalsIgnoreCase("d:Latitude")) {
                            // Coordinates must be numeric text; a NumberFormatException ends the
                            // parse like the parse errors caught below.
                            incident.setLatitude(Double.parseDouble(parser.nextText()));
                        } else if (tagname.equalsIgnoreCase("d:Longitude")) {
                            incident.setLongitude(Double.parseDouble(parser.nextText()));
                        } else if (tagname.equalsIgnoreCase("d:Type")) {
                            incident.setType(parser.nextText());

                            // by here, all parsing is done for this incident
                            if (userCriteria != null) {
                                // With criteria, only incidents closer than the user's maximum
                                // distance are kept, and those also get their distance stored.
                                boolean isWitinUserRadius = shouldAddIncidentToList(incident, userCriteria);
                                if (isWitinUserRadius) {
                                    aList.add(incident);
                                }
                            } else {
                                // else this function was called without user location criteria
                                aList.add(incident);
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            // Any parse, read or number error stops the loop, and the incidents completed so far
            // are still returned and stored.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return aList;
    }

    private boolean shouldAddIncidentToList(Incident incident, LocationCriteria userCriteria) {
        boolean shouldAdd = false;
        // distanceBetween writes the distance in metres to results[0], and initial and final
        // bearings to results[1] and results[2].
        float[] results = new float[3];

        Location.distanceBetween(userCriteria.getUserLatitude(), userCriteria.getUserLongtitude(),
                incident.getLatitude(), incident.getLongitude(), results);
        float absDistance = Math.abs(results[0]);

        // The comparison is strict: with a maximum of 2000, an incident 1500 m away is added with
        // distance 1500, while one exactly 2000 m away is not.
        if (Math.abs(results[0]) < userCriteria.get_max_distance_criterion()) {
            //if absolute value of computed distance result is less
            // than the user configured max distance criterion
            shouldAdd = true;
            storeDistanceFromUserLocationIntoIncident(incident, absDistance);
        }

        return shouldAdd;
    }

    private void storeDistanceFromUserLocationIntoIncident(Incident incident, float computedDistanceFromUser) {
        incident.setDistanceFromUserLocation(computedDistanceFromUser);
    }


}
