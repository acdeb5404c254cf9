/*
 * Callback contract for a verification step and for passing on a vehicle value.
 */
package com.tcs.vehicletrackingsystem.listeners;

public interface FragmentListener {
    void verification();

    void getVehicle(String value);
}
