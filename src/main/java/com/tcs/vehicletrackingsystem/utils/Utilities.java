/*
 * Gathers helpers used by trip screens. They cover input checks and counts over a trip's
 * EmployeeDetails list (unauthorised, no-show, alighted, verified, valid seats). They also check
 * escorts and capacity against the TripListDetails held by sharedPreferences, save and compare a
 * four-hour deadline, query the device and connectivity, and show modal dialogs. Several checks
 * return a result and also show a dialog or toast, so they need a Context that can display UI,
 * usually an Activity. The constructor's Context is kept for areAllNoShow; most other methods use
 * the Context passed to them.
 */
package com.tcs.vehicletrackingsystem.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.activities.SignUp;
import com.tcs.vehicletrackingsystem.constants.OtherConstants;
import com.tcs.vehicletrackingsystem.models.EmployeeDetails;
import com.tcs.vehicletrackingsystem.models.TripListDetails;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Utilities {


    private static String TAG = "Utilities";
    /**
     * areAllNoShow and storeDate reassign these on each call, and no other method reads what they
     * hold.
     */
    sharedPreferences sp;
    TripListDetails tripDetailList;
    Context  context ;

    public Utilities(Context context){
        this.context = context;
    }

    /**
     * Only a value of exactly the given length passes. A shorter value shows "Kindly check" and
     * null shows "Kindly fill"; a longer value returns false with no message. Example: with length
     * 10, "12345" fails with a toast and "12345678901" fails silently.
     */
    public boolean validateInput(String value, int length, String field,Context context) {

        if (value != null) {
            if (value.length() < length) {
                Toast.makeText(context, "Kindly check " + field, Toast.LENGTH_LONG).show();
                return false;
            } else if (value.length() == length) {
                return true;
            }

        } else {
            Toast.makeText(context, "Kindly fill " + field, Toast.LENGTH_LONG).show();
            return false;
        }
        return false;
    }

    /**
     * The return value is fixed at false, and the settings check completes later on a callback.
     * The outcome arrives only through the resolution dialog's result with request code 1000. The
     * Context must be an Activity that implements both GoogleApiClient callback interfaces, or the
     * casts throw ClassCastException.
     */
    public boolean isGPSEnabled(GoogleApiClient myGapiClient,Context context){

        GoogleApiClient todaysTripGetApiClient =new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) context)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) context).build();
        todaysTripGetApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Asks for high-accuracy updates every 30 s, fastest every 5 s; the check tests whether
        // the device settings can satisfy that request.
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(todaysTripGetApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        break;

                    // RESOLUTION_REQUIRED opens the system dialog to turn location on, and the
                    // answer goes to the Activity's onActivityResult with request code 1000. Any
                    // other status code takes no action.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {

                            status.startResolutionForResult(
                                    (Activity)context,
                                    1000
                            );
                        } catch (IntentSender.SendIntentException e) {

                        }

                        break;
                }
                // The client was built for this one check, so it is let go once the answer is in.
                todaysTripGetApiClient.disconnect();
            }
        });
        return false;
    }

    /**
     * An empty list gives 0, and a null list throws NullPointerException.
     */
    public int getUnauthorisedCount(ArrayList<EmployeeDetails> mEmployeeList) {

        int unAuthCount = 0 ;

        for(int i = 0; i< mEmployeeList.size();i++)
        {
            if(mEmployeeList.get(i).getIsUnauthorised())
            {
                unAuthCount++;
            }
        }
        Log.d(TAG,"unauthCount: "+unAuthCount);
        return unAuthCount;
    }

    /**
     * An empty list counts as all unauthorised, since the count of 0 equals the size of 0.
     */
    public boolean areAllUnauthorised(ArrayList<EmployeeDetails> mEmployeeList){

        boolean allUnauth = false ;

        if(getUnauthorisedCount(mEmployeeList)==mEmployeeList.size()){
            allUnauth = true;
        }

        Log.d(TAG,"allUnauthorised: "+allUnauth);
        return allUnauth ;
    }

    /**
     * The argument is replaced by the employee list saved in sharedPreferences, read with the
     * constructor's Context, so the result follows the saved trip. An empty saved list returns
     * true.
     */
    public  boolean areAllNoShow(ArrayList<EmployeeDetails> mEmployeeList)
    {
        sp = new sharedPreferences();
        tripDetailList= sp.getTripList(context);
        mEmployeeList = tripDetailList.getTripEmployeeList();
        Log.d(TAG,"employee from sp: "+mEmployeeList);
        boolean allNoShow =false;

        if(getNoShowCount(mEmployeeList)   == mEmployeeList.size())
        {
            allNoShow=true;
        }
        Log.d(TAG,"allNoShow: "+allNoShow);
        return allNoShow;
    }

    /**
     * Counts an employee only when marked no-show and neither verified nor alighted. Example:
     * flags (no-show, verified, alighted) of (T,F,F), (T,T,F) and (F,F,F) give 1.
     */
    public int getNoShowCount(ArrayList<EmployeeDetails> mEmployeeList){

        int noShowCount = 0 ;

        for(int i = 0; i< mEmployeeList.size();i++)
        {
            if(mEmployeeList.get(i).getNo_show()&& !mEmployeeList.get(i).getIs_verified()&&!mEmployeeList.get(i).getIsAlight())
            {
                noShowCount++;
            }
        }
        Log.d(TAG,"noShowCount: "+noShowCount);
        return noShowCount;
    }

    /**
     * Saves a Calendar four hours ahead of now, which compareDate later checks. Adding to
     * HOUR_OF_DAY carries into the next day, so 22:30 becomes 02:30 the following day.
     */
    public void storeDate(Context context){
        sp = new sharedPreferences();

        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy-HH-mm");
        String currentDateandTime = sdf.format(new Date());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        Log.d("date" , " date " + calendar);

        calendar.add(Calendar.HOUR_OF_DAY, 4);

        Date date1=calendar.getTime();
        sp.saveDate( context, calendar);


        sp.getDate(context);

    }

    /**
     * Shows a non-cancelable SOS dialog that closes only through the cancel button or the call
     * button. ACTION_CALL dials at once and needs the CALL_PHONE permission granted, or
     * startActivity throws SecurityException.
     */
    public static void sos_call_tcs(Context context){


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater)  context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(com.tcs.vehicletrackingsystem.R.layout.activity_sos_popup, null);
        dialogBuilder.setView(dialogView);

        dialogBuilder.setCancelable(false);


        final AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.show();

        final ImageButton cancel_btn = dialogView.findViewById(com.tcs.vehicletrackingsystem.R.id.cancel_sos);

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d(TAG,"Dismiss_sos_dialog");

                alertDialog.dismiss();
            }
        });

        final Button call_btn = dialogView.findViewById(com.tcs.vehicletrackingsystem.R.id.btn_call_sos);

        call_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"CALL");

                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:1800-555-0100"));
                context.startActivity(callIntent);

                alertDialog.dismiss();

            }
        });
    }

    /**
     * Returns true once now is after the Calendar saved by storeDate. Example: stored at 09:00,
     * the deadline is 13:00, so 13:01 gives true and 12:59 gives false.
     */
    public Boolean compareDate(Context context){
        final Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        Log.d("date" , " date " + c);
        sharedPreferences sp = new sharedPreferences();
        Calendar calendar = sp.getDate( context);
        Log.d("date" , " date " + calendar);
        if(c.after(calendar)){
            return true;
        }else {
            return false;
        } }

    /**
     * Counts alighted employees and sets the flag once that count equals the list size minus the
     * no-show count; the flag is never reset. Example: 4 employees with 1 no-show and 3 alighted
     * give true. If every employee is a no-show, the target is 0 and the first pass already gives
     * true. A null or empty list gives false.
     */
    public boolean areAllAlighted(ArrayList<EmployeeDetails> mEmployeeList){
        boolean allAlighted = false;
        int i, j = 0;

        if(mEmployeeList != null) {
            for (i = 0; i < mEmployeeList.size(); i++) {
                if (mEmployeeList.get(i).getIsAlight()) {
                    j++;
                }
                if (j == mEmployeeList.size() - getNoShowCount(mEmployeeList)) {
                    allAlighted = true;
                }
            }
        }

        Log.d(TAG,"allAlighted: "+allAlighted);
        return allAlighted ;
    }

    /**
     * Counts authorised employees who are either not marked no-show or are verified despite the
     * mark. Example: flags (unauthorised, no-show, verified) of (F,F,F), (F,T,T), (F,T,F) and
     * (T,F,F) give 2.
     */
    public int validEmpCount(ArrayList<EmployeeDetails> mEmployeeList){
        int count = 0;
        int i = 0;
        if (mEmployeeList.size() > 0) {
            for ( i = 0; i < mEmployeeList.size(); i++) {
               if(!mEmployeeList.get(i).getIsUnauthorised()){
                   if(!mEmployeeList.get(i).getNo_show() || (mEmployeeList.get(i).getNo_show() && mEmployeeList.get(i).getIs_verified())){
                       count++;
                   }
               }
            }
        }
        Log.d(TAG,"validEmpCount: "+count);
        return count;
    }

    /**
     * Matching uses equals on the code as given, so case and spaces matter. A null emp_Id throws
     * NullPointerException when the list is non-empty.
     */
    public boolean isDuplicateEmployee(String emp_Id, ArrayList<EmployeeDetails> mEmployeeList, Context context) {
        boolean duplicateEmp = false;
        int i = 0;
        if (mEmployeeList.size() > 0) {
            for (i = 0; i < mEmployeeList.size(); i++) {

                if (emp_Id.equals(mEmployeeList.get(i).getEmpCode())) {
                    duplicateEmp = true;
                }

            }
        }
        return duplicateEmp;
    }

    /**
     * Returns true only when escortId matches an employee code and that employee is verified,
     * authorised and has gender "Male" in any case. The first matching code decides the result,
     * and each failing path shows an alert giving the reason.
     */
    public boolean isEscortValid(String escortId, ArrayList<EmployeeDetails> mEmployeeList, Context context) {
        boolean duplicateEmp = false;
        int i = 0;
        OtherConstants oc = new OtherConstants();
        if (mEmployeeList.size() > 0) {
            for (i = 0; i < mEmployeeList.size(); i++) {

                if (escortId.equals(mEmployeeList.get(i).getEmpCode())) {
                    duplicateEmp = true;
                    if (mEmployeeList.get(i).getIs_verified() && !mEmployeeList.get(i).getIsUnauthorised()) {
                        if ("Male".equalsIgnoreCase(mEmployeeList.get(i).getEmpGender())) {
                            return true;
                        } else {
                            showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Escort entered should be male", context);
                            return false;
                        }
                    } else {
                        showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Kindly ensure escort has boarded", context);
                        return false;
                    }
                }

            }
        } else {
            showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Kindly board employees to trip", context);
            return false;
        }
        // Reached when the list has entries but none matches escortId.
        showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Kindly board employee to trip", context);
        return false;
    }

    /**
     * True if any network reports CONNECTED, not only the active one. This does not show that a
     * server is reachable.
     */
    public boolean isConnectingToInternet(Context context){
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }

    /**
     * Shows the fixed geocode message; OK only dismisses it.
     */
    public void alertdialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(OtherConstants.KEY_TITLE_ALERT);
        builder.setMessage(OtherConstants.GEOCODE_NOT_PRESENT);
        builder.setCancelable(false);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True when the list is non-empty and every employee is verified or marked no-show; an empty
     * list gives false.
     */
    public Boolean allverified(ArrayList<EmployeeDetails> mEmployeeList){
        Boolean allverified = false;
        int count = 0;
        for(int i = 0; i< mEmployeeList.size();i++)
        {
            if(mEmployeeList.get(i).getIs_verified()||mEmployeeList.get(i).getNo_show())
            {
                count++;
            }
        }
        if(count==mEmployeeList.size()&& count > 0){
            allverified = true;
        }
        return allverified;
    }

    /**
     * A missing capacity or "null" is treated as 0, shows a toast and returns false. A non-numeric value
     * throws NumberFormatException. An escort entered with type "SE" takes one seat. Example:
     * capacity 6 with 5 valid employees plus that escort is full.
     */
    public boolean isCapacityFull(ArrayList<EmployeeDetails> mEmployeeList, Context context) {
        boolean isCapacityFull = false;
        int tripCapacity = 0;
        sharedPreferences sp = new sharedPreferences();
        TripListDetails getTripDetailList = sp.getTripList(context);
        Log.d("TAG","getvehiclecapacity  " + getTripDetailList.getVehicleCapacity());
        if (getTripDetailList.getVehicleCapacity() == null||getTripDetailList.getVehicleCapacity().equals("null")) {
            tripCapacity = 0;
            Log.d("TAG","Vehicle Capactiy is null or 0");
            Toast.makeText(context, "Some Exception Occured: " + "Vehicle Capacity 0", Toast.LENGTH_LONG).show();

        } else {
            tripCapacity = Integer.parseInt(getTripDetailList.getVehicleCapacity());
        }
        // A capacity of 0 or less skips the check and reports not full.
        if (tripCapacity > 0) {
            int escortCount = 0;
            if((null != getTripDetailList.getEscortEntered()) && ("SE".equalsIgnoreCase(getTripDetailList.getEscortType()))){
                escortCount = 1;
            }
            if ((validEmpCount(mEmployeeList) + escortCount) < tripCapacity) {
                isCapacityFull = false;
            } else {
                isCapacityFull = true;
            }
            Log.d(TAG,"isCapacityFull: "+isCapacityFull);
            return isCapacityFull;
        }
        return false;
    }

    /**
     * The dialog is non-cancelable, so back does nothing and only OK closes it.
     */
    public void showAlertDialog(String title, String message, Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Works like showAlertDialog, except OK also opens SignUp. That needs a Context that can start
     * an activity without FLAG_ACTIVITY_NEW_TASK, such as an Activity.
     */
    public void showOneLoginAlertDialog(String title, String message, Context context){

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        Intent signup = new Intent(context, SignUp.class);
                        context.startActivity(signup);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both branches return the Android ID from getDeviceID, so the READ_PHONE_STATE check does not
     * change the result.
     */
    public String getIMEINumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            return new Utilities(context).getDeviceID(context);

        } else {
            return new Utilities(context).getDeviceID(context);
        }


    }

    /*Service running check*/
    public boolean checkIsServiceRunning(Context context, Class<?> serviceClass) {
        // Matches the fully qualified class name against the running services. On Android O and
        // later, getRunningServices reports only the caller's own services.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d(TAG,"floatingview servicesrunning");
                return true;
            }
        }
        return false;
    }

    /*Returns the device's Android ID*/
    public String getDeviceID(Context context) {

        // On Android O and later, ANDROID_ID differs per app signing key and per user on the
        // device.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
