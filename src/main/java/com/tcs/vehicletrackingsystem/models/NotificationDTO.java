/*
 * Plain holder with no checks, a getter for every field and a setter for every field except
 * message: any String left unset reads as null, and notifCode reads as 0.
 */
package com.tcs.vehicletrackingsystem.models;

/**
 * Request data of one sendNotification call, copied key by key into the request JSON.
 * message has no setter and stays null, so the request carries no "message" key.
 */
public class NotificationDTO {
    private String vehicleNumber;
    private String driver;
    private String imeiNumber;
    private String certificate;
    private String tripId;
    private String employeeCode;
    private String source;
    /**
     * An int, so it always has a value, and it is 0 when setNotifCode was never called.
     */
    private int notifCode;
    private String message;

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    /**
     * imeiNumber and certificate are kept exactly as the caller sets them; nothing here reads the
     * device or stored values.
     */
    public String getImeiNumber() {
        return imeiNumber;
    }

    public void setImeiNumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getNotifCode() {
        return notifCode;
    }

    public void setNotifCode(int notifCode) {
        this.notifCode = notifCode;
    }

    public String getMessage() {
        return message;
    }
}
