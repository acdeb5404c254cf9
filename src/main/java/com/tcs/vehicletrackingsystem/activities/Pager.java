package com.tcs.vehicletrackingsystem.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.tcs.vehicletrackingsystem.fragments.TripList;
import com.tcs.vehicletrackingsystem.fragments.VehicleVerification;

/**
 * Builds the tab fragments on demand. The state adapter may destroy off-screen fragments and
 * rebuild them through getItem, keeping only their saved state.
 */
public class Pager extends FragmentStatePagerAdapter {
    //integer to count number of tabs
    private int tabCount;
    private Bundle fragmentBundelData;
    private String scannedVehicle,scannedDriver;
    private String TAG="Pager";

    //Constructor to the class
    public Pager(FragmentManager fm, int tabCount) {
        super(fm);
        //Initializing tab count
        this.tabCount= tabCount;
    }

    /**
     * Position 0 is vehicle verification and position 1 is the trip list. Any other position
     * returns null, so tabCount must not exceed 2.
     */
    @Override
    public Fragment getItem(int position) {

        //Use switch case to set tabs for current passed position
            //Returning the current tabs


            Log.d(TAG, "inside getItem Pager: " + position);
            switch (position) {


                case 0:
                    VehicleVerification VV = new VehicleVerification();
                    return VV;
                case 1:
                    TripList tripList = new TripList();
                    return tripList;

                default:
                    return null;
            }

    }

    @Override
    public int getCount() {
        // This is the count passed to the constructor, returned unchecked.
        return tabCount;
    }
}
