/*
 * Follows the launcher path: it starts LoadScreenActivity, builds the main screen from the intent
 * the load screen starts, and waits until the update text no longer ends in NEVER and the list has
 * rows. It then prints the update text and each row as type: message.
 */
package com.fenlatec.sg.traffic.incidents;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher does and prints what the main screen shows (the README's start command). */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        LoadScreenActivity load = Robolectric.setupActivity(LoadScreenActivity.class);
        // Building the main screen from the load screen's started intent keeps any extras that
        // intent carries.
        Intent next = shadowOf(load).getNextStartedActivity();
        TrafficIncidents main = Robolectric.buildActivity(TrafficIncidents.class, next).setup().get();
        TextView updateInfo = main.findViewById(R.id.updateInfoText);
        ListView list = main.findViewById(android.R.id.list);
        TestSupport.idleUntil(() -> !updateInfo.getText().toString().endsWith("NEVER")
                && list.getAdapter() != null && list.getAdapter().getCount() > 0);
        System.out.println(updateInfo.getText());
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            TrafficListAdapter.ViewHolder row = (TrafficListAdapter.ViewHolder) rows.getView(i, null, list).getTag();
            System.out.println(row.type + ": " + row.msg);
        }
    }
}
