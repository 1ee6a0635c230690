/*
 * Robolectric test of the home-screen widget. A widget is created through the shadow
 * AppWidgetManager, and its RemoteViewsFactory comes from TrafficIncidentsWidgetService for that
 * widget id. Clicks are sent as ACTION_ON_CLICK broadcasts to TrafficIncidentsWidgetProvider. The
 * factory reads IncidentsContentProvider, so the test seeds it, serves a new feed, waits on the
 * provider and only then asks the factory to reload. tearDown restores the sample feed for later
 * tests.
 */
package com.fenlatec.sg.traffic.incidents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.List;

/** The home-screen widget: its stack, its refresh item and its tap on an incident. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.serveSampleFeed();
    }

    /**
     * Inflates the item's RemoteViews into a throwaway FrameLayout. It then checks the text and
     * the drawable resource the icon was created from.
     */
    private static void assertItem(RemoteViewsService.RemoteViewsFactory f, int i, String msg, int icon) {
        Application app = RuntimeEnvironment.getApplication();
        View v = f.getViewAt(i).apply(app, new FrameLayout(app));
        assertEquals(msg, ((TextView) v.findViewById(R.id.widget_item_text)).getText().toString());
        assertEquals(icon, shadowOf(((ImageView) v.findViewById(R.id.widget_item_image)).getDrawable()).getCreatedFromResId());
    }

    /**
     * item is either a row position or EXTRA_REFRESH; idling lets the provider's receiver handle
     * the broadcast before the caller checks.
     */
    private static void click(int item) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(TrafficIncidentsWidgetProvider.ACTION_ON_CLICK)
                .setClass(app, TrafficIncidentsWidgetProvider.class)
                .putExtra(TrafficIncidentsWidgetProvider.EXTRA_ITEM, item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The widget's stack lists stored incidents, its refresh downloads the widget feed, a tap opens the map on one incident. */
    @Test
    public void widgetListsRefreshesAndOpensMapOnOneIncident() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One stored row with distance 0, so the factory has something to show before any refresh.
        TestSupport.insert(0, "Stored breakdown", "Vehicle Breakdown", 1.30, 103.80, 0f);
        int id = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(TrafficIncidentsWidgetProvider.class, R.layout.traffic_incidents_widget_layout);
        // onCreate must run before getCount, as a widget host would call it.
        RemoteViewsService.RemoteViewsFactory f = Robolectric.setupService(TrafficIncidentsWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        f.onCreate();
        assertEquals(1, f.getCount());
        assertItem(f, 0, "Stored breakdown", R.drawable.road_vehicle_widget);

        TestSupport.serveFeed("[{\"message\": \"Obstacle on MCE\", \"type\": \"Obstacle\", \"latitude\": 1.28, \"longitude\": 103.86},"
                + "{\"message\": \"Accident on CTE\", \"type\": \"Accident\", \"latitude\": 1.35, \"longitude\": 103.85}]");
        // The wait is for exactly two rows, not three, so the refresh must replace the stored row
        // rather than add to it.
        click(TrafficIncidentsWidgetProvider.EXTRA_REFRESH);
        TestSupport.idleUntil(() -> {
            try (Cursor c = app.getContentResolver().query(IncidentsContentProvider.CONTENT_URI, null, null, null, null)) {
                return c.getCount() == 2;
            }
        });
        // The factory keeps its old data until onDataSetChanged, so the new rows only appear after
        // this call.
        f.onDataSetChanged();
        assertEquals(2, f.getCount());
        assertItem(f, 0, "Obstacle on MCE", R.drawable.road_obstacle_widget);
        assertItem(f, 1, "Accident on CTE", R.drawable.road_accident_widget);

        // Tapping position 1 starts IncidentsMap with an intent for that one incident; the map is
        // built from that intent.
        click(1);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(IncidentsMap.class.getName(), open.getComponent().getClassName());
        IncidentsMap map = Robolectric.buildActivity(IncidentsMap.class, open).setup().get();
        MapView mapView = map.findViewById(R.id.mapview);
        // Pins are added in the background, so the test waits until at least one shows.
        TestSupport.idleUntil(() -> !MapTest.pins(mapView).isEmpty());
        List<OverlayItem> pins = MapTest.pins(mapView);
        assertEquals(1, mapView.getOverlays().size());
        assertEquals(1, pins.size());
        assertEquals("Accident on CTE", pins.get(0).getSnippet());
        // 1.35 degrees times 1,000,000 gives 1350000, so the map is centred on the tapped
        // incident.
        assertEquals(1350000, mapView.getMapCenter().getLatitudeE6());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, map.getRequestedOrientation());
        // In single-incident mode the map is portrait, has no home-as-up and refuses an options
        // menu.
        assertEquals(0, map.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(map.onCreateOptionsMenu(new RoboMenu(map)));
    }
}
