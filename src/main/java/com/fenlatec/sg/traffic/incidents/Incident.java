/*
 * Holds one traffic incident as plain mutable fields with getters and setters, named to match the
 * JSON keys message, type, latitude and longitude, plus a distance to the user that the radius
 * filter sets.
 */
package com.fenlatec.sg.traffic.incidents;

/**
 * One traffic incident. Gson fills it from the feed's JSON by field name.
 */
public class Incident {
    private String message;
    private String type;
    private double latitude;
    private double longitude;
    /**
     * Metres from the filter point, matched in the tests against Location.distanceBetween results;
     * it keeps Java's default of 0 until a setter or the parser fills it.
     */
    private float distanceFromUserLocation;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getDistanceFromUserLocation() {
        return distanceFromUserLocation;
    }

    public void setDistanceFromUserLocation(float distanceFromUserLocation) {
        this.distanceFromUserLocation = distanceFromUserLocation;
    }
}
