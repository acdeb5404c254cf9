package com.tcs.vehicletrackingsystem.models;

/**
 * Driver details of an OTP reply. Otp_verification only creates it.
 */
public class Driverinfodto {
}
