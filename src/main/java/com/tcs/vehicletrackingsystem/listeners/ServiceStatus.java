/*
 * Callback contract that reports trip end to implementers as a single boolean.
 */
package com.tcs.vehicletrackingsystem.listeners;

public interface ServiceStatus {
    void tripEnd(boolean info);
}
