/*
 * Robolectric tests of the launch screen's purchase check, the remove-ads purchase from the main
 * menu, shake-to-refresh and ad loading. IabHelper's test hooks decide whether an owned purchase
 * exists and whether a new purchase succeeds. tearDown resets both hooks and restores the sample
 * feed, so later tests see the default state. Other test classes share the static helpers here.
 * They build the main activity, match log messages by prefix, read the class of the next started
 * activity, and advance the main looper two seconds so delayed posts run.
 */
package com.fenlatec.sg.traffic.incidents;

import static com.fenlatec.sg.traffic.incidents.TrafficIncidentsApplication.getAdsKeySharedPreferences;
import static com.fenlatec.sg.traffic.incidents.TrafficIncidentsApplication.setAdsKeySharedPreferences;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlatec.sg.traffic.incidents.util.IabHelper;
import com.fenlatec.sg.traffic.incidents.util.Purchase;
import com.google.ads.AdView;
import com.squareup.seismic.ShakeDetector;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Start, remove ads, shake to refresh and ads. */
@RunWith(RobolectricTestRunner.class)
public class StartAndPurchaseTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Resetting both hooks keeps a paid state from leaking into the next test.
        IabHelper.setOwnedPurchaseForTest(null);
        IabHelper.setPurchaseSucceedsForTest(false);
        TestSupport.serveSampleFeed();
    }

    static TrafficIncidents start() {
        // setup() drives the activity through create, start and resume, so menus and views exist
        // on return.
        return Robolectric.buildActivity(TrafficIncidents.class).setup().get();
    }

    static boolean logged(String tag, String text) {
        // Matches on the start of the message, so text appended after the prefix still counts.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(text));
    }

    static String next(android.app.Activity a) {
        // Pops the next started activity from the shadow's queue and returns its class name; each
        // call consumes one entry.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static void wait2s() {
        // Advances the looper's clock by two seconds, running tasks posted with delays up to that
        // long, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Unpaid goes straight on; an owned purchase is refused by the verify server, ads stay, main starts after 2 s. */
    @Test
    public void startChecksPurchase() {
        // With no owned purchase, the load screen starts the main activity and finishes straight
        // away.
        LoadScreenActivity load = Robolectric.setupActivity(LoadScreenActivity.class);
        assertEquals(TrafficIncidents.class.getName(), next(load));
        assertTrue(load.isFinishing());

        // With an owned purchase, verification runs in the background, so the test waits for its
        // logged response before checking.
        IabHelper.setOwnedPurchaseForTest(new Purchase("remove_ads", "{\"productId\":\"remove_ads\"}", "sig"));
        load = Robolectric.setupActivity(LoadScreenActivity.class);
        TestSupport.idleUntil(() -> logged("VerifySigVolley", "response from /verify: false"));
        // Nothing starts until the two-second delay has passed, and the ads flag stays true
        // because verification answered false.
        assertNull(shadowOf(load).getNextStartedActivity());
        wait2s();
        assertEquals(TrafficIncidents.class.getName(), next(load));
        assertTrue(load.isFinishing());
        assertTrue(getAdsKeySharedPreferences(ctx));
    }

    /** Donate fails while unpaid; once paid, ads go off, the app closes after 2 s and restarts ads-free. */
    @Test
    public void removeAds() {
        TrafficIncidents main = start();
        // The menu item with id 445 exists only while ads are on; the premium checks at the end
        // show it gone.
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(445));
        shadowOf(main).clickMenuItem(445);
        assertTrue(logged("TrafficIncidents", "Error purchasing"));
        assertTrue(getAdsKeySharedPreferences(ctx));

        // A successful purchase clears the ads flag and shows a toast. The activity only finishes
        // after the two-second delay.
        IabHelper.setPurchaseSucceedsForTest(true);
        shadowOf(main).clickMenuItem(445);
        assertFalse(getAdsKeySharedPreferences(ctx));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment Success"));
        assertFalse(main.isFinishing());
        wait2s();
        assertTrue(main.isFinishing());

        // A fresh start after paying shows the premium label and has no ad view and no item 445;
        // the map screen has no ad view either.
        TrafficIncidents premium = start();
        assertEquals("1.0 Premium Version", ((TextView) premium.findViewById(R.id.infoText)).getText().toString());
        assertNull(premium.findViewById(R.id.adView));
        assertNull(shadowOf(premium).getOptionsMenu().findItem(445));
        assertNull(Robolectric.setupActivity(IncidentsMap.class).findViewById(R.id.adView_map));
    }

    /** Ads-free with the shake setting on: a shake of the accelerometer shows the overlay and downloads again. */
    @Test
    public void shakeRefreshes() throws Exception {
        // Shake-to-refresh needs both ads off and the shake preference on.
        setAdsKeySharedPreferences(false, ctx);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.pref_shake_refresh_key), true).commit();
        // Registers an accelerometer with the shadow sensor manager so the activity has one to
        // listen on; the first listener must be a ShakeDetector.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(acc);
        TrafficIncidents main = start();
        ListView list = main.findViewById(android.R.id.list);
        TestSupport.idleUntil(() -> list.getCount() > 1);
        assertTrue(shadowOf(sm).getListeners().get(0) instanceof ShakeDetector);

        // A one-incident feed lets the test tell the refreshed list, with a count of 1, from the
        // earlier one.
        TestSupport.serveFeed("[{\"message\":\"Shaken\",\"type\":\"Accident\",\"latitude\":1.3,\"longitude\":103.9}]");
        // Twenty readings of 20 on each axis, 20,000,000 ns (20 ms) apart, cover 380 ms of sensor
        // time. That is enough for ShakeDetector to report a shake, as the overlay shows.
        for (int i = 0; i < 20; i++)
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {20, 20, 20})
                    .setTimestamp(i * 20000000L).build());
        View overlay = main.findViewById(R.id.shake_refreshing_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay goes once the download finishes and the list holds the single served
        // incident.
        TestSupport.idleUntil(() -> overlay.getVisibility() == View.GONE && list.getCount() == 1);
    }

    /** The main and map screens with ads load an ad request. */
    @Test
    public void adsLoad() {
        // Ads are on by default, so both the main and the map screen have an ad view that has sent
        // a request.
        assertNotNull(((AdView) start().findViewById(R.id.adView)).getLastRequest());
        assertNotNull(((AdView) Robolectric.setupActivity(IncidentsMap.class).findViewById(R.id.adView_map))
                .getLastRequest());
    }
}
