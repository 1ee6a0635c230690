/*
 * Drives the main screen under Robolectric. start() waits for both start-up downloads and the
 * rebuilt tabs, rows() reads each list row back through the adapter's view holder, and pull()
 * fakes a pull-to-refresh drag. The tests cover the feed shown in the list, the type tabs, the
 * distance filter with live and last-known locations, the radius rule in IncidentsRequest, and how
 * the fragment combines keyword and type selections. tearDown resets the download notification
 * state and the served feed, because the tests change both.
 */
package com.fenlatec.sg.traffic.incidents;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The incident list, type tabs and distance filter on the main screen, and the radius and list-selection rules beneath them. */
@RunWith(RobolectricTestRunner.class)
public class IncidentListTest {
    /** Starts the main screen and waits until both start-up downloads and the tabs built after them have landed. */
    static ActivityController<TrafficIncidents> start() {
        ActivityController<TrafficIncidents> c = Robolectric.buildActivity(TrafficIncidents.class);
        // Single-element arrays let the anonymous observer write values that the waiting lambda
        // reads, since captured locals must be effectively final.
        Object[] tabAtDownload = {null};
        int[] downloads = {0};
        // Registered before setup so that no store is missed; each change notice records which tab
        // was first at that moment and counts one download.
        RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(
                IncidentsContentProvider.CONTENT_URI, false, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean self) {
                        ActionBar ab = c.get().getActionBar();
                        tabAtDownload[0] = ab.getTabCount() > 0 ? ab.getTabAt(0) : null;
                        downloads[0]++;
                    }
                });
        ActionBar ab = c.setup().get().getActionBar();
        // Waits for two stores, six tabs, and a first tab that differs from the one seen at the
        // last store, which shows the tabs were rebuilt after the last download; 9 is the row
        // count of the sample feed.
        TestSupport.idleUntil(() -> downloads[0] == 2 && ab.getTabCount() == 6
                && ab.getTabAt(0) != tabAtDownload[0] && rows(c.get()).size() == 9);
        return c;
    }

    static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    /** Each listed row as "type: message". */
    static List<String> rows(Activity a) {
        List<String> out = new ArrayList<>();
        ListAdapter ad = list(a).getAdapter();
        // The null check returns an empty list while the fragment has not yet set an adapter.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row; its tag is the ViewHolder
            // with the type and msg fields.
            TrafficListAdapter.ViewHolder h = (TrafficListAdapter.ViewHolder) ad.getView(i, null, list(a)).getTag();
            out.add(h.type + ": " + h.msg);
        }
        return out;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs tasks that fall due, without any real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Down at y 10, a move to y 300 and up, all at x 100 within 100 ms; the test shows this
     * downward drag starts a refresh.
     */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @After
    public void tearDown() throws Exception {
        TrafficIncidentsApplication.showDownloadIncidentUpdatesNotif(null, false);
        TestSupport.serveSampleFeed();
    }

    @Test
    public void listShowsFeedAndPullRefreshes() throws Exception {
        TrafficIncidents a = start().get();
        assertNotEquals(a.getString(R.string.update_info_text_preamble) + " NEVER",
                ((TextView) a.findViewById(R.id.updateInfoText)).getText().toString());
        View row = list(a).getAdapter().getView(0, null, list(a));
        // Row 0 is the first sample accident; its text, accident background colour and
        // road_accident icon show how the row is styled by type.
        assertTrue(((TextView) row.findViewById(R.id.incident_text)).getText().toString()
                .startsWith("(12/3)08:15 Accident on PIE"));
        assertEquals(a.getColor(R.color.row_background_accident),
                ((ColorDrawable) row.findViewById(R.id.incident_layout).getBackground()).getColor());
        assertEquals(R.drawable.road_accident,
                shadowOf(((ImageView) row.findViewById(R.id.incident_icon)).getDrawable()).getCreatedFromResId());

        ShadowNotificationManager nm = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE));
        // A single obstacle replaces the nine sample incidents for this refresh.
        TestSupport.serveFeed("[{\"message\":\"Obstacle on CTE\",\"type\":\"Obstacle\",\"latitude\":1.3,\"longitude\":103.8}]");
        PullToRefreshListView ptr = ((IncidentsFragment) a.getFragmentManager()
                .findFragmentById(R.id.listIncidentFragment)).getPullToRefreshListView();
        pull(ptr);
        // Right after the pull the spinner runs and one notification is up; that notification is
        // gone once the list holds the single new row.
        assertTrue(ptr.isRefreshing());
        assertEquals(1, nm.size());
        TestSupport.idleUntil(() -> rows(a).size() == 1);
        assertEquals("Obstacle: Obstacle on CTE", rows(a).get(0));
        assertEquals(0, nm.size());
        // The refresh indicator stops some time after the rows land; one simulated second is
        // enough here.
        idle(1000);
        assertFalse(ptr.isRefreshing());

        // With no active network, a pull toasts that there is no connectivity.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(ptr);
        assertEquals(a.getString(R.string.toast_network_no_connectivity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typeTabsListOnlyTheirType() {
        TrafficIncidents a = start().get();
        ActionBar ab = a.getActionBar();
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < ab.getTabCount(); i++) tabs.add(ab.getTabAt(i).getText().toString());
        // All comes first, then one tab per type in the sample feed, in this order.
        assertEquals(Arrays.asList("All", "Accident", "Heavy Traffic", "Obstacle", "Road Work", "Vehicle Breakdown"), tabs);
        ab.getTabAt(1).select();
        // Waits for the narrowing to happen, then checks that the two remaining rows are the
        // sample feed's accidents.
        TestSupport.idleUntil(() -> rows(a).size() < 9);
        assertEquals(2, rows(a).size());
        for (String r : rows(a)) assertTrue(r, r.startsWith("Accident: "));
        ab.getTabAt(0).select();
        TestSupport.idleUntil(() -> rows(a).size() == 9);
    }

    @Test
    public void distanceFilterKeepsIncidentsNearTheUser() throws Exception {
        ActivityController<TrafficIncidents> c = start();
        TrafficIncidents a = c.get();
        ActionBar ab = a.getActionBar();
        // The filter menu item switches the action bar to list navigation with four items; item 0
        // means no filter, as the later selections show.
        shadowOf(a).clickMenuItem(R.id.filter_loc);
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, ab.getNavigationMode());
        assertEquals(4, ab.getNavigationItemCount());
        ShadowLocationManager lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Item 1 with the network provider on shows the progress wheel while it waits for a
        // location.
        ab.setSelectedNavigationItem(1);
        idle(100);
        assertNotNull(a.getFragmentManager().findFragmentByTag(GenericProgressiveWheelDialogFragment.TAG));
        // For this location, the one kept row is an accident and its stored distance is about 480
        // m, within 30 m.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(1.34);
        here.setLongitude(103.9);
        lm.simulateLocation(here);
        TestSupport.idleUntil(() -> rows(a).size() == 1);
        assertTrue(rows(a).get(0).startsWith("Accident: (12/3)08:15"));
        try (Cursor cur = a.getContentResolver().query(IncidentsContentProvider.CONTENT_URI,
                new String[] {IncidentsContentProvider.C_DISTANCEFROMUSER}, null, null, null)) {
            assertTrue(cur.moveToFirst());
            assertEquals(480, cur.getFloat(0), 30);
        }

        c.recreate(); // a rotation keeps the filter and its radius
        TrafficIncidents b = c.get();
        ab = b.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, ab.getNavigationMode());
        assertEquals(1, ab.getSelectedNavigationIndex());
        lm.simulateLocation(here);

        // With the provider off, choosing item 2 toasts that location is unavailable and falls
        // back to item 0, whose unfiltered download brings back all nine rows.
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ab.setSelectedNavigationItem(2);
        idle(100);
        assertEquals(b.getString(R.string.toast_location_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ab.getSelectedNavigationIndex());
        TestSupport.idleUntil(() -> rows(b).size() == 9);

        // A newer download cancels the one still pending, so only the last filter's result is stored.
        int[] stores = {0};
        b.getContentResolver().registerContentObserver(IncidentsContentProvider.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean self) {
                stores[0]++;
            }
        });
        // gotLocation starts a filtered download, and onNavigationItemSelected(0, 0) starts an
        // unfiltered one straight after, while the first is still pending.
        b.gotLocation(here);
        b.onNavigationItemSelected(0, 0);
        TestSupport.idleUntil(() -> stores[0] > 0);
        // Real time passes so that background work from the first download can run out before the
        // stores are counted; idle then runs whatever it posted.
        Thread.sleep(1000);
        idle(100);
        assertEquals(1, stores[0]);
        assertEquals(9, rows(b).size());
    }

    /** Distance filter fallback: no fix within UserLocation.TIMER_TIMEOUT filters around the last known network location. */
    @Test
    public void distanceFilterFallsBackToLastKnownLocation() throws Exception {
        TrafficIncidents a = start().get();
        shadowOf(a).clickMenuItem(R.id.filter_loc);
        ShadowLocationManager lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location last = new Location(LocationManager.NETWORK_PROVIDER);
        last.setLatitude(1.34);
        last.setLongitude(103.9);
        // No location is ever simulated, so only the last known location can produce the one-row
        // result once the timeout passes.
        lm.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
        a.getActionBar().setSelectedNavigationItem(1);
        TestSupport.idleUntil(() -> rows(a).size() == 1);
        Thread.sleep(1000); // the second navigation callback's timer also downloads; it ends here, not in the next test
        idle(100);
        assertTrue(rows(a).get(0).startsWith("Accident: (12/3)08:15"));
    }

    /** Radius rule: strictly inside kept with its distance; exactly at and outside dropped; no criteria keeps all. */
    @Test
    public void radiusKeepsOnlyIncidentsStrictlyInside() {
        // edge is the exact distance to the 1.31 entry and becomes the radius, which puts that
        // entry on the boundary; in is the distance to the 1.305 entry, which lies inside it.
        float[] edge = new float[1], in = new float[1];
        Location.distanceBetween(1.3, 103.8, 1.31, 103.8, edge);
        Location.distanceBetween(1.3, 103.8, 1.305, 103.8, in);
        NetworkResponse r = new NetworkResponse(("[{\"message\":\"in\",\"latitude\":1.305,\"longitude\":103.8},"
                + "{\"message\":\"edge\",\"latitude\":1.31,\"longitude\":103.8},"
                + "{\"message\":\"out\",\"latitude\":1.32,\"longitude\":103.8}]").getBytes());
        // parseNetworkResponse is called directly on a hand-built response, so the request is
        // never queued.
        List<Incident> kept = new IncidentsRequest("https://x/", null, null,
                new LocationCriteria(1.3, 103.8, edge[0])).parseNetworkResponse(r).result;
        assertEquals(1, kept.size());
        assertEquals("in", kept.get(0).getMessage());
        assertEquals(in[0], kept.get(0).getDistanceFromUserLocation(), 0.01);
        // Null criteria skip the radius rule and keep all three entries.
        assertEquals(3, new IncidentsRequest("https://x/", null, null, null).parseNetworkResponse(r).result.size());
    }

    /** The list's keyword and type selections narrow together, and dropping the keyword keeps the type. */
    @Test
    public void keywordAndTypeSelectionsCombine() {
        String[][] data = {{"Accident on PIE", "Accident"}, {"Accident on AYE", "Accident"}, {"Obstacle on PIE", "Obstacle"}};
        for (int i = 0; i < data.length; i++)
            TestSupport.insert(i, data[i][0], data[i][1], 1.3, 103.8, 0f);
        // A bare Activity hosts the fragment so that only IncidentsFragment's own list logic runs;
        // commitNow attaches it at once.
        Activity host = Robolectric.setupActivity(Activity.class);
        IncidentsFragment f = new IncidentsFragment();
        host.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        TestSupport.idleUntil(() -> rows(host).size() == 3);
        f.actOnTabSelectionNullIfDefault("Accident");
        // Type Accident and query pie together leave only the PIE accident; a lowercase query that
        // matches PIE shows the match ignores case.
        f.actOnSearchQuery("pie");
        TestSupport.idleUntil(() -> rows(host).equals(Arrays.asList("Accident: Accident on PIE")));
        // Clearing the keyword widens the list to both accidents but not to all three rows, so the
        // type selection survives.
        f.actOnEmptyQuery();
        TestSupport.idleUntil(() -> rows(host).size() != 1);
        assertEquals(Arrays.asList("Accident: Accident on PIE", "Accident: Accident on AYE"), rows(host));
    }
}
