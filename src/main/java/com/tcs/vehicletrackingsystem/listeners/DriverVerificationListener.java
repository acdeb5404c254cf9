/*
 * Callback contract with a single method, onKeyDelete, for key-delete events.
 */
package com.tcs.vehicletrackingsystem.listeners;

public interface DriverVerificationListener {
    void onKeyDelete();
}
