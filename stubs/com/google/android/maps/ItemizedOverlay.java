// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: draws a list of items' markers and hit-tests taps on them.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        marker.setBounds(-w / 2, -marker.getIntrinsicHeight(), w - w / 2, 0);
        return marker;
    }

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public abstract int size();

    protected abstract Item createItem(int i);

    protected boolean onTap(int index) {
        return false;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }

    /**
     * The shadow flag is ignored and every marker is drawn, unlike the Maps add-on, which draws
     * marker shadows when the flag is true.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point at = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), at);
            canvas.save();
            canvas.translate(at.x, at.y);
            markerOf(item).draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(point, new Point());
        Point at = new Point();
        for (int i = 0; i < items.size(); i++) {
            projection.toPixels(items.get(i).getPoint(), at);
            Rect bounds = new Rect(markerOf(items.get(i)).getBounds());
            bounds.offset(at.x, at.y);
            if (bounds.contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
