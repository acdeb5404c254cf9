/*
 * Bundles device, location and trip data (employee ID, coordinates, token, device identifiers,
 * times, trip details, battery and memory figures, an incorrect-entry count and a location ID)
 * into one Serializable object with plain getters and setters. Nothing is validated or converted,
 * and coordinates and times stay strings.
 */
package com.tcs.vehicletrackingsystem.models;

import java.io.Serializable;

public class InfoDto implements Serializable {
    /**
     * Declaring the ID explicitly stops Java serialization from computing one from the class
     * shape; a stream is rejected when the writer's and reader's values differ.
     */
    private static final long serialVersionUID = -1154575605489022370L;
    private String EmpId;
    /**
     * Coordinates are kept as strings, so any parsing or formatting happens in the calling code.
     */
    private String Latitude;
    private String Longitude;
    private String Token, deviceIMEI, currentTime, deviceid, associateType, tripId, Flag;
    /**
     * Boxed, so getIncorrectCount and getLocationId return null until set, whereas batteryLife and
     * memoryUtilization default to 0.
     */
    private Integer incorrectCount;
    private int batteryLife, memoryUtilization;
    private String systemTime;
    private Integer locationId;

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public Integer getIncorrectCount() {
        return incorrectCount;
    }

    public void setIncorrectCount(Integer incorrectCount) {
        this.incorrectCount = incorrectCount;
    }

    public String getAssociateType() {
        return associateType;
    }

    public void setAssociateType(String associateType) {
        this.associateType = associateType;
    }

    public String getFlag() {
        return Flag;
    }

    public void setFlag(String flag) {
        // Capitalized fields such as Flag, Latitude and Token differ in case from the setter
        // parameters, so they are assigned without this.
        Flag = flag;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public void setLocationId(Integer locationId) {
        this.locationId = locationId;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getDeviceIMEI() {
        return deviceIMEI;
    }

    public void setDeviceIMEI(String deviceIMEI) {
        this.deviceIMEI = deviceIMEI;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    public String getLatitude() {
        return Latitude;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public String getEmpId() {
        return EmpId;
    }

    public void setEmpId(String empId) {
        EmpId = empId;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public int getBatteryLife() {
        return batteryLife;
    }

    public void setBatteryLife(int batteryLife) {
        this.batteryLife = batteryLife;
    }

    public int getMemoryUtilization() {
        return memoryUtilization;
    }

    public void setMemoryUtilization(int memoryUtilization) {
        this.memoryUtilization = memoryUtilization;
    }

    public String getSystemTime() {
        return systemTime;
    }

    public void setSystemTime(String systemTime) {
        this.systemTime = systemTime;
    }
}
