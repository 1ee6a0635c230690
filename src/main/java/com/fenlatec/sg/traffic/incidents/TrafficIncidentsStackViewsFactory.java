/*
 * Supplies the home-screen stack widget with one item per incident from the incidents content
 * provider. onCreate and onDataSetChanged both reload the full list of type and message pairs, and
 * getViewAt turns one entry into an item view. Each item carries two fill-in intents that merge
 * into the click template the widget provider sets. One marks a refresh on the refresh image, and
 * the other carries the item position on the text. mMsgList stays null until onCreate runs.
 */
package com.fenlatec.sg.traffic.incidents;

import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide data to Widget through RemoteViewsFactory
 */
class TrafficIncidentsStackViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private final static String TAG = TrafficIncidentsStackViewsFactory.class.getSimpleName();

    private Context mContext;
    private int mAppWidgetId;
    /**
     * Replaced as a whole on each reload; entries hold only a message and a type.
     */
    private List<Incident> mMsgList;

    public TrafficIncidentsStackViewsFactory(Context context, Intent intent) {
        this.mContext = context;
        // Falls back to INVALID_APPWIDGET_ID when the intent carries no widget id.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        mMsgList = null;

    }

    @Override
    public int getCount() {
        return mMsgList.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply the positions.
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.traffic_incident_widget_item);
        // One Bundle is reused for both fill-in intents: it is cleared after the refresh intent is
        // built and then refilled with the position under the same key.
        Bundle extras = new Bundle();

        // setup click on Refresh Image View
        extras.putInt(TrafficIncidentsWidgetProvider.EXTRA_ITEM, TrafficIncidentsWidgetProvider.EXTRA_REFRESH);
        // EXTRA_REFRESH is -1 and positions start at 0, so the provider's onReceive can tell a
        // refresh click from an item click by the EXTRA_ITEM value.
        Intent fillInExtrasIntent = new Intent();
        fillInExtrasIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.widget_item_refresh, fillInExtrasIntent);
        extras.clear();

        // setup click to send message to view map at focused item
        extras.putInt(TrafficIncidentsWidgetProvider.EXTRA_ITEM, position);
        Intent fillInExtrasIntentPosition = new Intent();
        fillInExtrasIntentPosition.putExtras(extras);

        // With an empty list only the refresh click is set up. Text, image and the item click are
        // left at the layout's defaults.
        if (!mMsgList.isEmpty()) {
            rv.setOnClickFillInIntent(R.id.widget_item_text, fillInExtrasIntentPosition);
            rv.setTextViewText(R.id.widget_item_text, mMsgList.get(position).getMessage());
            int resourceDrawable = getDrawbleResourceForIncidentType(mMsgList.get(position).getType());
            rv.setImageViewResource(R.id.widget_item_image, resourceDrawable);
        }

        return rv;
    }

    @Override
    public int getViewTypeCount() {
        // All items share a single layout.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        ContentResolver resolver = mContext.getContentResolver();
        // Loads the first list; getCount and getViewAt read mMsgList, which is null before this
        // runs.
        mMsgList = queryForAllMsgList(resolver);
    }

    @Override
    public void onDataSetChanged() {
        // reload the data into mMsgList
        mMsgList = queryForAllMsgList(mContext.getContentResolver());
    }

    @Override
    public void onDestroy() {
    }

    /*
    query ContentProvider for full list of incidents -> return list of messages
     */
    private List<Incident> queryForAllMsgList(ContentResolver resolver) {
        List<Incident> resultList = new ArrayList<Incident>();
        String[] projections = new String[] {"_type", "_message"};
        // Only the type and message columns of all rows are asked for, with no selection and no
        // sort order, so rows come in the provider's default order.
        Cursor cursor = resolver.query(IncidentsContentProvider.CONTENT_URI, projections, null, null, null);

        // An empty result closes the cursor at once and returns an empty list; otherwise every row
        // is read and the cursor is closed after the loop.
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            do {
                Incident incident = new Incident();
                String msg = cursor.getString(cursor.getColumnIndex("_message"));
                String type = cursor.getString(cursor.getColumnIndex("_type"));
                incident.setMessage(msg);
                incident.setType(type);
                resultList.add(incident);
                Log.d(TAG, incident.getMessage());
            } while (cursor.moveToNext());

            cursor.close();
        }
        return resultList;
    }

    /*
    map incident type to widget drawable
     */
    private int getDrawbleResourceForIncidentType(String type) {
        // Any other type, including null, keeps the generic drawable. The match is case-sensitive
        // and called on the literal, so "Road Work" gives road_work_widget, while "road work" or
        // null gives the default.
        int resourceId = R.drawable.road_incident_widget;

        if ("Accident".equals(type)) {
            resourceId = R.drawable.road_accident_widget;
        } else if ("Vehicle Breakdown".equals(type)) {
            resourceId = R.drawable.road_vehicle_widget;
        } else if ("Obstacle".equals(type)) {
            resourceId = R.drawable.road_obstacle_widget;
        } else if ("Road Work".equals(type)) {
            resourceId = R.drawable.road_work_widget;
        }

        return resourceId;
    }
}
