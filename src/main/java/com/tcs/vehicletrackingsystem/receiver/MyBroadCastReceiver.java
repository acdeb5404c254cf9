/*
 * Reacts to a broadcast based on the trip saved in preferences. If the saved trip is started, it
 * saves isSessionexpire as true. If no trip is saved and the intent carries from_otp or the action
 * is boot completed, it clears the stored license number, mobile number and trip list, then opens
 * AlertDialogActivity. In every other case it only logs.
 */
package com.tcs.vehicletrackingsystem.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.tcs.vehicletrackingsystem.activities.AlertDialogActivity;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

public class MyBroadCastReceiver extends BroadcastReceiver {
   Boolean isSessionexpire;
    TripListDetails     tripListDetails;
                          sharedPreferences     sp=new sharedPreferences();
    boolean sessionexpiry=false;
    final String TAG = "MyBroadCastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: ");
        SharedPreferences preferences = context.getSharedPreferences("PREFERENCE", context.MODE_PRIVATE);
        // The value read here is only logged in this method and never used to choose a branch.
        isSessionexpire = preferences.getBoolean("isSessionexpire", false);
        Log.d(TAG, "isSessionexpire1: "+isSessionexpire);

         // When no trip is stored, the field keeps the value it held before, which is null on a
         // new receiver instance.
         if (sp.getTripList(context) != null) {
             tripListDetails = sp.getTripList(context);

        }
        if(tripListDetails!=null)
        {
            if (tripListDetails.getIsTripStarted()) {
              Log.d(TAG, "onReceive: trip is in started mode");
                Log.d(TAG, "isSessionexpire1: "+isSessionexpire);
                sessionexpiry=true;
                 preferences = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
                // commit writes synchronously, so the flag is saved before onReceive returns.
                preferences.edit().putBoolean("isSessionexpire", true).commit();
            } else {
                Log.d(TAG, "onReceive: Session Expired");
            }
        }
         else if (intent.hasExtra("from_otp")) {
            sp.clearlicenseno(context);
            sp.clearmobileno(context);
            sp.cleartriplist(context);
            Log.d(TAG, "from otp:receiver");
            Intent intentDialog = new Intent(context, AlertDialogActivity.class);
            // NEW_TASK is needed because a receiver's context is not an activity.
            intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentDialog);
        }
        else if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            sp.clearlicenseno(context);
            sp.clearmobileno(context);
            sp.cleartriplist(context);
            Log.d(TAG, "ACTION_BOOT_COMPLETED:receiver ");
            Intent intentDialog = new Intent(context, AlertDialogActivity.class);
            intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentDialog);
        }
        else {
            Log.d(TAG, "onReceive:");

        }



    }
}
