/*
 * Host contract that VehicleVerification requires; scannedVehicle receives each vehicle number
 * that fragment accepts.
 */
package com.tcs.vehicletrackingsystem.listeners;

public interface TabListener {
    void startDbSync(boolean start, String name);

    void isLocationEnable(boolean isLocationEnable);

    void scannedVehicle(String vehicle);
}
