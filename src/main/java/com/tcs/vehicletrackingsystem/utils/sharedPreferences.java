/*
 * Keeps app values across restarts in Android SharedPreferences: device id, certificate, driver
 * name, licence number, mobile number, power-on date, app-killed timestamp, a Calendar date, a GPS
 * fix, trip details and two String-to-Integer maps. Each value sits in its own named preferences
 * file under a fixed key, except that the two map getters read a whole map back. Every save method
 * turns the value into JSON with Gson and writes it with commit, which blocks the calling thread
 * until the write finishes. Most getters give back null when the key was never written. The
 * matching clear method wipes the whole file for one value. Apart from the log tag the class keeps
 * no fields, so any instance given a Context reads and writes the same stored data.
 */
package com.tcs.vehicletrackingsystem.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tcs.vehicletrackingsystem.models.GPS;
import com.tcs.vehicletrackingsystem.models.TripListDetails;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Each value has its own save, get and usually clear method, all built on the same pattern of
 * getSharedPreferences, edit, a Gson conversion and commit.
 */
public class sharedPreferences {
    /**
     * An instance field rather than a constant; only some methods log with it, and others log
     * under the literal tag "sharedPreference".
     */
    public String TAG = "TVTS_sharedPreference";
    /**
     * Each NAME constant picks a preferences file and its KEY constant picks the entry in that
     * file, so a getter must use the same pair as its save method or it will find nothing.
     */
    public static final String PREFS_KEYISFOURHRSDONE = "isFourHrsDone";
    public static final String PREFS_NAME_device_id = "deviceId";
    public static final String PREFS_KEY_device_id = "deviceIdKey";
    public static final String PREFS_NAMEcerti = "certificateName";
    public static final String PREFS_KEYcerti = "certificateKey";
    public static final String PREFS_NAMEempData = "empData";
    public static final String PREFS_KEYempData = "empData";
    public static final String PREFS_NAMEfacility = "facility";
    public static final String PREFS_KEYfacility = "facilityKey";
    public static final String PREFS_NAMEappkilleddatetime = "appKilledDateTimeName";
    public static final String PREFS_KEYappkilleddatetime = "appKilledDateTimeKey";
    /**
     * Gson turns a plain String into a quoted JSON literal, so "abc" is stored with its quotes and
     * getDeviceId's fromJson strips them again. Reading this entry directly with getString would
     * therefore show the quotes.
     */
    public void saveDeviceId(Context c, String deviceId) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAME_device_id, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(deviceId);
        prefsEditor.putString(PREFS_KEY_device_id, json);
        prefsEditor.commit();
    }
    public String getDeviceId(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAME_device_id, Context.MODE_PRIVATE);
        // contains separates "never saved" from "saved". The getString default of null is never
        // reached, because the key is known to exist.
        if (sharedPreference.contains(PREFS_KEY_device_id)) {
            String json = sharedPreference.getString(PREFS_KEY_device_id, null);
            Gson gson = new Gson();
            String deviceId = gson.fromJson(json, String.class);
            // This logs the device id value itself, unlike getCertificate, which logs only a
            // marker.
            Log.d(TAG,"return deviceId:"+deviceId);
            return deviceId;
        }
        else {
            Log.d(TAG,"return null deviceId");
            return null;
        }
    }
    /**
     * Stores the certificate string as a JSON literal in the "certificateName" file. It overwrites
     * any earlier value, since only one key is used.
     */
    public void saveCertificate(Context c, String certificate) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEcerti, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(certificate);
        prefsEditor.putString(PREFS_KEYcerti, json);
        prefsEditor.commit();
    }
    public String getCertificate(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEcerti, Context.MODE_PRIVATE);
        if (sharedPreference.contains(PREFS_KEYcerti)) {
            String json = sharedPreference.getString(PREFS_KEYcerti, null);
            Gson gson = new Gson();
            String certi = gson.fromJson(json, String.class);
            // Only a fixed marker is logged here, never the certificate text.
            Log.d(TAG,"return certi");
            return certi;
        }
        else {
            Log.d(TAG,"return null certi");
            return null;
        }
    }
    //support method to save date and time in sharedPreferences which controll killed or Open

    public void saveAppKilledStatus(Context c, String dateTime) {
        // The timestamp string is stored in whatever format the caller passes. This method does no
        // parsing, so getAppKilledStatus returns it unchanged.
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEappkilleddatetime, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(dateTime);
        prefsEditor.putString(PREFS_KEYappkilleddatetime, json);
        Log.d("sharedPreference","save pow");
        prefsEditor.commit();
    }

    ///support method to get date and time in sharedPreferences which controll killed or Open
    public String getAppKilledStatus(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEappkilleddatetime, Context.MODE_PRIVATE);
        if (sharedPreference.contains(PREFS_KEYappkilleddatetime)) {
            String json = sharedPreference.getString(PREFS_KEYappkilleddatetime, null);
            Gson gson = new Gson();
            String appKilled = gson.fromJson(json, String.class);
            Log.d("sharedPreference","getAppKilledStatus"+appKilled);
            return appKilled;
        }
        else {
            return null;
        }
    }
    /**
     * These constants are declared next to the methods that use them, not with the other constants
     * at the top, but they work the same way.
     */
    public static final String PREFS_NAMEdate = "Date";
    public static final String PREFS_KEYdate = "sDateKey";
    /**
     * Gson's built-in Calendar handling writes only year, month, day of month, hour of day, minute
     * and second. Milliseconds and the time zone are dropped, so a round trip through getDate can
     * differ from the saved Calendar.
     */
    public void saveDate(Context c, Calendar date) {

        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEdate, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(date);
        editor.putString(PREFS_KEYdate, json);
        editor.commit();
    }

    public Calendar getDate(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEdate, Context.MODE_PRIVATE);
        if (sharedPreference.contains(PREFS_KEYdate)) {
            String json = sharedPreference.getString(PREFS_KEYdate, null);
            Gson gson = new Gson();
            // Gson rebuilds the value as a new GregorianCalendar in the default time zone from the
            // six stored fields.
            Calendar date = gson.fromJson(json, Calendar.class);
            return date;
        }
        else {
            return null;
        }
    }

    /**
     * clear() removes every key in the "Date" file, and only sDateKey is written there, so getDate
     * returns null afterwards.
     */
    public void cleardate(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEdate, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * This empties the app-killed file, so getAppKilledStatus returns null until
     * saveAppKilledStatus runs again.
     */
    public void clearAppKilledSP(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEappkilleddatetime, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.clear();
        editor.commit();
    }

    /*************** Clear trip List **************/
    public static final String PREFS_NAMEtripData = "plannedTripData";
    /**
     * The key has the same text as the file name. The two live in separate namespaces, so this
     * causes no clash.
     */
    public static final String PREFS_KEYtripData = "plannedTripData";
    /**
     * This wipes the file written by savetripList, so getTripList returns null afterwards.
     */
    public void cleartriplist(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEtripData, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.clear();
        editor.commit();
    }

    public static final String PREFS_NAMELoc = "loc";
    public static final String PREFS_KEYloc = "locKey";

    /*************** LoadStagnant **************/
    public static final String PREFS_NAMELocStagnant = "gpsStagnant";
    public static final String PREFS_KEYlocStagnant = "gpsKeyStagnant";
    /**
     * Gson reflects over the fields of GPS. Renaming or removing a field there means JSON saved
     * earlier leaves that field at its default value when getLocationStagnant reads it.
     */
    public void saveLocationStagnant(Context c, GPS gps) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMELocStagnant, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(gps);
        editor.putString(PREFS_KEYlocStagnant, json);
        editor.commit();
    }
    /**
     * Returns a new GPS object built from the stored JSON each time it is called, or null if no
     * fix has been saved.
     */
    public GPS getLocationStagnant(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMELocStagnant, Context.MODE_PRIVATE);
        if (sharedPreference.contains(PREFS_KEYlocStagnant)) {
            String json = sharedPreference.getString(PREFS_KEYlocStagnant, null);
            Gson gson = new Gson();
            GPS gps = gson.fromJson(json, GPS.class);
            return gps;

        }
        else {

            return null;

        }
    }

    public static final String PREFS_NAMEdriver = "driverName";
    public static final String PREFS_KEYdriver = "driverKey";
    /**
     * Same pattern as the device id: a quoted JSON string in its own file, which cleardrivername
     * later wipes.
     */
    public void saveDrivername(Context c, String driver) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEdriver, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(driver);
        editor.putString(PREFS_KEYdriver, json);
        editor.commit();
    }
    public String getDrivername(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEdriver, Context.MODE_PRIVATE);
        if (sharedPreference.contains(PREFS_KEYdriver)) {
            String json = sharedPreference.getString(PREFS_KEYdriver, null);
            Gson gson = new Gson();
            String driver = gson.fromJson(json, String.class);
            return driver;
        }
        else {
            return null;
        }
    }
    public static final String PREFS_NAMElicenseno = "licensenoName";
    public static final String PREFS_KEYlicenseno = "licensenoKey";
    /**
     * The licence number is saved as a quoted JSON string in its own file, and clearlicenseno
     * removes it.
     */
    public void saveLicenseno(Context c, String licenseno) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMElicenseno, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(licenseno);
        editor.putString(PREFS_KEYlicenseno, json);
        editor.commit();
    }
    public String getLicenseno(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMElicenseno, Context.MODE_PRIVATE);
        if (sharedPreference.contains(PREFS_KEYlicenseno)) {
            String json = sharedPreference.getString(PREFS_KEYlicenseno, null);
            Gson gson = new Gson();
            String licenseno = gson.fromJson(json, String.class);
            return licenseno;
        }
        else {
            return null;
        }
    }

    /********************************************** TRIP  LIST **********************************************/
    public void savetripList(Context c, TripListDetails tripListDetails) {
        // The whole TripListDetails object replaces the earlier one. Nothing is merged, so a
        // caller that changes one trip must save the full object again.
        Log.d(TAG,"saving trip details");
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEtripData, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(tripListDetails);
        editor.putString(PREFS_KEYtripData, json);
        editor.commit();
    }


    /**
     * Nested objects inside TripListDetails come back as new instances built by Gson reflection,
     * not as the objects that were saved.
     */
    public TripListDetails getTripList(Context c) {

        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEtripData, Context.MODE_PRIVATE);
        if (sharedPreference.contains(PREFS_KEYtripData)) {
            String json = sharedPreference.getString(PREFS_KEYtripData, null);
            Gson gson = new Gson();
            TripListDetails tripListDetails = gson.fromJson(json, TripListDetails.class);
            return tripListDetails;
        }
        else {
            return null;
        }
    }

    /********************************************** SAVE COUNTER **********************************************/
    public static final String PREFS_NAME_COUNTER = "counterData";
    public static final String PREFS_KEY_COUNTER = "counterDataKey";
    /**
     * The map replaces the stored map completely, so callers must read, modify and write the full
     * map. For example, saving {"A":2} after {"B":5} makes getCounter(c,"B") return 0.
     */
    public void saveCounter(Context c, HashMap<String,Integer> counter) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAME_COUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(counter);
        editor.putString(PREFS_KEY_COUNTER, json);
        editor.commit();
    }
    /**
     * Gives back one entry of the stored counter map, not the whole map.
     */
    public Integer getCounter(Context c, String key) {
        // The boxed 0 is what the method returns when the counter file has never been written.
        Integer count = 0;
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAME_COUNTER, Context.MODE_PRIVATE);
        if (sharedPreference.contains(PREFS_KEY_COUNTER)) {
            String json = sharedPreference.getString(PREFS_KEY_COUNTER, null);
            Gson gson = new Gson();
            // A TypeToken is needed because generic types are erased at runtime. With plain
            // HashMap.class the values would not come back as Integer.
            Type type = new TypeToken<HashMap<String, Integer>>(){}.getType();
            HashMap<String, Integer> mNum = gson.fromJson(json, type);
            // A key missing from the map gives null here, which the check below turns into 0.
            count = mNum.get(key);

        }
        // A stored 0, a missing key and a missing file all return 0, so callers cannot tell them
        // apart. For example, if the map is {"A":3}, key "A" gives 3 and key "B" gives 0.
        if(count == null)
            return 0;

        return count;
    }
    /********************************************** SAVE COUNTER EMP SEQ **********************************************/
    public static final String PREFS_NAME_EMP_SEQ_COUNTER = "empseqdata";
    public static final String PREFS_KEY_EMP_SEQ_COUNTER = "empseqdataKey";
    /**
     * Like saveCounter, this replaces the whole stored map in the "empseqdata" file.
     */
    public void saveempseqCounter(Context c, HashMap<String,Integer> count) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAME_EMP_SEQ_COUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(count);
        editor.putString(PREFS_KEY_EMP_SEQ_COUNTER, json);

        editor.commit();
    }
    /**
     * Unlike getCounter, this returns the whole map. It reads without a contains check, so the
     * default "" is used when nothing was saved.
     */
    public HashMap<String,Integer> getempseq(Context c,String num) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAME_EMP_SEQ_COUNTER, Context.MODE_PRIVATE);
        String json = sharedPreference.getString(PREFS_KEY_EMP_SEQ_COUNTER, "");
        Type type = new TypeToken<HashMap<String, Integer>>(){}.getType();
        // Gson returns null for empty input, so a map that was never saved or has been cleared
        // comes back as null, not as an empty map.
        HashMap<String,Integer> counter = new Gson().fromJson(json, type);
        return counter;
    }
    /**
     * After this, getempseq returns null until saveempseqCounter runs again.
     */
    public void clearempseqcounter(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAME_EMP_SEQ_COUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * After this, getCounter returns 0 for every key.
     */
    public void clearcounter(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAME_COUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.clear();
        editor.commit();
    }

    public static final String PREFS_NAMEmobileno = "mobilenoName";
    public static final String PREFS_KEYmobileno = "mobilenoKey";
    /**
     * The mobile number is saved as a quoted JSON string in its own file, and clearmobileno
     * removes it.
     */
    public void savemobileno(Context c, String mobileno) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEmobileno, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(mobileno);
        editor.putString(PREFS_KEYmobileno, json);
        editor.commit();
    }
    public String getmobileno(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEmobileno, Context.MODE_PRIVATE);
        if (sharedPreference.contains(PREFS_KEYmobileno)) {
            String json = sharedPreference.getString(PREFS_KEYmobileno, null);
            Gson gson = new Gson();
            String mobileno = gson.fromJson(json, String.class);
            return mobileno;
        }
        else {
            return null;
        }
    }

    /********************************************** save poweron date **********************************************/
    public static final String PREFS_NAMEpowerdate = "powerdateName";
    public static final String PREFS_KEYpowerdate = "powerdateKey";
    /**
     * The power-on date is kept as an opaque string; its format is whatever the caller supplies.
     */
    public void savepowerdate(Context c, String powerdate) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEpowerdate, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        Gson gson = new Gson();
        String json = gson.toJson(powerdate);
        editor.putString(PREFS_KEYpowerdate, json);
        Log.d("sharedPreference","save power date");
        editor.commit();
    }
    /**
     * Returns the saved string exactly as given to savepowerdate, or null if none was saved.
     */
    public String getpowerdate(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEpowerdate, Context.MODE_PRIVATE);
        if (sharedPreference.contains(PREFS_KEYpowerdate)) {
            String json = sharedPreference.getString(PREFS_KEYpowerdate, null);
            Gson gson = new Gson();
            String powerdate = gson.fromJson(json, String.class);
            return powerdate;
        }
        else {
            return null;
        }
    }

    /**
     * This empties the licence file, so getLicenseno returns null afterwards.
     */
    public void clearlicenseno(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMElicenseno, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.clear();
        editor.commit();
    }
    /**
     * This empties the driver file, so getDrivername returns null afterwards.
     */
    public void cleardrivername(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEdriver, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.clear();
        editor.commit();
    }
    /**
     * This empties the mobile number file, so getmobileno returns null afterwards.
     */
    public void clearmobileno(Context c) {
        SharedPreferences sharedPreference = c.getSharedPreferences(PREFS_NAMEmobileno, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.clear();
        editor.commit();
    }

}
