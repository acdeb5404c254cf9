package com.tcs.vehicletrackingsystem.models;

/**
 * A stored position, kept by sharedPreferences.saveLocationStagnant as Gson JSON. Renaming a
 * field makes values saved earlier unreadable for that field.
 */
public class GPS {
    private double latitude;
    private double longitude;
    private long time;
}
