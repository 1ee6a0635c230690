/*
 * Tests the accident watch by running PeriodicCheckService's private CheckIncidentsTask directly
 * against a series of served feeds, reading notification id 1 after each run. The task keeps state
 * between runs: it counts only accidents it has not seen before, a rerun on an unchanged feed
 * leaves the same notification object in place, and an empty feed or a SERVICE DOWN message
 * cancels the notification. The After hook restores the sample feed for the tests that follow.
 */
package com.fenlatec.sg.traffic.incidents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.lang.reflect.Constructor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** The accident watch's periodic check against the feed server's accident list. */
@RunWith(RobolectricTestRunner.class)
public class AccidentWatchTest {
    /**
     * One accident entry; B and C differ from it only in the road name inside the message, and the
     * task counts each of them as a separate accident.
     */
    private static final String A = "{\"message\": \"Accident on PIE\", \"type\": \"Accident\", \"latitude\": 1.3, \"longitude\": 103.9}";
    private static final String B = A.replace("PIE", "AYE"), C = A.replace("PIE", "CTE");

    @After
    public void restore() throws Exception {
        TestSupport.serveSampleFeed();
    }

    /** New accidents are counted once, the notification opens the app, NONE and SERVICE DOWN cancel it. */
    @Test
    public void notifiesNewAccidentsOnly() throws Exception {
        ServiceController<PeriodicCheckService> controller = Robolectric.buildService(PeriodicCheckService.class).create();
        PeriodicCheckService service = controller.get();
        // The task is a private inner class, so reflection is used to reach its constructor, whose
        // only parameter is the enclosing service.
        Constructor<?> k = Class.forName(PeriodicCheckService.class.getName() + "$CheckIncidentsTask")
                .getDeclaredConstructor(PeriodicCheckService.class);
        k.setAccessible(true);
        Runnable check = (Runnable) k.newInstance(service);
        ShadowNotificationManager nm = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));

        TestSupport.serveFeed("[" + A + "," + B + "]");
        check.run();
        Notification n = nm.getNotification(1);
        assertEquals("There are 2 new accidents! Click to view.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(TrafficIncidents.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A and B were seen in the previous run, so only C is new and the singular text is
        // expected.
        TestSupport.serveFeed("[" + A + "," + B + "," + C + "]");
        check.run();
        n = nm.getNotification(1);
        assertEquals("There is 1 new accident! Click to view.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        check.run();
        // assertSame shows that a rerun on the same feed posts no new notification.
        assertSame(n, nm.getNotification(1));

        TestSupport.serveFeed("[]");
        check.run();
        assertNull(nm.getNotification(1));

        // C was seen before the empty feed and is not counted again; only the BKE entry is new, so
        // the count is 1.
        TestSupport.serveFeed("[" + C + "," + A.replace("PIE", "BKE") + "]");
        check.run();
        assertEquals("There is 1 new accident! Click to view.",
                nm.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        TestSupport.serveFeed("[" + A.replace("Accident on PIE", "SERVICE DOWN") + "]");
        check.run();
        assertNull(nm.getNotification(1));
        controller.destroy();
    }
}
