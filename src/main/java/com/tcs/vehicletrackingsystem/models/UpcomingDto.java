/*
 * Mutable holder for one trip, every field a String with its own getter and setter, with no
 * parsing or checks; a field never set reads as null.
 */
package com.tcs.vehicletrackingsystem.models;

/**
 * One upcoming trip, filled by UpcomingTrips from the upcomingTripsLogin reply.
 */
public class UpcomingDto {
    /**
     * date and time are held as separate Strings, in whatever form UpcomingTrips sets them.
     */
    private String date;
    private String time;
    private String startPoint;
    private String endPoint;
    private String tripId;
    private String tripType;
    private String vehicleNo;
    private String ept;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns null as it is, unlike RideHistoryDto, which turns a missing place into the text
     * "null".
     */
    public String getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(String startPoint) {
        this.startPoint = startPoint;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getTripType() {
        return tripType;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }

    public String getVehicleNo() {
        return vehicleNo;
    }

    public void setVehicleNo(String vehicleNo) {
        this.vehicleNo = vehicleNo;
    }

    public String getEpt() {
        return ept;
    }

    public void setEpt(String ept) {
        this.ept = ept;
    }
}
