/*
 * Shows a session-expiry alert as soon as the activity is created, and it cannot be dismissed
 * except through its single "Ok" button. That button clears the stored license number, mobile
 * number and trip list, but only when a trip list exists and its trip has not started. It then
 * resets the isLoginDone flag and sends the user to SignUp.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.constants.OtherConstants;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

public class AlertDialogActivity extends AppCompatActivity {

    private static final String TAG = "AlertDialogActivity";
    TripListDetails tripListDetails;
    sharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = new sharedPreferences();
        // The trip details are read only once, here. The click handler uses this snapshot, so
        // changes stored after onCreate are not seen.
        tripListDetails = sp.getTripList(this);

        AlertDialog.Builder builder=new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog);
        builder.setTitle(OtherConstants.KEY_TITLE_ALERT);
        builder.setMessage(OtherConstants.SESSION_MSG);
        // Back presses and taps outside the dialog are ignored, so "Ok" is the only way out.
        builder.setCancelable(false);
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (tripListDetails != null) {
                    Log.d(TAG, "Inside session expire dialog");
                    // Stored identity and trip data are kept while a trip is in progress. When no
                    // trip list is stored, nothing is cleared.
                    if (!tripListDetails.getIsTripStarted()) {
                        sp.clearlicenseno(AlertDialogActivity.this);
                        sp.clearmobileno(AlertDialogActivity.this);
                        sp.cleartriplist(AlertDialogActivity.this);
                    }
                }

                dialog.dismiss();
                // commit() writes synchronously, so the flag is already false before SignUp
                // starts.
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                        .putBoolean("isLoginDone", false)
                        .commit();

                Intent i = new Intent(getApplicationContext(), SignUp.class);
                startActivity(i);
                // Finishing here means pressing back from SignUp does not return to this dialog.
                finish();
            }
        });

        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }
}
