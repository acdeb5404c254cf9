/*
 * Holds one employee's trip data as plain mutable fields behind getters and setters: identity,
 * contact and PIN details, addresses and landmarks, employee and facility coordinates, geofence
 * settings, delay values and flags such as no-show, verified and alighted. No setter validates or
 * converts its input, and no accessor computes anything. Instances sort by seqNo through
 * compareTo, and toString prints every field on one line.
 */
package com.tcs.vehicletrackingsystem.models;

import androidx.annotation.NonNull;

/**
 * Natural ordering uses seqNo alone, so two employees with the same seqNo compare as equal even
 * when every other field differs.
 */
public class EmployeeDetails implements Comparable<EmployeeDetails> {
    /**
     * Time and delay values are kept as raw strings; nothing in this class parses them or checks
     * their format.
     */
    private String EpT, delayTime, delayIdentifier, geoFenceTime;
    /**
     * seqNoBckUp is a separate slot from seqNo, and only seqNo drives the ordering in compareTo.
     */
    private int geoFenceDist, seqNoBckUp;
    /**
     * Primitive doubles default to 0.0 until set, so an unset geofence point reads the same as one
     * at latitude 0, longitude 0.
     */
    private double geoFenceLat, geoFenceLong;
    private String tripId;
    private String associateType, TripType;
    /**
     * Boxed Integer, so getCounter returns null until a value is set.
     */
    private Integer counter;
    private String vehicleNumber;
    private String empName, empGender, cardNo, mobileNumber, empPin;
    private String verifyThrough;
    /**
     * These Boolean flags start as false, so their getters return false rather than null before
     * any set, but a setter can still store null in them.
     */
    private Boolean isUnauthorised = false;
    private Boolean no_show = false;
    /**
     * Primitive flag that defaults to false and is read through isGeoCrossed rather than a get
     * accessor.
     */
    private boolean geoCrossed;

    /**
     * The accessors for pincardno come before its field declaration, which Java allows because
     * fields can be declared anywhere in the class body.
     */
    public String getPincardno() {
        return pincardno;
    }

    public void setPincardno(String pincardno) {
        this.pincardno = pincardno;
    }

    private String pincardno;

    /**
     * Primitive boolean that defaults to false, so getIs_verified can never return null, unlike
     * the boxed flags around it.
     */
    private boolean is_verified;

    private String address1, address2, address3;
    private Boolean isAlight = false;
    private String hotspot;

    public String getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(String delayTime) {
        this.delayTime = delayTime;
    }

    public String getGeoFenceTime() {
        return geoFenceTime;
    }

    public void setGeoFenceTime(String geoFenceTime) {
        this.geoFenceTime = geoFenceTime;
    }

    public String getDelayIdentifier() {
        return delayIdentifier;
    }

    public void setDelayIdentifier(String delayIdentifier) {
        this.delayIdentifier = delayIdentifier;
    }

    /**
     * The accessors use the name Ept while the field is EpT, and toString labels this value ept.
     */
    public String getEpt() {
        return EpT;
    }

    public void setEpt(String ept) {
        this.EpT = ept;
    }

    /**
     * Certificate and IMEI values are stored as given, with no format checking.
     */
    private String certificate, imeinumber;

    public int getSeqNoBckUp() {
        return seqNoBckUp;
    }

    public void setSeqNoBckUp(int seqNoBckUp) {
        this.seqNoBckUp = seqNoBckUp;
    }

    /**
     * Sort key for compareTo; it is 0 for every instance where it was never set, so such instances
     * compare as equal.
     */
    private int seqNo;
    /**
     * Employee and facility coordinates are stored as strings, unlike the double geofence
     * coordinates.
     */
    private String empgeox, empgeoy, facgeox, facgeoy;
    private String startArea, endArea, startLandmark, endLandmark, escortflag, flag;
    /**
     * Boxed Double, so getRecknor returns null until a value is set.
     */
    private Double recknor;

    public int getGeoFenceDist() {
        return geoFenceDist;
    }

    public void setGeoFenceDist(int geoFenceDist) {
        this.geoFenceDist = geoFenceDist;
    }

    public double getGeoFenceLat() {
        return geoFenceLat;
    }

    public void setGeoFenceLat(double geoFenceLat) {
        this.geoFenceLat = geoFenceLat;
    }

    public double getGeoFenceLong() {
        return geoFenceLong;
    }

    public void setGeoFenceLong(double geoFenceLong) {
        this.geoFenceLong = geoFenceLong;
    }


    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getAssociateType() {
        return associateType;
    }

    public void setAssociateType(String associateType) {
        this.associateType = associateType;
    }

    public String getTripType() {
        return TripType;
    }

    /**
     * The field is TripType with a capital T, so the parameter tripType does not shadow it and the
     * assignment needs no this.
     */
    public void setTripType(String tripType) {
        TripType = tripType;
    }

    public Integer getCounter() {
        return counter;
    }

    public void setCounter(Integer counter) {
        this.counter = counter;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    /**
     * Returns the boxed value, which is null after setNo_show(null).
     */
    public Boolean getNo_show() {
        return no_show;
    }

    public boolean isGeoCrossed() {
        return geoCrossed;
    }

    public void setGeoCrossed(boolean geoCrossed) {
        this.geoCrossed = geoCrossed;
    }

    public void setNo_show(Boolean no_show) {
        this.no_show = no_show;
    }

    public String getHotspot() {
        return hotspot;
    }

    public void setHotspot(String hotspot) {
        this.hotspot = hotspot;
    }

    public boolean getIs_verified() {
        return is_verified;
    }

    public void setIs_verified(boolean is_verified) {
        this.is_verified = is_verified;
    }

    /**
     * Returns the boxed flag, which starts as false but can be null after setIsAlight(null).
     */
    public Boolean getIsAlight() {
        return isAlight;
    }

    public void setIsAlight(Boolean isAlight) {
        this.isAlight = isAlight;
    }

    public String getEmpName() {
        return empName;
    }

    public void setEmpName(String empName) {
        this.empName = empName;
    }

    public String getEmpGender() {
        return empGender;
    }

    public void setEmpGender(String empGender) {
        this.empGender = empGender;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getEmpPin() {
        return empPin;
    }

    public void setEmpPin(String empPin) {
        this.empPin = empPin;
    }

    public String getVerifyThrough() {
        return verifyThrough;
    }

    public void setVerifyThrough(String verifyThrough) {
        this.verifyThrough = verifyThrough;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public String getEmpgeox() {
        return empgeox;
    }

    public void setEmpgeox(String empgeox) {
        this.empgeox = empgeox;
    }

    public String getEmpgeoy() {
        return empgeoy;
    }

    public void setEmpgeoy(String empgeoy) {
        this.empgeoy = empgeoy;
    }

    public String getFacgeox() {
        return facgeox;
    }

    public void setFacgeox(String facgeox) {
        this.facgeox = facgeox;
    }

    public String getFacgeoy() {
        return facgeoy;
    }

    public void setFacgeoy(String facgeoy) {
        this.facgeoy = facgeoy;
    }

    public String getStartArea() {
        return startArea;
    }

    public void setStartArea(String startArea) {
        this.startArea = startArea;
    }

    public String getEndArea() {
        return endArea;
    }

    public void setEndArea(String endArea) {
        this.endArea = endArea;
    }

    public String getStartLandmark() {
        return startLandmark;
    }

    public void setStartLandmark(String startLandmark) {
        this.startLandmark = startLandmark;
    }

    public String getEndLandmark() {
        return endLandmark;
    }

    public void setEndLandmark(String endLandmark) {
        this.endLandmark = endLandmark;
    }

    public String getEscortflag() {
        return escortflag;
    }

    public void setEscortflag(String escortflag) {
        this.escortflag = escortflag;
    }

    public Double getRecknor() {
        return recknor;
    }

    public void setRecknor(Double recknor) {
        this.recknor = recknor;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Returns the boxed flag, which starts as false but can be null after setIsUnauthorised(null).
     */
    public Boolean getIsUnauthorised() {
        return isUnauthorised;
    }

    public void setIsUnauthorised(Boolean isUnauthorised) {
        this.isUnauthorised = isUnauthorised;
    }

    public String getEmpCode() {
        return empCode;
    }

    public void setEmpCode(String empCode) {
        this.empCode = empCode;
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

    /**
     * Declared after its accessors, like pincardno; it is still printed by toString right after
     * empName.
     */
    private String empCode;

    @Override
    public int compareTo(@NonNull EmployeeDetails employeeDetails) {
        // Subtracting seqNo values gives ascending order: seqNo 3 compared with 5 returns -2, so
        // the employee with 3 sorts first, and equal values return 0.
        return this.seqNo - employeeDetails.seqNo;
    }

    @Override
    public String toString() {
        // Prints every field as name=value inside EmployeeDetails{...}; string fields are wrapped
        // in single quotes and numbers and booleans are not. A null string prints as the word null
        // inside the quotes, for example empName='null'.
        return "EmployeeDetails{" +
                "empName='" + empName + '\'' +
                ", empCode='" + empCode + '\'' +
                ", empGender='" + empGender + '\'' +
                ", cardNo='" + cardNo + '\'' +
                ", mobileNumber='" + mobileNumber + '\'' +
                ", empPin='" + empPin + '\'' +
                ", verifyThrough='" + verifyThrough + '\'' +
                ", address1='" + address1 + '\'' +
                ", address2='" + address2 + '\'' +
                ", address3='" + address3 + '\'' +
                ", seqNo=" + seqNo +
                ", seqNoBckUp=" + seqNoBckUp +
                ", empgeox='" + empgeox + '\'' +
                ", empgeoy='" + empgeoy + '\'' +
                ", facgeox='" + facgeox + '\'' +
                ", facgeoy='" + facgeoy + '\'' +
                ", startArea='" + startArea + '\'' +
                ", endArea='" + endArea + '\'' +
                ", startLandmark='" + startLandmark + '\'' +
                ", endLandmark='" + endLandmark + '\'' +
                ", escortflag='" + escortflag + '\'' +
                ", recknor=" + recknor +
                ", flag='" + flag + '\'' +
                ", pincardno='" + pincardno + '\'' +
                ", isUnauthorised=" + isUnauthorised +
                ", no_show=" + no_show +
                ", is_verified=" + is_verified +
                ", isAlight=" + isAlight +
                ", hotspot='" + hotspot + '\'' +
                ", certificate='" + certificate + '\'' +
                ", imeinumber='" + imeinumber + '\'' +
                ", vehicleNumber='" + vehicleNumber + '\'' +
                ", tripId='" + tripId + '\'' +
                ", associateType='" + associateType + '\'' +
                ", TripType='" + TripType + '\'' +
                ", counter=" + counter +
                ", geoCrossed=" + geoCrossed +
                ", geoFenceDist=" + geoFenceDist +
                ", geoFenceLat=" + geoFenceLat +
                ", geoFenceLong=" + geoFenceLong +
                ", geoFenceTime='" + geoFenceTime + '\'' +
                ", ept='" + EpT + '\'' +
                ", delayTime='" + delayTime + '\'' +
                ", delayIdentifier='" + delayIdentifier + '\'' +
                '}';
    }
}
