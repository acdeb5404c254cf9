/*
 * Static helpers for location tracking. Flags for location updates, location failure and end trip
 * are kept in the default SharedPreferences. String values go to a separate preference file named
 * by PREF_NAME. The rest check network, reachability and location providers and format small
 * texts.
 */
package com.tcs.vehicletrackingsystem.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils  {

    /**
     * Names the private file used only by setSharedData and getSharedData; the boolean flags live
     * in the default preferences, so the two sets share no storage.
     */
    static final String PREF_NAME = "com.example.foreground";

    public static final String TAG = "Utils";

    public final static String KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates";
    public final static String END_TRIP  = "request_end_trip_enable";

    /**
     * Returns true if requesting location updates, otherwise returns false.
     *
     * @param context The {@link Context}.
     */
    public static boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }


    /***
     * Stores whether location updates are requested.
     */
    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }



    public final static String KEY_LOCATION_FAILUR_STATUS= "location_failur_status";


    public static void setLocationFailurStatus(Context context, boolean locationUpdateOnLocationEnableStatus) {

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_LOCATION_FAILUR_STATUS, locationUpdateOnLocationEnableStatus)
                .apply();

    }

    /*
    * stores the location failure status, like setLocationFailurStatus
    * */

    public static void getLocationFailurStatus(Context context, boolean locaitonUpdateStatusOnTrip) {

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_LOCATION_FAILUR_STATUS, locaitonUpdateStatusOnTrip)
                .apply();

    }


    /*
    * stores whether the end trip update is requested
    * */

    public static void setRequestingEndTripUpdate(Context context, boolean alloweToUpadteRequestingEndTrip) {

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(END_TRIP, alloweToUpadteRequestingEndTrip)
                .apply();

    }





    /**
     * Returns the {@code location} object as a human readable string.
     * @param location  The {@link Location}.
     */
    public static String getLocationText(Location location) {
        // A null location gives "Unknown location"; otherwise the result is degrees, for example
        // (10.5, 20.25).
        return location == null ? "Unknown location" :
                "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    public static String getLocationTitle(Context context) {
        // Fills the location_updated resource's format argument with the current date and time in
        // the default locale's style.
        return context.getString(R.string.location_updated,
                DateFormat.getDateTimeInstance().format(new Date()));
    }

    public static  boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // True when any network is active, even one still connecting or one without internet
        // access.
        return cm.getActiveNetworkInfo() != null;
    }

    public  static  boolean isInternetAvailable(){
        try {
            // The DNS lookup and a reachability probe of up to 1000 ms both block, so this belongs
            // off the main thread. Any exception, including an unknown host, returns false, and
            // hosts that drop probes also give false.
            InetAddress address  =  InetAddress.getByName( WebServiceUrl.URL );
            boolean reachable = address.isReachable( 1000 );
            return reachable;
        } catch (Exception e) {

            Log.d("Utils","" +e.getMessage());
            return false;
        }

    }

    public static boolean isLocationEnabled(Context context) {
        // From KitKat, any LOCATION_MODE other than off counts as enabled, and a missing setting
        // counts as off. Older versions treat a non-empty allowed-providers list as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return (mode != Settings.Secure.LOCATION_MODE_OFF);
            } catch (Settings.SettingNotFoundException e) {
                Log.e("Util", "isLocationEnabled: "+e.getMessage() );
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }


    /*store the data in preferences*/
    public static void setSharedData(String key , String value, Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        editor = settings.edit();
        editor.putString(key, value);


        // commit writes synchronously, unlike the apply calls above, so the value is stored before
        // this returns.
        editor.commit(); // commit changes
    }


    /*get the data from preferences*/
    public static String getSharedData(String key , Context context) {
        SharedPreferences settings ;
        settings = context.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);

        // A key that was never set returns an empty string.
        String value = settings.getString(key, "");

        return value;

    }

    /**
     * Uses the same "yyyy-MM-dd HH:mm:ss" local format as AppKillTriggerService.getDeviceDateTime.
     */
    public static String getDeviceDateTime(Date date){
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = localDateFormat.format(date);

        Log.d("Utils","getDeviceDateTime"+currentDateandTime);
        return currentDateandTime;
    }

    /**
     * Returns the Android ID obtained through Utilities.
     */
    public String getIMEIDetails(Context context){
        Utilities util = new Utilities(context);
        String  IMEI = util.getDeviceID(context);

        return IMEI;
    }

    /**
     * Any exception, including one from a null LocationManager, is caught and leaves the result
     * false.
     */
    public static boolean isGPSEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        } catch (Exception ignored) {
        }

        return gps_enabled;
    }

    public static boolean isNetworkProviderEnabed(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean network =false;
        if (locationManager != null) {
            try {
                // A missing network provider or any other exception leaves the result false.
                network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            } catch (Exception ignored) {
            }

        }

        return network;
    }

}
