/*
 * Tests the map features under Robolectric. startMain goes through the load screen to the main
 * screen and waits for the nine sample rows; pins reads every item out of the map's
 * IncidentsPinOverlay layers; pin gives the expected drawable for each type; mapIntent builds the
 * filter bundle that the map screen reads. The tests cover the map dialog from a row long-click,
 * the map screen's pins, tap, refresh, Up and filter circle, the refresh error toasts, and car
 * mode with its banner, nearest-incident panel, delayed location refresh and screen-on flag.
 */
package com.fenlatec.sg.traffic.incidents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The incident map dialog, the map screen and its car mode. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.serveSampleFeed();
    }

    static TrafficIncidents startMain() {
        Intent next = shadowOf(Robolectric.setupActivity(LoadScreenActivity.class)).getNextStartedActivity();
        TrafficIncidents main = Robolectric.buildActivity(TrafficIncidents.class, next).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 9);
        return main;
    }

    /**
     * Expected pin drawable for each type; any other type, such as Heavy Traffic, gets the generic
     * incident pin.
     */
    static int pin(String type) {
        switch (type) {
            case "Accident": return R.drawable.pin_road_accident;
            case "Road Work": return R.drawable.pin_road_work;
            case "Vehicle Breakdown": return R.drawable.pin_road_breakdown;
            case "Obstacle": return R.drawable.pin_road_obstacle;
            default: return R.drawable.pin_road_incident;
        }
    }

    static List<OverlayItem> pins(MapView map) {
        List<OverlayItem> items = new ArrayList<>();
        for (Overlay o : map.getOverlays())
            if (o instanceof IncidentsMap.IncidentsPinOverlay) {
                IncidentsMap.IncidentsPinOverlay p = (IncidentsMap.IncidentsPinOverlay) o;
                // createItem is called for each index to read the same items the overlay builds.
                for (int i = 0; i < p.size(); i++) items.add(p.createItem(i));
            }
        return items;
    }

    static int markerRes(OverlayItem item) {
        // An item with no marker of its own is counted as the generic incident pin.
        return item.getMarker(0) == null ? R.drawable.pin_road_incident
                : shadowOf(item.getMarker(0)).getCreatedFromResId();
    }

    /** A long click on a row shows its text and type pin at its coordinate; Close dismisses. */
    @Test
    public void longClickShowsIncidentMapDialog() {
        TrafficIncidents main = startMain();
        ListView list = main.findViewById(android.R.id.list);
        // populateItems lays out the rows so that getChildAt returns real child views to
        // long-click.
        shadowOf(list).populateItems();
        Cursor c = main.getContentResolver().query(IncidentsContentProvider.CONTENT_URI, null, null, null, "_id");
        // Checks every other row (0, 2, 4, 6 and 8), which covers several types and coordinates
        // without opening all nine dialogs.
        for (int row = 0; row < 9; row += 2) {
            c.moveToPosition(row);
            LatLng at = new LatLng(c.getDouble(c.getColumnIndex("_latitude")), c.getDouble(c.getColumnIndex("_longitude")));
            assertTrue(list.getChildAt(row).performLongClick());
            // Showing a dialog fragment commits its transaction asynchronously, so the looper is
            // idled before the fragment is looked up by tag.
            shadowOf(Looper.getMainLooper()).idle();
            MapDialog d = (MapDialog) main.getFragmentManager().findFragmentByTag("dialog_frag");
            assertTrue(d.getDialog().isShowing());
            assertEquals(c.getString(c.getColumnIndex("_message")),
                    ((TextView) d.getDialog().findViewById(R.id.incident_snippets_text)).getText().toString());
            // The dialog must place exactly one marker, with the type's pin, at the row's
            // coordinate, and centre the camera there.
            List<MarkerOptions> markers = d.mMapView.getMap().getMarkers();
            assertEquals(1, markers.size());
            assertEquals(pin(c.getString(c.getColumnIndex("_type"))), markers.get(0).getIcon().getResourceId());
            assertEquals(at, markers.get(0).getPosition());
            assertEquals(at, d.mMapView.getMap().getCameraTarget());
            d.getDialog().findViewById(R.id.dialog_btn_close).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(main.getFragmentManager().findFragmentByTag("dialog_frag"));
        }
        c.close();
    }

    /** Menu and drawer Map open the map; pins by type; a tap shows type and message; Refresh; Up. */
    @Test
    public void mapScreenShowsPinsTapRefreshAndUp() throws Exception {
        TrafficIncidents main = startMain();
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
        // Drawer item 0 was clicked just above; after 200 ms of looper time, the map screen is the
        // next started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(IncidentsMap.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The menu item starts the map for a result; that intent is then used to build the map
        // screen.
        shadowOf(main).clickMenuItem(R.id.map);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        IncidentsMap activity = Robolectric.buildActivity(IncidentsMap.class, intent).setup().get();
        MapView map = activity.findViewById(R.id.mapview);
        TestSupport.idleUntil(() -> pins(map).size() == 9);
        Cursor c = activity.getContentResolver().query(IncidentsContentProvider.CONTENT_URI, null, null, null, "_id");
        for (OverlayItem item : pins(map)) {
            assertTrue(c.moveToNext());
            assertEquals(c.getString(c.getColumnIndex("_type")), item.getTitle());
            assertEquals(c.getString(c.getColumnIndex("_message")), item.getSnippet());
            // GeoPoint stores microdegrees, so the expected value is degrees times 1E6 cast to
            // int; for example, 1.28 gives 1280000.
            assertEquals((int) (c.getDouble(c.getColumnIndex("_latitude")) * 1E6), item.getPoint().getLatitudeE6());
            assertEquals((int) (c.getDouble(c.getColumnIndex("_longitude")) * 1E6), item.getPoint().getLongitudeE6());
            assertEquals(pin(item.getTitle()), markerRes(item));
        }
        c.close();
        // Item 6 is the Obstacle entry. Centring the map on it keeps its pixel point on screen,
        // and the tap 10 pixels above that point still hits the pin.
        OverlayItem pin = pins(map).get(6);
        map.getController().setCenter(pin.getPoint());
        Point at = map.getProjection().toPixels(pin.getPoint(), new Point());
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Obstacle", shadowOf(dialog).getTitle().toString());
        assertEquals(pin.getSnippet(), shadowOf(dialog).getMessage().toString());

        // A feed with one incident, so the refresh shows as the nine pins becoming one.
        TestSupport.serveFeed("[{\"message\": \"Accident on MCE\", \"type\": \"Accident\", \"latitude\": 1.28, \"longitude\": 103.86}]");
        shadowOf(activity).clickMenuItem(R.id.map_refresh);
        assertEquals(activity.getString(R.string.toast_map_update), ShadowToast.getTextOfLatestToast());
        TestSupport.idleUntil(() -> pins(map).size() == 1);
        assertEquals("Accident on MCE", pins(map).get(0).getSnippet());
        // The home button is shown as Up, and pressing it finishes the screen.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        // With a filter bundle, the map draws a circle at the filter point; the Canvas subclass
        // records drawCircle calls instead of drawing them.
        MapView filtered = Robolectric.buildActivity(IncidentsMap.class, mapIntent(1.337, 103.903, 5000))
                .setup().get().findViewById(R.id.mapview);
        List<float[]> circles = new ArrayList<>();
        filtered.draw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float r, Paint paint) {
                circles.add(new float[] {x, y, r});
            }
        });
        // 1.337 and 103.903 in microdegrees, matching the bundle; metersToEquatorPixels turns the
        // 5000 m radius into pixels, checked within half a pixel.
        Point user = filtered.getProjection().toPixels(new GeoPoint(1337000, 103903000), new Point());
        assertArrayEquals(new float[] {user.x, user.y, filtered.getProjection().metersToEquatorPixels(5000)},
                circles.get(0), 0.5f);
    }

    /** Map refresh error paths: a filtered refresh with no location, then a refresh with no network, each tell the user. */
    @Test
    public void mapRefreshWithoutLocationOrNetworkTellsUser() {
        IncidentsMap activity = Robolectric.buildActivity(IncidentsMap.class, mapIntent(1.337, 103.903, 5000)).setup().get();
        // With the provider off, a filtered refresh toasts that location is unavailable and shows
        // the progress wheel, which is gone after 1.5 s of looper time.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(activity).clickMenuItem(R.id.map_refresh);
        assertEquals(activity.getString(R.string.toast_location_not_available), ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.getFragmentManager().findFragmentByTag(GenericProgressiveWheelDialogFragment.TAG));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(activity.getFragmentManager().findFragmentByTag(GenericProgressiveWheelDialogFragment.TAG));
        // With no active network, the refresh toasts that there is no connectivity instead.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.map_refresh);
        assertEquals(activity.getString(R.string.toast_network_no_connectivity), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The bundle goes under EXTRA_FILTER_BUNDLE and holds the latitude, the longitude and the
     * radius in metres.
     */
    static Intent mapIntent(double lat, double lon, int radius) {
        Bundle b = new Bundle();
        b.putDouble(TrafficIncidents.EXTRA_FILTER_LAT, lat);
        b.putDouble(TrafficIncidents.EXTRA_FILTER_LONG, lon);
        b.putInt(TrafficIncidents.EXTRA_FILTER_MAX_RADIUS, radius);
        return new Intent(RuntimeEnvironment.getApplication(), IncidentsMap.class)
                .putExtra(TrafficIncidents.EXTRA_FILTER_BUNDLE, b);
    }

    static boolean screenKeptOn(IncidentsMap a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Car mode keeps the screen on, shows banner and nearest incident, refreshes after 3 s, ends on toggle or pause. */
    @Test
    public void carModeShowsNearestIncidentAndRefreshes() throws Exception {
        // Two stored incidents with preset distances of 900 and 300; the nearest-incident panel
        // should pick the smaller one, Close by.
        TestSupport.insert(0, "Far away", "Obstacle", 1.30, 103.80, 900f);
        TestSupport.insert(1, "Close by", "Accident", 1.33, 103.90, 300f);
        ActivityController<IncidentsMap> ctl = Robolectric.buildActivity(IncidentsMap.class, mapIntent(1.337, 103.903, 5000)).setup();
        IncidentsMap activity = ctl.get();
        MapView map = activity.findViewById(R.id.mapview);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Turning car mode on sets keep-screen-on at once, while the banner fragment lands in the
        // carModeOnFragment container only after the looper is idled.
        shadowOf(activity).clickMenuItem(R.id.map_car_mode);
        assertTrue(screenKeptOn(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.carModeOnFragment, activity.getFragmentManager().findFragmentByTag(CarModeOnFragment.TAG).getId());
        TextView nearest = activity.findViewById(R.id.nearest_incident_detail);
        // The panel shows the stored distance in whole metres, a newline and the message; the map
        // centres on that incident at 1.33, 103.90.
        TestSupport.idleUntil(() -> nearest.getText().toString().equals("Est Distance 300 m \nClose by"));
        assertEquals(1.33, map.getMapCenter().getLatitudeE6() / 1E6, 1E-5);
        assertEquals(103.90, map.getMapCenter().getLongitudeE6() / 1E6, 1E-5);

        // No location listener exists right after car mode starts. The loop idles the looper while
        // about 4 s of real time pass, so a delay kept outside the looper's clock can fire; after
        // that, one listener is registered.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 4000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(1.3375);
        here.setLongitude(103.9035);
        // A location next to the sample accident at 1.33752, 103.90354 makes the panel show that
        // accident, with its distance recomputed and formatted by %.0f, and the map centres on its
        // coordinates.
        shadowOf(lm).simulateLocation(here);
        String eunos = "(12/3)08:15 Accident on PIE (towards Changi Airport) after Eunos Link Exit. Avoid lane 1.";
        float[] d = new float[1];
        Location.distanceBetween(1.3375, 103.9035, 1.33752, 103.90354, d);
        TestSupport.idleUntil(() -> nearest.getText().toString().equals(String.format("Est Distance %.0f m \n%s", d[0], eunos)));
        // 1.33752 degrees is 1337520 microdegrees; the longitude is compared within 1 microdegree.
        assertEquals(1337520, map.getMapCenter().getLatitudeE6());
        assertEquals(103903540, map.getMapCenter().getLongitudeE6(), 1);

        // Toggling car mode off clears the screen-on flag and removes both car-mode fragments.
        shadowOf(activity).clickMenuItem(R.id.map_car_mode);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screenKeptOn(activity));
        assertNull(activity.getFragmentManager().findFragmentByTag(CarModeOnFragment.TAG));
        assertNull(activity.getFragmentManager().findFragmentByTag(CarModeOnNearestIncidentFragment.TAG));
        shadowOf(activity).clickMenuItem(R.id.map_car_mode);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screenKeptOn(activity));
        // Pausing also ends car mode: the flag clears at once, and the banner does not come back
        // after resume.
        ctl.pause();
        assertFalse(screenKeptOn(activity));
        ctl.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag(CarModeOnFragment.TAG));
    }
}
