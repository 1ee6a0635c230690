package com.fenlatec.sg.traffic.incidents;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Main controller class for Widget
 */
public class TrafficIncidentsWidgetProvider extends AppWidgetProvider implements DownloadUpdateIncidentsTask.PostTaskInterface {
    private final String TAG = TrafficIncidentsWidgetProvider.class.getSimpleName();

    public static final String ACTION_ON_CLICK = "com.fenlatec.sg.traffic.incidents.incident.click";
    public static final String EXTRA_ITEM = "com.fenlatec.sg.traffic.incidents.EXTRA_ITEM";
    public static final int EXTRA_REFRESH = -1;         // extra value for a click on the refresh image

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
            Log.d(TAG, "onUpdate() called");
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Intent intent = new Intent(context, TrafficIncidentsWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Extras are not part of intent equality, so the data URI makes each widget's intent
        // distinct. Otherwise one factory could be reused for another widget.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));     // set unique data to prevent caching

        // get the layout for the widget
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.traffic_incidents_widget_layout);

        // set up the collection
        rv.setRemoteAdapter(R.id.stack_view, intent);
        rv.setEmptyView(R.id.stack_view, R.id.empty_view);

        // Set up the intent template for the clicks (filled in by StackViewsFactory)
        // For this we need to have an intent that will be fired for all items in our collection.
        // We need to remember which item has been clicked and will want to handle it in the method onReceive.
        Intent genericClickIntent = new Intent(context, TrafficIncidentsWidgetProvider.class);
        genericClickIntent.setAction(ACTION_ON_CLICK);
        genericClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        genericClickIntent.setData(Uri.parse(genericClickIntent.toUri(Intent.URI_INTENT_SCHEME)));     // set unique data to prevent caching
        // Request code 0 is shared by all widgets, and uniqueness comes from the data URI.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent.
        PendingIntent genericClickPendingIntent = PendingIntent.getBroadcast(context, 0, genericClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Each item's fill-in intent is merged into this template and supplies EXTRA_ITEM.
        rv.setPendingIntentTemplate(R.id.stack_view, genericClickPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_ON_CLICK)) {
            Log.d(TAG, String.format("Click Type %d:", intent.getIntExtra(EXTRA_ITEM, -2)));
            // A missing extra yields -2. That is not EXTRA_REFRESH, so it opens the map.
            int extra_item = intent.getIntExtra(EXTRA_ITEM, -2);
            if (extra_item == TrafficIncidentsWidgetProvider.EXTRA_REFRESH) {
                // This provider is passed as the completion callback. Its onPostTask does nothing.
                DownloadUpdateIncidentsVolley downloadTask = new DownloadUpdateIncidentsVolley(context, context.getContentResolver(), this);
                downloadTask.startWorkflowWithUrlString(TrafficIncidentsApplication.URL_INCIDENT_JSON_WIDGET, null);
            } else {
                Intent intentActivity = new Intent(context, IncidentsMap.class);
                intentActivity.setAction(Intent.ACTION_VIEW);
                intentActivity.putExtra(EXTRA_ITEM, extra_item);
                // NEW_TASK is needed to start an activity from a non-activity context. NO_HISTORY
                // keeps the map out of the back stack once it is left.
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentActivity);
            }
        }
        // Always forwarded, so standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onPostTask(boolean isUpdated) {
    }
}
