/*
 * Holds the details of one trip as a mutable bean, with plain getters and setters that do no
 * checks. Most fields are strings. Lists hold the trip's employees, removed employees and
 * facilities, and there is also a byte-array driver image, a float distance, an int boundary and a
 * started flag. Getters return the stored references themselves, so a caller that changes a
 * returned list or array changes this object too. MyBroadCastReceiver reads the started flag from
 * a stored copy to choose how it handles a broadcast.
 */
package com.tcs.vehicletrackingsystem.models;

import java.util.ArrayList;
import java.util.Arrays;

public class TripListDetails {
    private String vehicleno;
    private String tripId;
    private String tripType;
    private String scheduledstarttime;
    private String vendorName;
    private String vehicleCapacity;
    private String startTripLocation;
    private String endTripLocation;
    private String tripStatus;
    private String escort;
    private String facilityName;
    private String acceptanceFlag;
    private String completedFlag;
    private String escortType;
    private String driverName;
    private String showmessage;
    /**
     * Holds null until setFacilityList is called; the setter keeps the caller's list instance
     * rather than a copy.
     */
    private ArrayList<String> facilityList;
    /**
     * An int field, so it reads 0 when never set rather than null.
     */
    private int geoBoundary;
    /**
     * The setter and getter share one array with the caller, and toString prints every byte, so a
     * large image gives a very long string.
     */
    private byte[] driverImage;
    private String driverLicenseNo;
    /**
     * Defaults to 0.0 when the setter is never called.
     */
    private float tripKm;
    private String escortEntered;
    private String certificate;
    private String imeinumber;
    private String vendorid;
    private String escortEmpId;
    private String tripCategory;
    private String tripDelayTime;


    public String getTripStarttime() {
        return tripStarttime;
    }

    public void setTripStarttime(String tripStarttime) {
        this.tripStarttime = tripStarttime;
    }

    /**
     * Declared after its accessors, which Java allows; it is still null until setTripStarttime
     * runs.
     */
    private String tripStarttime;

    public ArrayList<String> getRemovedEmp() {
        return removedEmp;
    }

    public void setRemovedEmp(ArrayList<String> removedEmp) {
        this.removedEmp = removedEmp;
    }

    /**
     * Stays null until set; toString then prints removedEmp=null.
     */
    private ArrayList<String> removedEmp;

    public int getGeoBoundary() {
        return geoBoundary;
    }

    public void setGeoBoundary(int geoBoundary) {
        this.geoBoundary = geoBoundary;
    }

    public String getEscortEmpId() {
        return escortEmpId;
    }



    public void setEscortEmpId(String escortEmpId) {
        this.escortEmpId = escortEmpId;
    }

    public String getTripCategory() {
        return tripCategory;
    }

    public void setTripCategory(String tripCategory) {
        this.tripCategory = tripCategory;
    }

    public byte[] getDriverImage() {
        return driverImage;
    }

    public void setDriverImage(byte[] driverImage) {
        this.driverImage = driverImage;
    }


    public String getTripDelayTime() {
        return tripDelayTime;
    }

    public void setTripDelayTime(String tripDelayTime) {
        this.tripDelayTime = tripDelayTime;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getImeinumber() {
        return imeinumber;
    }

    public void setImeinumber(String imeinumber) {
        this.imeinumber = imeinumber;
    }

    public ArrayList<EmployeeDetails> getTripEmployeeList() {
        return tripEmployeeList;
    }

    public void setTripEmployeeList(ArrayList<EmployeeDetails> tripEmployeeList) {
        this.tripEmployeeList = tripEmployeeList;
    }

    public String getEscort() {
        return escort;
    }

    public void setEscort(String escort) {
        this.escort = escort;
    }

    public float getTripKm() {
        return tripKm;
    }

    public String getEscortEntered() {
        return escortEntered;
    }

    public void setEscortEntered(String escortEntered) {
        this.escortEntered = escortEntered;
    }

    public void setTripKm(float tripKm) {
        this.tripKm = tripKm;
    }

    public String getDriverLicenseNo() {
        return driverLicenseNo;
    }

    public void setDriverLicenseNo(String driverLicenseNo) {
        this.driverLicenseNo = driverLicenseNo;
    }

    public String getVehicleno() {
        return vehicleno;
    }

    public void setVehicleno(String vehicleno) {
        this.vehicleno = vehicleno;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getScheduledstarttime() {
        return scheduledstarttime;
    }

    public void setScheduledstarttime(String scheduledstarttime) {
        this.scheduledstarttime = scheduledstarttime;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    /**
     * Each element's text in toString comes from EmployeeDetails' own toString.
     */
    private ArrayList<EmployeeDetails> tripEmployeeList;

    /**
     * A primitive, so a fresh object counts as not started (false) until setIsTripStarted(true) is
     * called.
     */
    private boolean isTripStarted;


    /**
     * MyBroadCastReceiver calls this getter by name, so renaming it breaks that receiver.
     */
    public boolean getIsTripStarted() {
        return isTripStarted;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this prefix.
     */
    public void setIsTripStarted(boolean tripStarted) {
        isTripStarted = tripStarted;
    }

    public String getVehicleCapacity() {
        return vehicleCapacity;
    }

    public void setVehicleCapacity(String vehicleCapacity) {
        this.vehicleCapacity = vehicleCapacity;
    }

    public ArrayList<String> getFacilityList() {
        return facilityList;
    }

    public void setFacilityList(ArrayList<String> facilityList) {
        this.facilityList = facilityList;
    }

    public String getStartTripLocation() {
        return startTripLocation;
    }

    public void setStartTripLocation(String startTripLocation) {
        this.startTripLocation = startTripLocation;
    }

    public String getEndTripLocation() {
        return endTripLocation;
    }

    public void setEndTripLocation(String endTripLocation) {
        this.endTripLocation = endTripLocation;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public String getFacilityName() {
        return facilityName;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public String getAcceptanceFlag() {
        return acceptanceFlag;
    }

    public void setAcceptanceFlag(String acceptanceFlag) {
        this.acceptanceFlag = acceptanceFlag;
    }

    public String getCompletedFlag() {
        return completedFlag;
    }

    public void setCompletedFlag(String completedFlag) {
        this.completedFlag = completedFlag;
    }


    public String getVendorid() {
        return vendorid;
    }

    public void setVendorid(String vendorid) {
        this.vendorid = vendorid;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getShowmessage() {
        return showmessage;
    }

    public void setShowmessage(String showmessage) {
        this.showmessage = showmessage;
    }



    public String getEscortType() {
        return escortType;
    }

    public void setEscortType(String escortType) {
        this.escortType = escortType;
    }

    public String getTripType() {
        return tripType;
    }

    public void setTripType(String tripType) {
        this.tripType = tripType;
    }


    /**
     * Wraps string fields in single quotes and prints null ones as 'null'. For tripId "T1", tripKm
     * 12.5 and driverImage {1,2}, it gives tripId='T1', tripKm=12.5 and driverImage=[1, 2]. Lists
     * use their own bracketed toString.
     */
    @Override
    public String toString() {
        return "TripListDetails{" +
                "vehicleno='" + vehicleno + '\'' +
                ", tripId='" + tripId + '\'' +
                ", tripType='" + tripType + '\'' +
                ", scheduledstarttime='" + scheduledstarttime + '\'' +
                ", vendorName='" + vendorName + '\'' +
                ", vehicleCapacity='" + vehicleCapacity + '\'' +
                ", startTripLocation='" + startTripLocation + '\'' +
                ", endTripLocation='" + endTripLocation + '\'' +
                ", tripStatus='" + tripStatus + '\'' +
                ", escort='" + escort + '\'' +
                ", facilityName='" + facilityName + '\'' +
                ", acceptanceFlag='" + acceptanceFlag + '\'' +
                ", completedFlag='" + completedFlag + '\'' +
                ", escortType='" + escortType + '\'' +
                ", driverName='" + driverName + '\'' +
                ", showmessage='" + showmessage + '\'' +
                ", facilityList=" + facilityList +
                ", geoBoundary=" + geoBoundary +
                ", driverImage=" + Arrays.toString(driverImage) +
                ", driverLicenseNo='" + driverLicenseNo + '\'' +
                ", tripKm=" + tripKm +
                ", escortEntered='" + escortEntered + '\'' +
                ", certificate='" + certificate + '\'' +
                ", imeinumber='" + imeinumber + '\'' +
                ", vendorid='" + vendorid + '\'' +
                ", escortEmpId='" + escortEmpId + '\'' +
                ", tripCategory='" + tripCategory + '\'' +
                ", tripEmployeeList=" + tripEmployeeList +
                ", removedEmp=" + removedEmp +
                ", isTripStarted=" + isTripStarted +
                ", tripStarttime='" + tripStarttime + '\'' +
                '}';
    }
}
