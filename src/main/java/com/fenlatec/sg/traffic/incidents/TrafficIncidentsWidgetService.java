package com.fenlatec.sg.traffic.incidents;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service started by AppWidgetHost to retrieve RemoteViewsFactory that allows constructing RemoteViews for each item in the collection.
 */
public class TrafficIncidentsWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent carries the widget id and the unique data set in updateAppWidget.
        return new TrafficIncidentsStackViewsFactory(this.getApplicationContext(), intent);
    }
}
