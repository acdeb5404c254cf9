/*
 * Runs an ad-hoc trip. Associates are added after a web service checks their ID and PIN/card, a
 * server orders the stops, the stops open in Google Maps, drops are marked, and the trip is ended
 * or cancelled with JSON POST requests. Trip data is the stored TripListDetails, read and saved
 * through the sharedPreferences helper. The screen's stage is kept as boolean flags in the
 * "PREFERENCE" store and replayed in onCreate. DeviceLocationService is bound in onStart and
 * released in onStop, and it supplies the position for the event rows that setEmpInfo writes to
 * the local database. A local broadcast receiver, live between onResume and onPause, reports the
 * last drop, removals and location errors.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.adapters.PlannedEmpAdapter;
import com.tcs.vehicletrackingsystem.constants.OtherConstants;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;
import com.tcs.vehicletrackingsystem.database.DBHelper;
import com.tcs.vehicletrackingsystem.listeners.ActivityListener;
import com.tcs.vehicletrackingsystem.listeners.ObservableObject;
import com.tcs.vehicletrackingsystem.models.EmployeeDetails;
import com.tcs.vehicletrackingsystem.models.NotificationDTO;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.receiver.GPSLocationReceiver;
import com.tcs.vehicletrackingsystem.services.DeviceLocationService;
import com.tcs.vehicletrackingsystem.services.FloatingViewService;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.Utils;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Unplanned trip screen: associates are added after PIN/Card verification,
 * navigation is started and the trip is ended from here.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class UnplannedTrip extends AppCompatActivity implements ActivityListener, SharedPreferences.OnSharedPreferenceChangeListener, Observer {

    // Request code sent with the fine-location permission request and matched in
    // onRequestPermissionsResult.
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    private static final int REQUEST_PERMISSIONS_LOCATION_ENABLE = 32;
    // Request code for the overlay-permission settings screen opened by askPermission;
    // onActivityResult matches it to start the floating view service once overlays are allowed.
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION = 2084;
    // Created in onCreate but registered for location provider changes only between onResume and
    // onPause.
    private GPSLocationReceiver mGPSLocationReceiver;
    //	Receiver received message from service related to trip
    private MyReceiver myReceiver;
    TextView tripIndicator, escortId, u_Trip;
    EditText assoId, assoPin;
    EditText dialog_escort_id;
    ListView uEmpList;
    RelativeLayout u_escortDetails, cancel_holder, addrelative;
    ImageView fabunplanned, u_close, cancel_trip;
    Button u_endTrip, u_nav, b_call;
    TextView submitBtn;
    TextView unplannedpinmsg;
    TextView uTime;
    TextView unplanned_kmLabel;
    TextView securityEscort, employeeEscort, addemp_txt;
    // Local database singleton. It receives one row per associate event through setEmpInfo, and a
    // last-drop row when the service is not bound. Its rows are deleted after a successful
    // end-trip reply.
    DBHelper myDb;
    PlannedEmpAdapter empAdapter;
    // Associates on this trip. The list is passed to the adapter, which is refreshed with
    // notifyDataSetChanged after each change, and it is reattached to tripDetailList before every
    // save.
    ArrayList<EmployeeDetails> employeeList;
    sharedPreferences sp;
    String escortEntered;
    String escort;
    AlertDialog.Builder d_start_navigation;
    AlertDialog.Builder exit_trip;
    // In-memory copy of the stored trip. setEmpInfo, previousStageOfTrip and checkAllAlighted
    // replace it with a fresh read from storage, so changes must be saved before those calls or
    // they are lost.
    TripListDetails tripDetailList;
    // ID and PIN/card typed at the latest Submit; the PIN response handler reads them, so they
    // always belong to the most recent request.
    String empid, pincard, tripType, tripkm;
    // Geofence extras from the launching intent. GFDist defaults to 0, which suppresses the
    // geofence alert in onCreate.
    int GFDist;
    String GFEmployee;
    TextInputLayout otpTextLayoutUnplanned;
    AlertDialog unplanned_add;
    String TAG = UnplannedTrip.class.getSimpleName();
    // Replaced by a new instance for each associate added, so entries already in employeeList are
    // not touched by later verifications.
    EmployeeDetails uEmpDtl = new EmployeeDetails();
    private ArrayList<String> removedEmp;
    Intent intent;
    // These stage flags are snapshots of the "PREFERENCE" store taken in onCreate. The navigation
    // button and endTripEnabled read the store again where a later write matters.
    boolean isBoardingDone;
    boolean isEndEnabled;
    boolean isSuccessLast;
    boolean isNavVisible;
    boolean isNavDone;
    // Helper built with this activity. It provides the capacity, duplicate, alight and
    // connectivity checks and the alert dialogs used throughout.
    Utilities utilities = new Utilities(this);
    // Failed PIN counts keyed by associate code, collected on this screen instance; the whole map
    // is handed to saveCounter after each wrong attempt.
    HashMap<String, Integer> counterHashmap = new HashMap<>();
    OtherConstants constants = new OtherConstants();
    // Associate codes last sent to the stop-ordering service by startnav.
    ArrayList<String> navEmpList = new ArrayList<String>();
    // Failed-attempt count of the associate in the latest PIN response; it is stored on the
    // associate and sent with its events.
    private int incorrectCount;
    // A single instance is reused for every failed-PIN notification; each send overwrites the
    // fields set just before it.
    NotificationDTO notificationdto = new NotificationDTO();
    // Waiting dialog for the cancel request and for the last-drop confirmation; MyReceiver
    // dismisses it when a broadcast arrives.
    ProgressDialog progressdialogEndTrip;
    // Null until the battery receiver registered by getBatteryPercentage fires; batterylife()
    // turns null into a fallback value.
    private Integer batteryLifeVar;
    AlertDialog mAlertDialog;

    ImageButton imgButton, cancel_sos_1;
    ArrayList<String> emp_list = new ArrayList<String>();
    boolean isCancel;
    Boolean isFourHourdone;
    // True from onServiceConnected until onServiceDisconnected or onStop; it guards unbindService
    // so the connection is released at most once.
    private boolean mBound = false;
    // A reference to the service used to get location updates.
    DeviceLocationService mService;
    // Shared by the PIN check, stop ordering and end-trip requests. Each new show replaces the
    // reference, so the handlers dismiss only the latest dialog.
    private ProgressDialog progressDialog;

    // Request code for the location-settings resolution dialog; onActivityResult reads the user's
    // choice under it.
    private static int REQUEST_CHECK_SETTINGS = 132;


    // Monitors the state of the connection to the service.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        // Runs after bindService succeeds. It keeps the binder's service, restores the trip stage
        // through previousStageOfTrip, and passes the current position to the list adapter before
        // redrawing the rows.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Service Connected");
            DeviceLocationService.LocalBinder binder =
                    (DeviceLocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // Must follow the mService assignment, because previousStageOfTrip does nothing
            // without a bound service.
            previousStageOfTrip();
            if (empAdapter != null) {
                Log.d(TAG, "Planned Adapter not null");
                empAdapter.setCurrentLocation(mService.getmLocation());
                empAdapter.notifyDataSetChanged();
            }
        }

        // Called when the connection to the service is lost. Clearing mService makes the other
        // methods fall back to reBindService.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };

    // Builds the screen from the stored trip and flags. It restores the start time, associate
    // list, escort and buttons for the current stage, applies geofence extras from the intent, and
    // wires the escort, cancel, add, end and navigation handlers. Receivers are created here but
    // registered in onResume, and the service is bound in onStart.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unplanned_trip);


        myReceiver = new MyReceiver();
        //GPS receiver
        mGPSLocationReceiver = new GPSLocationReceiver();
        // From here on, every notification from ObservableObject runs update(), which starts a
        // location settings check.
        ObservableObject.getInstance().addObserver(this);


        // The SOS button hands the call to a Utilities helper with this activity as context.
        imgButton = findViewById(R.id.b_sos_2);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "HI");
                Utilities.sos_call_tcs(UnplannedTrip.this);
            }
        });
        // Location permission is asked for only when Utils reports that location updates are
        // requested and the fine-location permission is missing.
        if (Utils.requestingLocationUpdates(this)) {
            if (!checkPermissions()) {
                requestPermissions();
            }
        }


        tripIndicator = findViewById(R.id.u_tripIndicator);
        escortId = findViewById(R.id.u_escortId);
        u_Trip = findViewById(R.id.u_trip);
        uEmpList = findViewById(R.id.u_empList);
        u_nav = findViewById(R.id.u_nav);
        u_endTrip = findViewById(R.id.u_endTrip);
        u_escortDetails = findViewById(R.id.u_escortDetails);
        cancel_trip = findViewById(R.id.cancel_trip);
        cancel_holder = findViewById(R.id.cancelrelative);
        addrelative = findViewById(R.id.addrelative);
        addemp_txt = findViewById(R.id.addemp_txt);
        uTime = findViewById(R.id.uTime);
        // Reads the stored trip. Later lines in onCreate use it without a null check, so a trip
        // must already be stored before this screen opens.
        sp = new sharedPreferences();
        tripDetailList = sp.getTripList(getApplicationContext());
        if (tripDetailList != null) {
            tripIndicator.setText(tripDetailList.getTripType());
            Log.d(TAG, "tripType: " + tripDetailList.getTripType());
        }
        // Restores the stage flags written on earlier visits; each one defaults to false when
        // absent.
        isBoardingDone = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isBoardingDone", false);
        isEndEnabled = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isEndEnabled", false);
        isSuccessLast = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isSuccessLast", false);
        isNavVisible = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isNavVisible", false);
        isNavDone = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isNavDone", false);
        isCancel = getApplication().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isCancel", false);

        // Parses the stored start time as day, abbreviated month, year, hour and minute in the
        // default locale, and shows only hour:minute. If parsing fails, the time view keeps its
        // layout text.
        if (tripDetailList != null && tripDetailList.getTripStarttime() != null) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yy HH:mm");
                java.util.Date date = simpleDateFormat.parse(tripDetailList.getTripStarttime());
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                uTime.setText(timeFormat.format(date));
            } catch (Exception e) {
                Log.e(TAG, "Exception:" + e.getMessage());
            }
        }
        // Starts the one-shot battery read so that a level is ready for the first event row.
        getBatteryPercentage();
        // For a trip already started, the same permission check runs again.
        if (tripDetailList != null && tripDetailList.getIsTripStarted()) {
            Log.d(TAG, "trip already started");
            if (Utils.requestingLocationUpdates(this)) {
                if (!checkPermissions()) {
                    requestPermissions();
                }
            }
        }
        myDb = DBHelper.getInstance(this);
        fabunplanned = findViewById(R.id.fabunplanned);


        // Shows the escort id saved by the escort dialog when the screen is reopened.
        if (tripDetailList.getEscortEntered() != null) {
            escortId.setText(tripDetailList.getEscortEntered());
        }
        // A trip without a list gets an empty one, stored right away. No adapter is made here, so
        // the list view stays empty until the first verified associate makes invokepincardWS
        // create it.
        if (tripDetailList.getTripEmployeeList() == null) {
            Log.d(TAG, "employees list null");
            employeeList = new ArrayList<EmployeeDetails>();
            tripDetailList.setTripEmployeeList(employeeList);
            sp.savetripList(UnplannedTrip.this, tripDetailList);
        } else {
            Log.d(TAG, "employees already present");
            employeeList = tripDetailList.getTripEmployeeList();
            empAdapter = new PlannedEmpAdapter(this, employeeList, myDb);
            uEmpList.setAdapter(empAdapter);

            // After the first associate is added, cancelling is no longer offered; isCancel
            // carries that across restarts.
            if (isCancel) {
                cancel_trip.setVisibility(View.GONE);
                cancel_holder.setVisibility(View.GONE);
                addemp_txt.setVisibility(View.GONE);
            }

            // An enabled end stage shows End instead of Navigate and locks the escort row.
            // Otherwise, if every associate is already dropped, endTripEnabled decides whether the
            // last-drop event still has to be sent.
            if (isEndEnabled) {
                Log.d(TAG, "inside here");
                u_nav.setVisibility(View.GONE);
                u_endTrip.setVisibility(View.VISIBLE);
                u_escortDetails.setClickable(false);
                u_escortDetails.setEnabled(false);
            } else if (utilities.areAllAlighted(tripDetailList.getTripEmployeeList())) {
                endTripEnabled();
            }

            //set GF employee here
            intent = getIntent();
            // A geofence hit passed in the intent marks that associate through setGFEmp.
            if (intent != null) {
                GFEmployee = intent.getStringExtra("GF");
                GFDist = intent.getIntExtra("GFDist", 0);
                Log.d(TAG, "GF Employee:" + GFEmployee + "dist: " + GFDist);
                if (GFEmployee != null) {
                    setGFEmp(GFEmployee, GFDist);
                }
            }
            // The alert is shown for any non-zero distance on a started trip, whether or not
            // GFEmployee matched an associate.
            if (GFDist != 0 && tripDetailList.getIsTripStarted()) {
                Log.d(TAG, "Inside unplanned geofence");
                utilities.showAlertDialog("", "Geofence reached", UnplannedTrip.this);
            }
        }


        isFourHourdone = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFourHourdone", false);
        // Navigation stays visible after a restart once a drop trip has an associate.
        if (isNavVisible) {
            u_nav.setVisibility(View.VISIBLE);
        }
        Log.d(TAG, "EndEnabled" + isEndEnabled);
        // Once boarding is confirmed, adding associates stays disabled and the add hint stays
        // hidden.
        if (isBoardingDone) {

            addrelative.setEnabled(false);
            addrelative.setClickable(false);
            addemp_txt.setVisibility(View.GONE);
            fabunplanned.setImageResource(R.drawable.ic_plus_disabled);
            addemp_txt.setVisibility(View.GONE);
            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();
        }
        // Escort dialog. Capacity is checked before the id. An accepted id is saved with escort
        // type "SE" and logged as an "SE" event with card "-1". The dialog closes whatever the
        // outcome.
        u_escortDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UnplannedTrip.this);
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_escort_verification, null);
                ImageView escortESCclose = dialogView.findViewById(R.id.escort_close);
                dialog_escort_id = dialogView.findViewById(R.id.et_escort_otp);
                securityEscort = dialogView.findViewById(R.id.escort_security);
                dialog_escort_id.requestFocus();
                dialogBuilder.setView(dialogView);
                dialogBuilder.setCancelable(false);
                final AlertDialog securityDialog = dialogBuilder.create();
                securityDialog.show();
                escortESCclose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        securityDialog.cancel();
                    }
                });
                securityEscort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String id = dialog_escort_id.getText().toString().trim();
                        boolean isCapacityFull = utilities.isCapacityFull(employeeList, UnplannedTrip.this);
                        if (!isCapacityFull) {
                            if (validateText(id)) {
                                tripDetailList.setEscortEntered(id);
                                tripDetailList.setEscortType("SE");
                                // The trip is saved before setEmpInfo because setEmpInfo reloads
                                // tripDetailList from storage.
                                sp.savetripList(UnplannedTrip.this, tripDetailList);
                                escortId.setText(id);

                                setEmpInfo(id, "-1", "SE", 0, "NA");
                            } else {
                                Toast.makeText(getApplicationContext(), "Please enter id", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Vehicle Capacity Full", UnplannedTrip.this);
                        }
                        securityDialog.cancel();

                    }


                });

            }

        });


        // Cancel is allowed only while the associate list is empty. A confirmed cancel posts the
        // device id, certificate and trip id.
        cancel_holder.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View v) {
                if (employeeList.isEmpty()) {
                    exit_trip = new AlertDialog.Builder(UnplannedTrip.this, R.style.AppCompatAlertDialogStyle);
                    exit_trip.setTitle("Cancel Trip");
                    exit_trip.setMessage("Are you sure you want to cancel the trip?");
                    exit_trip.setCancelable(false);
                    exit_trip.setPositiveButton("YES", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A JSONException here only leaves a key out; the request is still
                            // sent.
                            JSONObject tripParams = new JSONObject();
                            try {
                                tripParams.put("imeiNumber", utilities.getDeviceID(UnplannedTrip.this));
                                tripParams.put("certificate", sp.getCertificate(UnplannedTrip.this));

                                tripParams.put("tripId", tripDetailList.getTripId());
                            } catch (JSONException e) {
                                e.getMessage();
                            }
                            DeleteTripId(tripParams);
                        }
                    });
                    exit_trip.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    AlertDialog alert11 = exit_trip.create();
                    alert11.show();
                    alert11.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#f44336"));
                    alert11.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#168e1b"));
                } else {
                    Toast.makeText(UnplannedTrip.this, "Cant exit unplanned trip as associates are added", Toast.LENGTH_SHORT).show();
                }
            }

            // Asks the server to cancel the trip. On a "Success" response it clears the stored
            // trip, counters, dates and stage flags, then opens HomeTabs without finishing this
            // screen. Any reply or network error closes the progress dialog.
            private void DeleteTripId(JSONObject CancelUnplannedTrip) {


                progressdialogEndTrip = ProgressDialog.show(UnplannedTrip.this, "Please wait...", "Loading ", true);
                final String requestBody = CancelUnplannedTrip.toString();
                Log.d(TAG, "tripid request prepared");
                StringRequest stringRequest = new StringRequest(Request.Method.POST,
                        WebServiceUrl.KEY_CANCEL_UNPLANNED_TRIP, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "RESPONSE Cancel Unplanned Trip" + response);
                        // The isFinishing check avoids dismissing a dialog whose window is being
                        // torn down.
                        if (!UnplannedTrip.this.isFinishing()) {
                            if (progressdialogEndTrip != null) {
                                progressdialogEndTrip.dismiss();
                            }
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // The reply is matched by substring on its JSON text, so any key or
                            // value containing "Success" counts. A reply with neither word only
                            // closes the dialog.
                            if (jsonResponse.toString().contains("Success")) {
                                // Clears the stored trip, failed-PIN counters, dates and
                                // app-killed state, then resets every stage flag so the next trip
                                // starts from defaults; isfabplanned is the one flag set to true.
                                sp.cleartriplist(UnplannedTrip.this);
                                sp.clearcounter(UnplannedTrip.this);
                                sp.cleardate(UnplannedTrip.this);
                                sp.clearAppKilledSP(UnplannedTrip.this);
                                Log.d(TAG, " clear triplist: " + sp.getTripList(UnplannedTrip.this));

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
                                progressdialogEndTrip.dismiss();

                                Intent intent = new Intent(UnplannedTrip.this, HomeTabs.class);
                                startActivity(intent);
                            } else if (jsonResponse.toString().contains("Error")) {
                                Toast.makeText(UnplannedTrip.this, "Error in Exiting Unplanned Trip", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Cancel Unplanned Exception " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(String.format("%sExit Trip RESPONSE", TAG), error.toString());
                        if (!UnplannedTrip.this.isFinishing()) {
                            if (progressdialogEndTrip != null) {
                                progressdialogEndTrip.dismiss();
                            }
                        }

                        if (error instanceof TimeoutError) {
                        } else if (error instanceof NoConnectionError) {
                        } else if (error instanceof AuthFailureError) {
                        } else if (error instanceof ServerError) {
                        } else if (error instanceof NetworkError) {
                        } else if (error instanceof ParseError) {
                        }
                    }
                }) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            // Volley sends these UTF-8 bytes as the POST body, with the JSON
                            // content type declared below.
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            Log.d(TAG, "UnsupportedEncodingException :: " + uee.getMessage());
                            return null;
                        }
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }
                };
                //to prevent from using cache
                stringRequest.setShouldCache(false);
                // A 60 000 ms timeout with zero retries, so a slow server gets a single attempt
                // before the error listener runs.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                RequestQueueHandler.getInstance(UnplannedTrip.this).addToRequestQueue(stringRequest);
            }
        });

        // Adding is refused with an alert once utilities reports the vehicle full.
        addrelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isCapacityFull = utilities.isCapacityFull(employeeList, UnplannedTrip.this);
                if (!isCapacityFull) {
                    addAssociate();
                } else {
                    utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Vehicle Capacity Full", UnplannedTrip.this);
                }
            }
        });
        // Ending stops the floating icon first, then disables End so that a second tap cannot post
        // another request. endButtonEnable turns End back on when endtripws gets a failed or
        // rejected reply.
        u_endTrip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // turn off floating view service
                Intent intent = new Intent(UnplannedTrip.this, FloatingViewService.class);
                stopService(intent);

                u_endTrip.setClickable(false);
                u_endTrip.setEnabled(false);
                endTrip();
                //turn off service;
                if (utilities.checkIsServiceRunning(UnplannedTrip.this, FloatingViewService.class)) {
                    // A second stop is sent only if the service is still reported running.
                    stopService(new Intent(UnplannedTrip.this, FloatingViewService.class));
                }
            }
        });

        // Navigation reads the flags from storage rather than from the fields, because boarding
        // and navigation may have been marked since onCreate.
        u_nav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isBoardingDone = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isBoardingDone", false);
                isNavDone = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isNavDone", false);
                Log.d(TAG, "isnavdone: " + isNavDone);
                // On the first tap the driver confirms that everyone has boarded. That locks
                // adding for the rest of the trip and requests the stop order.
                if (!isBoardingDone) {
                    d_start_navigation = new AlertDialog.Builder(UnplannedTrip.this, R.style.AppCompatAlertDialogStyle);

                    d_start_navigation.setTitle("Start Navigation");
                    d_start_navigation.setMessage("Have you boarded all employees");
                    d_start_navigation.setCancelable(false);
                    d_start_navigation.setPositiveButton("YES", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }


                            addrelative.setEnabled(false);
                            addrelative.setClickable(false);
                            addemp_txt.setVisibility(View.GONE);
                            fabunplanned.setImageResource(R.drawable.ic_plus_disabled);
                            // Stored so that onCreate and later taps skip this confirmation.
                            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isBoardingDone", true).commit();
                            empAdapter.notifyDataSetChanged();
                            startnav();
                        }
                    });
                    d_start_navigation.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    AlertDialog alert11 = d_start_navigation.create();
                    alert11.show();
                    alert11.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#f44336"));
                    alert11.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#168e1b"));

                } else {

                    // After a successful ordering, later taps reopen directions from the stored
                    // order without another server call. If the ordering never succeeded, it is
                    // requested again.
                    if (isNavDone) {

                        Log.d(TAG, "boarding done");
                        navloop();

                    } else {
                        startnav();
                    }
                }
            }
        });
    }

    // Posts a failed-PIN notification and only logs the outcome. It uses the same JSON body, 60 s
    // timeout and zero retries as the other requests, and the queue is fetched with the
    // application context.
    private void SendInvalidAttemptNotif(JSONObject tripParams) {

        final String requestBody = tripParams.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_SEND_NOTIF,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "RESPONSE Invalid Notification" + response);
                        try {
                            // The reply is compared with "SUCCESS" and "ERROR" exactly, case
                            // included; any other text is only logged above.
                            if (response.equals("SUCCESS")) {
                                Log.d("TAG", "Invalid Attempt Notification Successful");
                            } else if (response.equals("ERROR")) {
                                Log.d("TAG", "Invalid Attempt Notification ERROR");
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "Invalid Attempt Notification exception" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(String.format("%sInvalid Attempt Notification", TAG), error.toString());

                if (error instanceof TimeoutError) {
                } else if (error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.d(TAG, "UnsupportedEncodingException :: " + uee.getMessage());
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        //to prevent from using cache
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHandler.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    // Opens the associate dialog and keeps it open across failed checks. invokepincardWS closes it
    // when an associate is added or locked out after three wrong PINs.
    public void addAssociate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UnplannedTrip.this);
        View view = getLayoutInflater().inflate(R.layout.dialog_associate_verification, null);
        u_close = view.findViewById(R.id.u_close);
        otpTextLayoutUnplanned = view.findViewById(R.id.u_enter_pin_holder);
        assoId = view.findViewById(R.id.u_associate_id);
        assoPin = view.findViewById(R.id.u_pin);
        submitBtn = view.findViewById(R.id.u_submit);
        unplannedpinmsg = view.findViewById(R.id.u_pin_msg);
        u_close = view.findViewById(R.id.u_close);

        builder.setView(view);
        builder.setCancelable(false);
        unplanned_add = builder.create();
        unplanned_add.show();
        // Editing the ID clears the last message and re-enables PIN entry and Submit, which undoes
        // the lock that an "Invalid Employee" reply puts on them.
        assoId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                unplannedpinmsg.setText(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                assoPin.setEnabled(true);
                submitBtn.setClickable(true);
                submitBtn.setEnabled(true);
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both values are trimmed, so input made only of spaces counts as empty in
                // validateText.
                empid = assoId.getText().toString().trim();
                pincard = assoPin.getText().toString().trim();
                // Checks run in this order: ID present, ID not already on the trip, PIN present.
                // Only then is the request built.
                if (validateText(empid)) {
                    boolean hasDuplicateEmployee = utilities.isDuplicateEmployee(empid, employeeList, UnplannedTrip.this);
                    if (!hasDuplicateEmployee) {
                        if (validateText(pincard)) {
                            if (validateText(empid) && validateText(pincard)) {
                                JSONObject pinParams = new JSONObject();

                                try {
                                    pinParams.put("empCode", empid);
                                    pinParams.put("pincardno", pincard);
                                    pinParams.put("certificate", sp.getCertificate(getApplicationContext()));
                                    pinParams.put("imeinumber", utilities.getDeviceID(UnplannedTrip.this));
                                    pinParams.put("vehicleNumber", tripDetailList.getVehicleno());
                                    pinParams.put("tripId", tripDetailList.getTripId());
                                    pinParams.put("facilityName", tripDetailList.getFacilityName());
                                    pinParams.put("tripType", tripDetailList.getTripType());

                                    pinParams.put("associateType", "U");

                                    // An offline device gets an alert instead of a request, and
                                    // the dialog stays open for another try.
                                    if (!utilities.isConnectingToInternet(UnplannedTrip.this)) {
                                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Please check your network connection and try again.", UnplannedTrip.this);
                                    } else {
                                        Log.d(TAG, "pinParams prepared for: " + empid);
                                        invokepincardWS(pinParams);
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "Exception" + e.getMessage());
                                }
                            } else {
                                submitBtn.setClickable(true);
                                submitBtn.setEnabled(true);
                                assoPin.setError("Please enter PIN/Card");
                                assoId.setError("Please enter assoID");
                            }

                        } else {
                            submitBtn.setClickable(true);
                            submitBtn.setEnabled(true);
                            assoPin.requestFocus();
                            assoPin.setError("Please enter PIN/Card");
                        }
                    } else {
                        Log.d(TAG, "onClick: duplicate associate");
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Associate already exists in trip", UnplannedTrip.this);
                    }
                } else {
                    submitBtn.setClickable(true);
                    submitBtn.setEnabled(true);
                    assoId.requestFocus();
                    assoId.setError("Please enter assoID");
                }
            }

        });

        u_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                unplanned_add.cancel();
            }
        });

    }

    /*
     * Asks for confirmation and marks the associate at the given position as alighted
     */
    public void alightUnplanned(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(UnplannedTrip.this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(OtherConstants.KEY_TITLE_ALERT);
        builder.setMessage(OtherConstants.KEY_ALIGHT_MESSAGE);
        builder.setCancelable(false);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Marks the row as dropped and records an "O" event with associate type "U", then
                // sorts and redraws the list.
                employeeList.get(position).setIsAlight(true);
                // alighted associates are sorted after the remaining ones
                employeeList.get(position).setSeqNo(99);
                setEmpInfo(employeeList.get(position).getEmpCode(), "-1", "O", 0, "U");
                Collections.sort(employeeList);
                empAdapter.notifyDataSetChanged();
                // setEmpInfo has just reloaded tripDetailList, so the list is attached to that
                // fresh copy before the save.
                tripDetailList.setTripEmployeeList(employeeList);
                sp.savetripList(UnplannedTrip.this, tripDetailList);
                // Any drop also ends boarding, so adding associates is locked from the first drop
                // on.
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isBoardingDone", true).commit();
                addrelative.setEnabled(false);
                addrelative.setClickable(false);
                addemp_txt.setVisibility(View.GONE);
                fabunplanned.setImageResource(R.drawable.ic_plus_disabled);
                addemp_txt.setVisibility(View.GONE);
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();
                // Once everyone is dropped, endTripEnabled starts the last-drop step. On a drop
                // trip ("D") with people still aboard, directions are reopened for the remaining
                // stops.
                if (utilities.areAllAlighted(tripDetailList.getTripEmployeeList())) {
                    endTripEnabled();
                } else if ("D".equalsIgnoreCase(tripDetailList.getTripType())) {
                    navloop();
                }
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
        alert11.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#f44336"));
        alert11.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#168e1b"));
    }

    /*
     * Enable End Button for the trip 
     */
    public void endTripEnabled() {
        Log.d(TAG, "inside enable End");

        // There are three cases: the last-drop event not yet sent, already sent with End shown, or
        // sent with End still hidden. isSuccessLast is the value read in onCreate, so storing the
        // flag below does not change the field until the screen is recreated.
        if (!isSuccessLast) {
            // The dialog stays up until MyReceiver gets a broadcast from the service.
            progressdialogEndTrip = ProgressDialog.show(UnplannedTrip.this, "Please wait...", "Loading ", true);
            //send last user alight
            Log.d(TAG, "Sending last");
            if (mService != null) {
                // With the service bound, the "L" action goes through it, and the flag is stored
                // as soon as the push is handed over, before any confirmation arrives.
                mService.pushLastAlightAction("L");
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isSuccessLast", true).commit();
            } else {
                Log.d(TAG, "service null");
                // need to enter events in tblevents
                if (myDb == null) {
                    myDb = DBHelper.getInstance(UnplannedTrip.this);
                }
                if (tripDetailList == null) {
                    if (sp == null) {
                        sp = new sharedPreferences();
                    }
                    tripDetailList = sp.getTripList(getApplicationContext());
                }

                // Without the service, an "L" row with 0.0 for every numeric field is written to
                // the local table, then the service is started or bound again.
                myDb.setLocation(tripDetailList.getTripId(), utilities.getDeviceID(this), new Date(), 0.0, 0.0, "L", 0.0f);
                reBindService();
            }
        } else {
            if (isEndEnabled) {
                Log.d(TAG, "all alighted, success Last already sent");
                u_nav.setVisibility(View.GONE);
                u_endTrip.setVisibility(View.VISIBLE);
                u_escortDetails.setClickable(false);

            } else {
                // Re-reads the stored flag, since MyReceiver may have set it after onCreate. If it
                // is set, the end stage is shown, location updates stop and navigation is hidden
                // on later restarts.
                isEndEnabled = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isEndEnabled", false);
                Log.d(TAG, "Enabling End Broadcast Failed ");
                if (isEndEnabled) {
                    if (!UnplannedTrip.this.isFinishing()) {
                        if (progressdialogEndTrip != null) {
                            progressdialogEndTrip.dismiss();
                        }
                    }
                    u_nav.setVisibility(View.GONE);
                    u_endTrip.setVisibility(View.VISIBLE);
                    u_escortDetails.setClickable(false);
                    //when setEnd enable, remove location updates
                    if (mService != null) {
                        mService.removeLocationUpdates();
                    }
                    getApplicationContext()
                            .getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                            .edit().putBoolean("isEndEnabled", true).commit();
                    getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isNavVisible", false).commit();
                }

            }
        }
    }

    // Builds the end-trip request: the associate list serialized by Gson into a JSONArray, the
    // trip identifiers, the driver licence number, the app-killed date and any removed associates.
    // It is posted only when the device is online.
    public void endTrip() {
        JSONObject tripParams = new JSONObject();
        JSONArray jsonArray = null;
        Gson gson = new Gson();
        // The anonymous TypeToken captures ArrayList<EmployeeDetails>, so Gson serializes the
        // elements with their declared type.
        Type type = new TypeToken<ArrayList<EmployeeDetails>>() {
        }.getType();
        String listString = gson.toJson(employeeList, type);
        try {
            // If the Gson output cannot be parsed, jsonArray stays null and put() then leaves
            // employeeDetails out of the request.
            jsonArray = new JSONArray(listString);
        } catch (JSONException e) {
            Log.e(TAG, "Exception:" + e.getMessage());
        }
        try {
            tripParams.put("certificate", sp.getCertificate(this));
            tripParams.put("imeiNumber", utilities.getDeviceID(this));
            tripParams.put("tripId", tripDetailList.getTripId());
            tripParams.put("tripCategory", tripDetailList.getTripCategory());
            tripParams.put("vehicleNumber", tripDetailList.getVehicleno());
            tripParams.put("driverIdentifier", sp.getLicenseno(this));
            tripParams.put("appKilledDate", sp.getAppKilledStatus(this));
            tripParams.put("employeeDetails", jsonArray);
            // Removed associates are read from the stored trip, where removeVCEmps saves them.
            if (sp.getTripList(getApplicationContext()).getRemovedEmp() != null) {
                removedEmp = sp.getTripList(getApplicationContext()).getRemovedEmp();
                tripParams.put("removedEmp", new JSONArray(removedEmp));
            }
            tripParams.put("tripType", tripDetailList.getTripType());
            tripParams.put("facility", tripDetailList.getFacilityName());

        } catch (JSONException e) {
            Log.e(TAG, "Exception:" + e.getMessage());
        }
        if (!utilities.isConnectingToInternet(this)) {
            utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Please check your network connection and try again.", UnplannedTrip.this);
        } else {
            endtripws(tripParams);
            Log.d(TAG, "empl list: " + sp.getTripList(this).getTripEmployeeList().toString());
        }
    }

    // Posts the end-trip request. On success it stores the billable km, stops location recording,
    // clears local rows and opens TripKm. Every other outcome inside this method re-enables End.
    private void endtripws(JSONObject tripParams) {
        //Loading data...
        if (!UnplannedTrip.this.isFinishing()) {
            progressDialog = ProgressDialog.show(UnplannedTrip.this, "Please Wait", "Retrieving Billable KM... ", true);
        }
        final String requestBody = tripParams.toString();
        Log.d(TAG, "endtripws: request prepared");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_END_TRIP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE endTripws" + response);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    // Matches "success" anywhere in the text, then reads success.tripKM as a
                    // string and parses it as a float. A missing key or a non-number goes to the
                    // catch.
                    if (response.contains("success")) {
                        String tripKMLabel = jsonResponse.getJSONObject("success").getString("tripKM");
                        Log.d(TAG, "Tripkm: " + tripKMLabel);
                        tripDetailList.setTripKm(Float.parseFloat(tripKMLabel));
                        sp.savetripList(UnplannedTrip.this, tripDetailList);
                        Log.d(TAG, "onResponse:success");
                        // Insertion is turned off and updates are removed, so the service adds no
                        // more rows for this trip.
                        if (mService != null) {
                            mService.setDBInsertionEnabe(false);
                            mService.removeLocationUpdates();
                        }
                        // When myDb is null, the instance is fetched but no rows are deleted on
                        // this path.
                        if (myDb == null) {
                            myDb = DBHelper.getInstance(UnplannedTrip.this);
                        } else {
                            Log.d(TAG, "deleting at end trip");
                            myDb.deleteRows();
                        }

                        Intent intent = new Intent(UnplannedTrip.this, TripKm.class);
                        startActivity(intent);

                    } else if (response.equalsIgnoreCase("Wrong certificate or IMEI number")) {
                        // The remaining replies are compared as whole strings, ignoring case, and
                        // each maps to its alert text. Anything else is shown as poor
                        // connectivity.
                        endButtonEnable();
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_WRONG_CERTIFICATE, UnplannedTrip.this);
                    } else if (response.equalsIgnoreCase("Certificate NULL")) {
                        endButtonEnable();
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_WRONG_CERTIFICATE, UnplannedTrip.this);
                    } else if (response.equalsIgnoreCase("Invalid inpul null or special characcter")) {
                        endButtonEnable();
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_INVALID_QR, UnplannedTrip.this);
                    } else if (response.equalsIgnoreCase("error")) {
                        endButtonEnable();
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_ERROR, UnplannedTrip.this);
                    } else {
                        endButtonEnable();
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_POOR_CONNECTIVITY, UnplannedTrip.this);
                    }

                } catch (Exception e) {
                    endButtonEnable();
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(String.format("%s EndTripError RESPONSE", TAG), error.toString());
                if (!UnplannedTrip.this.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                // Network failures re-enable End so the driver can try again.
                endButtonEnable();
                if (error instanceof TimeoutError) {
                } else if (error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.d(TAG, "UnsupportedEncodingException :: " + uee.getMessage());
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        //to prevent from using cache
        stringRequest.setShouldCache(false);
        // A 300 000 ms timeout with zero retries, the longest wait of the requests on this screen.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(300 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHandler.getInstance(this).addToRequestQueue(stringRequest);
    }

    // Undoes the disabling done by the End click handler.
    public void endButtonEnable() {
        u_endTrip.setClickable(true);
        u_endTrip.setEnabled(true);
    }

    // Returns false only for null or ""; callers trim first, so whitespace-only input also fails.
    public boolean validateText(String inputToCheck) {
        if (inputToCheck == null || inputToCheck.equals("")) {
            return false;
        } else {
            return true;
        }
    }

    // Posts the ID/PIN check and dispatches on the reply text. "Valid" adds the associate,
    // "Incorrect" counts a failed attempt and locks the associate out after the third, "Invalid"
    // reports an unknown employee or bad input, and "Error" shows a toast. String.contains is
    // case-sensitive, so "Invalid" does not match the "Valid" test.
    private void invokepincardWS(JSONObject pinParams) {
        //Loading data...
        if (!UnplannedTrip.this.isFinishing()) {
            progressDialog = ProgressDialog.show(UnplannedTrip.this, "Please wait...", "Loading ", true);
        }
        final String requestBody = pinParams.toString();
        Log.d(TAG, "Request Body prepared");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_API_PIN_CARD_NEW, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!UnplannedTrip.this.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                try {
                    Log.d(TAG, "PIN response received");
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.toString().contains("Valid")) {
                        // pincard is overwritten with the JSON text of the Valid object; the card
                        // number stored on the associate comes from pinCardNo instead.
                        pincard = jsonResponse.getString("Valid");
                        JSONObject jsonObject = jsonResponse.getJSONObject("Valid");
                        String pinCardNo = jsonObject.getString("pinCardNo");
                        String empGender = jsonObject.getString("empGender");
                        String hotSpotName = jsonObject.getString("hotspotName");
                        String empName = jsonObject.getString("empName");
                        String empGeox = jsonObject.getString("empgeox");
                        String empGeoy = jsonObject.getString("empgeoy");

                        // An associate without a stored geocode is not added. A helper alert is
                        // shown and the dialog stays open.
                        if (empGeox.equalsIgnoreCase("Geocode not present in Database")) {
                            utilities.alertdialog(UnplannedTrip.this);
                            Log.d(TAG, "Geocode not present in Database:");
                        } else {
                            uEmpDtl = new EmployeeDetails();
                            uEmpDtl.setEmpName(empName);
                            uEmpDtl.setEmpGender(empGender);
                            uEmpDtl.setHotspot(hotSpotName);
                            uEmpDtl.setEmpCode(empid);
                            uEmpDtl.setPincardno(pinCardNo);
                            uEmpDtl.setIs_verified(true);
                            uEmpDtl.setAssociateType("U");
                            uEmpDtl.setEmpgeox(empGeox);
                            uEmpDtl.setEmpgeoy(empGeoy);
                            // Stores this associate's own failed-attempt count alongside the
                            // verified associate.
                            incorrectCount = sp.getCounter(UnplannedTrip.this, empid);
                            uEmpDtl.setCounter(incorrectCount);

                            // The associate is added to the list and saved, then logged as an "I"
                            // event. Saving first matters because setEmpInfo reloads the trip.
                            employeeList.add(uEmpDtl);
                            tripDetailList.setTripEmployeeList(employeeList);
                            sp.savetripList(UnplannedTrip.this, tripDetailList);
                            Log.d(TAG, "onResponse: " + sp.getTripList(UnplannedTrip.this));
                            setEmpInfo(uEmpDtl.getEmpCode(), pinCardNo, "I", incorrectCount, "U");
                            cancel_trip.setVisibility(View.GONE);
                            cancel_holder.setVisibility(View.GONE);
                            addemp_txt.setVisibility(View.GONE);
                            // Hides cancel and stores isCancel so that cancelling stays off after
                            // a restart.
                            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isCancel", true).commit();
                            // Navigation is offered here only on drop trips ("D"); other trip
                            // types are left without the button.
                            if (tripDetailList.getTripType().equalsIgnoreCase("D")) {
                                u_nav.setVisibility(View.VISIBLE);
                                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isNavVisible", true).commit();
                            }

                            // A new associate hides End and clears isEndEnabled, returning the
                            // trip to the boarding stage.
                            u_endTrip.setVisibility(View.GONE);
                            u_escortDetails.setClickable(true);

                            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isEndEnabled", false).commit();
                            // The adapter is created with the first associate when onCreate found
                            // no list.
                            if (empAdapter == null) {
                                empAdapter = new PlannedEmpAdapter(UnplannedTrip.this, employeeList, myDb);
                                uEmpList.setAdapter(empAdapter);
                            } else {

                                Log.d(TAG, "empAdapter not null");
                                empAdapter.notifyDataSetChanged();
                            }

                            unplanned_add.cancel();
                        }
                    } else if (jsonResponse.toString().contains("Incorrect")) {
                        // The wrong PIN is cleared for the next attempt, while the ID is kept.
                        assoPin.getText().clear();
                        JSONObject jsonObject = jsonResponse.getJSONObject("Incorrect");
                        String empGeox = jsonObject.getString("empgeox");
                        String empGeoy = jsonObject.getString("empgeoy");
                        if (empGeox.equalsIgnoreCase("Geocode not present in Database")) {
                            utilities.alertdialog(UnplannedTrip.this);
                            Log.d(TAG, "Geocode not present in Database:");
                        } else {

                            if (sp == null) {
                                sp = new sharedPreferences();
                            }
                            Log.d(TAG, "empid: " + empid);
                            // The stored count for this code is read, raised by one and saved at
                            // once, so attempts survive reopening the dialog or the screen. For
                            // example, a stored 1 becomes 2, shows "1 attempt(s) left" and sends
                            // the second-attempt notification.
                            incorrectCount = sp.getCounter(UnplannedTrip.this, empid);
                            incorrectCount = incorrectCount + 1;
                            Log.d(TAG, "incorrect count: " + incorrectCount);
                            counterHashmap.put(empid, incorrectCount);
                            sp.saveCounter(getApplicationContext(), counterHashmap);

                            // On the third failure the server is notified with an unauthorised
                            // source. The associate is then added as "UX": alighted, unauthorised,
                            // with sequence 100 and the count. navloop and getuEmpList skip
                            // unauthorised associates, so it takes no part in navigation.
                            if (incorrectCount == 3) {

                                if (sp == null) {
                                    sharedPreferences sp = new sharedPreferences();
                                    tripDetailList = sp.getTripList(getApplicationContext());
                                } else {
                                    tripDetailList = sp.getTripList(getApplicationContext());
                                }
                                notificationdto.setVehicleNumber(tripDetailList.getVehicleno());
                                notificationdto.setDriver(sp.getLicenseno(getApplicationContext()));
                                notificationdto.setImeiNumber(utilities.getDeviceID(getApplicationContext()));
                                notificationdto.setCertificate(sp.getCertificate(getApplicationContext()));
                                notificationdto.setTripId(tripDetailList.getTripId());
                                notificationdto.setEmployeeCode(empid);
                                // Drop trips ("D") use source code 7 and other trips use 4; the
                                // codes are sent as given.
                                if ("D".equalsIgnoreCase(tripDetailList.getTripType())) {
                                    notificationdto.setSource("UnauthorizedDropNotification");
                                    notificationdto.setNotifCode(7);
                                } else {
                                    notificationdto.setSource("UnauthorizedPickupNotification");
                                    notificationdto.setNotifCode(4);

                                }

                                JSONObject tripParams = new JSONObject();

                                try {
                                    tripParams.put("vehicleNumber", notificationdto.getVehicleNumber());
                                    tripParams.put("driver", notificationdto.getDriver());
                                    tripParams.put("imeiNumber", notificationdto.getImeiNumber());
                                    tripParams.put("certificate", notificationdto.getCertificate());
                                    tripParams.put("tripId", notificationdto.getTripId());
                                    tripParams.put("employeeCode", notificationdto.getEmployeeCode());
                                    tripParams.put("source", notificationdto.getSource());
                                    tripParams.put("notifCode", notificationdto.getNotifCode());
                                    tripParams.put("message", notificationdto.getMessage());
                                } catch (JSONException e) {
                                    e.getMessage();
                                }
                                Log.d(TAG, "request Unauthorized Notification " + notificationdto.getSource());

                                SendInvalidAttemptNotif(tripParams);
                                uEmpDtl = new EmployeeDetails();

                                unplanned_add.cancel();
                                uEmpDtl.setEmpCode(empid);
                                uEmpDtl.setPincardno(pincard);
                                uEmpDtl.setIsAlight(true);
                                uEmpDtl.setIs_verified(true);
                                uEmpDtl.setIsUnauthorised(true);
                                uEmpDtl.setSeqNo(100); //eventually set to last in sorting
                                uEmpDtl.setAssociateType("UX");
                                uEmpDtl.setCounter(incorrectCount);
                                employeeList.add(uEmpDtl);
                                tripDetailList.setTripEmployeeList(employeeList);
                                sp.savetripList(UnplannedTrip.this, tripDetailList);

                                //hide add employee buttons
                                cancel_trip.setVisibility(View.GONE);
                                cancel_holder.setVisibility(View.GONE);
                                addemp_txt.setVisibility(View.GONE);
                                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isCancel", true).commit();

                                setEmpInfo(uEmpDtl.getEmpCode(), pincard, "I", incorrectCount, "UX");

                                // If only locked-out associates are on the trip, End is shown at
                                // once, since no one remains to be dropped.
                                if (utilities.areAllUnauthorised(employeeList)) {
                                    u_endTrip.setVisibility(View.VISIBLE);
                                    u_escortDetails.setClickable(false);
                                    getApplicationContext()
                                            .getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                                            .edit().putBoolean("isEndEnabled", true).commit();
                                }
                                if (empAdapter == null) {
                                    empAdapter = new PlannedEmpAdapter(UnplannedTrip.this, employeeList, myDb);
                                    uEmpList.setAdapter(empAdapter);
                                } else {
                                    Log.d(TAG, "notifyDSchanged");
                                    empAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // Example: a count of 1 shows "2 attempt(s) left" and a count of 2
                                // shows "1 attempt(s) left".
                                unplannedpinmsg.setVisibility(View.VISIBLE);
                                unplannedpinmsg.setText("Incorrect PIN/Card" + ", " + (3 - incorrectCount)
                                        + " attempt(s) left");

                                // The first and second failures are notified with separate sources
                                // and codes for drop and pickup trips.
                                if (incorrectCount == 1 || incorrectCount == 2) {


                                    if (sp == null) {
                                        sharedPreferences sp = new sharedPreferences();
                                        tripDetailList = sp.getTripList(getApplicationContext());
                                    } else {
                                        tripDetailList = sp.getTripList(getApplicationContext());
                                    }
                                    notificationdto.setVehicleNumber(tripDetailList.getVehicleno());
                                    notificationdto.setDriver(sp.getLicenseno(getApplicationContext()));
                                    notificationdto.setImeiNumber(utilities.getDeviceID(getApplicationContext()));
                                    notificationdto.setCertificate(sp.getCertificate(getApplicationContext()));
                                    notificationdto.setTripId(tripDetailList.getTripId());
                                    notificationdto.setEmployeeCode(empid);
                                    if ("D".equalsIgnoreCase(tripDetailList.getTripType())) {
                                        if (incorrectCount == 1) {
                                            notificationdto.setSource("IncorrectDropPINNotification1");
                                            notificationdto.setNotifCode(6);
                                        } else if (incorrectCount == 2) {
                                            notificationdto.setSource("IncorrectDropPINNotification2");
                                            notificationdto.setNotifCode(9);
                                        }
                                    } else {
                                        if (incorrectCount == 1) {
                                            notificationdto.setSource("IncorrectPickPINNotification1");
                                            notificationdto.setNotifCode(3);
                                        } else if (incorrectCount == 2) {
                                            notificationdto.setSource("IncorrectPickPINNotification2");
                                            notificationdto.setNotifCode(8);
                                        }
                                    }

                                    JSONObject tripParams = new JSONObject();

                                    try {
                                        tripParams.put("vehicleNumber", notificationdto.getVehicleNumber());
                                        tripParams.put("driver", notificationdto.getDriver());
                                        tripParams.put("imeiNumber", notificationdto.getImeiNumber());
                                        tripParams.put("certificate", notificationdto.getCertificate());
                                        tripParams.put("tripId", notificationdto.getTripId());
                                        tripParams.put("employeeCode", notificationdto.getEmployeeCode());
                                        tripParams.put("source", notificationdto.getSource());
                                        tripParams.put("notifCode", notificationdto.getNotifCode());
                                        tripParams.put("message", notificationdto.getMessage());
                                    } catch (JSONException e) {
                                        e.getMessage();
                                    }
                                    Log.d(TAG, "request Invalid Attempt Notification " + notificationdto.getSource());

                                    SendInvalidAttemptNotif(tripParams);


                                }
                            }
                        }
                    } else if (jsonResponse.toString().contains("Invalid")) {
                        // An unknown ID locks PIN and Submit until the ID text changes, when the
                        // TextWatcher unlocks them.
                        if (jsonResponse.toString().contains("Invalid Employee")) {
                            submitBtn.setEnabled(false);
                            submitBtn.setClickable(false);
                            Log.i(TAG, "invalid employee");
                            assoPin.setEnabled(false);
                            unplannedpinmsg.setVisibility(View.VISIBLE);
                            unplannedpinmsg.setText(getResources().getString(R.string.invalid_employeeId));

                        } else if (jsonResponse.toString().contains("Exception") && jsonResponse.toString().contains("Invalid input")) {
                            Toast.makeText(getApplicationContext(), "Please enter valid input", Toast.LENGTH_LONG).show();
                            Log.i(TAG, "invalidinput");

                        }
                    } else if (jsonResponse.toString().contains("Error")) {
                        Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
                        Log.i(TAG, "Error");
                    }
                } catch (Exception e) {
                    // Any parse or missing-field error is only logged, and the dialog stays open.
                    Log.d(TAG, "JSONException :: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(String.format("%sRESPONSE errPIN", TAG), error.toString());
                if (!UnplannedTrip.this.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                if (error instanceof TimeoutError) {
                } else if (error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.d(TAG, "UnsupportedEncodingException :: " + uee.getMessage());
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        //to prevent from using cache
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHandler.getInstance(this).addToRequestQueue(stringRequest);
    }


    // Writes one event row for an associate: trip id, device id, time, code, card or extra value,
    // activity code, position, battery, free storage, failed count and associate type. It first
    // reloads tripDetailList from storage, so callers save their changes before calling. Without a
    // bound service no row is written and the call only rebinds.
    public void setEmpInfo(String empCode, String cardId, String activity,
                           int counter, String assoType) {
        Log.d(TAG, "set Emp info got called");
        tripDetailList = sp.getTripList(UnplannedTrip.this);
        if (mService != null) {
            Log.d(TAG, "service not equal to null");
            // A bound service that has no location yet writes 0.0 for both coordinates.
            if (mService.getmLocation() != null) {
                Log.d(TAG, "Location not equal to null");
                myDb.setEmployeeInfo(tripDetailList.getTripId(), utilities.getDeviceID(this), new Date(), empCode, cardId, activity,
                        mService.getmLocation().getLatitude(), mService.getmLocation().getLongitude(), batterylife(),
                        getStorage(), counter, assoType);

            } else {
                myDb.setEmployeeInfo(tripDetailList.getTripId(), utilities.getDeviceID(this), new Date(), empCode, cardId, activity,
                        0.0, 0.0, batterylife(),
                        getStorage(), counter, assoType);
            }
        } else {
            reBindService();
        }
    }

    // Builds the stop-ordering request from the codes of associates who are neither locked out nor
    // dropped, plus trip, driver, position and escort details. It is posted only when the device
    // is online.
    public void startnav() {

        navEmpList = getuEmpList(employeeList);
        JSONArray teamReOrderArray = new JSONArray(navEmpList);
        JSONObject teamReorderRequestjson = new JSONObject();
        try {
            teamReorderRequestjson.put("imeiNumber", utilities.getDeviceID(this));
            teamReorderRequestjson.put("certificate", sp.getCertificate(this));
            teamReorderRequestjson.put("tripType", tripDetailList.getTripType());
            teamReorderRequestjson.put("vehicleNumber", tripDetailList.getVehicleno());
            teamReorderRequestjson.put("driverIdentifier", sp.getLicenseno(this));
            teamReorderRequestjson.put("tripId", tripDetailList.getTripId());
            teamReorderRequestjson.put("facility", tripDetailList.getFacilityName());
            teamReorderRequestjson.put("emplist", teamReOrderArray);
            // A bound service without a location sends no coordinates at all, while an unbound one
            // sends "0.0" for both and triggers a rebind.
            if (mService != null) {
                if (mService.getmLocation() != null) {
                    teamReorderRequestjson.put("current_lat", String.valueOf(mService.getmLocation().getLatitude()));
                    teamReorderRequestjson.put("current_long", String.valueOf(mService.getmLocation().getLongitude()));
                }
            } else {
                teamReorderRequestjson.put("current_lat", String.valueOf(0.0));
                teamReorderRequestjson.put("current_long", String.valueOf(0.0));
                reBindService();
            }

            teamReorderRequestjson.put("tripCategory", tripDetailList.getTripCategory());
            // A named escort ("ME") sends its id and the security escort sends the literal "SE";
            // with any other escort type the key is left out.
            if ("ME".equalsIgnoreCase(tripDetailList.getEscortType())) {
                teamReorderRequestjson.put("escort", tripDetailList.getEscortEntered());

            } else if ("SE".equalsIgnoreCase(tripDetailList.getEscortType())) {
                teamReorderRequestjson.put("escort", "SE");

            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception:" + e.getMessage());
        }

        if (!utilities.isConnectingToInternet(this)) {
            utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Please check your network connection and try again.", this);
        } else {
            startnav(teamReorderRequestjson);
        }
    }

    // Posts the ordering request. On "SUCCESS" it copies each returned associate's sequence and
    // geocodes onto the matching local entry, sorts, saves and opens directions, then records
    // isNavDone.
    private void startnav(JSONObject tripParams) {

        if (!UnplannedTrip.this.isFinishing()) {
            progressDialog = ProgressDialog.show(UnplannedTrip.this, "Please wait...", "Loading ", true);
        }
        final String requestBody = tripParams.toString();
        Log.d(TAG, "navWs: request prepared");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_API_NAVIGATE_REORDER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE nav" + response);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.toString().contains("SUCCESS")) {
                        JSONArray tripDtlArr = jsonResponse.getJSONArray("SUCCESS");
                        Log.d(TAG, "emp list: " + tripDtlArr);
                        // Only the first element of the SUCCESS array is read. Its escort value is
                        // only logged, but a missing escort key still sends the whole reply to the
                        // catch with the list untouched.
                        JSONObject obj = tripDtlArr.getJSONObject(0);
                        Log.d(TAG, "nav Dtls: " + obj);
                        JSONArray empListobj = obj.getJSONArray("tripEmployeeList");
                        Log.d(TAG, "tripEmpList: " + empListobj);
                        String escorttt = obj.getString("escort");
                        Log.d(TAG, "escorttt: " + escorttt);
                        // Example: a reply listing B with seqNo 1 and A with seqNo 2 makes the
                        // inner loop find each code in employeeList and set those numbers.
                        // Collections.sort then applies EmployeeDetails' own ordering. Returned
                        // codes that are not on the device are skipped.
                        for (int i = 0; i < empListobj.length(); i++) {
                            JSONObject objects = empListobj.getJSONObject(i);
                            String empcode2 = objects.getString("empCode");
                            Log.d(TAG, "empcode : " + objects.getString("empCode"));
                            for (int j = 0; j < employeeList.size(); j++) {
                                Log.d(TAG, "empDetaillist: " + employeeList.get(j).getEmpCode());
                                if (employeeList.get(j).getEmpCode().equals(empcode2)) {
                                    Log.d(TAG, "equal-transfer data");
                                    employeeList.get(j).setSeqNo(Integer.parseInt(objects.getString("seqNo")));
                                    employeeList.get(j).setEmpgeox(objects.getString("empgeox"));
                                    employeeList.get(j).setEmpgeoy(objects.getString("empgeoy"));
                                    employeeList.get(j).setFacgeox(objects.getString("facgeox"));
                                    employeeList.get(j).setFacgeoy(objects.getString("facgeoy"));
                                    break;
                                }
                            }

                        }
                        Log.d(TAG, "before sort: " + employeeList);
                        Collections.sort(employeeList);
                        Log.d(TAG, "sorted list: " + employeeList);

                        tripDetailList.setTripEmployeeList(employeeList);
                        empAdapter.notifyDataSetChanged();
                        sp.savetripList(UnplannedTrip.this, tripDetailList);
                        Log.d(TAG, "emp sent: " + employeeList.get(0).getEmpCode());
                        navloop();
                        // isNavDone is stored only after directions are requested, so a failed
                        // reply leaves the next tap on startnav.
                        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isNavDone", true).commit();
                    } else if (jsonResponse.toString().contains("ERROR")) {
                        // Error replies map to toasts: a null-position error asks for a fresh
                        // location, EMPTY means a missing geocode, and ESCORTNEEDED asks for an
                        // escort.
                        String errorMsg = jsonResponse.getString("ERROR");
                        if (errorMsg.equals("LatLong is Null")) {
                            Toast.makeText(getApplicationContext(), "Kindly fetch current location", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "ConnectionLoss: cannot navigate", Toast.LENGTH_LONG).show();
                        }
                    } else if (jsonResponse.toString().contains("EMPTY")) {
                        Toast.makeText(getApplicationContext(), "Geocode of employee missing", Toast.LENGTH_LONG).show();
                    } else if (jsonResponse.toString().contains("ESCORTNEEDED")) {
                        Toast.makeText(getApplicationContext(), "Kindly add escort to trip", Toast.LENGTH_LONG).show();
                    } else if (jsonResponse.toString().contains("message")) {
                        Toast.makeText(getApplicationContext(), "Unable to navigate route", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Unable to navigate ", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception:" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(String.format("%sRESPONSE", TAG), error.toString());
                if (!UnplannedTrip.this.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                if (error instanceof TimeoutError) {
                } else if (error instanceof NoConnectionError) {
                } else if (error instanceof AuthFailureError) {
                } else if (error instanceof ServerError) {
                } else if (error instanceof NetworkError) {
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.d(TAG, "UnsupportedEncodingException :: " + uee.getMessage());
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        //to prevent from using cache
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHandler.getInstance(this).addToRequestQueue(stringRequest);
    }

    // Opens Google Maps driving directions from the service's current position through each
    // associate still aboard to the last of them, then restarts the floating icon. Maps opens only
    // when both an origin and a destination exist.
    public void navloop() {
        StringBuilder ustringbuilder = new StringBuilder();
        String originLatLong = null;
        String destLatLong = null;
        ArrayList<EmployeeDetails> nonUnauthorisedBoardedLst = new ArrayList<>();
        for (int i = 0; i < employeeList.size(); i++) {
            // The origin comes from the service, so without a bound service or a location no
            // directions are opened.
            if (!employeeList.get(i).getIsUnauthorised()) {
                if (mService != null) {
                    if (mService.getmLocation() != null) {
                        originLatLong = String.valueOf(mService.getmLocation().getLatitude()) + ',' +
                                String
                                        .valueOf(mService.getmLocation().getLongitude());
                    }
                }
                // Aboard means not dropped, not locked out and not a no-show. List order sets the
                // stop order, so the list is expected to be sorted already.
                if (!employeeList.get(i).getIsAlight() && !employeeList.get(i).getIsUnauthorised() && !employeeList.get(i).getNo_show()) {
                    nonUnauthorisedBoardedLst.add(employeeList.get(i));
                    Log.d(TAG, "origin: " + originLatLong);
                }
            }
        }
        // last remaining associate is the destination, the others are waypoints
        if (nonUnauthorisedBoardedLst != null) {
            if (!nonUnauthorisedBoardedLst.isEmpty()) {
                for (int i = 0; i < nonUnauthorisedBoardedLst.size(); i++) {
                    // Example: remaining A, B and C give waypoints "A|B|" and destination C, while
                    // a single remaining associate gives empty waypoints.
                    if (i == nonUnauthorisedBoardedLst.size() - 1) {
                        destLatLong = nonUnauthorisedBoardedLst.get(i).getEmpgeox() + ',' +
                                nonUnauthorisedBoardedLst.get(i).getEmpgeoy();
                        break;
                    }
                    ustringbuilder.append(nonUnauthorisedBoardedLst.get(i).getEmpgeox() + ',' + nonUnauthorisedBoardedLst.get(i).getEmpgeoy() + '|');
                }
            }
        }

        Log.d(TAG, "map navigation: " + ustringbuilder.toString());

        if ((originLatLong != null) && (destLatLong != null)) {
            try {
                // Coordinates are joined into the URL exactly as stored, without encoding.
                String urlString1 = "https://www.google.com/maps/dir/?api=1&origin=" + originLatLong + "&destination=" + destLatLong +
                        "&waypoints=" + ustringbuilder.toString() + "&travelmode=driving";
                Uri gmmIntentUri = Uri.parse(urlString1);
                Log.d(TAG, "gmmIntentUri: " + gmmIntentUri);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // setPackage limits the intent to the Maps app. resolveActivity returns null when
                // no such app can handle it, and then nothing opens.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }

            } catch (Exception ex) {
                Log.d(TAG, "maps not opening: ");
            }
        }

        // The floating icon service is stopped here and started again by launchFloatingIcon after
        // its delay.
        stopService(new Intent(UnplannedTrip.this, FloatingViewService.class));
        launchFloatingIcon();

        Log.d(TAG, "string builder : " + ustringbuilder.toString());
    }

    /**
     * Method to return the IMEI details of the device
     *
     * @return String IMEI Number
     */
    public String getIMEIDetails() {
        Utilities u = new Utilities(this);
        return u.getDeviceID(this);
    }

    // Returns the last battery percentage, or 101 when none has been read yet. Unboxing a null
    // Integer throws NullPointerException, and the catch turns that into 101.
    public int batterylife() {
        int batterypercentage;
        try {
            batterypercentage = getBatteryLifeVar();
        } catch (Exception e) {
            Log.d(TAG, "battery life exception" + e.getMessage());
            batterypercentage = 101; // Battery Life Percentage
        }
        return batterypercentage;
    }

    public Integer getBatteryLifeVar() {
        return batteryLifeVar;
    }

    // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state right
    // after registration. It unregisters itself on its first delivery, which makes this a one-shot
    // read.
    public void getBatteryPercentage() {
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context arg0, Intent intent) {
                arg0.unregisterReceiver(this);
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int level = -1;
                // Example: level 45 on scale 50 gives 90. A missing level or a scale of zero
                // leaves -1.
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }
                setBatteryLifeVar(level);

            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void setBatteryLifeVar(Integer batteryLifeVar) {
        this.batteryLifeVar = batteryLifeVar;
    }

    // Available bytes on the data partition, computed as available blocks times block size; for
    // example, 500 000 blocks of 4096 bytes give 2 048 000 000.
    @SuppressLint("NewApi")
    public long Phone_storage_aval() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long sdAvailSize = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
        return sdAvailSize;
    }

    // Used bytes on the data partition, computed as total blocks minus available blocks, times
    // block size.
    @SuppressLint("NewApi")
    public long phone_storage_used() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long sdUsedSize = ((stat.getBlockCountLong() - stat.getAvailableBlocksLong()) * stat.getBlockSizeLong());
        return sdUsedSize;
    }

    // Reports free space in KiB, or -1 when either the free or the used figure is zero. Example: 2
    // 048 000 000 free bytes give 2 000 000.
    public int getStorage() {
        int storage;
        long total = phone_storage_used();
        long aval = Phone_storage_aval();
        if (aval == 0 || total == 0) {
            storage = -1;
        } else {
            storage = (int) (aval / 1024);
        }
        return storage;
    }

    @Override
    public void onBackPressed() {
        // Back press is ignored on this screen
        Log.d(TAG, "onBackPressed");
    }

    // Registers the local trip receiver and the provider-change receiver. onPause removes both,
    // and the two must stay paired because unregistering a receiver that is not registered throws
    // IllegalArgumentException.
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        /*
         * Registering Broadcast Receiver*/
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter("com.tcs.vmu.broadcast"));
        // GPS Locationlistener
        registerReceiver(mGPSLocationReceiver, new IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));
        super.onResume();
    }

    /**
     * Returns the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    // If the user has denied the permission before, an indefinite snackbar explains why and asks
    // again from its OK action. Otherwise the system dialog is shown directly.
    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user if the request was denied before.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.");
            Snackbar.make(
                    findViewById(R.id.homeTabLayout),
                    R.string.permission_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(UnplannedTrip.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            Log.i(TAG, "Requesting permission");
            ActivityCompat.requestPermissions(UnplannedTrip.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Only the fine-location request is handled here; its result arrives after either path of
        // requestPermissions.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Location updates are requested as soon as fine location is granted; before the
                // service is bound, its connection asks again (previousStageOfTrip).
                if (mService != null) {
                    mService.requestLocationUpdates();
                }
                // If permission is granted but location is switched off, the settings dialog is
                // offered, and its answer arrives in onActivityResult.
                if (Utils.isLocationEnabled(getApplicationContext())) {

                    if (mService != null) {
                        mService.requestLocationUpdates();
                    }
                } else {

                    displayLocationSettingsRequest(UnplannedTrip.this);
                }
            } else {
                // Permission denied: offer a way to the app settings screen.
                Snackbar.make(
                        findViewById(R.id.homeTabLayout),
                        R.string.permission_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // Opens the app-details screen for this app's package.
                                Uri uri = Uri.fromParts("package",
                                        getPackageName(), null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregister Broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        unregisterReceiver(mGPSLocationReceiver);
        super.onPause();
    }

    // Starts the floating view service with extra onTVTS "N" when it is not already running. From
    // Android 6.0 this also needs the draw-over-apps permission; without it the settings screen
    // opens and a toast explains why.
    public void launchFloatingIcon() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean canDrawOverlays = Settings.canDrawOverlays(this);
            if (!canDrawOverlays) {
                askPermission();
            }
        }
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            if (!utilities.checkIsServiceRunning(this, FloatingViewService.class)) {
                stopService(new Intent(this, FloatingViewService.class));
                final Intent mIntent = new Intent(this, FloatingViewService.class);
                mIntent.putExtra("onTVTS", "N");
                Handler handler = new Handler();
                // The start is posted to a main-thread Handler with a 5000 ms delay.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startService(mIntent);
                    }
                }, 5000);
            }

        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean canDrawOverlays = Settings.canDrawOverlays(this);
            if (canDrawOverlays) {
                if (!utilities.checkIsServiceRunning(this, FloatingViewService.class)) {
                    stopService(new Intent(this, FloatingViewService.class));
                    final Intent mIntent = new Intent(this, FloatingViewService.class);
                    mIntent.putExtra("onTVTS", "N");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            startService(mIntent);
                        }
                    }, 5000);
                }
            } else {
                askPermission();
                Toast.makeText(this, "You need System Alert Window Permission to do this", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Opens the overlay-permission screen for this package; the outcome returns to
    // onActivityResult under SYSTEM_ALERT_WINDOW_PERMISSION.
    private void askPermission() {

        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, SYSTEM_ALERT_WINDOW_PERMISSION);
    }

    // Handles two results here: the overlay-permission screen and the location-settings dialog.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, " inside onActivityResult data: " + data + "req" + requestCode + "result" + resultCode);
        if (requestCode == SYSTEM_ALERT_WINDOW_PERMISSION) {
            // The overlay result is acted on only from Android 6.0 up to, but not including, 8.0;
            // on 8.0 and later it is only logged.
            if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)) {
                if (!Settings.canDrawOverlays(this)) {
                    if (resultCode == Activity.RESULT_OK) {
                        Log.d(TAG, "inside result ok");
                    }
                    if (resultCode == Activity.RESULT_CANCELED) {
                        Log.d(TAG, "cancelled");
                        // A cancelled overlay screen is opened again.
                        askPermission();
                    }
                } else {
                    // With the permission now granted, the floating icon is started the same way
                    // as in launchFloatingIcon.
                    if (!utilities.checkIsServiceRunning(this, FloatingViewService.class)) {
                        stopService(new Intent(this, FloatingViewService.class));
                        final Intent mIntent = new Intent(this, FloatingViewService.class);
                        mIntent.putExtra("onTVTS", "N");
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                startService(mIntent);
                            }
                        }, 5000);
                    }
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Log.d(TAG, "version oreo ");
            }
        }
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Toast.makeText(this, "Location enabled by user!", Toast.LENGTH_LONG).show();
                    // If the user accepted, updates start when the service is bound and not
                    // already running them.
                    if (Utils.isLocationEnabled(getApplicationContext()) && mService != null && !mService.isServiceRunning()) {
                        mService.requestLocationUpdates();
                    }

                    break;
                case Activity.RESULT_CANCELED:
                    // If the user declined, the settings dialog is shown again, so the driver
                    // keeps being asked until location is on.
                    displayLocationSettingsRequest(UnplannedTrip.this);
                    Toast.makeText(this, "Location not enabled, user cancelled.", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    // Returns, in list order, the codes of associates who are neither locked out nor dropped.
    // Unlike navloop, no-shows are kept.
    public ArrayList<String> getuEmpList(ArrayList<EmployeeDetails> empList) {
        ArrayList<String> emplist = new ArrayList<String>();
        Log.d(TAG, "size: " + empList.size());
        for (int i = 0; i < empList.size(); i++) {
            if (!empList.get(i).getIsUnauthorised() && !empList.get(i).getIsAlight()) {
                Log.d(TAG, "emp:: " + empList.get(i).getEmpCode());
                emplist.add(empList.get(i).getEmpCode());
            }
        }
        return emplist;
    }

    // Listener callback that only logs here, as checkAllBoarded and boardListener do;
    // noShowListener does nothing.
    @Override
    public void clearEscort() {
        Log.d(TAG, "clear escort");
    }

    @Override
    public void checkAllBoarded() {
        Log.d(TAG, "check all boarded");
    }

    // Reloads the trip. A non-empty list enables End through endTripEnabled once all are dropped.
    // An empty list switches straight to the end stage and locks adding, with no last-drop step.
    @Override
    public void checkAllAlighted() {
        Log.d(TAG, "check all alighted");
        tripDetailList = sp.getTripList(this);
        if (tripDetailList.getTripEmployeeList().size() > 0) {
            if (utilities.areAllAlighted(tripDetailList.getTripEmployeeList())) {
                Log.d(TAG, "All Alighted: enable End Trip");
                endTripEnabled();
            }
        } else {
            Log.d(TAG, "enable End Trip");
            u_nav.setVisibility(View.GONE);
            u_endTrip.setVisibility(View.VISIBLE);
            u_escortDetails.setClickable(false);

            addrelative.setEnabled(false);
            addrelative.setClickable(false);
            addemp_txt.setVisibility(View.GONE);
            fabunplanned.setImageResource(R.drawable.ic_plus_disabled);
            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isEndEnabled", true).commit();
            addemp_txt.setVisibility(View.GONE);
            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();
        }
    }

    @Override
    public void boardListener(int position) {
        Log.d(TAG, "board Listener");
    }

    // Adapter callback for a drop tap; the confirmation dialog in alightUnplanned does the rest.
    @Override
    public void alightListener(int position) {
        Log.d(TAG, "alight Listener");
        alightUnplanned(position);
    }

    @Override
    public void noShowListener(int position) {

    }

    // Releases the service binding made in onStart; mBound prevents unbinding twice.
    @Override
    protected void onStop() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addObserver in onCreate.
        ObservableObject.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    // Registered on the default preferences in onStart. The stage flags live in the separate
    // "PREFERENCE" file, so their changes do not reach this method.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

    }

    // Called by ObservableObject; the argument is cast to String for the log, and every
    // notification leads to a location settings check.
    @Override
    public void update(Observable o, Object arg) {
        Log.d(TAG, "Data Value" + (String) arg);

        displayLocationSettingsRequest(UnplannedTrip.this);
    }

    // Marks every associate whose code equals empId, ignoring case, as inside the geofence. It
    // stores the distance, the current position when known, and the local time as yyyy-MM-dd
    // HH:mm:ss. It then saves the trip, shows a toast and writes a "GF" event with the distance as
    // its card value.
    public void setGFEmp(String empId, int dist) {
        if (employeeList != null) {
            for (int i = 0; i < employeeList.size(); i++) {
                if (empId.equalsIgnoreCase(employeeList.get(i).getEmpCode())) {
                    Log.d(TAG, "Lesser than geo boundary/500, in geo fence");
                    employeeList.get(i).setGeoCrossed(true);
                    employeeList.get(i).setGeoFenceDist(dist);
                    // Without a bound service the position fields stay unset and a rebind starts.
                    if (mService != null) {
                        Log.d(TAG, "GF service not equal to null");
                        if (mService.getmLocation() != null) {
                            Log.d(TAG, "GF Location not equal to null");
                            employeeList.get(i).setGeoFenceLat(mService.getmLocation().getLatitude());
                            employeeList.get(i).setGeoFenceLong(mService.getmLocation().getLongitude());

                        }
                    } else {
                        reBindService();
                    }

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String strDate = formatter.format(new Date());
                    Log.i(TAG, "date" + strDate);
                    employeeList.get(i).setGeoFenceTime(strDate);
                    tripDetailList.setTripEmployeeList(employeeList);
                    sp.savetripList(UnplannedTrip.this, tripDetailList);
                    Toast.makeText(this, "In Geo boundary", Toast.LENGTH_LONG).show();
                    setEmpInfo(employeeList.get(i).getEmpCode(), Integer.toString(dist), "GF", 0, employeeList.get(i).getAssociateType());

                }
            }
        }
    }

    // Registers the preference listener and binds DeviceLocationService with BIND_AUTO_CREATE,
    // which creates the service if needed; onServiceConnected continues the set-up.
    @Override
    protected void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        Log.d(TAG, "inside onStart");
        //let the service check if there is any previous stored location.
        bindService(new Intent(this, DeviceLocationService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    // Removes associates whose codes appear in the broadcast list. Each one gets a "VC" event with
    // counter 1, its code is added to the trip's removedEmp list and saved, and it is taken out of
    // employeeList. Example: [A,B,C] with codes [A,B] removes A at index 0, then B at index 0
    // again, and keeps C.
    private void removeVCEmps(ArrayList<String> unplannedVCEmp) {
        for (int i = 0; i < employeeList.size(); i++) {
            for (int j = 0; j < unplannedVCEmp.size(); j++) {
                if (employeeList.get(i).getEmpCode().equalsIgnoreCase(unplannedVCEmp.get(j))) {
                    Log.d(TAG, "emp present: " + employeeList.get(i).getEmpCode());
                    setEmpInfo(employeeList.get(i).getEmpCode(), "", "VC", 1, employeeList.get(i).getAssociateType());
                    ArrayList<String> removedEmp;
                    if (tripDetailList.getRemovedEmp() != null) {
                        removedEmp = tripDetailList.getRemovedEmp();
                    } else {
                        removedEmp = new ArrayList<String>();
                    }
                    removedEmp.add(employeeList.get(i).getEmpCode());
                    tripDetailList.setRemovedEmp(removedEmp);
                    // Saved at once: the next setEmpInfo reloads the stored trip.
                    sp.savetripList(UnplannedTrip.this, tripDetailList);
                    Log.d(TAG, "TripDetails: " + tripDetailList.toString());
                    employeeList.remove(i);
                    // Removing the last associate starts the last-drop step at once.
                    if (employeeList.size() == 0) {
                        endTripEnabled();
                    }
                    // the next employee has moved to index i; check it against all codes again
                    i--;
                    break;
                }
            }
        }
        // After all removals, the list is attached to the trip and saved, and End is offered if
        // everyone left has been dropped.
        if (tripDetailList != null) {
            tripDetailList.setTripEmployeeList(employeeList);
        }
        if (empAdapter != null) {
            empAdapter.notifyDataSetChanged();
        }
        if (sp == null) {
            sp = new sharedPreferences();
        }
        // The employee list is saved once, after all removals, together with removedEmp.
        sp.savetripList(UnplannedTrip.this, tripDetailList);
        if (utilities.areAllAlighted(tripDetailList.getTripEmployeeList())) {
            endTripEnabled();
        }
    }

    // Restores service-side state after binding. For a started trip it enables database insertion
    // unless the last drop was already sent. It runs a location settings check when the service is
    // not running updates, once if someone is still aboard and once more if not every associate is
    // a no-show.
    private void previousStageOfTrip() {
        tripDetailList = sp.getTripList(getApplicationContext());
        if (tripDetailList != null) {
            if (tripDetailList.getIsTripStarted() && mService != null) {
                //enable data insertion
                if (mService != null) {
                    if (!isSuccessLast) {
                        Log.d(TAG, "Enabling Insertion");
                        mService.setDBInsertionEnabe(true);
                    }
                }

                //check if all alighted
                if (!utilities.areAllAlighted(employeeList)) {

                    if (!mService.isServiceRunning()) {
                        Log.d(TAG, "Inside are all are alighted");
                        displayLocationSettingsRequest(UnplannedTrip.this);
                    }
                }

                if (!utilities.areAllNoShow(employeeList)) {
                    if (!mService.isServiceRunning()) {
                        Log.d(TAG, "Inside are all no show");
                        displayLocationSettingsRequest(UnplannedTrip.this);
                    }
                }

            }
        }
    }

    // Binds when the service is running but this screen holds no reference to it. If the service
    // is not running, it is started without binding, leaving the binding to the next onStart or
    // rebind.
    public void reBindService() {
        if (utilities.checkIsServiceRunning(this, DeviceLocationService.class)) {
            if (mService == null) {
                bindService(new Intent(this, DeviceLocationService.class), mServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        } else {
            Intent gpsIntent = new Intent(getApplicationContext(), DeviceLocationService.class);
            startService(gpsIntent);
        }
    }

    // Asks Play services whether the device settings meet a high-accuracy location request. The
    // callback starts updates, shows the resolution dialog, or only logs, depending on the status.
    private void displayLocationSettingsRequest(Context context) {
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Preferred interval 10 000 ms, fastest 5000 ms.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // The client serves this one check only.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        Log.i(TAG, "All location settings are satisfied.");
                        // Location updates start only if the service is bound (else its connection
                        // asks again) and not already running them.
                        if (mService != null && !mService.isServiceRunning()) {
                            mService.requestLocationUpdates();
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the
                        // user a dialog.
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to " +
                                "upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the
                            // result in onActivityResult().
                            status.startResolutionForResult(UnplannedTrip.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                                "not created.");
                        break;
                }
            }
        });
    }


    // Handles the service's local broadcasts in a fixed order: removals first, then a location
    // check, then either the end stage or dismissal of the waiting dialog.
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The success-last extra confirms the last-drop event; when it is absent it reads as
            // false.
            boolean allAlighted = intent.getBooleanExtra("com.tcs.vmu.successlast", false);
            Log.d(TAG, "inside broadcast receiver");
            boolean locationAcccuracyStatus = intent.getBooleanExtra("location_error", false);
            Log.d(TAG, "Location Accuracy " + locationAcccuracyStatus);

            // "VC" carries codes to remove. Each code has its first two characters cut off before
            // matching; for example, "ab123" becomes "123".
            ArrayList<String> removeEmpList = (ArrayList<String>) intent.getSerializableExtra("VC");
            ArrayList<String> unplannedVCEmp = new ArrayList<>();
            if (removeEmpList != null) {
                Log.d(TAG, "VCsize: " + removeEmpList.size());
                for (int i = 0; i < removeEmpList.size(); i++) {
                    String substraction = removeEmpList.get(i).substring(2);
                    unplannedVCEmp.add(substraction);
                }

                Log.d(TAG, "VCListsize:" + unplannedVCEmp.size());
                removeVCEmps(unplannedVCEmp);
            }

            //location settings on or off
            if (locationAcccuracyStatus || !Utils.isLocationEnabled(context)) {
                // A location error flag, or location switched off, opens the settings dialog.
                displayLocationSettingsRequest(context);
            }
            // On a confirmed last drop, the waiting dialog closes, End replaces Navigate, updates
            // stop, and the end stage is stored for restarts.
            if (allAlighted) {
                Log.d(TAG, "all alighted");
                // Dismiss progress dialog
                if (!UnplannedTrip.this.isFinishing()) {
                    if (progressdialogEndTrip != null) {
                        progressdialogEndTrip.dismiss();
                    }
                }
                u_nav.setVisibility(View.GONE);
                u_endTrip.setVisibility(View.VISIBLE);
                u_escortDetails.setClickable(false);
                if (mService != null) {
                    mService.removeLocationUpdates();
                }
                getApplicationContext()
                        .getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                        .edit()
                        .putBoolean("isEndEnabled", true).commit();
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isNavVisible", false).commit();

            } else {
                // Any other broadcast also closes the waiting dialog.
                if (progressdialogEndTrip != null) {
                    progressdialogEndTrip.dismiss();
                }
            }
        }
    }

}
