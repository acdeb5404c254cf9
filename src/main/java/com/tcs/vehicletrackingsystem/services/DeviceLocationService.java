/*
 * Follows the vehicle while the stored trip is marked started: GPS fixes become rows in the local
 * table, and a handler cycle on the main thread uploads those rows and asks the server about
 * changed riders. onStartCommand or requestLocationUpdates starts the tracking, syncRunnable then
 * posts itself again every pushDelay until stopDBSync clears isSyncing, and onDestroy removes both
 * the listener and any pending cycle. The listener, the cycle and the Volley replies all run on
 * the main thread, so the flags and the three "sent" sets are only touched there. getStartedTrip
 * empties the sets whenever the stored trip id changes. This keeps each broadcast and geofence
 * launch to once per trip.
 */
package com.tcs.vehicletrackingsystem.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tcs.vehicletrackingsystem.activities.RideDetails;
import com.tcs.vehicletrackingsystem.activities.UnplannedTrip;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;
import com.tcs.vehicletrackingsystem.database.DBHelper;
import com.tcs.vehicletrackingsystem.models.EmployeeDetails;
import com.tcs.vehicletrackingsystem.models.InfoDto;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.receiver.CheckLSReceiver;
import com.tcs.vehicletrackingsystem.utils.NotificationHelper;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.Utils;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Tracks the vehicle during a started trip (bound by the trip screens, started by HomeTabs and
 * reBindService). GPS fixes of the stored started trip become location rows; every push delay the
 * rows are uploaded and the server is asked for vehicle changes, no-shows and last-minute riders.
 * Results reach the trip screens as local broadcasts on "com.tcs.vmu.broadcast"; a geofence hit
 * opens the trip screen with "GF"/"GFDist".
 */
public class DeviceLocationService extends Service {

    private static final String TAG = "TVTS_DeviceLocationService";
    /**
     * The single action used for every local broadcast; the extras on it say what happened
     * ("location_error", "VC", "LM" or the success-last key).
     */
    private static final String ACTION_BROADCAST = "com.tcs.vmu.broadcast";
    /**
     * Set to true only when an uploaded batch held a row flagged "L".
     */
    private static final String EXTRA_SUCCESS_LAST = "com.tcs.vmu.successlast";
    // Minimum time between two GPS fixes, as the screens' location request (10 s).
    private static final long UPDATE_INTERVAL = 10000L;

    /**
     * Set at the end of onCreate and cleared in onDestroy, so code that holds no binding can reach
     * the live instance.
     */
    private static DeviceLocationService deviceLocationObj;

    /**
     * The same binder is returned on every bind; getService hands back this object, which works
     * only for clients in the same process.
     */
    private final IBinder mBinder = new LocalBinder();
    private LocationManager mLocationManager;
    private Handler mHandler;
    private DBHelper myDb;
    private sharedPreferences sp;
    private Utilities utilities;

    /**
     * Null until the first fix arrives; pushLastAlightAction then writes 0.0/0.0.
     */
    private Location mLocation;
    /**
     * Becomes true only after the GPS request succeeds, and removeLocationUpdates clears it.
     */
    private boolean isTracking = false;
    /**
     * Set by onStartCommand so that requestLocationUpdates does not start the service a second
     * time.
     */
    private boolean isStarted = false;
    /**
     * Only controls whether fixes are written as rows; the geofence check and the upload cycle run
     * either way.
     */
    private boolean isDBInsertionEnabled = false;
    /**
     * Read at the end of each cycle; once it is false the runnable stops posting itself.
     */
    private boolean isSyncing = false;
    /**
     * Allows one upload in flight at a time; both reply paths clear it.
     */
    private boolean isUploading = false;
    /**
     * Records a push that was asked for during an upload, so it is sent as soon as that upload
     * succeeds.
     */
    private boolean isPushPending = false;
    /**
     * Read each time the cycle is posted again, so a new value from setPushDelay applies after the
     * wait already scheduled.
     */
    private long pushDelay = 60000L;

    // What was already sent for sentTripId: VC/NS entries, last-minute rider codes, geofenced riders.
    private String sentTripId;
    /**
     * Holds "VC"/"NS" entries; add returning false marks a repeat that is not broadcast again.
     */
    private final HashSet<String> sentVC = new HashSet<>();
    private final HashSet<String> sentLM = new HashSet<>();
    private final HashSet<String> sentGF = new HashSet<>();

    public class LocalBinder extends Binder {
        public DeviceLocationService getService() {
            return DeviceLocationService.this;
        }
    }

    /**
     * The live instance, or null while the service is not created.
     */
    public static DeviceLocationService getDeviceLocationObj() {
        return deviceLocationObj;
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged: " + Utils.getLocationText(location));
            // The fix is kept before the trip check, so getmLocation and pushLastAlightAction have
            // a position even when no trip is started.
            mLocation = location;
            // Besides the null check, this call may reset the sent sets when a new trip id
            // appears.
            TripListDetails trip = getStartedTrip();
            if (trip == null) {
                return;
            }
            if (isDBInsertionEnabled) {
                // The flag "NA" marks a plain position row, unlike action rows such as "L" from
                // pushLastAlightAction.
                myDb.setLocation(trip.getTripId(), utilities.getDeviceID(DeviceLocationService.this), new Date(),
                        location.getLatitude(), location.getLongitude(), "NA", 0f);
            }
            // The geofence is checked on every fix of a started trip, even while row insertion is
            // off.
            checkGeoFence(trip, location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged: " + provider + " " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled: " + provider);
            // Tells the listening screens that GPS was switched off, through the "location_error"
            // extra.
            Intent intent = new Intent(ACTION_BROADCAST);
            intent.putExtra("location_error", true);
            LocalBroadcastManager.getInstance(DeviceLocationService.this).sendBroadcast(intent);
        }
    };

    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "sync cycle");
            TripListDetails trip = getStartedTrip();
            // Runs even when trip is null, so rows left from a trip that has ended are still
            // uploaded under the first row's trip id.
            pushLocations(trip);
            if (trip != null) {
                // Both queries need a trip id and vehicle number, so they are skipped while no
                // trip is started.
                askVehicleChange(trip);
                askLastMinute(trip);
            }
            // Checked after the work, because removeCallbacks in stopDBSync only drops a post that
            // is already waiting, not a cycle that is running.
            if (isSyncing) {
                mHandler.postDelayed(this, pushDelay);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With a main-looper handler, the cycle runs on the same thread as the location callbacks
        // and Volley's default reply delivery, so the flags are never shared across threads.
        mHandler = new Handler(Looper.getMainLooper());
        myDb = DBHelper.getInstance(this);
        sp = new sharedPreferences();
        utilities = new Utilities(this);
        // The instance is published only after every field it uses has been set up.
        deviceLocationObj = this;
    }

    /**
     * Starts tracking, row insertion and the upload cycle when a started trip is stored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Set before the trip check, so a later requestLocationUpdates does not call startService
        // again even when no trip was stored yet.
        isStarted = true;
        if (getStartedTrip() != null) {
            Log.d(TAG, "started trip stored: start tracking");
            // Keeps a service that is already tracking from registering the listener again and
            // re-arming the alarm, which restarts from now.
            if (!isTracking) {
                requestLocationUpdates();
            }
            setDBInsertionEnabe(true);
            // Does nothing when a cycle already runs, so repeated start commands do not stack
            // loops.
            startDBSync();
        }
        // After the system kills the service it recreates it with a null intent; the intent is
        // never read here, so the stored trip decides again whether tracking resumes.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The listener and the pending cycle are removed before the static handle is cleared.
        mHandler.removeCallbacks(syncRunnable);
        mLocationManager.removeUpdates(mLocationListener);
        deviceLocationObj = null;
        super.onDestroy();
    }

    public Location getmLocation() {
        // Null until the first fix.
        return mLocation;
    }

    /**
     * True while GPS updates are requested (tracking active), not merely while the service lives.
     */
    public boolean isServiceRunning() {
        return isTracking;
    }

    /**
     * Requests GPS fixes on the main looper and schedules the repeating CheckLSReceiver alarm. The
     * requesting flag is set first: without the location permission the request fails, and the
     * trip screens ask for the permission because of that flag.
     */
    public void requestLocationUpdates() {
        Log.d(TAG, "requestLocationUpdates");
        Utils.setRequestingLocationUpdates(this, true);
        try {
            // Uses GPS only, at least 10 s apart, with a minimum distance of 0 m, so fixes keep
            // coming while the vehicle stands still; callbacks arrive on the main looper.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0f,
                    mLocationListener, Looper.getMainLooper());
            // Reached only when the request did not throw, so the flag never claims tracking that
            // failed.
            isTracking = true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "requestLocationUpdates failed: " + e.getMessage());
            // On failure neither the alarm nor the service start happens, although the requesting
            // flag stays set for the screens.
            return;
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm does not wake the device; it first fires now and then about every 15
        // minutes, since repeating alarms are inexact on newer Android.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, getAlarmIntent());
        // A service that is only bound stops with its last client; started, it keeps tracking
        // while the trip screens are away (navigation).
        if (!isStarted) {
            // The start leads to onStartCommand, which sets isStarted and, when a started trip is
            // stored, also turns on row insertion and the upload cycle.
            startService(new Intent(getApplicationContext(), DeviceLocationService.class));
        }
    }

    /**
     * Undoes requestLocationUpdates: no more fixes, alarm and its notification removed.
     */
    public void removeLocationUpdates() {
        Log.d(TAG, "removeLocationUpdates");
        mLocationManager.removeUpdates(mLocationListener);
        isTracking = false;
        Utils.setRequestingLocationUpdates(this, false);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // getAlarmIntent builds an equal PendingIntent (same request code, same explicit intent),
        // which is what lets cancel find the alarm set earlier.
        alarmManager.cancel(getAlarmIntent());
        // The notification id is the same constant as the alarm's request code.
        NotificationHelper.getNotificationManager(this).cancel(NotificationHelper.ALARM_TYPE_RTC);
    }

    public void setDBInsertionEnabe(boolean enable) {
        Log.d(TAG, "setDBInsertionEnabe: " + enable);
        // Only the flag changes; uploads and geofence checks go on.
        isDBInsertionEnabled = enable;
    }

    public void setPushDelay(long millis) {
        Log.d(TAG, "setPushDelay: " + millis);
        pushDelay = millis;
    }

    public void stopDBSync() {
        Log.d(TAG, "stopDBSync");
        // Cleared first, so a cycle already running does not post itself again.
        isSyncing = false;
        mHandler.removeCallbacks(syncRunnable);
    }

    /**
     * Writes the action row (e.g. "L", the last alight) at the last fix, 0.0/0.0 without one, and
     * uploads at once.
     */
    public void pushLastAlightAction(String flag) {
        Log.d(TAG, "pushLastAlightAction: " + flag);
        // Reads the stored trip directly rather than through getStartedTrip, so an action row is
        // written even when the trip is not marked started.
        TripListDetails trip = sp.getTripList(this);
        if (trip == null) {
            Log.d(TAG, "no stored trip");
            return;
        }
        double latitude = mLocation != null ? mLocation.getLatitude() : 0.0;
        double longitude = mLocation != null ? mLocation.getLongitude() : 0.0;
        // The row is written whatever isDBInsertionEnabled says.
        myDb.setLocation(trip.getTripId(), utilities.getDeviceID(this), new Date(), latitude, longitude, flag, 0f);
        // When an upload is already in flight, this only marks the push as pending; the row goes
        // out after that upload succeeds.
        pushLocations(trip);
    }

    private void startDBSync() {
        // The guard stops a second loop from starting; post runs the first cycle on the next turn
        // of the main loop rather than waiting a full pushDelay.
        if (!isSyncing) {
            Log.d(TAG, "startDBSync");
            isSyncing = true;
            mHandler.post(syncRunnable);
        }
    }

    private PendingIntent getAlarmIntent() {
        // FLAG_IMMUTABLE exists from API 23 (M) and is required on newer Android, so it is added
        // only where the platform has it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(this, NotificationHelper.ALARM_TYPE_RTC,
                new Intent(this, CheckLSReceiver.class), flags);
    }

    private TripListDetails getStartedTrip() {
        TripListDetails trip = sp.getTripList(this);
        // Null means either no stored trip or a trip that has not been started; every caller
        // treats both the same way.
        if (trip == null || !trip.getIsTripStarted()) {
            return null;
        }
        // What was sent before belongs to another trip.
        if (!TextUtils.equals(sentTripId, trip.getTripId())) {
            sentTripId = trip.getTripId();
            sentVC.clear();
            sentLM.clear();
            sentGF.clear();
        }
        return trip;
    }

    /**
     * Opens the trip screen once per rider when the fix is less than the trip's geoBoundary metres
     * from a rider not yet crossed who is still to board (pick) or to alight.
     */
    private void checkGeoFence(TripListDetails trip, Location location) {
        if (trip.getTripEmployeeList() == null) {
            return;
        }
        for (EmployeeDetails emp : trip.getTripEmployeeList()) {
            // Skips riders that have no code, are already crossed or launched, are no-show or have
            // alighted; on pick trips ("P") a verified rider is skipped as well.
            if (emp.getEmpCode() == null || emp.isGeoCrossed() || sentGF.contains(emp.getEmpCode())
                    || Boolean.TRUE.equals(emp.getNo_show()) || Boolean.TRUE.equals(emp.getIsAlight())
                    || ("P".equalsIgnoreCase(trip.getTripType()) && emp.getIs_verified())) {
                continue;
            }
            float[] results = new float[1];
            try {
                // empgeox is read as latitude and empgeoy as longitude; the distance in metres
                // lands in results[0].
                Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                        Double.parseDouble(emp.getEmpgeox()), Double.parseDouble(emp.getEmpgeoy()), results);
            } catch (NullPointerException | NumberFormatException e) {
                Log.d(TAG, "no geocode for " + emp.getEmpCode());
                continue;
            }
            // The comparison is strict: with geoBoundary 200, a distance of 150.7 m matches and
            // sends GFDist 150 (cast truncates), while exactly 200 m does not match.
            if (results[0] < trip.getGeoBoundary()) {
                Log.d(TAG, "in geo fence: " + emp.getEmpCode() + " dist: " + results[0]);
                // Recorded before the launch, so each rider opens the screen once per trip, until
                // getStartedTrip clears the set for a new trip id.
                sentGF.add(emp.getEmpCode());
                Intent intent = new Intent(this, "PLANNED".equalsIgnoreCase(trip.getTripCategory())
                        ? RideDetails.class : UnplannedTrip.class);
                intent.putExtra("GF", emp.getEmpCode());
                intent.putExtra("GFDist", (int) results[0]);
                // NEW_TASK is needed to start an activity from a service; CLEAR_TOP reuses an
                // instance that is already on the stack and closes the screens above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * Uploads up to 100 stored rows. On "SUCCESS" they are deleted, an uploaded "L" row is
     * announced with com.tcs.vmu.successlast, and a push asked for meanwhile (or a full batch)
     * goes out at once.
     */
    private void pushLocations(TripListDetails trip) {
        // A second caller does not start another request; it only asks for one more push after the
        // current upload.
        if (isUploading) {
            isPushPending = true;
            return;
        }
        // An empty table ends the push without a request, and the pending flag is left as it was.
        final ArrayList<InfoDto> rows = myDb.selectFromSQLLite();
        if (rows.isEmpty()) {
            Log.d(TAG, "no rows to push");
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("imeiNumber", utilities.getDeviceID(this));
            params.put("certificate", sp.getCertificate(this));
            // With no started trip, the batch goes under the first row's trip id.
            params.put("tripId", trip != null ? trip.getTripId() : rows.get(0).getTripId());
            params.put("locationDetails", new JSONArray(new Gson().toJson(rows)));
        } catch (JSONException e) {
            Log.e(TAG, "Exception:" + e.getMessage());
            return;
        }
        // Set just before enqueueing; both reply listeners clear it, so a reply of any kind frees
        // the next push.
        isUploading = true;
        post(WebServiceUrl.KEY_SHEDULE_ACTIVITY_NEW, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE scheduledActivity " + response);
                isUploading = false;
                try {
                    // Any JSON object with a "SUCCESS" key counts as accepted; otherwise the rows
                    // stay stored and are sent again on a later push.
                    if (!new JSONObject(response).has("SUCCESS")) {
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                    return;
                }
                // Only the rows that were sent are deleted; rows written during the upload stay
                // for the next push.
                myDb.deleteLocation(rows);
                for (InfoDto row : rows) {
                    if ("L".equals(row.getFlag())) {
                        Log.d(TAG, "last action pushed");
                        Intent intent = new Intent(ACTION_BROADCAST);
                        intent.putExtra(EXTRA_SUCCESS_LAST, true);
                        LocalBroadcastManager.getInstance(DeviceLocationService.this).sendBroadcast(intent);
                        // One broadcast per batch, even when the batch holds several "L" rows.
                        break;
                    }
                }
                // A full batch suggests more rows are waiting: 250 stored rows go out as 100, 100
                // and then 50, and the batch of 50 ends the chain.
                if (isPushPending || rows.size() == 100) {
                    isPushPending = false;
                    // The trip may be null by now, in which case the next batch uses its first
                    // row's trip id.
                    pushLocations(getStartedTrip());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "scheduledActivity error " + error.toString());
                isUploading = false;
                // A failed upload also drops a pending push; the rows stay stored for the next
                // cycle, and Volley does not retry (0 retries in post).
                isPushPending = false;
            }
        });
    }

    /**
     * Asks for riders moved to another vehicle ("VC<code>") or marked no-show ("NS<code>") and
     * broadcasts the entries not sent before as "VC".
     */
    private void askVehicleChange(TripListDetails trip) {
        // No error listener is passed, so a failure here is only logged by post and the question
        // is asked again next cycle.
        post(WebServiceUrl.KEY_API_VEHICLE_CHANGE, tripParams(trip), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE vehicle change " + response);
                try {
                    // Throws when "SUCCESS" is missing or is not an array; the catch below then
                    // logs it and nothing is broadcast.
                    JSONArray array = new JSONObject(response).getJSONArray("SUCCESS");
                    ArrayList<String> vcEmps = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        String entry = array.getString(i);
                        // Entries of two characters or fewer (the bare "VC"/"NS" prefix) are
                        // dropped; for example "VCE100" is broadcast once, and the same entry in
                        // later replies is skipped.
                        if (entry.length() > 2 && sentVC.add(entry)) {
                            vcEmps.add(entry);
                        }
                    }
                    if (!vcEmps.isEmpty()) {
                        Intent intent = new Intent(ACTION_BROADCAST);
                        intent.putExtra("VC", vcEmps);
                        LocalBroadcastManager.getInstance(DeviceLocationService.this).sendBroadcast(intent);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
            }
        }, null);
    }

    /**
     * Asks for last-minute riders and broadcasts those not sent before as "LM" (in-process only:
     * EmployeeDetails is not Serializable).
     */
    private void askLastMinute(TripListDetails trip) {
        post(WebServiceUrl.KEY_API_LM_REQUEST, tripParams(trip), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE last minute " + response);
                try {
                    JSONArray array = new JSONObject(response).getJSONArray("SUCCESS");
                    // Gson maps each array object onto an EmployeeDetails.
                    ArrayList<EmployeeDetails> lmList = new Gson().fromJson(array.toString(),
                            new TypeToken<ArrayList<EmployeeDetails>>() {
                            }.getType());
                    ArrayList<EmployeeDetails> lmEmps = new ArrayList<>();
                    for (EmployeeDetails emp : lmList) {
                        // A rider is new only when its code is not already in sentLM, so each
                        // rider code is broadcast once per trip.
                        if (emp.getEmpCode() != null && sentLM.add(emp.getEmpCode())) {
                            lmEmps.add(emp);
                        }
                    }
                    if (!lmEmps.isEmpty()) {
                        Intent intent = new Intent(ACTION_BROADCAST);
                        intent.putExtra("LM", lmEmps);
                        LocalBroadcastManager.getInstance(DeviceLocationService.this).sendBroadcast(intent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
            }
        }, null);
    }

    /**
     * On a JSONException the partly filled object is still returned and sent.
     */
    private JSONObject tripParams(TripListDetails trip) {
        JSONObject params = new JSONObject();
        try {
            params.put("imeiNumber", utilities.getDeviceID(this));
            params.put("certificate", sp.getCertificate(this));
            params.put("tripId", trip.getTripId());
            params.put("vehicleNumber", trip.getVehicleno());
        } catch (JSONException e) {
            Log.e(TAG, "Exception:" + e.getMessage());
        }
        return params;
    }

    private void post(final String url, JSONObject params, Response.Listener<String> listener,
                      final Response.ErrorListener errorListener) {
        // The body is turned into text once, when the request is built, so later changes to params
        // are not sent.
        final String requestBody = params.toString();
        StringRequest request = new StringRequest(Request.Method.POST, url, listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every failure is logged with its URL, whether or not the caller passed a
                        // listener.
                        Log.d(TAG + " RESPONSE " + url, error.toString());
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                    }
                }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.d(TAG, "UnsupportedEncodingException :: " + uee.getMessage());
                    // Returning null sends the request without a body.
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        request.setShouldCache(false);
        // 60 s timeout and 0 retries: a timed-out upload is not repeated by Volley, and its rows
        // are sent again by a later cycle.
        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // All requests share the one queue of the process.
        RequestQueueHandler.getInstance(this).addToRequestQueue(request);
    }
}
