/*
 * Exercises IncidentsContentProvider only through the ContentResolver: queries of the whole table,
 * of one id and of the distinct types, changes and their observer notices, selections on id URIs,
 * and the refusal of unknown URIs. It also runs DownloadUpdateIncidentsTask against the served XML
 * feed, waits on its callback's result, and calls the task's private stream parser by reflection.
 * Columns are read by position: 0 is the id, 1 the message, 2 the type, 3 the latitude and 4 the
 * longitude.
 */
package com.fenlatec.sg.traffic.incidents;

import static com.fenlatec.sg.traffic.incidents.IncidentsContentProvider.CONTENT_URI;
import static com.fenlatec.sg.traffic.incidents.IncidentsContentProvider.TYPES_CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The incidents provider through the ContentResolver, and the XML feed task that fills it. */
@RunWith(RobolectricTestRunner.class)
public class IncidentsProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void restore() throws Exception {
        TestSupport.serveSampleFeed();
    }

    private Uri insert(String msg, String type) {
        ContentValues v = new ContentValues();
        v.put("_message", msg);
        v.put("_type", type);
        return resolver.insert(CONTENT_URI, v);
    }

    /**
     * Sorting by _id lets the results be compared against lists in insert order.
     */
    private List<String> column(Uri uri, String[] projection, int col) {
        List<String> out = new ArrayList<>();
        try (Cursor c = resolver.query(uri, projection, null, null, "_id")) {
            while (c.moveToNext()) out.add(c.getString(col));
        }
        return out;
    }

    /** Query all, by id and distinct types; insert, update, delete; observers hear each change. */
    @Test
    public void queriesAndChangesNotifyObservers() {
        List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is true, so changes on id URIs such as CONTENT_URI/1 also reach
        // this observer.
        resolver.registerContentObserver(CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean self, Uri uri) {
                changes.add(uri);
            }
        });
        Uri a = insert("PIE crash", "Accident");
        insert("AYE crash", "Accident");
        Uri c = insert("CTE works", "Road Work");
        // The first insert gets id 1, and its URI is CONTENT_URI with that id appended.
        assertEquals(Uri.withAppendedPath(CONTENT_URI, "1"), a);
        assertEquals(List.of("PIE crash", "AYE crash", "CTE works"), column(CONTENT_URI, null, 1));
        assertEquals(List.of("CTE works"), column(c, null, 1));
        // The types URI returns each type only once.
        assertEquals(List.of("Accident", "Road Work"), column(TYPES_CONTENT_URI, new String[] {"_type"}, 0));

        ContentValues v = new ContentValues();
        v.put("_message", "PIE cleared");
        assertEquals(1, resolver.update(a, v, null, null));
        assertEquals(1, resolver.delete(c, null, null));
        assertEquals(List.of("PIE cleared", "AYE crash"), column(CONTENT_URI, null, 1));
        // Each insert notifies its new row's URI and then the types URI, while update and delete
        // notify only the row URI, giving eight notices in all.
        assertEquals(List.of(a, TYPES_CONTENT_URI, Uri.withAppendedPath(CONTENT_URI, "2"), TYPES_CONTENT_URI,
                c, TYPES_CONTENT_URI, a, c), changes);
    }

    /** A selection on an id URI narrows that row and never reaches others; unknown URIs are refused. */
    @Test
    public void idUrisCombineSelectionsAndUnknownUrisThrow() {
        Uri a = insert("PIE crash", "Accident");
        insert("AYE crash", "Accident");
        ContentValues v = new ContentValues();
        v.put("_message", "x");
        String[] works = {"Road Work"};
        // On an id URI the selection is combined with the id, so a row whose type does not match
        // is neither updated nor deleted.
        assertEquals(0, resolver.update(a, v, "_type = ?", works));
        assertEquals(0, resolver.delete(a, "_type = ?", works));
        assertEquals(1, resolver.delete(a, "_type = ?", new String[] {"Accident"}));
        assertEquals(List.of("AYE crash"), column(CONTENT_URI, null, 1));

        // An extra path segment matches no known URI; inserting on an id URI and updating the
        // types URI are also refused with IllegalArgumentException.
        Uri bad = Uri.withAppendedPath(CONTENT_URI, "x/1");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(bad, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(a, v));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(TYPES_CONTENT_URI, v, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(bad, null, null));
    }

    /**
     * Runs the task on the feed URL and waits until its callback delivers a Boolean; the
     * AtomicReference starts as null, which marks the task as not yet finished.
     */
    private Boolean download(LocationCriteria criteria) {
        AtomicReference<Boolean> result = new AtomicReference<>();
        new DownloadUpdateIncidentsTask(resolver, result::set, RuntimeEnvironment.getApplication(), criteria)
                .execute("https://traffic-feed.example/feed");
        TestSupport.idleUntil(() -> result.get() != null);
        return result.get();
    }

    /** The XML feed replaces the stored incidents, only those strictly within the radius when filtered. */
    @Test
    public void feedTaskReplacesIncidents() throws Exception {
        // After the download the count is 9, so the stale row is gone; row 8 with id 8 shows the
        // values of the last feed entry.
        insert("old", "Obstacle");
        assertTrue(download(null));
        try (Cursor c = resolver.query(CONTENT_URI, null, null, null, "_id")) {
            assertEquals(9, c.getCount());
            c.moveToPosition(8);
            assertEquals(8, c.getInt(0));
            assertEquals("Heavy Traffic", c.getString(2));
            assertEquals(1.34265, c.getDouble(3), 1e-9);
            assertEquals(103.71522, c.getDouble(4), 1e-9);
        }

        // Distances from the filter point to three sample entries. d2 becomes the radius, so entry
        // 2 lies exactly on the edge and is dropped. Entries 0 and 3 are kept and stored as ids 0
        // and 1 with the distances d0 and d3.
        float[] d0 = new float[1], d2 = new float[1], d3 = new float[1];
        Location.distanceBetween(1.35, 103.88, 1.33752, 103.90354, d0);
        Location.distanceBetween(1.35, 103.88, 1.34041, 103.85213, d2);
        Location.distanceBetween(1.35, 103.88, 1.35612, 103.88847, d3);
        assertTrue(download(new LocationCriteria(1.35, 103.88, d2[0])));
        assertEquals(List.of("0", "1"), column(CONTENT_URI, null, 0));
        assertEquals(List.of("Accident", "Road Work"), column(CONTENT_URI, null, 2));
        try (Cursor c = resolver.query(CONTENT_URI, new String[] {"_distance_from_user"}, null, null, "_id")) {
            c.moveToFirst();
            assertEquals(d0[0], c.getFloat(0), 0.5);
            c.moveToNext();
            assertEquals(d3[0], c.getFloat(0), 0.5);
        }

        // An empty feed returns false and still clears the table.
        TestSupport.serveFeed("[]");
        assertFalse(download(null));
        assertEquals(List.of(), column(CONTENT_URI, null, 0));

        // A coordinate that is no number ends the parse like any parse error: the entries before it are kept.
        Method parse = DownloadUpdateIncidentsTask.class.getDeclaredMethod("workOnStream", InputStream.class, LocationCriteria.class);
        parse.setAccessible(true);
        String xml = "<feed><entry><d:Message>PIE crash</d:Message><d:Latitude>1.3</d:Latitude><d:Longitude>103.8</d:Longitude>"
                + "<d:Type>Accident</d:Type></entry><entry><d:Message>CTE works</d:Message><d:Latitude></d:Latitude></entry></feed>";
        // The two-argument constructor is enough here because only the parser runs.
        List<?> parsed = (List<?>) parse.invoke(new DownloadUpdateIncidentsTask(resolver, RuntimeEnvironment.getApplication()),
                new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        assertEquals(1, parsed.size());
    }
}
