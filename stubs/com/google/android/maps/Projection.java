// Stand-in for the Google Maps v1 add-on's Projection: Mercator pixels around the map's centre and zoom.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private static final double EQUATOR_METERS = 40075016.686;
    private final MapView map;

    Projection(MapView map) {
        this.map = map;
    }

    private double worldPixels() {
        return 256 * Math.pow(2, map.zoom);
    }

    private static double mercatorY(double latitudeE6) {
        double lat = Math.toRadians(latitudeE6 / 1E6);
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    /**
     * A null out throws here, unlike the Maps add-on, which allocates a new Point.
     */
    public Point toPixels(GeoPoint in, Point out) {
        double world = worldPixels();
        GeoPoint c = map.center;
        out.x = (int) Math.round((in.getLongitudeE6() - c.getLongitudeE6()) / 1E6 / 360 * world + map.getWidth() / 2.0);
        out.y = (int) Math.round((mercatorY(c.getLatitudeE6()) - mercatorY(in.getLatitudeE6())) / (2 * Math.PI) * world + map.getHeight() / 2.0);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double world = worldPixels();
        GeoPoint c = map.center;
        double lon = c.getLongitudeE6() / 1E6 + (x - map.getWidth() / 2.0) / world * 360;
        double my = mercatorY(c.getLatitudeE6()) - (y - map.getHeight() / 2.0) / world * 2 * Math.PI;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(my)) - Math.PI / 2);
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }

    public float metersToEquatorPixels(float meters) {
        return (float) (meters / (EQUATOR_METERS / worldPixels()));
    }
}
