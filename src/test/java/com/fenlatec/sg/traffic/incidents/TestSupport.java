/*
 * Helpers shared by the Robolectric tests. idleUntil repeatedly idles the main looper until a
 * condition holds, so tests can wait for background downloads and queries. insert writes one
 * incident row straight into IncidentsContentProvider. serveFeed and serveSampleFeed overwrite
 * target/feed.json, whose contents the app's downloads return in these tests.
 */
package com.fenlatec.sg.traffic.incidents;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Waits on the main looper for background work, and sets the data the feed server stand-in serves. */
final class TestSupport {
    /**
     * Relative path, resolved against the working directory of the test run.
     */
    static final Path FEED = Paths.get("target/feed.json");

    /**
     * Each round idles the main looper and then checks the condition. It sleeps 50 ms between
     * rounds so background threads can post results. After 20 seconds of wall-clock time it fails
     * with an AssertionError.
     */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stores one incident row in the app's provider. */
    static void insert(int id, String msg, String type, double lat, double lon, float distance) {
        ContentValues v = new ContentValues();
        // Keys are the provider's column names; distance is stored as given, not computed.
        v.put("_id", id);
        v.put("_message", msg);
        v.put("_type", type);
        v.put("_latitude", lat);
        v.put("_longitude", lon);
        v.put("_distance_from_user", distance);
        RuntimeEnvironment.getApplication().getContentResolver().insert(IncidentsContentProvider.CONTENT_URI, v);
    }

    static void serveFeed(String json) throws IOException {
        Files.write(FEED, json.getBytes("UTF-8"));
    }

    static void serveSampleFeed() throws IOException {
        // REPLACE_EXISTING is needed because the feed file usually exists already from an earlier
        // serveFeed.
        Files.copy(Paths.get("stubs/server/incidents.json"), FEED, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
