/*
 * Backs the navigation drawer list: the first rows are the fixed navigation items and the rows
 * after them are the location filters kept in shared preferences, sorted alphabetically. getCount
 * reloads the filter list each time, and getItem and getView index into that copy. A position
 * below the number of navigation items maps to a navigation item, and any other position maps to
 * the filter at position minus that number. A preference listener refreshes the list when the
 * filter set changes, and clicks on a filter's text or remove button are forwarded to the hosting
 * activity.
 */
package com.fenlatec.sg.traffic.incidents;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DrawerAdapter extends ArrayAdapter<String>
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    private final String TAG = DrawerAdapter.class.getSimpleName();
    private final String[] mNavItems;
    private final Activity mContext;
    private final SharedPreferences mFiltersPref;

    /**
     * Sorted snapshot of the filter set, replaced on every getCount call; getItem and getView read
     * it, so they depend on getCount having run first.
     */
    private List<String> mFilters;

    /**
     * Viewholder pattern
     */
    private static class ViewHolder {
        public LinearLayout navLinearLayout;
        public LinearLayout filterLinearLayout;
        public TextView navTextView;
        public Button filterTextButton;
        public ImageButton filterRemoveButton;
    }


    /**
     * Implemented by the hosting activity to handle clicks on the filter buttons
     */
    public interface FilterButtonsClickedInterface {
        public void clickedFilterText(String buttonTag);
        public void clickedRemoveFilter(String buttonTag);
    }

    /**
     * Adapter class
     *
     * @param context the hosting activity
     * @param navItems the navigation items shown before the filters
     */
    public DrawerAdapter(Activity context, final String[] navItems) {
        super(context, R.layout.layout_drawer_row, navItems);

        mNavItems = navItems;
        mContext = context;


        // The returned preferences are kept in a field so that onSharedPreferenceChanged can
        // compare the changed instance against them.
        mFiltersPref = TrafficIncidentsApplication.addDefaultLocationFiltersIfRequired(mContext);
        mFiltersPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    // Overridden to fetch either a nav item or a filter depending on position
    public String getItem(final int position) {

        String item;

        if (isNavItemPosition(position)) {
            item = mNavItems[position];
        } else {
            // Example: with three navigation items and filters [a, b], position 4 gives
            // mFilters.get(1), which is b.
            item = mFilters.get(position - mNavItems.length);
        }

        return item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = convertView; // for fast rendering
        if (rowView == null) {
            // inflate row view
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.layout_drawer_row, parent, false);


            ViewHolder holder = new ViewHolder();
            holder.navLinearLayout = (LinearLayout) rowView.findViewById(R.id.nav_item_layout);
            holder.filterLinearLayout = (LinearLayout) rowView.findViewById(R.id.filter_item_layout);

            holder.navTextView = (TextView) rowView.findViewById(R.id.nav_text);
            holder.filterTextButton = (Button) rowView.findViewById(R.id.filter_text);
            holder.filterRemoveButton = (ImageButton) rowView.findViewById(R.id.filter_remove_btn);

            // Click listeners are set only once, when the row is inflated, because this adapter
            // handles every click and reads what to act on from the clicked view.
            holder.filterRemoveButton.setOnClickListener(this);
            holder.filterTextButton.setOnClickListener(this);

            rowView.setTag(holder);

        }

        ViewHolder holder = (ViewHolder) rowView.getTag();

        if (isNavItemPosition(position)) {
            holder.navLinearLayout.setVisibility(View.VISIBLE);
            holder.filterLinearLayout.setVisibility(View.GONE);

            holder.navTextView.setText(mNavItems[position]);

        } else {
            holder.navLinearLayout.setVisibility(View.GONE);
            holder.filterLinearLayout.setVisibility(View.VISIBLE);

            String textToSet = mFilters.get(position - mNavItems.length);
            holder.filterTextButton.setText(textToSet);
            // The remove button carries its filter text as its tag, set on every bind so that a
            // recycled row removes the filter it now shows.
            holder.filterRemoveButton.setTag(textToSet);

        }

        return rowView;
    }


    @Override
    public int getCount() {
        // Example: three navigation items and two filters give five rows.
        mFilters = getListFromPref();
        return mFilters.size() + mNavItems.length;
    }

    public boolean isNavItemPosition(final int position) {
        return ( position < mNavItems.length );
    }

    /**
     *
     * @return A list of all the filters in the preference
     */
    private List<String> getListFromPref() {
        Set<String> resultSet = TrafficIncidentsApplication.getLocationFiltersSet(mContext);
        List<String> result = new ArrayList<>(resultSet);
        // A set has no order, so sorting keeps the filter rows in a stable alphabetical order
        // between reloads.
        Collections.sort(result);
        return result;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences == mFiltersPref && TrafficIncidentsApplication.FITLERSETKEY.equals(key)) {
            // notifyDataSetChanged is posted to the UI thread, and the getCount call that follows
            // reloads the filters.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DrawerAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        FilterButtonsClickedInterface anInterface;
        try {
            // When the host activity does not implement FilterButtonsClickedInterface, the click
            // is logged and ignored.
            anInterface = (FilterButtonsClickedInterface) mContext;
        } catch (ClassCastException e) {
            e.printStackTrace();
            Log.e(TAG, "Activity does not implement FilterButtonsClickedInterface");
            return;
        }

        if (v.getId() == R.id.filter_text) {
            // The text button passes its displayed text, and the remove button passes the tag set
            // in getView.
            String text = ((Button)v).getText().toString();
            anInterface.clickedFilterText(text);
        } else if (v.getId() == R.id.filter_remove_btn) {
            String textfromTag = (String) v.getTag();

            anInterface.clickedRemoveFilter(textfromTag);
        }
    }
}
