package com.tcs.vehicletrackingsystem.models;

/**
 * One past trip, read with Gson from the driverTripsLogin reply, whose keys are these field
 * names. flag is the trip status: "TE" completed, "RE" rejected, "CD" cancelled.
 */
public class RideHistoryDto {
    private String tripId;
    private String tripType;
    private String date;
    private String time;
    private String startPoint;
    private String endPoint;
    private float distance;
    private String vendorName;
    private String flag;

    public String getTripId() {
        return tripId;
    }

    public String getTripType() {
        return tripType;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    /**
     * RideHistorAdapter takes the text "null" for a missing place or vendor, so a missing value
     * is returned as that text.
     */
    public String getStartPoint() {
        return startPoint == null ? "null" : startPoint;
    }

    public String getEndPoint() {
        return endPoint == null ? "null" : endPoint;
    }

    public float getDistance() {
        return distance;
    }

    public String getVendorName() {
        return vendorName == null ? "null" : vendorName;
    }

    public String getFlag() {
        return flag;
    }
}
