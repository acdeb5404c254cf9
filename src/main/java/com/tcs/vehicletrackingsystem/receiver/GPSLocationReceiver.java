package com.tcs.vehicletrackingsystem.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.tcs.vehicletrackingsystem.listeners.ObservableObject;

/**
 * Registered at runtime by the trip screens for PROVIDERS_CHANGED. Each such broadcast is passed
 * on to ObservableObject with its action as the value.
 */
public class GPSLocationReceiver extends BroadcastReceiver {

    private static final String TAG = "TVTS_GPSLocationReceiver";

    public GPSLocationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: " + intent.getAction());
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
            ObservableObject.getInstance().updateValue(intent.getAction());
        }
    }
}
