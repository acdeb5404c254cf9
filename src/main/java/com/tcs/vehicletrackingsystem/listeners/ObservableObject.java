package com.tcs.vehicletrackingsystem.listeners;

import android.util.Log;

import java.util.Observable;

/**
 * Process-wide Observable. GPSLocationReceiver reports location provider changes through it; the
 * trip screens observe it and re-check the location settings.
 */
public class ObservableObject extends Observable {

    private static final String TAG = "TVTS_ObservableObject";
    private static final ObservableObject instance = new ObservableObject();

    public static ObservableObject getInstance() {
        return instance;
    }

    /**
     * Observers receive the String as the update argument (UnplannedTrip casts it to String).
     */
    public void updateValue(String data) {
        Log.d(TAG, "updateValue: " + data);
        setChanged();
        notifyObservers(data);
    }
}
