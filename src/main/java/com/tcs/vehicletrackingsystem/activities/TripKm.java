/*
 * Shows the summary of a trip that has just ended, then wipes the stored trip state. onCreate
 * loads the trip from shared preferences, or from the saved bundle on recreation. It fills in the
 * distance, the valid employee count and, for planned trips, the delay. It then clears the stored
 * trip, counter, date and app-killed data and resets a set of trip-progress flags. Both the OK
 * button and the back key start HomeTabs.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.models.EmployeeDetails;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.util.ArrayList;

public class TripKm extends AppCompatActivity {

    TextView tripKmValue, empCountValue, tripDelay_value, tripDelay;
    ArrayList<EmployeeDetails> employeeList;
    TripListDetails tripDetailList;
    Button tripKm_ok;
    String TAG="TripKm";
    float tripKm;
    sharedPreferences sp;
    Utilities utilities=new Utilities(this);
    /**
     * Stays 0 when the trip or its employee list is missing; otherwise it comes from
     * Utilities.validEmpCount, not from the raw list size.
     */
    int empCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_km);

        tripKmValue = findViewById(R.id.tripKm_value);
        tripKm_ok = findViewById(R.id.tripkm_ok);
        empCountValue = findViewById(R.id.empCount_value);
        tripDelay=findViewById(R.id.tripDelay);
        tripDelay_value=findViewById(R.id.tripDelay_value);

        sp = new sharedPreferences();

        //retrieving values; a recreated screen takes the trip it saved, as the stored one is cleared
        tripDetailList=savedInstanceState==null ? sp.getTripList(getApplicationContext())
                : new Gson().fromJson(savedInstanceState.getString("tripDetailList"), TripListDetails.class);

        // With no trip found, the fields keep their layout defaults and only a log line records
        // it; the clearing below still runs.
        if(tripDetailList!=null)
        {
            // Nothing is filled in unless the employee list exists, so a trip without one also
            // leaves the distance blank.
            if(tripDetailList.getTripEmployeeList()!=null) {
                tripKm = tripDetailList.getTripKm();
                // Float.toString prints a decimal part even for whole numbers; for example, 12
                // shows as "12.0" and 12.5 as "12.5".
                tripKmValue.setText(Float.toString(tripKm));
                employeeList = tripDetailList.getTripEmployeeList();
                if (employeeList != null) {

                    empCount = utilities.validEmpCount(employeeList);
                    empCountValue.setText(Integer.toString(empCount));
                }

                // The category check ignores case and tolerates a null category. Any category
                // other than PLANNED or UNPLANNED leaves both delay views as the layout sets them.
                if("UNPLANNED".equalsIgnoreCase(tripDetailList.getTripCategory()))
                {
                    tripDelay.setVisibility(View.GONE);
                    tripDelay_value.setVisibility(View.GONE);
                }
                else if("PLANNED".equalsIgnoreCase(tripDetailList.getTripCategory()))
                {
                    Log.d(TAG,"planned");
                    // The delay arrives as text, and the literal "null" in any case means no
                    // delay. For example, "00:15" is shown, while "NULL" hides both views.
                    if(!"null".equalsIgnoreCase(tripDetailList.getTripDelayTime()))
                    {
                        tripDelay.setVisibility(View.VISIBLE);
                        Log.d(TAG,"tripdelay: "+tripDetailList.getTripDelayTime());
                        tripDelay_value.setVisibility(View.VISIBLE);
                        tripDelay_value.setText(tripDetailList.getTripDelayTime());
                    }else{
                        tripDelay.setVisibility(View.GONE);
                        tripDelay_value.setVisibility(View.GONE);
                    }
                }
            }

        }else{
            Log.d(TAG,"trip detail list from shared pref is empty" );
        }

        // Clearing happens after the values are on screen, so a later fresh start of this activity
        // finds no stored trip. Only the bundle written in onSaveInstanceState still holds this
        // one.
        sp.cleartriplist(this);
        sp.clearcounter(this);
        sp.cleardate(this);
        sp.clearAppKilledSP(this);

        Log.d(TAG," clear triplist: "+sp.getTripList(this));
        // Each flag is written with its own synchronous commit(), so all are stored before the
        // user can leave. Every flag is reset to false except isfabplanned, which is set to true.
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isBoardingDone", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isNavVisible", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isSuccessLast", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isEndEnabled", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isEndtripflag", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isfabplanned", true).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("floatingicon", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isNavDone", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isSubmitU", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isFirstNavDone", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isCancel", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAlight", false).commit();
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("ivrNoflag", false).commit();


        // Starts HomeTabs without finishing this activity.
        tripKm_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(TripKm.this, HomeTabs.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Gson turns the trip into JSON text, which is the form onCreate reads back. A null trip is
     * written as "null", which restores as null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tripDetailList", new Gson().toJson(tripDetailList));
    }

    /**
     * Back does not return to the previous screen; like the OK button, it opens HomeTabs.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG,"onBackPressed");
        Intent intentBack = new Intent(TripKm.this, HomeTabs.class);
        startActivity(intentBack);
    }
}
