/*
 * Robolectric tests of the main incident list's search action view, its left drawer and the
 * favourite location filters kept by TrafficIncidentsApplication. Each test builds the activity
 * with IncidentListTest.start and delivers search intents through the controller's newIntent, as
 * the platform would. Because the filtered reload finishes in the background, the tests poll with
 * TestSupport.idleUntil before checking rows. The helpers here build a search intent, read the
 * drawer's entries in order, and click one entry and then idle.
 */
package com.fenlatec.sg.traffic.incidents;

import static com.fenlatec.sg.traffic.incidents.IncidentListTest.idle;
import static com.fenlatec.sg.traffic.incidents.IncidentListTest.rows;
import static com.fenlatec.sg.traffic.incidents.IncidentListTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Keyword search and the drawer on the main screen, and the favourite filters' default rule. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndDrawerTest {
    /**
     * Builds the ACTION_SEARCH intent that a submitted query produces, with the text in the QUERY
     * extra, ready to pass to newIntent.
     */
    static Intent search(String q) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, q);
    }

    /**
     * Delivering "clementi" cuts the sample feed's nine rows to the one matching row. Submitting
     * the same text in the SearchView brings up the capture overlay, whose button stores the
     * keyword in upper case as a favourite filter and then hides the overlay.
     */
    @Test
    public void searchKeepsMatchingRowsOffersToSaveAndClears() {
        ActivityController<TrafficIncidents> c = start();
        TrafficIncidents a = c.get();
        MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.search);
        SearchView sv = (SearchView) item.getActionView();
        View overlay = a.findViewById(R.id.keyword_filter_capture_overlay);
        item.expandActionView();
        c.newIntent(search("clementi"));
        // The filtered reload is not done yet when newIntent returns, so the test waits for the
        // count to fall below nine instead of asserting at once.
        TestSupport.idleUntil(() -> rows(a).size() < 9);
        assertEquals(Arrays.asList("Accident: (12/3)08:32 Accident on AYE (towards City) at Clementi Ave 6 Exit."), rows(a));
        // Only a submit made through the SearchView itself, with submit set to true, shows the
        // save-keyword overlay; the intent alone does not.
        sv.setQuery("clementi", true);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        a.findViewById(R.id.filter_capture_btn).performClick();
        assertTrue(TrafficIncidentsApplication.getLocationFiltersSet(a).contains("CLEMENTI"));
        assertEquals(View.GONE, overlay.getVisibility());
        // Collapsing the search item after a fresh submit also hides the overlay and drops the
        // keyword, so the list grows back to all nine rows.
        sv.setQuery("clementi", true);
        item.collapseActionView();
        assertEquals(View.GONE, overlay.getVisibility());
        TestSupport.idleUntil(() -> rows(a).size() == 9);
    }

    /**
     * Reads every adapter item in order and casts it to String, so it assumes the drawer's adapter
     * holds only strings.
     */
    static List<String> items(ListView drawer) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) out.add((String) drawer.getItemAtPosition(i));
        return out;
    }

    /**
     * Builds the row view for the position and passes the position as the id too; idle(300) then
     * lets the click's handlers and any started activity settle.
     */
    static void clickDrawer(ListView drawer, int position) {
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle(300);
    }

    /** The drawer; Robolectric's SearchManager has no searchable info, so the SearchView gets the manifest's as on a device. */
    @Test
    public void drawerItemsActAndFavouriteFiltersSearchOrGo() {
        ActivityController<TrafficIncidents> c = start();
        TrafficIncidents a = c.get();
        ListView drawer = a.findViewById(R.id.left_drawer);
        // The drawer always starts with Map, Settings and Search, and the favourites follow in
        // alphabetical order, so the added CTE lands between BKE and ECP.
        TrafficIncidentsApplication.addFilterToFiltersSet(a, "CTE");
        assertEquals(Arrays.asList("Map", "Settings", "Search", "AYE", "BKE", "CTE", "ECP", "KPE", "PIE", "SLE", "TPE"),
                items(drawer));
        clickDrawer(drawer, 0);
        assertEquals(IncidentsMap.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        clickDrawer(drawer, 1);
        assertEquals(GeneralPreference.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        MenuItem item = shadowOf(a).getOptionsMenu().findItem(R.id.search);
        // The Search entry expands the search action view in place and starts no activity, so the
        // test only checks the expanded state.
        clickDrawer(drawer, 2);
        assertTrue(item.isActionViewExpanded());
        item.collapseActionView();

        SearchView sv = (SearchView) item.getActionView();
        sv.setSearchableInfo(SearchableInfo.getActivityMetaData(a, a.getPackageManager().resolveActivity(
                new Intent(a, TrafficIncidents.class), PackageManager.GET_META_DATA).activityInfo, 0));
        // Position 8 is PIE: Map 0, Settings 1, Search 2, AYE 3, BKE 4, CTE 5, ECP 6, KPE 7, PIE
        // 8.
        View pie = drawer.getAdapter().getView(8, null, drawer);
        pie.findViewById(R.id.filter_text).performClick();
        assertTrue(item.isActionViewExpanded());
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, sent.getAction());
        assertEquals("PIE", sent.getStringExtra(SearchManager.QUERY));
        // The started search intent is only recorded by the shadow, so the test hands it back to
        // the activity to run the search.
        c.newIntent(sent);
        TestSupport.idleUntil(() -> rows(a).size() < 9);
        // The sample feed has exactly two PIE incidents.
        assertEquals(2, rows(a).size());
        for (String r : rows(a)) assertTrue(r, r.contains("PIE"));
        // Removing PIE drops the drawer from 11 entries to 10.
        pie.findViewById(R.id.filter_remove_btn).performClick();
        assertEquals(10, drawer.getCount());
        assertFalse(items(drawer).contains("PIE"));
    }

    /** Favourite filters: the defaults fill an absent set only, so a set the user emptied stays empty. */
    @Test
    public void emptiedFavouriteFiltersAreNotRefilled() {
        Context ctx = RuntimeEnvironment.getApplication();
        TrafficIncidentsApplication.addDefaultLocationFiltersIfRequired(ctx);
        Set<String> defaults = new HashSet<>(TrafficIncidentsApplication.getLocationFiltersSet(ctx));
        assertEquals(new HashSet<>(Arrays.asList("PIE", "AYE", "BKE", "TPE", "SLE", "KPE", "ECP")), defaults);
        // Removing each default in turn leaves an empty set, which the second call below must keep
        // empty.
        for (String f : defaults) TrafficIncidentsApplication.removeFilterFromFiltersSet(ctx, f);
        TrafficIncidentsApplication.addDefaultLocationFiltersIfRequired(ctx);
        assertTrue(TrafficIncidentsApplication.getLocationFiltersSet(ctx).isEmpty());
    }
}
