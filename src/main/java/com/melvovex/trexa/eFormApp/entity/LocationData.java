package com.melvovex.trexa.eFormApp.entity;

import android.location.Location;

/**
 * The position where a document or field was filled in, stored as JSON through Gson.
 */
public class LocationData {
    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;

    public LocationData(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.time = location.getTime();
    }
}
