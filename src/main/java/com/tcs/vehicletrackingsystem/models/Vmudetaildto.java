/*
 * Carries two strings about a device, its Android OS and its RAM, through plain getters and
 * setters.
 */
package com.tcs.vehicletrackingsystem.models;

public class Vmudetaildto {
    private String AndroidOS;
    private String ram;

    public String getAndroidOS() {
        return AndroidOS;
    }

    public void setAndroidOS(String androidOS) {
        AndroidOS = androidOS;
    }

    public String getRam() {
        return ram;
    }

    public void setRam(String ram) {
        this.ram = ram;
    }
}
