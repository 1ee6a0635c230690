/*
 * Binds incident rows from a cursor to list item views, keeping each row's view lookups in a
 * ViewHolder stored in the view's tag. For each row, bind reads the message, type, latitude and
 * longitude from the cursor's current position. It sets the text at a size taken from a preference
 * and picks an icon and row background by type. It keeps the row's message, type and coordinates
 * in public fields, so code holding a row view can read the incident behind it.
 */
package com.fenlatec.sg.traffic.incidents;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

/**
 * Root class for the ViewHolder Pattern for rows in List View
 */

public class TrafficListAdapter extends ResourceCursorAdapter {

    public TrafficListAdapter(Context context, int layout, Cursor c) {
        // The false argument turns off auto-requery for the given cursor.
        super(context, layout, c, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder;

        // The holder is made on a view's first bind and reused on later binds, so findViewById
        // runs once per view.
        if(view.getTag() == null) {
            viewHolder = new TrafficListAdapter.ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The adapter has already moved the cursor to this row.
        viewHolder.bind(context, cursor);
    }

    static public class ViewHolder {
        private TextView msgTextView;
        private ImageView incidentImageView;
        private LinearLayout incidentLinearLayout;
        /**
         * Overwritten on every bind, so they always describe the row the view currently shows.
         */
        public String msg;
        public String type;
        public LatLng coordinates;

        public ViewHolder(View v) {
            msgTextView = (TextView) v.findViewById(R.id.incident_text);
            incidentImageView = (ImageView) v.findViewById(R.id.incident_icon);
            incidentLinearLayout = (LinearLayout) v.findViewById(R.id.incident_layout);
        }

        public void bind(Context context, Cursor cursor) {
            msg = cursor.getString(cursor.getColumnIndex("_message"));
            msgTextView.setText(msg);
            // The size is given in pixels because getDimension returns pixels. It is read from
            // preferences on each bind, so a changed setting shows on the next bind.
            msgTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeFromPreference(context));
            type = cursor.getString(cursor.getColumnIndex("_type"));
            bindIncidentImage(context, type, incidentImageView, incidentLinearLayout);
            // Coordinates are stored as REAL; getString would round them to 6 significant digits.
            double aLat = cursor.getDouble(cursor.getColumnIndex("_latitude"));
            double aLong = cursor.getDouble(cursor.getColumnIndex("_longitude"));
            // Built from both full-precision doubles read above.
            coordinates = new LatLng(aLat, aLong);
        }

        private void bindIncidentImage(Context context, String type, ImageView trafficImageView, LinearLayout trafficLayout) {
            int drawableID;
            int bkgroundColor;

            // Matches ignore case, so "ROAD WORK" picks the road-work icon; any unmatched type
            // falls to the generic icon and default row color.
            if (type.equalsIgnoreCase("Road Work")) {
                drawableID = R.drawable.road_work;
                bkgroundColor = R.color.row_background_roadwork;
            } else if (type.equalsIgnoreCase("Vehicle Breakdown")) {
                drawableID = R.drawable.road_vehicle;
                bkgroundColor = R.color.row_background_breakdown;
            } else if (type.equalsIgnoreCase("Obstacle")) {
                drawableID = R.drawable.road_obstacle;
                bkgroundColor = R.color.row_background_obstacle;
            } else if (type.equalsIgnoreCase("Accident")) {
                drawableID = R.drawable.road_accident;
                bkgroundColor = R.color.row_background_accident;
            } else {
                drawableID = R.drawable.road_incident;
                bkgroundColor = R.color.row_background;
            }

            trafficImageView.setImageDrawable(context.getResources().getDrawable(drawableID));
            // The color resource becomes the row's background.
            trafficLayout.setBackgroundResource(bkgroundColor);
        }

        /*
        map the font size preference index to a text size in pixels
         */
        private float textSizeFromPreference(Context ctx) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            // The preference is stored as a string index, and "0" is the default, so an unset
            // preference gives the smaller size.
            String result = preferences.getString(ctx.getString(R.string.pref_list_font_size_key), "0");
            Integer optionIndex = Integer.valueOf(result);
            // Starts at the normal size, which is kept for any index outside 0 to 3. For example,
            // "2" gives largerFontSize and "7" gives normalFontSize.
            float textSize = ctx.getResources().getDimension(R.dimen.normalFontSize);

            switch (optionIndex) {
                case 0:
                    textSize = ctx.getResources().getDimension(R.dimen.smallerFontSize);
                    break;
                case 1:
                    textSize = ctx.getResources().getDimension(R.dimen.normalFontSize);
                    break;
                case 2:
                    textSize = ctx.getResources().getDimension(R.dimen.largerFontSize);
                    break;
                case 3:
                    textSize = ctx.getResources().getDimension(R.dimen.largestFontSize);
                    break;
            }
            return textSize;
        }
    }
}
