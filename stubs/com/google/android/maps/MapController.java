// Stand-in for the Google Maps v1 add-on's MapController: moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    public void setCenter(GeoPoint point) {
        map.center = point;
        map.invalidate();
    }

    public int setZoom(int zoomLevel) {
        map.zoom = zoomLevel;
        map.invalidate();
        return zoomLevel;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }
}
