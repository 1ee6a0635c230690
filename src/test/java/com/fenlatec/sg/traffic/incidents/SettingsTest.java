/*
 * Robolectric tests of the what's-new dialog, the help dialog and the preference screen. They run
 * on the main activity from StartAndPurchaseTest.start and the shared application instance.
 * Dialogs are looked up as DialogFragments by tag after idling the main looper. Their buttons are
 * clicked and the looper idled again, so the handlers finish before the asserts. Market and
 * purchase failures are checked through log lines with StartAndPurchaseTest.logged. The stored ads
 * flag decides which controls appear, so tests set it before building the screen they inspect.
 */
package com.fenlatec.sg.traffic.incidents;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.fenlatec.sg.traffic.incidents.StartAndPurchaseTest.logged;
import static com.fenlatec.sg.traffic.incidents.StartAndPurchaseTest.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings, what's new and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Cast to the app's own Application subclass so the test can call shouldShowAppDialog.
     */
    private final TrafficIncidentsApplication app = (TrafficIncidentsApplication) RuntimeEnvironment.getApplication();

    /**
     * Idles first so a pending fragment transaction commits. It returns null when no fragment
     * carries the tag, and tests use that to prove a dialog was not shown.
     */
    private static AlertDialog dialog(TrafficIncidents main, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) main.getFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    /**
     * Shows a fresh instance under the same tag, so a dialog that was already dismissed can be
     * tested again.
     */
    private static AlertDialog reshow(TrafficIncidents main) {
        ShowWhatIsNewDialogFragment.newInstance().show(main.getFragmentManager(), ShowWhatIsNewDialogFragment.TAG);
        return dialog(main, ShowWhatIsNewDialogFragment.TAG);
    }

    /**
     * Idling after the click runs whatever the button's handler posted, such as a dismiss or a log
     * line.
     */
    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a packaged asset as UTF-8 text; try-with-resources closes the stream even when reading
     * fails.
     */
    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** First start shows what's new with its buttons; "don't show again" holds for this version only; the overlay goes on touch. */
    @Test
    public void whatIsNew() throws Exception {
        TrafficIncidents main = start();
        AlertDialog d = dialog(main, ShowWhatIsNewDialogFragment.TAG);
        assertEquals("What's new in version 1.0", shadowOf(d).getTitle().toString());
        assertEquals(asset("what_is_new.txt").trim(), ((TextView) d.findViewById(R.id.what_new_text)).getText().toString().trim());
        // The neutral button opens the store page for this app's own package name.
        click(d, BUTTON_NEUTRAL);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        // From here an unresolvable startActivity fails, so the next neutral click takes the
        // launch-failure path and logs it.
        shadowOf(app).checkActivities(true);
        click(reshow(main), BUTTON_NEUTRAL);
        assertTrue(logged(ShowWhatIsNewDialogFragment.TAG, "Couldn't launch Market"));
        // With no purchase set up to succeed, the positive button's purchase attempt logs an error
        // on the main activity's tag.
        click(reshow(main), BUTTON_POSITIVE);
        assertTrue(logged("TrafficIncidents", "Error purchasing"));

        // With ads off, the purchase button is hidden; ticking the checkbox and pressing negative
        // closes the dialog and stops it from showing again.
        TrafficIncidentsApplication.setAdsKeySharedPreferences(false, app);
        d = reshow(main);
        assertEquals(View.GONE, d.getButton(BUTTON_POSITIVE).getVisibility());
        ((CheckBox) d.findViewById(R.id.chk_do_show_new_dialog_again)).setChecked(true);
        click(d, BUTTON_NEGATIVE);

        // Closing the dialog reveals the instruction overlay; a single ACTION_DOWN at (5, 5) turns
        // it INVISIBLE rather than GONE.
        View overlay = main.findViewById(R.id.instruction_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        // A second start shows neither the dialog nor the overlay. shouldShowAppDialog(2) still
        // returns true, so the stored choice only covers the current version.
        main = start();
        assertNull(dialog(main, ShowWhatIsNewDialogFragment.TAG));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.instruction_overlay).getVisibility());
        assertTrue(app.shouldShowAppDialog(2));
    }

    /** Menu Help shows the quick-start page from assets in a web view; OK closes it. */
    @Test
    public void help() throws Exception {
        TrafficIncidents main = start();
        shadowOf(main).clickMenuItem(R.id.help);
        AlertDialog d = dialog(main, TutorialDialogFragment.TAG);
        String url = shadowOf((WebView) d.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/SG Traffic Incidents Quick Start.htm", url);
        assertTrue(asset(url.substring(22)).contains("<"));
        click(d, BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertNull(dialog(main, TutorialDialogFragment.TAG));
    }

    /** The accident check starts/stops the service, the font size sets the rows' text size, shake only when ads-free. */
    @Test
    public void settings() {
        GeneralPreference gp = Robolectric.setupActivity(GeneralPreference.class);
        Preference check = gp.findPreference(app.getString(R.string.pref_accident_check_key));
        // Calling the change listener directly with false stops PeriodicCheckService and with true
        // starts it; both calls return true so the new value is kept.
        assertTrue(check.getOnPreferenceChangeListener().onPreferenceChange(check, false));
        assertEquals(PeriodicCheckService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(check.getOnPreferenceChangeListener().onPreferenceChange(check, true));
        assertEquals(PeriodicCheckService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        String shakeKey = app.getString(R.string.pref_shake_refresh_key);
        // Ads are on by default, so the shake preference starts disabled.
        assertFalse(gp.findPreference(shakeKey).isEnabled());

        // The rows only exist after the main list has loaded the feed.
        ListView list = start().findViewById(android.R.id.list);
        TestSupport.idleUntil(() -> list.getCount() > 0);
        ListPreference font = (ListPreference) gp.findPreference(app.getString(R.string.pref_list_font_size_key));
        int[] dimens = {R.dimen.smallerFontSize, R.dimen.normalFontSize, R.dimen.largerFontSize, R.dimen.largestFontSize};
        Resources res = app.getResources();
        // Values "0" to "3" map in order to the four dimens. At i = 0 nothing is set, so the
        // default must give smallerFontSize. Each pass builds a new row view, so the size read
        // reflects the current preference.
        for (int i = 0; i < 4; i++) {
            if (i > 0) font.setValue(String.valueOf(i));
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(res.getDimension(dimens[i]), ((TextView) row.findViewById(R.id.incident_text)).getTextSize(), 0);
        }

        // The enabled state is decided when the screen is built, so a new GeneralPreference is
        // needed to see the shake option turn on.
        TrafficIncidentsApplication.setAdsKeySharedPreferences(false, app);
        assertTrue(Robolectric.setupActivity(GeneralPreference.class).findPreference(shakeKey).isEnabled());
    }
}
