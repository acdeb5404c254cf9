/*
 * Runs the screen for one vehicle trip. It loads the stored trip from sharedPreferences, lists its
 * riders and lets the driver board, alight, mark no-show, add unplanned riders and set an escort.
 * Each of these steps is written as an event row to the local DBHelper database through
 * setEmpInfo, and boarding and adding riders are first checked against a pin/card web service.
 * Boarding and rider changes feed startnav, which asks the server to reorder the riders, and
 * navloop, which opens Google Maps with the remaining stops and relaunches the floating icon
 * service. Progress survives restarts through the rider list saved with the trip and boolean flags
 * in the "PREFERENCE" file, which onCreate, onResume and the click handlers reread. Ending takes
 * two steps: endTripflag sends or records the last "L" action through the bound
 * DeviceLocationService, a success-last broadcast or a later call turns the button into End Trip,
 * and endTrip then posts the riders and opens TripKm on success.
 */
package com.tcs.vehicletrackingsystem.activities;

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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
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
import android.view.LayoutInflater;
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
import com.tcs.vehicletrackingsystem.services.ExceptionLogger;
import com.tcs.vehicletrackingsystem.services.FloatingViewService;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.Utils;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the ActivityListener whose callbacks (boardListener, alightListener, noShowListener,
 * clearEscort, checkAllBoarded, checkAllAlighted) set plannedPosition and run the matching action.
 * As an Observer of ObservableObject it opens the location-settings check on every notification.
 * The location service is bound between onStart and onStop, and the broadcast receivers are live
 * between onResume and onPause, so handlers that need mService test it and call reBindService when
 * it is null.
 */
public class RideDetails extends AppCompatActivity implements ActivityListener, SharedPreferences.OnSharedPreferenceChangeListener, Observer {

    ListView empList;
    Button b_call;
    /**
     * Riders of the current trip, handed to PlannedEmpAdapter and sorted in place with
     * Collections.sort after most changes. It is written back through
     * tripDetailList.setTripEmployeeList and sp.savetripList so that a restarted screen sees the
     * same riders and flags.
     */
    ArrayList<EmployeeDetails> employeeList;
    TextView tripTime,tripType, employeeEscort,fromLoc,toLoc;
    sharedPreferences sp;
    /**
     * Trip loaded from sharedPreferences. setEmpInfo, checkAllAlighted, previousStageOfTrip and
     * the wrong-PIN paths reload it from storage and replace this reference, so unsaved changes to
     * the old object are not carried along.
     */
    TripListDetails tripDetailList;
    ImageButton imgButton;
    EditText dialog_escort_id;
    /**
     * Trip type code: "D" is a drop trip, and every other value takes the pickup branches, which
     * test for "P". The nav handler, pincardws, navloop and the listener callbacks all switch on
     * it.
     */
    private String trip_type;
    RelativeLayout p_escortDetails, addplanrelative;
    TextView escortId, securityEscort;
    SQLiteDatabase db;
    private ImageView plannedass_close, u_close;
    AlertDialog mAlertDialog;

    private Button nav;
    String TAG = "RideDetails";

    private EditText associate_pin, plannedassociate_id;
    String fromSplash;
    DBHelper myDb;
    private TextView pin_msg;
    Intent intent;
    private TextInputLayout otpTextLayout;
    private TextView planned_submit;
    private TextView planned_noshow;
    int GFDist;
    String GFEmployee;
    NotificationDTO notificationdto = new NotificationDTO();
    PlannedEmpAdapter plannedEmpAdapter;
    /**
     * Index into employeeList of the rider the current dialog or action is about. The listener
     * callbacks set it before board, alight and noShow run, and pincard, the pincardws reply,
     * navloop and facemap read it later, so it must still point at that rider when a reply
     * arrives. Code that sorts the list finds the rider again with indexOf.
     */
    private int plannedPosition;
    /**
     * True while the unplanned add-rider dialog is being submitted (set by the add button) and
     * false for the planned boarding dialog (set by its submit). pincard, the pincardws reply and
     * its catch block pick their input fields and their dialog by this flag.
     */
    private boolean submitU = false;
    private boolean endtrip = false;
    AlertDialog unplanned_add;
    /**
     * Wrong PIN/card attempts for the rider in the current reply. It is read from the stored
     * counter, raised by one and written back, and a value of 3 ends the attempts.
     */
    private int incorrectCount = 0;
    /**
     * Employee code mapped to its wrong-attempt count. The whole map is saved through
     * sp.saveCounter after each change.
     */
    HashMap<String, Integer> counterHashmap = new HashMap<>();
    /**
     * Employee code mapped to its sequence number. startnav sends it as "empmap" when no rider is
     * unplanned, and noShow and pincardws update it.
     */
    HashMap<String, Integer> empseq = new HashMap<>();
    Utilities utilities = new Utilities(this);
    OtherConstants mConstant = new OtherConstants();
    Boolean isForceEndTripCalled = false;
    /**
     * Progress dialog shown just before endTripflag is called for a finished trip. endTripflag's
     * later pass or MyReceiver dismisses it.
     */
    ProgressDialog progressDialogEndTrip;
    /**
     * In-memory copies of the same-named booleans in the "PREFERENCE" file. The file holds the
     * lasting value, and several handlers reread it before they act.
     */
    private boolean isEndtripflag, isSuccessLast, isAlight, isBoardingDone,isNavDone, isNavVisible, isFirstNavDone, isAddEmpText;
    private TextView RideDetailsTimetext;
    Boolean isFourHourdone;
    private TextView board_emp;
    /**
     * Codes of riders still counted in the trip, built by getuEmpList and sent as "emplist" by
     * startnav.
     */
    ArrayList<String> uEmpList = new ArrayList<>();
    private AlertDialog.Builder d_start_navigation;
    TextInputLayout otpTextLayoutUnplanned;
    Boolean geox = false;
    /**
     * Codes removed from the trip, taken from the stored trip when the trip ends and posted as
     * "removedEmp".
     */
    private ArrayList<String> removedEmp;

    /**
     * Set from the service only in the escort branch of the pincardws reply, where it gives the
     * "ME" event its coordinates.
     */
    Location currentLocation;
    TextView addemp_txt;
    /**
     * Dialog for planned boarding, created by boardDialog. The valid-reply path, unauthorised and
     * the reply's catch block cancel it.
     */
    private static AlertDialog plannedDialog;
    private EditText u_assoId, u_assoPin;
    private TextView u_submitBtn;
    private TextView unplannedpinmsg;
    private ImageView fabplanned;
    private boolean floatingicon;

    private static final int REQUEST_PERMISSIONS_LOCATION_ENABLE = 32;
    /**
     * Request code matched in onRequestPermissionsResult for the fine-location prompt.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    /**
     * The broadcast receiver to receive broadcasts from the location service
     */
    private MyReceiver myReceiver;
    /**
     * Listens for location-provider changes. It is registered in onResume and unregistered in
     * onPause.
     */
    private GPSLocationReceiver mGPSLocationReceiver;
    /**
     * Bound location service. It is null until onServiceConnected runs and again after
     * onServiceDisconnected, so callers test it and start or rebind the service through
     * reBindService when it is null.
     */
    private DeviceLocationService mService;
    /**
     * Set on connect and cleared on disconnect or unbind, so onStop unbinds only a live binding.
     */
    private boolean mBound = false;
    /*
     * Constant for SYSTEM_ALERT_WINDOW Permission
     * */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION = 2084;
    private boolean isLocationSettingFine = false;
    /**
     * Request code for the location-settings resolution dialog. Its answer arrives in
     * onActivityResult, which starts updates or asks again.
     */
    private static int REQUEST_CHECK_SETTINGS = 132;

    /**
     * Builds the screen from the stored trip. It binds the views, restores progress flags from the
     * "PREFERENCE" file, fills the rider list, handles a geofence launch and chooses the nav
     * button's label, then installs click handlers for nav, the escort panel and the add-rider
     * button. The location service is not bound yet at this point (binding happens in onStart), so
     * mService is still null for every call made here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_details);

        // sp is the storage helper for the trip, the wrong-attempt counters and the sequence maps.
        // The two receivers are created here but are registered only in onResume.
        sp = new sharedPreferences();
        myReceiver = new MyReceiver();
        //GPS receiver
        mGPSLocationReceiver = new GPSLocationReceiver();
        // Paired with deleteObserver in onDestroy. Every notification runs update, which opens the
        // location-settings check.
        ObservableObject.getInstance().addObserver(this);

        imgButton = findViewById(R.id.b_sos_3);
        addemp_txt = findViewById(R.id.addemptext);
        // The SOS button hands the call to Utilities with this activity as its context. It works
        // in every trip state, since nothing here disables it.
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "SOS onclick Listener");
                Utilities.sos_call_tcs(RideDetails.this);
            }
        });

        // Fine-location permission is requested only when Utils reports that location updates are
        // wanted. The answer comes back in onRequestPermissionsResult.
        if (Utils.requestingLocationUpdates(this)) {
            if (!checkPermissions()) {
                requestPermissions();
            }
        }

        // The stored trip drives the whole screen. The trip views below are looked up only when a
        // trip exists.
        tripDetailList = sp.getTripList(getApplicationContext());
        if (tripDetailList != null) {
            trip_type = tripDetailList.getTripType();
            toLoc = findViewById(R.id.p_to);
            fromLoc = findViewById(R.id.p_from);
            tripType = findViewById(R.id.tripIndicator);

            fromLoc.setText(tripDetailList.getStartTripLocation());
            toLoc.setText(tripDetailList.getEndTripLocation());
            // The trip type is shown upper-cased, so a stored "p" reads "P".
            tripType.setText(tripDetailList.getTripType().toUpperCase());

            empList = findViewById(R.id.empList);
            nav = findViewById(R.id.nav_btn);
            fabplanned = findViewById(R.id.fabplanned);
            addplanrelative = findViewById(R.id.addplan_relative);
            p_escortDetails = findViewById(R.id.escortDetails);

            escortId = findViewById(R.id.escortId);
        }
        RideDetailsTimetext = findViewById(R.id.RideDetailsTimetext);

        // Restores progress flags written by earlier runs of this screen, each defaulting to false
        // for a new trip. isBoardingDone and isAlight lock the add-rider button, isEndtripflag
        // shows End Trip, isNavVisible restores Navigate, isSuccessLast tells endTripflag that the
        // last action was already sent, and isAddEmpText keeps the add hint hidden.
        isBoardingDone = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isBoardingDone", false);
        isEndtripflag = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isEndtripflag", false);
        isNavVisible = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isNavVisible", false);
        isFirstNavDone = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFirstNavDone", false);
        isSuccessLast = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isSuccessLast", false);
        isFourHourdone = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFourHourdone", false);
        isNavDone = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isNavDone", false);
        isAddEmpText = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isAddEmpText", false);
        Log.d("TAG", "isAddEmpText: " + isAddEmpText);
        isAlight = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isAlight", false);

        // The shared database instance that setEmpInfo and endTripflag write event rows to, and
        // that endtripws clears on success.
        myDb = DBHelper.getInstance(this);

        if (tripDetailList != null) {
            if (tripDetailList.getTripStarttime() != null) {
                // Parsed with the device's default locale, so the stored month abbreviation must
                // match that locale. The label shows only the HH:mm part, for example "18:40". A
                // parse failure is logged and leaves the label unchanged.
                String TRIP_START_FORMAT = "dd-MMM-yy HH:mm";
                SimpleDateFormat sdf = new SimpleDateFormat(TRIP_START_FORMAT);

                try {
                    Date date = sdf.parse(tripDetailList.getTripStarttime());
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                    String startTripTime = sdf2.format(date);
                    RideDetailsTimetext.setText(startTripTime);
                } catch (Exception e) {
                    Log.e(TAG, "exception:" + e.getMessage());
                }
            }
        }

        if (tripDetailList != null) {

            // A trip without a rider list gets an empty one, saved back so later reloads see a
            // list. No adapter is made on this path; pincardws creates it when the first rider is
            // added.
            if (tripDetailList.getTripEmployeeList() == null) {
                Log.d(TAG, "employees list null");
                employeeList = new ArrayList<>();
                tripDetailList.setTripEmployeeList(employeeList);
                sp.savetripList(this, tripDetailList);
            } else {
                Log.d(TAG, "employees already present");
                employeeList = tripDetailList.getTripEmployeeList();

                // uEmpList is primed here and rebuilt by startnav before each send. The adapter
                // also receives myDb.
                uEmpList = getuEmpList(employeeList);
                plannedEmpAdapter = new PlannedEmpAdapter(this, employeeList, myDb);
                empList.setAdapter(plannedEmpAdapter);

                // The escort entered on this device wins over the planned escort. A planned escort
                // stored as the text "null" (written when that rider is dropped), or an empty one,
                // leaves the field blank.
                if (tripDetailList.getEscortEntered() != null) {
                    escortId.setText(tripDetailList.getEscortEntered());

                } else if (tripDetailList.getEscortEmpId() != null && !tripDetailList.getEscortEmpId().equalsIgnoreCase("null") && !tripDetailList.getEscortEmpId().isEmpty()) {
                    Log.d(TAG, "escort ID is not null" + tripDetailList.getEscortEmpId());
                    escortId.setText(tripDetailList.getEscortEmpId());
                } else {
                    Log.d(TAG, "escort ID is null" + tripDetailList.getEscortEmpId());
                }

                // A trip whose riders have all alighted goes straight into endTripflag. Because
                // mService is still null here, its first pass (while isSuccessLast is false)
                // writes the "L" row directly and starts or binds the service.
                if (utilities.areAllAlighted(employeeList)) {
                    endTripflag();
                    Log.d(TAG, "###########1423424");
                }
                intent = getIntent();

                // A geofence launch carries the rider code in "GF" and the distance in "GFDist",
                // and setGFEmp marks that rider. With the service unbound, the geofence event is
                // stored without a position and the service is rebound.
                if (intent != null) {
                    GFEmployee = intent.getStringExtra("GF");
                    GFDist = intent.getIntExtra("GFDist", 0);
                    Log.d(TAG, "GF Employee:" + GFEmployee + "dist: " + GFDist);
                    if (GFEmployee != null) {
                        setGFEmp(GFEmployee, GFDist);
                    }
                }

                // Only a non-zero distance on a started trip raises the alert; an ordinary launch
                // leaves GFDist at its default of 0.
                if (GFDist != 0) {
                    if (tripDetailList.getIsTripStarted()) {
                        Log.d(TAG, "Inside unplanned geofence");
                        utilities.showAlertDialog("", "Geofence reached", RideDetails.this);
                    }
                }
            }
        }

        // Starts the one-shot battery read, so that batterylife has a value for later event rows.
        getBatteryPercentage();
        intent = getIntent();
        // The "fromSplash" extra stops startnavforpic from opening Maps on the first bind.
        floatingicon = intent.getBooleanExtra("fromSplash", false);
        Log.d(TAG, "floating value" + floatingicon);


        // Restores the Navigate button that navButtoncheck persisted.
        if (isNavVisible) {
            navButtoncheck();
        }

        Log.d(TAG, "isEndtripflag: " + isEndtripflag);
        if (trip_type != null) {
            // Pickup: Navigate shows while not every rider is a no-show and not all have alighted;
            // otherwise End Trip shows when its flag is set. Example: with 3 riders, 1 no-show and
            // none alighted, the no-show count 1 differs from 3, so Navigate shows.
            if ("P".equalsIgnoreCase(trip_type)) {
                if (utilities.getNoShowCount(employeeList) != employeeList.size() && !utilities.areAllAlighted(employeeList)) {
                    nav.setVisibility(View.VISIBLE);
                    nav.setText("Navigate");
                } else if (isEndtripflag) {
                    nav.setVisibility(View.VISIBLE);
                    nav.setText("End Trip");
                    nav.setClickable(true);
                }
            }
        }

        // Once any rider has alighted, adding riders stays disabled for the rest of the trip.
        // isAddEmpText is persisted so the hint stays hidden on the next start too.
        if (isAlight) {
            addplanrelative.setEnabled(false);
            addplanrelative.setClickable(false);
            fabplanned.setImageResource(R.drawable.ic_plus_disabled);
            addemp_txt.setVisibility(View.GONE);
            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();
        }


        // Applied after the pickup labels, so a set end flag always ends with End Trip showing.
        if (isEndtripflag) {
            nav.setVisibility(View.VISIBLE);
            nav.setText("End Trip");
            nav.setClickable(true);
        }
        Log.d("TAG", "isAddEmpText: " + isAddEmpText);
        if (isAddEmpText) {
            addemp_txt.setVisibility(View.GONE);
            Log.d("TAG", "inside main if isAddEmpText: " + isAddEmpText);

        }

        // After boarding was confirmed on a drop trip, adding riders stays disabled, even across
        // restarts.
        if (isBoardingDone) {
            addplanrelative.setEnabled(false);
            addplanrelative.setClickable(false);
            fabplanned.setImageResource(R.drawable.ic_plus_disabled);
            addemp_txt.setVisibility(View.GONE);
            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();

        }

        // The same button serves as Navigate and End Trip. Which one runs is decided from the
        // persisted flags at click time, not from the label the button shows.
        nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reread because pincardws, MyReceiver and the startnav reply write these flags
                // after onCreate has run.
                isEndtripflag = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isEndtripflag", false);
                isNavDone = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isNavDone", false);

                Log.d(TAG, "isNavDone: " + isNavDone);
                Log.d(TAG, "isEndtripflag: " + isEndtripflag);

                // Drop trip: every rider must be verified before navigating. The first press asks
                // for boarding confirmation, and later presses go to navloop or to startnav.
                if (trip_type.equalsIgnoreCase("D")) {
                    if (!isEndtripflag) {
                        // Reread because a startnav reply that asks for an escort clears it, which
                        // brings the confirmation back.
                        isBoardingDone = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isBoardingDone", false);
                        if (utilities.allverified(employeeList)) {
                            if (!isBoardingDone) {
                                d_start_navigation = new AlertDialog.Builder(RideDetails.this, R.style.AppCompatAlertDialogStyle);
                                d_start_navigation.setTitle("Start Navigation");
                                d_start_navigation.setMessage("Have you boarded all employees?");
                                d_start_navigation.setCancelable(false);
                                d_start_navigation.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Confirming boarding locks the add-rider button and
                                        // persists that, clears isfabplanned and sorts the list.
                                        // It then logs the navigation start and routes: an
                                        // all-planned trip uses its own order through navloop,
                                        // otherwise startnav asks the server to reorder first.
                                        addplanrelative.setEnabled(false);
                                        addplanrelative.setClickable(false);
                                        fabplanned.setImageResource(R.drawable.ic_plus_disabled);

                                        addemp_txt.setVisibility(View.GONE);
                                        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();

                                        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isBoardingDone", true).commit();

                                        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isfabplanned", false).commit();

                                        Collections.sort(employeeList);
                                        empList.setAdapter(plannedEmpAdapter);
                                        plannedEmpAdapter.notifyDataSetChanged();
                                        // Server call that records the navigation start; it shows
                                        // the progress dialog that startnav() then shares.
                                        logNavTime();
                                        boolean allPlanned = checkAllPlanned();
                                        if (allPlanned) {
                                            Log.d(TAG, "NAVIGATE: All are planned");
                                            navloop();

                                        } else {
                                            startnav();
                                        }
                                    }
                                });
                                d_start_navigation.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog alert11 = d_start_navigation.create();
                                alert11.show();

                                Button nbutton = alert11.getButton(DialogInterface.BUTTON_NEGATIVE);
                                nbutton.setTextColor(Color.parseColor("#f44336"));
                                Button pbutton = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
                                pbutton.setTextColor(Color.parseColor("#168e1b"));
                            } else {
                                Log.d(TAG, "boarding done");
                                // isNavDone is set by a successful startnav reply and cleared
                                // whenever a rider is added, so a changed list is reordered before
                                // navigating.
                                if (isNavDone) {
                                    navloop();
                                } else {
                                    startnav();
                                }
                            }
                        } else {
                            // Navigation is refused until allverified holds for the whole list.
                            utilities.showAlertDialog("Alert", "Kindly board all employees", RideDetails.this);
                        }
                    } else {
                        // End Trip posts the trip and stops the floating icon service. The second
                        // stop runs only if the service is still reported as running.
                        endTrip();
                        stopService(new Intent(RideDetails.this, FloatingViewService.class));

                        if (utilities.checkIsServiceRunning(RideDetails.this, FloatingViewService.class)) {
                            stopService(new Intent(RideDetails.this, FloatingViewService.class));

                        }

                    }

                } else {
                    // Pickup trip with everyone verified: Maps gets turn-by-turn directions to the
                    // facility of the rider at plannedPosition. When that rider has neither
                    // facility coordinate, the first rider holding both is used instead.
                    if (!isEndtripflag) {

                        if (utilities.allverified(employeeList)) {

                            try {
                                if (employeeList.get(plannedPosition).getFacgeox() == null && employeeList.get(plannedPosition).getFacgeoy() == null) {
                                    String facgeox = null, facgeoy = null;
                                    for (int i = 0; i < employeeList.size(); i++) {
                                        if (employeeList.get(i).getFacgeox() != null && employeeList.get(i).getFacgeoy() != null) {
                                            facgeox = employeeList.get(i).getFacgeox();
                                            facgeoy = employeeList.get(i).getFacgeoy();
                                            break;
                                        }
                                    }
                                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + facgeox + "," + facgeoy);
                                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                    mapIntent.setPackage("com.google.android.apps.maps");
                                    // resolveActivity returns null when no Maps app can take the
                                    // intent, and then nothing opens.
                                    if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(mapIntent);
                                    }
                                    return;
                                }
                                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + employeeList.get(plannedPosition).getFacgeox() + "," + employeeList.get(plannedPosition).getFacgeoy());
                                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                mapIntent.setPackage("com.google.android.apps.maps");

                                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(mapIntent);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "exception:" + e.getMessage());
                                ExceptionLogger.exceptionLogger(utilities.getDeviceID(RideDetails.this), "Unable to open map::", "navigate error" + e, new Date());
                            }

                        } else {
                            // Not everyone is verified. If the selected rider is still unverified,
                            // or the server order is already in place, navloop routes through the
                            // unverified riders; otherwise startnav reorders first.
                            if (!employeeList.get(plannedPosition).getIs_verified()) {
                                navloop();
                            } else if (isNavDone) {
                                navloop();
                            } else {
                                startnav();

                            }
                        }
                    } else {
                        // The pickup End Trip path stops the floating icon only when it is found
                        // running.
                        endTrip();
                        if (utilities.checkIsServiceRunning(RideDetails.this, FloatingViewService.class)) {
                            stopService(new Intent(RideDetails.this, FloatingViewService.class));

                        }
                    }
                }

            }


        });


        // Escort panel: an id typed here becomes the entered escort with type "SE". It is saved
        // with the trip, shown on screen and logged as an "SE" event with PIN "-1", counter 0 and
        // type "NA". A full vehicle or an empty id shows a message instead, and the dialog closes
        // in every case.
        p_escortDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RideDetails.this);
                LayoutInflater li = getLayoutInflater();
                final View view = li.inflate(R.layout.dialog_escort_verification, null);

                ImageView close = view.findViewById(R.id.escort_close);
                dialog_escort_id = view.findViewById(R.id.et_escort_otp);
                securityEscort = view.findViewById(R.id.escort_security);

                dialog_escort_id.requestFocus();
                alertDialogBuilder.setView(view);
                alertDialogBuilder.setCancelable(false);
                final AlertDialog securityDialog = alertDialogBuilder.create();
                securityDialog.show();

                securityEscort.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimmed, so an entry of only spaces counts as empty in validateText.
                        String escortId = dialog_escort_id.getText().toString().trim();
                        if (!utilities.isCapacityFull(employeeList, RideDetails.this)) {
                            if (validateText(escortId)) {
                                tripDetailList.setEscortEntered(escortId);
                                tripDetailList.setEscortType("SE");
                                sp.savetripList(RideDetails.this, tripDetailList);
                                RideDetails.this.escortId.setText(escortId);
                                setEmpInfo(escortId, "-1", "SE", 0, "NA");
                            } else {
                                Toast.makeText(getApplicationContext(), "Please enter id", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Vehicle Capacity Full", RideDetails.this);

                        }
                        securityDialog.cancel();
                    }
                });
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        securityDialog.cancel();
                    }
                });
            }
        });

        "D".equalsIgnoreCase(tripDetailList.getTripType());
        // Add-rider button: when there is room, isNavDone is cleared so the next Navigate reorders
        // with the new rider. submitU then marks the unplanned flow before addAssociate opens its
        // dialog.
        addplanrelative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!utilities.isCapacityFull(employeeList, RideDetails.this)) {
                    getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isNavDone", false).commit();
                    submitU = true;
                    addAssociate();
                } else {
                    utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Vehicle Capacity Full", RideDetails.this);

                }
            }
        });
    }

    /**
     * Posts a wrong-PIN or unauthorised-rider notification as JSON to KEY_SEND_NOTIF. The reply
     * text "SUCCESS" or "ERROR" is only logged and network errors are ignored, so the calling flow
     * never waits on the outcome.
     */
    private void SendInvalidAttemptNotif(JSONObject inputParams) {
        final String requestBody = inputParams.toString();

        StringRequest loginRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_SEND_NOTIF,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {

                        Log.d(TAG, "RESPONSE Invalid Pin Notification" + result);

                        try {
                            if (result.equals("SUCCESS")) {
                                Log.d("TAG", "Invalid Attempt Notification Successful");

                            } else if (result.equals("ERROR")) {
                                Log.d("TAG", "Invalid Attempt Notification ERROR");
                            }

                        } catch (Exception e) {
                            Log.d(TAG, "Invalid Attempt Notification exception" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG + "Invalid Attempt Notification", error.toString());
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

                        } else if (error instanceof AuthFailureError) {

                        } else if (error instanceof ServerError) {

                        } else if (error instanceof NetworkError) {

                        } else if (error instanceof ParseError) {

                        }
                    }
                }) {
            // The body is the JSON text encoded as UTF-8, and the content type below marks it as
            // JSON.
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
        // Not cached. The policy is a 60,000 ms timeout, 0 retries and backoff multiplier 1, so
        // each notification is tried exactly once.
        loginRequest.setShouldCache(false);
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000,
                0,
                1));

        RequestQueueHandler.getInstance(getApplicationContext()).addToRequestQueue(loginRequest);
    }

    /**
     * Returns the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        return ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When Android reports that the user declined before, the rationale snackbar asks first;
     * otherwise the prompt opens directly. Both paths use REQUEST_PERMISSIONS_REQUEST_CODE.
     */
    private void requestPermissions() {

        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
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
                            ActivityCompat.requestPermissions(RideDetails.this,
                                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            Log.i(TAG, "Requesting permission");
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(RideDetails.this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Opens the planned boarding dialog for the rider at plannedPosition. The rider's code is
     * pre-filled after jsonSantize and locked. Submit marks the rider planned, clears submitU and
     * calls pincard, which reads associate_pin and plannedassociate_id from this dialog. Any
     * failure while building it is only logged.
     */
    public void boardDialog() {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RideDetails.this);
            LayoutInflater li = getLayoutInflater();
            View view = li.inflate(R.layout.dialog_plannedassociate_verification, null);


            plannedass_close = view.findViewById(R.id.plannedass_close);
            plannedassociate_id = view.findViewById(R.id.planned_associate_id);
            planned_submit = view.findViewById(R.id.planned_submit);
            associate_pin = view.findViewById(R.id.et_plannedassociate_id);
            pin_msg = view.findViewById(R.id.pin_msg);
            otpTextLayout = view.findViewById(R.id.tv_enter_pin);
            if (employeeList.get(plannedPosition).getEmpCode() != null) {
                String empcode = jsonSantize(employeeList.get(plannedPosition).getEmpCode());
                plannedassociate_id.setText(empcode);
            }
            plannedassociate_id.setEnabled(false);
            plannedassociate_id.setTextColor(getResources().getColor(R.color.black));
            pin_msg = view.findViewById(R.id.pin_msg);

            alertDialogBuilder.setView(view);
            alertDialogBuilder.setCancelable(false);
            plannedDialog = alertDialogBuilder.create();
            plannedDialog.show();

            planned_submit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Type "P" is set before pincard because pincard sends the rider's own
                    // associate type for the planned flow.
                    employeeList.get(plannedPosition).setAssociateType("P");
                    submitU = false;
                    pincard();
                }
            });
            plannedass_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plannedDialog.cancel();
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "Inside board" + e.getMessage());
        }
    }

    /**
     * Gate for boarding the rider at plannedPosition. A no-show who rejoins must fit in the
     * vehicle: the capacity is parsed from the trip, and when it is positive the dialog opens
     * unless isCapacityFull reports the vehicle full. A capacity of 0 opens nothing. Any other
     * rider goes straight to the dialog.
     */
    public void board() {
        if (employeeList != null) {
            Boolean isNohshow = employeeList.get(plannedPosition).getNo_show();
            if (isNohshow) {
                Integer cap = Integer.parseInt(tripDetailList.getVehicleCapacity());
                Utilities utilities = new Utilities(this);
                if (cap != null && cap > 0) {
                    Boolean isCapacityFull = utilities.isCapacityFull(employeeList, this);
                    if (!isCapacityFull) {
                        boardDialog();
                    } else {
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Vehicle Capacity Full", this);

                    }
                }
            } else {
                boardDialog();
            }
        } else {
            Log.d(TAG, "empList null");
        }
    }

    /**
     * The bind here pairs with the unbind in onStop. BIND_AUTO_CREATE creates the service if
     * needed, and onServiceConnected then restores the trip state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "inside ride details on start");
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        Intent bindIntent = new Intent(this, DeviceLocationService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Marks the rider at the given index as not turning up. The sequence number is backed up and
     * set to 99, the rider becomes planned, no-show and unverified, and an "N" event is logged.
     * The parameter shadows the plannedPosition field, so every index use here, including the
     * update after sorting, is the local copy, while navloop below reads the field.
     */
    public void noShow(int plannedPosition) {

        employeeList.get(plannedPosition).setSeqNoBckUp(employeeList.get(plannedPosition).getSeqNo());
        employeeList.get(plannedPosition).setSeqNo(99);
        employeeList.get(plannedPosition).setAssociateType("P");
        employeeList.get(plannedPosition).setNo_show(true);
        employeeList.get(plannedPosition).setIs_verified(false);

        tripDetailList.setTripEmployeeList(employeeList);

        // A rider without a code is logged as "NA".
        if (employeeList.get(plannedPosition).getEmpCode() != null) {
            setEmpInfo(employeeList.get(plannedPosition).getEmpCode(), "-1", "N", 0, "P");
        } else {
            setEmpInfo("NA", "-1", "N", 0, "P");

        }

        //Escort
        if (employeeList.get(plannedPosition).getEmpCode() != null) {
            // A planned escort who is a no-show clears the escort, stored as the text "null",
            // which onCreate treats as no escort. An entered escort who is a no-show only raises
            // an alert asking for a new escort.
            if (employeeList.get(plannedPosition).getEmpCode().equalsIgnoreCase(tripDetailList.getEscortEmpId())) {
                escortId.setText("");
                tripDetailList.setEscortEmpId("null");
                sp.savetripList(this, tripDetailList);
            }
            if (employeeList.get(plannedPosition).getEmpCode().equals(tripDetailList.getEscortEntered())) {
                utilities.showAlertDialog("ALERT", "Kindly change security escort", this);
            }
        }

        // The sort moves the rider, so the index follows them.
        EmployeeDetails noShowEmp = employeeList.get(plannedPosition);
        Collections.sort(employeeList);
        plannedPosition = employeeList.indexOf(noShowEmp);
        // The adapter is set again and refreshed so the sorted order shows, and the trip is saved
        // with the list.
        empList.setAdapter(plannedEmpAdapter);
        plannedEmpAdapter.notifyDataSetChanged();
        tripDetailList.setTripEmployeeList(employeeList);
        sp.savetripList(this, tripDetailList);


        // Pickup: when a sequence map is stored, the rider's new number 99 is written into it,
        // then navloop reroutes without them.
        if ("P".equalsIgnoreCase(trip_type)) {
            if (sp.getempseq(getApplicationContext(), employeeList.get(plannedPosition).getEmpCode()) != null) {
                empseq = sp.getempseq(getApplicationContext(), employeeList.get(plannedPosition).getEmpCode());
                empseq.put(employeeList.get(plannedPosition).getEmpCode(), employeeList.get(plannedPosition).getSeqNo());
                sp.saveempseqCounter(getApplicationContext(), empseq);
            }
            navloop();
        }
        // If everyone left is verified, Navigate comes back.
        if (utilities.allverified(employeeList)) {
            navButtoncheck();
        }
        Log.d("$$No Show", "No Show Count " + String.valueOf(utilities.getNoShowCount(employeeList)));
        Log.d("$$No Show", "EmpListSize " + String.valueOf(employeeList.size()));
        // All riders no-show or all alighted ends the trip. A drop trip shows the end-trip
        // progress dialog first, which endTripflag's later pass or MyReceiver closes. Example:
        // with 2 riders both marked no-show, the count 2 equals the size 2.
        if (utilities.getNoShowCount(employeeList) == employeeList.size() || utilities.areAllAlighted(employeeList)) {

            if ("D".equalsIgnoreCase(trip_type)) {
                progressDialogEndTrip = ProgressDialog.show(RideDetails.this,
                        "Please wait...", "Loading End Trip", true);
            }

            endTripflag();
            Log.d(TAG, "###########1593945");
        }
    }

    /**
     * Registers the two receivers that onPause removes and rechecks the end state on every return.
     * With isEndtripflag set, the End Trip layout is restored and the escort panel is locked.
     * Otherwise a trip whose riders are all alighted or all no-show shows the progress dialog and
     * re-enters endTripflag, which either sends the last action or finishes the label change.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        // The local broadcast from the location service side feeds MyReceiver; the system
        // broadcast for provider changes feeds the GPS receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter("com.tcs.vmu.broadcast"));
        // GPS Locationlistener
        registerReceiver(mGPSLocationReceiver, new IntentFilter(android.location.LocationManager.PROVIDERS_CHANGED_ACTION));

        //manually check for endtrip is set properly
        isEndtripflag = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isEndtripflag", false);

        if (isEndtripflag) {
            Log.d(TAG, "inside onresume endtripflag true");
            nav.setVisibility(View.VISIBLE);
            nav.setText("End Trip");
            nav.setClickable(true);

            addplanrelative.setEnabled(false);
            addplanrelative.setClickable(false);
            fabplanned.setImageResource(R.drawable.ic_plus_disabled);

            addemp_txt.setVisibility(View.GONE);
            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();
            p_escortDetails.setClickable(false);

        } else if (utilities.areAllAlighted(employeeList) || utilities.areAllNoShow(employeeList)) {
            Log.d(TAG, "onresume all alighted ::: endtripflag false");

            progressDialogEndTrip = ProgressDialog.show(RideDetails.this,
                    "Please wait...", "Loading End Trip", true);

            endTripflag();
        }

        super.onResume();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                if (Utils.isLocationEnabled(getApplicationContext())) {
                    // Granted: updates start only if location is switched on. Otherwise the
                    // settings dialog asks for it and onActivityResult starts the updates.
                    mService.requestLocationUpdates();
                } else {
                    displayLocationSettingsRequest(this);
                }

            } else {
                // Permission denied: offer a shortcut to the app settings screen.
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

    /**
     * Unregisters exactly what onResume registered. Broadcasts that arrive while paused are
     * missed, and onResume rereads the persisted end flag to catch up.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        unregisterReceiver(mGPSLocationReceiver);
        super.onPause();
    }

    /**
     * Ends the trip in two passes. First pass (isSuccessLast false): send the last action "L".
     * With a bound, running service it goes through pushLastAlightAction, and isSuccessLast is
     * set and persisted. With no bound service, an "L" row with 0.0/0.0 coordinates is written directly to
     * the database and the service is rebound. Later pass: show End Trip once isEndtripflag is
     * set.
     */
    public void endTripflag() {
        // isSuccessLast is both a field and a persisted flag. This first branch keeps running on
        // each call until the "L" action has gone through a running service.
        if (!isSuccessLast) {
            Log.d(TAG, "Sending last");
            if (mService != null) {
                Log.d(TAG, "service not null");
                // Bound but not running: nothing is sent and isSuccessLast stays false, so the
                // next call tries again.
                if (mService.isServiceRunning()) {
                    mService.pushLastAlightAction("L");

                    getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isSuccessLast", true).commit();
                    isSuccessLast = true;
                    // Database insertion in the service is switched back on after the last action.
                    mService.setDBInsertionEnabe(true);
                }
            } else {
                Log.d(TAG, "service null");
                // No service: myDb and the trip are fetched if absent, and the "L" row is stored
                // with 0.0/0.0 and a final 0f. The service is then started or bound for next time.
                // isSuccessLast is not set on this path, so the next call repeats the first pass.
                if (myDb == null) {
                    myDb = DBHelper.getInstance(this);
                }
                if (tripDetailList == null) {
                    if (sp == null) {
                        sp = new sharedPreferences();
                    }
                    tripDetailList = sp.getTripList(getApplicationContext());
                }
                myDb.setLocation(tripDetailList.getTripId(), utilities.getDeviceID(this), new Date(), 0.0, 0.0, "L", 0f);
                reBindService();
            }
        } else {
            // Later pass: the planned-fab flag is cleared, and End Trip shows at once if the flag
            // is already set in memory.
            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isfabplanned", false).commit();
            Log.d(TAG, "Inside endTripflag" + isEndtripflag);
            if (isEndtripflag) {
                Log.d(TAG, "Inside successlast already sent");
                nav.setVisibility(View.VISIBLE);
                nav.setText("End Trip");
                nav.setClickable(true);
                addplanrelative.setEnabled(false);
                addplanrelative.setClickable(false);
                fabplanned.setImageResource(R.drawable.ic_plus_disabled);

                addemp_txt.setVisibility(View.GONE);
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();
                p_escortDetails.setClickable(false);
            } else {
                // Otherwise the persisted flag is reread, because MyReceiver writes it when the
                // last action is reported through. Only then is the progress dialog closed and End
                // Trip shown.
                Log.d(TAG, "Enabling End Broadcast Failed ");
                isEndtripflag = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isEndtripflag", false);
                if (isEndtripflag) {
                    if (!isFinishing() && progressDialogEndTrip != null) {
                        Log.d(TAG, "inside receiver progressDialogEndTrip");

                        progressDialogEndTrip.dismiss();
                    }

                    addplanrelative.setEnabled(false);
                    addplanrelative.setClickable(false);
                    fabplanned.setImageResource(R.drawable.ic_plus_disabled);
                    addemp_txt.setVisibility(View.GONE);
                    getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();
                    nav.setVisibility(View.VISIBLE);
                    nav.setText("End Trip");
                    nav.setClickable(true);
                    getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isEndtripflag", true).commit();
                }
            }
        }
    }

    /**
     * Asks for confirmation, then marks the rider at plannedPosition as alighted with sequence
     * number 98 and logs an "O" event. It locks adding riders for the rest of the trip, sorts and
     * saves. If every rider has now alighted, endTripflag starts the end; otherwise a drop trip
     * reroutes through the remaining riders.
     */
    public void alight() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RideDetails.this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setTitle(OtherConstants.KEY_TITLE_ALERT);
        alertDialogBuilder.setMessage(OtherConstants.KEY_ALIGHT_MESSAGE);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                arg0.dismiss();

                employeeList.get(plannedPosition).setIsAlight(true);
                employeeList.get(plannedPosition).setSeqNo(98);

                setEmpInfo(employeeList.get(plannedPosition).getEmpCode(), "-1", "O", 0, "P");

                // Persisting isAlight keeps the add-rider button locked when onCreate runs again.
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAlight", true).commit();

                addplanrelative.setEnabled(false);
                addplanrelative.setClickable(false);
                fabplanned.setImageResource(R.drawable.ic_plus_disabled);
                addemp_txt.setVisibility(View.GONE);
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();
                Collections.sort(employeeList);
                empList.setAdapter(plannedEmpAdapter);
                plannedEmpAdapter.notifyDataSetChanged();
                tripDetailList.setTripEmployeeList(employeeList);
                sp.savetripList(RideDetails.this, tripDetailList);

                if (utilities.areAllAlighted(employeeList)) {
                    Log.d(TAG, "all are alighted");

                    endTripflag();
                    Log.d(TAG, "###########17889");
                } else if (trip_type.equalsIgnoreCase("D")) {
                    navloop();
                }
            }
        });
        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();

        // The colours are applied after show, because getButton returns the dialog's buttons only
        // once the dialog has been shown.
        Button nbutton = alert11.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(Color.parseColor("#f44336"));
        Button pbutton = alert11.getButton(DialogInterface.BUTTON_POSITIVE);
        pbutton.setTextColor(Color.parseColor("#168e1b"));
    }

    /**
     * Opens the unplanned-rider dialog. Submit needs a non-empty id that isDuplicateEmployee does
     * not find in the trip and a non-empty PIN/card, then calls pincard with submitU already true.
     */
    public void addAssociate() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RideDetails.this);
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.dialog_associate_verification, null);

        ImageView close = view.findViewById(R.id.u_close);
        otpTextLayoutUnplanned = view.findViewById(R.id.u_enter_pin_holder);
        u_assoId = view.findViewById(R.id.u_associate_id);
        u_assoPin = view.findViewById(R.id.u_pin);
        u_submitBtn = view.findViewById(R.id.u_submit);
        unplannedpinmsg = view.findViewById(R.id.u_pin_msg);
        u_close = view.findViewById(R.id.u_close);

        alertDialogBuilder.setView(view);
        alertDialogBuilder.setCancelable(false);
        unplanned_add = alertDialogBuilder.create();
        unplanned_add.show();

        u_assoId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing the id clears the earlier reply message and re-enables submit, which an
                // "Invalid" reply disables.
                unplannedpinmsg.setText(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                u_assoId.setEnabled(true);
                u_submitBtn.setClickable(true);
                u_submitBtn.setEnabled(true);
            }
        });

        u_submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String assoId = u_assoId.getText().toString().trim();
                String assoPin = u_assoPin.getText().toString().trim();
                if (validateText(assoId)) {
                    // A code already in the trip is refused before any request is sent.
                    boolean isDuplicatePlanEmployee = utilities.isDuplicateEmployee(assoId, employeeList, RideDetails.this);
                    if (!isDuplicatePlanEmployee) {
                        if (validateText(assoPin)) {
                            if (validateText(assoId) && validateText(assoPin)) {
                                pincard();
                            } else {
                                u_submitBtn.setClickable(true);
                                u_submitBtn.setEnabled(true);
                                u_assoPin.setError("Please enter PIN/Card");
                                u_assoId.setError("Please enter assoID");
                            }
                        } else {
                            u_submitBtn.setClickable(true);
                            u_submitBtn.setEnabled(true);
                            u_assoPin.requestFocus();
                            u_assoPin.setError("Please enter PIN/Card");

                        }
                    } else {
                        Log.d(TAG, "onClick: duplicate associate");
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Associate already exists in trip", RideDetails.this);
                    }
                } else {
                    u_submitBtn.setClickable(true);
                    u_submitBtn.setEnabled(true);
                    u_assoId.requestFocus();
                    u_assoId.setError("Please enter assoID");

                }
            }
        });
        u_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing keeps whatever counter was stored for the typed id, so reopening
                // continues the same attempt count.
                unplanned_add.cancel();
            }
        });
    }

    /**
     * Returns false only for null or "", so the callers' trim makes a blank entry such as "  "
     * fail too. Any other text passes.
     */
    public boolean validateText(String text) {
        if (text == null) {
            return false;
        } else if (text.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Builds the pin/card check for the dialog in use. With submitU the unplanned id and PIN go
     * with type "U"; otherwise the planned dialog's fields go with the rider's own type. Trip
     * type, id, vehicle number and facility are added in both cases. Without a connection only an
     * alert is shown and no request is made. A JSONException is only logged, and the request goes
     * out with the keys put so far.
     */
    public void pincard() {
        JSONObject pinParams = new JSONObject();
        try {
            pinParams.put("certificate", sp.getCertificate(getApplicationContext()));
            pinParams.put("imeinumber", utilities.getDeviceID(this));
            if (submitU) {
                pinParams.put("pincardno", u_assoPin.getText().toString());
                pinParams.put("empCode", u_assoId.getText().toString());
                pinParams.put("associateType", "U");
            } else {
                pinParams.put("pincardno", associate_pin.getText().toString());
                pinParams.put("empCode", plannedassociate_id.getText().toString());
                pinParams.put("associateType", employeeList.get(plannedPosition).getAssociateType());
            }
            pinParams.put("tripType", tripDetailList.getTripType());
            pinParams.put("tripId", tripDetailList.getTripId());
            pinParams.put("vehicleNumber", tripDetailList.getVehicleno());
            pinParams.put("facilityName", tripDetailList.getFacilityName());
        } catch (JSONException e) {
            Log.e(TAG, "exception:" + e.getMessage());
        }
        if (!utilities.isConnectingToInternet(RideDetails.this)) {
            utilities.showAlertDialog(mConstant.KEY_TITLE_ALERT, "Please check your network connection and try again.", RideDetails.this);
        } else {
            Log.d(TAG, "pinParams prepared");
            pincardws(pinParams);
        }
        Log.d(TAG, "pincard param sent");
    }


    /**
     * Progress dialog shared by pincardws, endtripws, logTime and startnav. Each reply and error
     * handler dismisses whatever dialog it holds at that moment.
     */
    private ProgressDialog dialog;

    /**
     * Posts the check and handles the reply, a JSON object whose key decides the outcome.
     * "Invalid" means an unknown id and disables submit, "Valid" verifies or adds the rider, and
     * "Incorrect" counts a wrong PIN/card, sends a notification at each step and marks the rider
     * unauthorised on the third. Every view field it reads belongs to whichever dialog submitU
     * names.
     */
    private void pincardws(final JSONObject inputParams) {
        // The progress dialog is skipped while the activity is finishing, and the handlers below
        // then find the previous dialog, if any.
        if (!isFinishing()) {
            dialog = ProgressDialog.show(RideDetails.this,
                    "Please wait...", "Loading pin card ", true);
        }
        final String requestBody = inputParams.toString();
        Log.d(TAG, "pincardws");

        StringRequest loginRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_API_PIN_CARD_NEW,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Log.d(TAG, "RESPONSE pincard" + result);
                        if (!isFinishing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                        // A rider with no stored counter gets 0 saved first, so the later
                        // getCounter reads and the wrong-attempt sums start from 0.
                        Integer counter = 0, oldCounter = 0;
                        if (submitU) {
                            if (sp.getCounter(RideDetails.this, u_assoId.getText().toString()) == null) {
                                counterHashmap.put(u_assoId.getText().toString(), oldCounter);
                                sp.saveCounter(RideDetails.this, counterHashmap);
                            }
                        } else {

                            if (sp.getCounter(RideDetails.this, plannedassociate_id.getText().toString()) == null) {
                                counterHashmap.put(plannedassociate_id.getText().toString(), counter);
                                sp.saveCounter(RideDetails.this, counterHashmap);
                            }
                        }
                        try {
                            JSONObject jsonResult = new JSONObject(result);
                            // Only keys spelled "Invalid", "Valid" or "Incorrect" in any case are
                            // acted on; other keys are passed over.
                            for (Iterator iter = jsonResult.keys(); iter.hasNext(); ) {
                                String aKey = (String) iter.next();
                                if ("Invalid".equalsIgnoreCase(aKey)) {

                                    // Submit stays disabled until the id is edited, since the
                                    // unplanned dialog's text watcher re-enables it. In the
                                    // planned dialog the id is locked, so submit stays off until
                                    // the dialog is opened again.
                                    if (submitU) {
                                        u_submitBtn.setEnabled(false);
                                        unplannedpinmsg.setVisibility(View.VISIBLE);
                                        unplannedpinmsg.setText(getResources().getString(R.string.invalid_employeeId));
                                    } else {
                                        planned_submit.setEnabled(false);
                                        planned_submit.setClickable(false);

                                        pin_msg.setVisibility(View.VISIBLE);
                                        pin_msg.setText(getResources().getString(R.string.invalid_employeeId));
                                    }

                                } else if ("Valid".equalsIgnoreCase(aKey)) {

                                    // A valid reply carries the rider's PIN/card number, gender,
                                    // hotspot, name and home coordinates. getString throws if any
                                    // of them is absent, which lands in the catch below and closes
                                    // the dialog.
                                    JSONObject object = jsonResult.getJSONObject("Valid");
                                    String pinCardNo = object.getString("pinCardNo");
                                    String empGender = object.getString("empGender");
                                    String hotspotName = object.getString("hotspotName");
                                    String empName = object.getString("empName");
                                    String empgeox = object.getString("empgeox");
                                    String empgeoy = object.getString("empgeoy");

                                    if (submitU) {
                                        // The server text "Geocode not present in Database" in
                                        // empgeox means the rider has no coordinates. Only an
                                        // alert is shown and nothing is added, though the dialog
                                        // still closes below.
                                        if (empgeox.equalsIgnoreCase("Geocode not present in Database")) {
                                            utilities.alertdialog(RideDetails.this);
                                            Log.d(TAG, "Geocode not present in Database:");
                                        } else {
                                            Log.d(TAG, "employeelist C : " + employeeList.toString());
                                            String assoID = jsonSantize(u_assoId.getText().toString().trim());
                                            // The added rider is stored already verified with type
                                            // "U" and its counter, and setEmpInfo logs the
                                            // boarding as an "I" event. The first rider of an
                                            // empty trip creates the adapter; later riders sort
                                            // and refresh it.
                                            EmployeeDetails manuallyAddedEmployee = new EmployeeDetails();
                                            manuallyAddedEmployee.setEmpName(empName);
                                            manuallyAddedEmployee.setEmpGender(empGender);
                                            manuallyAddedEmployee.setHotspot(hotspotName);
                                            manuallyAddedEmployee.setEmpCode(assoID);
                                            manuallyAddedEmployee.setPincardno(pinCardNo);
                                            manuallyAddedEmployee.setEmpgeox(empgeox);
                                            manuallyAddedEmployee.setEmpgeoy(empgeoy);
                                            manuallyAddedEmployee.setIs_verified(true);
                                            manuallyAddedEmployee.setAssociateType("U");
                                            manuallyAddedEmployee.setCounter(sp.getCounter(RideDetails.this, assoID));
                                            employeeList.add(manuallyAddedEmployee);
                                            tripDetailList.setTripEmployeeList(employeeList);
                                            sp.savetripList(RideDetails.this, tripDetailList);
                                            setEmpInfo(u_assoId.getText().toString(), u_assoPin.getText().toString(), "I", sp.getCounter(RideDetails.this, u_assoId.getText().toString()), "U");
                                            if (plannedEmpAdapter == null) {
                                                plannedEmpAdapter = new PlannedEmpAdapter(RideDetails.this, employeeList, myDb);
                                                empList.setAdapter(plannedEmpAdapter);
                                            } else {
                                                Collections.sort(employeeList);
                                                empList.setAdapter(plannedEmpAdapter);
                                                plannedEmpAdapter.notifyDataSetChanged();
                                            }

                                            // Pickup: an unplanned rider sends the trip to
                                            // startnav for a new order. isNavDone is cleared just
                                            // after; a successful startnav reply, delivered after
                                            // this handler returns, sets it again.
                                            if (trip_type.equalsIgnoreCase("P")) {
                                                startnav();
                                            }
                                            if (utilities.allverified(employeeList)) {
                                                navButtoncheck();
                                            }
                                            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isNavDone", false).commit();


                                        }
                                        unplanned_add.cancel();
                                        addemp_txt.setVisibility(View.GONE);
                                        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();

                                        Log.d("TAG", "isAddEmpText: " + isAddEmpText);

                                    } else {
                                        if (empgeox.equalsIgnoreCase("Geocode not present in Database")) {
                                            Log.d(TAG, "Geocode not present in Database:");
                                            utilities.alertdialog(RideDetails.this);
                                        } else {
                                            // A planned rider passes: the entered PIN, the
                                            // verified flag, type "P" and the stored counter are
                                            // set on them.
                                            String enteredPin = associate_pin.getText().toString();
                                            employeeList.get(plannedPosition).setEmpPin(enteredPin);
                                            employeeList.get(plannedPosition).setIs_verified(true);
                                            employeeList.get(plannedPosition).setAssociateType("P");
                                            employeeList.get(plannedPosition).setCounter(sp.getCounter(RideDetails.this, plannedassociate_id.getText().toString()));
                                            // A no-show who now boards gets back the backed-up
                                            // sequence number and reopens the trip. Both end flags
                                            // are cleared so endTripflag must send the last action
                                            // again, adding riders is enabled, Navigate returns,
                                            // and the service push delay is set to 60000 ms.
                                            if (employeeList.get(plannedPosition).getNo_show()) {
                                                employeeList.get(plannedPosition).setSeqNo(employeeList.get(plannedPosition).getSeqNoBckUp());
                                                employeeList.get(plannedPosition).setNo_show(false);

                                                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isEndtripflag", false).commit();
                                                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isSuccessLast", false).commit();
                                                isSuccessLast = false;
                                                addplanrelative.setEnabled(true);
                                                addplanrelative.setClickable(true);
                                                fabplanned.setImageResource(R.drawable.ic_addemp);
                                                nav.setVisibility(View.VISIBLE);
                                                nav.setText("NAVIGATE");
                                                nav.setClickable(true);
                                                if (mService != null) {
                                                    mService.setPushDelay(60000L);
                                                }

                                            }

                                            tripDetailList.setTripEmployeeList(employeeList);
                                            // The sort moves a rejoining no-show, so the index
                                            // follows the boarded rider.
                                            EmployeeDetails boardedEmp = employeeList.get(plannedPosition);
                                            Collections.sort(employeeList);
                                            plannedPosition = employeeList.indexOf(boardedEmp);
                                            sp.savetripList(RideDetails.this, tripDetailList);

                                            // The rider's sequence number goes into the stored
                                            // map, or into the field map when nothing is stored,
                                            // and is saved for startnav's "empmap".
                                            if (sp.getempseq(getApplicationContext(), employeeList.get(plannedPosition).getEmpCode()) != null) {
                                                empseq = sp.getempseq(getApplicationContext(), employeeList.get(plannedPosition).getEmpCode());
                                            }
                                            if (employeeList.get(plannedPosition).getEmpCode() != null) {
                                                empseq.put(employeeList.get(plannedPosition).getEmpCode(), employeeList.get(plannedPosition).getSeqNo());

                                            }
                                            sp.saveempseqCounter(getApplicationContext(), empseq);

                                            // Boarding is logged as an "I" event with the entered
                                            // PIN and the rider's wrong-attempt counter.
                                            setEmpInfo(plannedassociate_id.getText().toString(), associate_pin.getText().toString(), "I", sp.getCounter(RideDetails.this, plannedassociate_id.getText().toString()), "P");
                                            // When the planned escort passes the check, they
                                            // become the entered escort with type "ME". An extra
                                            // "ME" event is logged at currentLocation, or at
                                            // 0.0/0.0 without one. That field is refreshed only
                                            // while the service is bound.
                                            if (employeeList.get(plannedPosition).getEmpCode().equalsIgnoreCase(tripDetailList.getEscortEmpId())) {
                                                tripDetailList.setEscortEntered(employeeList.get(plannedPosition).getEmpCode());
                                                tripDetailList.setEscortType("ME");
                                                sp.savetripList(RideDetails.this, tripDetailList);

                                                if (mService != null) {
                                                    currentLocation = mService.getmLocation();
                                                } else {
                                                    reBindService();
                                                }
                                                myDb.setEmployeeInfo(tripDetailList.getTripId(), utilities.getDeviceID(RideDetails.this), new Date(), employeeList.get(plannedPosition).getEmpCode(), "-1", "ME", currentLocation != null ? currentLocation.getLatitude() : 0.0, currentLocation != null ? currentLocation.getLongitude() : 0.0, batterylife(), getStorage(), 0, "NA");
                                                setEmpInfo(plannedassociate_id.getText().toString(), associate_pin.getText().toString(), "ME", employeeList.get(plannedPosition).getCounter(), "NA");
                                            }


                                            // The adapter is set again so the new sort order is
                                            // drawn.
                                            empList.setAdapter(plannedEmpAdapter);
                                            plannedEmpAdapter.notifyDataSetChanged();

                                            // Pickup: Maps opens at once unless some rider has no
                                            // home x coordinate.
                                            if (trip_type.equalsIgnoreCase("P")) {
                                                if (geoxnull()) {
                                                    Log.d(TAG, "geoxnull: ");
                                                } else {
                                                    navloop();
                                                }
                                            }
                                            // When this was the last rider to verify, Navigate
                                            // shows and a pickup routes. An all-planned trip, or
                                            // one already ordered, goes to navloop; otherwise
                                            // startnav reorders.
                                            if (utilities.allverified(employeeList)) {
                                                navButtoncheck();
                                                if (trip_type.equalsIgnoreCase("P")) {
                                                    boolean allPlanned = checkAllPlanned();
                                                    if (allPlanned) {

                                                        navloop();
                                                    } else if (isNavDone) {
                                                        Log.d(TAG, "isNavDone: plaaned pick up board " + isNavDone);
                                                        navloop();
                                                    } else {
                                                        startnav();

                                                    }
                                                }
                                            }
                                            // The planned dialog closes only on this path; the
                                            // geocode alert leaves it open.
                                            plannedDialog.cancel();
                                        }
                                    }
                                } else if ("Incorrect".equalsIgnoreCase(aKey)) {

                                    // An incorrect reply also carries empgeox. The same geocode
                                    // text stops the handling here with an alert and no count.
                                    JSONObject object = jsonResult.getJSONObject("Incorrect");
                                    String empgeox = object.getString("empgeox");

                                    if (empgeox.equalsIgnoreCase("Geocode not present in Database")) {
                                        Log.d(TAG, "Geocode not present in Database:");
                                        utilities.alertdialog(RideDetails.this);
                                    } else {
                                        if (submitU) {

                                            // Unplanned rider: the PIN field is cleared and the
                                            // stored count for the typed id goes up by one.
                                            // Example: a stored 1 gives 2, the message reads "1
                                            // attempt(s) left" and the second incorrect-PIN
                                            // notification goes out. A stored 2 gives 3, which
                                            // sends the unauthorised notification and adds the
                                            // rider as unauthorised.
                                            String associateId = u_assoId.getText().toString().trim();
                                            u_assoPin.getText().clear();

                                            if (sp == null) {
                                                sp = new sharedPreferences();
                                            }
                                            incorrectCount = sp.getCounter(getApplicationContext(), associateId);
                                            incorrectCount = incorrectCount + 1;
                                            Log.d(TAG, "incorrect count: " + incorrectCount);

                                            counterHashmap.put(u_assoId.getText().toString(), incorrectCount);
                                            sp.saveCounter(getApplicationContext(), counterHashmap);
                                            // On the third attempt in a pickup, the selected
                                            // rider's sequence number is written to the map when
                                            // one is stored. The trip is then reloaded to fill in
                                            // the notification.
                                            if (incorrectCount == 3) {
                                                if (trip_type.equalsIgnoreCase("P")) {
                                                    if (plannedPosition < employeeList.size() && sp.getempseq(getApplicationContext(), employeeList.get(plannedPosition).getEmpCode()) != null) {
                                                        empseq.put(employeeList.get(plannedPosition).getEmpCode(), employeeList.get(plannedPosition).getSeqNo());
                                                        sp.saveempseqCounter(getApplicationContext(), empseq);
                                                    }
                                                }
                                                if (sp == null) {
                                                    sp = new sharedPreferences();
                                                    tripDetailList = sp.getTripList(getApplicationContext());
                                                } else {
                                                    tripDetailList = sp.getTripList(getApplicationContext());
                                                }
                                                // The notification names the vehicle, driver licence
                                                // number, device id, certificate, trip and rider,
                                                // plus a source name and code chosen by trip type.
                                                // message is whatever the DTO already holds.
                                                notificationdto.setVehicleNumber(tripDetailList.getVehicleno());
                                                notificationdto.setDriver(sp.getLicenseno(getApplicationContext()));
                                                notificationdto.setImeiNumber(utilities.getDeviceID(getApplicationContext()));
                                                notificationdto.setCertificate(sp.getCertificate(getApplicationContext()));
                                                notificationdto.setTripId(tripDetailList.getTripId());
                                                notificationdto.setEmployeeCode(associateId);
                                                if ("D".equalsIgnoreCase(tripDetailList.getTripType())) {
                                                    //DROP
                                                    notificationdto.setSource("UnauthorizedDropNotification");
                                                    notificationdto.setNotifCode(7);
                                                } else {
                                                    //Pickup
                                                    notificationdto.setSource("UnauthorizedPickupNotification");
                                                    notificationdto.setNotifCode(4);
                                                }
                                                JSONObject invalidattemptnotif = new JSONObject();
                                                try {
                                                    invalidattemptnotif.put("vehicleNumber", notificationdto.getVehicleNumber());
                                                    invalidattemptnotif.put("driver", notificationdto.getDriver());
                                                    invalidattemptnotif.put("imeiNumber", notificationdto.getImeiNumber());
                                                    invalidattemptnotif.put("certificate", notificationdto.getCertificate());
                                                    invalidattemptnotif.put("tripId", notificationdto.getTripId());
                                                    invalidattemptnotif.put("employeeCode", notificationdto.getEmployeeCode());
                                                    invalidattemptnotif.put("source", notificationdto.getSource());
                                                    invalidattemptnotif.put("notifCode", notificationdto.getNotifCode());
                                                    invalidattemptnotif.put("message", notificationdto.getMessage());
                                                } catch (JSONException jsonException) {
                                                    jsonException.getMessage();
                                                }
                                                Log.d(TAG, "request Unauthorized Notification");
                                                SendInvalidAttemptNotif(invalidattemptnotif);

                                                // unplannedunauthorised adds the rider as alighted
                                                // and unauthorised, then closes the dialog.
                                                unplannedunauthorised();

                                            } else {
                                                unplannedpinmsg.setVisibility(View.VISIBLE);
                                                unplannedpinmsg.setText("Incorrect PIN/Card, " + (3 - incorrectCount) + " attempt(s) left");
                                                sp.saveCounter(RideDetails.this, counterHashmap);
                                                // The first and second wrong attempts each send
                                                // their own source name and code, with one pair for
                                                // drop and one for pickup.
                                                if (incorrectCount == 1 || incorrectCount == 2) {

                                                    if (sp == null) {
                                                        sp = new sharedPreferences();
                                                        tripDetailList = sp.getTripList(getApplicationContext());
                                                    } else {
                                                        tripDetailList = sp.getTripList(getApplicationContext());
                                                    }
                                                    notificationdto.setVehicleNumber(tripDetailList.getVehicleno());
                                                    notificationdto.setDriver(sp.getLicenseno(getApplicationContext()));
                                                    notificationdto.setImeiNumber(utilities.getDeviceID(getApplicationContext()));
                                                    notificationdto.setCertificate(sp.getCertificate(getApplicationContext()));
                                                    notificationdto.setTripId(tripDetailList.getTripId());
                                                    notificationdto.setEmployeeCode(associateId);

                                                    if ("D".equalsIgnoreCase(tripDetailList.getTripType())) {
                                                        //DROP
                                                        if (incorrectCount == 1) {
                                                            notificationdto.setSource("IncorrectDropPINNotification1");
                                                            notificationdto.setNotifCode(6);
                                                        } else if (incorrectCount == 2) {
                                                            notificationdto.setSource("IncorrectDropPINNotification2");
                                                            notificationdto.setNotifCode(9);
                                                        }
                                                    } else {
                                                        //Pickup
                                                        if (incorrectCount == 1) {
                                                            notificationdto.setSource("IncorrecPickPINNotification1");
                                                            notificationdto.setNotifCode(3);
                                                        } else if (incorrectCount == 2) {
                                                            notificationdto.setSource("IncorrectPickPINNotification2");
                                                            notificationdto.setNotifCode(8);
                                                        }
                                                    }
                                                    JSONObject invalidattemptnotif = new JSONObject();
                                                    try {
                                                        invalidattemptnotif.put("vehicleNumber", notificationdto.getVehicleNumber());
                                                        invalidattemptnotif.put("driver", notificationdto.getDriver());
                                                        invalidattemptnotif.put("imeiNumber", notificationdto.getImeiNumber());
                                                        invalidattemptnotif.put("certificate", notificationdto.getCertificate());
                                                        invalidattemptnotif.put("tripId", notificationdto.getTripId());
                                                        invalidattemptnotif.put("employeeCode", notificationdto.getEmployeeCode());
                                                        invalidattemptnotif.put("source", notificationdto.getSource());
                                                        invalidattemptnotif.put("notifCode", notificationdto.getNotifCode());
                                                        invalidattemptnotif.put("message", notificationdto.getMessage());
                                                    } catch (JSONException jsonException) {
                                                        jsonException.getMessage();
                                                    }
                                                    Log.d(TAG, "request Invalid Attempt Notification");
                                                    SendInvalidAttemptNotif(invalidattemptnotif);
                                                }
                                            }
                                        }
                                        else {
                                            // Planned rider: the same counting is done on the
                                            // locked id, and the count is also copied onto the
                                            // rider so it is saved with the trip.
                                            associate_pin.getText().clear();
                                            pin_msg.setVisibility(View.VISIBLE);
                                            incorrectCount = sp.getCounter(getApplicationContext(), plannedassociate_id.getText().toString());
                                            incorrectCount = incorrectCount + 1;
                                            Log.d(TAG, "incorrect count: " + incorrectCount);
                                            counterHashmap.put(plannedassociate_id.getText().toString(), incorrectCount);
                                            sp.saveCounter(getApplicationContext(), counterHashmap);
                                            // On the third wrong attempt the unauthorised
                                            // notification goes out and unauthorised() marks this
                                            // rider.
                                            if (incorrectCount == 3) {
                                                if (sp == null) {
                                                    sp = new sharedPreferences();
                                                    tripDetailList = sp.getTripList(getApplicationContext());
                                                } else {
                                                    tripDetailList = sp.getTripList(getApplicationContext());
                                                }
                                                notificationdto.setVehicleNumber(tripDetailList.getVehicleno());
                                                notificationdto.setDriver(sp.getLicenseno(getApplicationContext()));
                                                notificationdto.setImeiNumber(utilities.getDeviceID(getApplicationContext()));
                                                notificationdto.setCertificate(sp.getCertificate(getApplicationContext()));
                                                notificationdto.setTripId(tripDetailList.getTripId());
                                                notificationdto.setEmployeeCode(employeeList.get(plannedPosition).getEmpCode());
                                                if ("D".equalsIgnoreCase(tripDetailList.getTripType())) {
                                                    //DROP
                                                    notificationdto.setSource("UnauthorizedDropNotification");
                                                    notificationdto.setNotifCode(7);
                                                } else {
                                                    //Pickup
                                                    notificationdto.setSource("UnauthorizedPickupNotification");
                                                    notificationdto.setNotifCode(4);
                                                }
                                                JSONObject invalidattemptnotif = new JSONObject();
                                                try {
                                                    invalidattemptnotif.put("vehicleNumber", notificationdto.getVehicleNumber());
                                                    invalidattemptnotif.put("driver", notificationdto.getDriver());
                                                    invalidattemptnotif.put("imeiNumber", notificationdto.getImeiNumber());
                                                    invalidattemptnotif.put("certificate", notificationdto.getCertificate());
                                                    invalidattemptnotif.put("tripId", notificationdto.getTripId());
                                                    invalidattemptnotif.put("employeeCode", notificationdto.getEmployeeCode());
                                                    invalidattemptnotif.put("source", notificationdto.getSource());
                                                    invalidattemptnotif.put("notifCode", notificationdto.getNotifCode());
                                                    invalidattemptnotif.put("message", notificationdto.getMessage());
                                                } catch (JSONException jsonException) {
                                                    jsonException.getMessage();
                                                }
                                                Log.d(TAG, "request Unauthorized Notification");
                                                SendInvalidAttemptNotif(invalidattemptnotif);
                                                unauthorised();
                                            } else {
                                                pin_msg.setText("Incorrect PIN/card, " + (3 - incorrectCount) + " attempt(s) left");
                                                employeeList.get(plannedPosition).setCounter(incorrectCount);
                                                if (incorrectCount == 1 || incorrectCount == 2) {
                                                    if (sp == null) {
                                                        sp = new sharedPreferences();
                                                        tripDetailList = sp.getTripList(getApplicationContext());
                                                    } else {
                                                        tripDetailList = sp.getTripList(getApplicationContext());
                                                    }
                                                    notificationdto.setVehicleNumber(tripDetailList.getVehicleno());
                                                    notificationdto.setDriver(sp.getLicenseno(getApplicationContext()));
                                                    notificationdto.setImeiNumber(utilities.getDeviceID(getApplicationContext()));
                                                    notificationdto.setCertificate(sp.getCertificate(getApplicationContext()));
                                                    notificationdto.setTripId(tripDetailList.getTripId());
                                                    notificationdto.setEmployeeCode(employeeList.get(plannedPosition).getEmpCode());

                                                    if ("D".equalsIgnoreCase(tripDetailList.getTripType())) {
                                                        //DROP
                                                        if (incorrectCount == 1) {
                                                            notificationdto.setSource("IncorrectDropPINNotification1");
                                                            notificationdto.setNotifCode(6);
                                                        } else if (incorrectCount == 2) {
                                                            notificationdto.setSource("IncorrectDropPINNotification2");
                                                            notificationdto.setNotifCode(9);
                                                        }
                                                    } else {
                                                        //Pickup
                                                        if (incorrectCount == 1) {
                                                            notificationdto.setSource("IncorrectPickPINNotification1");
                                                            notificationdto.setNotifCode(3);
                                                        } else if (incorrectCount == 2) {
                                                            notificationdto.setSource("IncorrectPickPINNotification2");
                                                            notificationdto.setNotifCode(8);
                                                        }
                                                    }

                                                    JSONObject invalidattemptnotif = new JSONObject();
                                                    try {
                                                        invalidattemptnotif.put("vehicleNumber", notificationdto.getVehicleNumber());
                                                        invalidattemptnotif.put("driver", notificationdto.getDriver());
                                                        invalidattemptnotif.put("imeiNumber", notificationdto.getImeiNumber());
                                                        invalidattemptnotif.put("certificate", notificationdto.getCertificate());
                                                        invalidattemptnotif.put("tripId", notificationdto.getTripId());
                                                        invalidattemptnotif.put("employeeCode", notificationdto.getEmployeeCode());
                                                        invalidattemptnotif.put("source", notificationdto.getSource());
                                                        invalidattemptnotif.put("notifCode", notificationdto.getNotifCode());
                                                        invalidattemptnotif.put("message", notificationdto.getMessage());
                                                    } catch (JSONException jsonException) {
                                                        jsonException.getMessage();
                                                    }
                                                    Log.d(TAG, "request Invalid Attempt Notification");
                                                    SendInvalidAttemptNotif(invalidattemptnotif);
                                                }

                                            }

                                            // The trip is saved after every wrong attempt so the
                                            // rider's counter persists.
                                            tripDetailList.setTripEmployeeList(employeeList);
                                            sp.savetripList(RideDetails.this, tripDetailList);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any parse or state failure in handling the reply also closes the
                            // dialog that was submitted.
                            Log.e(TAG, "inside update exception" + e.getMessage());
                            (submitU ? unplanned_add : plannedDialog).cancel();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error only closes the progress dialog; the submitted dialog
                        // stays open for another try.
                        Log.d(TAG + "RESPONSE", error.toString());
                        if (!isFinishing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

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
        // A single attempt with a 60,000 ms timeout.
        loginRequest.setShouldCache(false);
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000,

                0,

                1));
        RequestQueueHandler.getInstance(this).addToRequestQueue(loginRequest);
    }


    /**
     * Builds the end-trip request. The whole rider list is serialised with Gson into a JSONArray
     * and sent with the device id, certificate, category "PLANNED", vehicle, driver licence
     * number, trip id, app-killed status, trip type, facility and any removed codes. Offline, only
     * an alert is shown and the trip stays open.
     */
    public void endTrip() {

        JSONArray enlist = null;
        JSONObject inputParams = new JSONObject();

        Gson employeeGson = new Gson();
        Type employeeType = new TypeToken<ArrayList<EmployeeDetails>>() {
        }.getType();
        String elist = employeeGson.toJson(employeeList, employeeType);
        try {
            enlist = new JSONArray(elist);
        } catch (JSONException e) {
            Log.e(TAG, "Json exception:" + e.getMessage());
        }

        try {
            inputParams.put("imeiNumber", utilities.getDeviceID(this));
            inputParams.put("certificate", sp.getCertificate(this));
            inputParams.put("tripCategory", "PLANNED");
            inputParams.put("vehicleNumber", tripDetailList.getVehicleno());
            inputParams.put("driverIdentifier", sp.getLicenseno(this));
            inputParams.put("tripId", tripDetailList.getTripId());
            inputParams.put("appKilledDate", sp.getAppKilledStatus(this));
            inputParams.put("employeeDetails", enlist);
            // removedEmp is read from the stored trip rather than the in-memory one.
            if (sp.getTripList(getApplicationContext()).getRemovedEmp() != null) {
                removedEmp = sp.getTripList(getApplicationContext()).getRemovedEmp();
                inputParams.put("removedEmp", new JSONArray(removedEmp));
            }
            inputParams.put("tripType", tripDetailList.getTripType());
            inputParams.put("facility", tripDetailList.getFacilityName());
        } catch (JSONException e) {
            Log.e(TAG, "Json Exception:" + e.getMessage());
        }
        if (!utilities.isConnectingToInternet(RideDetails.this)) {
            utilities.showAlertDialog(mConstant.KEY_TITLE_ALERT, "Please check your network connection and try again.", RideDetails.this);
        } else {
            endtripws(inputParams);
        }

    }


    /**
     * Posts the end-trip request with a 300,000 ms (5 minute) timeout and no retry. A success
     * reply carries trip distance and delay: the trip is saved with them, local rows are cleared,
     * location updates stop and TripKm opens. Known plain-text errors map to alerts, and any other
     * text shows the poor-connectivity alert.
     */
    private void endtripws(final JSONObject inputParams) {
        if (!isFinishing()) {
            dialog = ProgressDialog.show(RideDetails.this,
                    "Please wait.", "Retrieving Billable KM...", true);
        }
        final String requestBody = inputParams.toString();
        Log.d(TAG, "endtripws");
        StringRequest loginRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_END_TRIP,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Log.d(TAG, "RESPONSE endTrip" + result);

                        if (!isFinishing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        try {
                            // Substring test on the raw reply text; only a success reply is
                            // parsed, so the plain-text errors below reach their alerts.
                            if (result.contains("success")) {
                                // Example: {"success":{"tripKM":"12.5","delayTime":"5"}} stores
                                // 12.5f as the trip distance and "5" as the delay.
                                JSONObject jsonResult = new JSONObject(result);
                                JSONObject tripkmobj = new JSONObject();

                                tripkmobj = jsonResult.getJSONObject("success");
                                String tripkm = tripkmobj.getString("tripKM");
                                String delayTime = tripkmobj.getString("delayTime");
                                Log.d(TAG, "Tripkm: " + tripkm);
                                tripDetailList.setTripKm(Float.parseFloat(tripkm));
                                tripDetailList.setTripDelayTime(delayTime);
                                sp.savetripList(RideDetails.this, tripDetailList);

                                // With every rider a no-show, database sync in the service is
                                // stopped.
                                if (utilities.areAllNoShow(employeeList)) {
                                    Log.d(TAG, "all are no-show STOP DB SYNC");
                                    mService.stopDBSync();

                                }
                                // Rows are deleted only when a database instance was already held;
                                // otherwise the instance is only fetched.
                                if (myDb == null) {
                                    myDb = DBHelper.getInstance(RideDetails.this);
                                } else {
                                    Log.d(TAG, "deleting at end trip");
                                    myDb.deleteRows();
                                }

                                Log.d(TAG, "onResponse:success");
                                // Insertion and location updates stop before TripKm opens, so no
                                // further rows are written for this trip.
                                if (mService != null) {
                                    mService.setDBInsertionEnabe(false);
                                    mService.removeLocationUpdates();
                                }
                                Intent n = new Intent(RideDetails.this, TripKm.class);
                                startActivity(n);
                            } else if (result.equalsIgnoreCase("Wrong certificate or IMEI number")) {
                                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_WRONG_CERTIFICATE, RideDetails.this);

                            } else if (result.equalsIgnoreCase("Certificate NULL")) {
                                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_WRONG_CERTIFICATE, RideDetails.this);

                            } else if (result.equalsIgnoreCase("Invalid inpul null or special characcter")) {
                                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_INVALID_QR, RideDetails.this);

                            } else if (result.equalsIgnoreCase("error")) {
                                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_ERROR, RideDetails.this);

                            } else {
                                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_POOR_CONNECTIVITY, RideDetails.this);

                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception:" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors only close the progress dialog, and End Trip stays available for
                        // another press.
                        Log.d(TAG + "RESPONSE" + " endTrip", error.toString());
                        if (!isFinishing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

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
        loginRequest.setShouldCache(false);
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(300 * 1000,
                0,
                1));
        RequestQueueHandler.getInstance(RideDetails.this).addToRequestQueue(loginRequest);
    }


    /**
     * Marks every rider whose code matches emp, ignoring case, as inside the geofence. It stores
     * the crossing flag, the distance, the service's current position when bound and a local time
     * stamp. The trip is then saved, a toast shown and a "GF" event logged with the distance in
     * the PIN field. Example: dist 320 logs PIN "320" with counter 0. Without a bound service the
     * coordinates stay unset and the service is rebound.
     */
    public void setGFEmp(String emp, int dist) {
        if (employeeList != null) {
            for (int i = 0; i < employeeList.size(); i++) {
                if (emp.equalsIgnoreCase(employeeList.get(i).getEmpCode())) {
                    Log.d(TAG, "Lesser than geo boundary/500, in geo fence");
                    employeeList.get(i).setGeoCrossed(true);
                    employeeList.get(i).setGeoFenceDist(dist);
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

                    // Locale.US gives ASCII digits in "yyyy-MM-dd HH:mm:ss" whatever the device
                    // language.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    Date dateobj = new Date();
                    String formattedDate = df.format(dateobj);
                    Log.i(TAG, "date" + formattedDate);
                    employeeList.get(i).setGeoFenceTime(formattedDate);
                    tripDetailList.setTripEmployeeList(employeeList);
                    sp.savetripList(this, tripDetailList);
                    Toast.makeText(this, "In Geo boundary", Toast.LENGTH_LONG).show();
                    setEmpInfo(employeeList.get(i).getEmpCode(), Integer.toString(dist), "GF", 0, employeeList.get(i).getAssociateType());
                }
            }
        }

    }

    /**
     * Sends the device id, certificate, trip id and licence number to the navigation-time log;
     * offline, only an alert shows. The boarding confirmation calls it just before routing, and
     * its progress dialog is the one startnav reuses.
     */
    public void logNavTime() {
        Log.d(TAG, "inside logNav");
        JSONObject nameParams = new JSONObject();
        try {
            nameParams.put("imeiNumber", utilities.getDeviceID(this));
            nameParams.put("certificate", sp.getCertificate(this));
            nameParams.put("Tripid", tripDetailList.getTripId());
            nameParams.put("LicenseNo", sp.getLicenseno(this));

        } catch (JSONException e) {
            Log.e(TAG, "Exception:" + e.getMessage());
        }
        if (!utilities.isConnectingToInternet(RideDetails.this)) {
            utilities.showAlertDialog(mConstant.KEY_TITLE_ALERT, "Please check your network connection and try again.", RideDetails.this);
        } else {
            logTime(nameParams);
        }
    }

    /**
     * Builds the reorder request for KEY_API_NAVIGATE_REORDER and hands it to
     * startnav(JSONObject). An all-planned trip sends its stored code-to-sequence map as "empmap"
     * with category "planned"; otherwise the riders still travelling go as "emplist" with category
     * "unplanned", for both trip types. The current position is sent as strings, or "0.0" without
     * one, and with no bound service these keys are left out and the service is rebound. A manual
     * escort sends their code, a security escort the literal "SE".
     */
    public void startnav() {
        JSONObject inputParams = new JSONObject();
        try {
            uEmpList = getuEmpList(employeeList);
            inputParams.put("imeiNumber", utilities.getDeviceID(this));
            inputParams.put("certificate", sp.getCertificate(this));
            inputParams.put("tripType", tripDetailList.getTripType());
            inputParams.put("vehicleNumber", tripDetailList.getVehicleno());
            inputParams.put("driverIdentifier", sp.getLicenseno(this));
            inputParams.put("tripId", tripDetailList.getTripId());
            inputParams.put("facility", tripDetailList.getFacilityName());

            JSONArray array = new JSONArray(uEmpList);
            if (checkAllPlanned()) {
                Log.d(TAG, "all planned");

                // The field map is used when storage has none for the selected rider.
                if (sp.getempseq(getApplicationContext(), employeeList.get(plannedPosition).getEmpCode()) != null) {
                    empseq = sp.getempseq(getApplicationContext(), employeeList.get(plannedPosition).getEmpCode());
                }

                Log.d(TAG, "empseq: " + empseq);
                inputParams.put("empmap", new JSONObject(empseq));
                inputParams.put("tripCategory", "planned");
            } else {
                Log.d(TAG, "some unplanned");
                if (trip_type.equalsIgnoreCase("P")) {
                    inputParams.put("emplist", array);
                    inputParams.put("tripCategory", "unplanned");
                } else {
                    inputParams.put("emplist", array);
                    inputParams.put("tripCategory", "unplanned");

                }
            }

            if (mService != null) {
                if (mService.getmLocation() != null) {
                    inputParams.put("current_lat", String.valueOf(mService.getmLocation().getLatitude()));
                    inputParams.put("current_long", String.valueOf(mService.getmLocation().getLongitude()));
                } else {
                    inputParams.put("current_lat", String.valueOf(0.0));
                    inputParams.put("current_long", String.valueOf(0.0));
                }
            } else {
                reBindService();
            }
            if ("ME".equalsIgnoreCase(tripDetailList.getEscortType())) {
                inputParams.put("escort", tripDetailList.getEscortEntered());
            } else if ("SE".equalsIgnoreCase(tripDetailList.getEscortType())) {
                inputParams.put("escort", "SE");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception:" + e.getMessage());
        }
        if (!utilities.isConnectingToInternet(RideDetails.this)) {
            utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Please check your network connection and try again.", RideDetails.this);
        } else {
            startnav(inputParams);
        }
    }


    /**
     * Returns true unless some rider has associate type "U", in any case; an empty list gives
     * true. Example: types P, P, U give false, while P, UX give true, because "UX" is not "U".
     */
    public boolean checkAllPlanned() {
        int flag = 0;
        for (int i = 0; i < employeeList.size(); i++) {
            if ("U".equalsIgnoreCase(employeeList.get(i).getAssociateType())) {
                flag = 1;
                break;
            }
        }
        if (flag == 1) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * First-bind routing. For a pickup, when every rider has a home x coordinate and the screen
     * was not opened with fromSplash, navloop opens Maps and the floatingicon preference is
     * cleared. A drop trip only clears that preference. onServiceConnected calls it while
     * isFirstNavDone is unset.
     */
    private void startnavforpic() {
        if (geoxnull()) {
            Log.d(TAG, "geoxnull: ");
        } else {
            if ("P".equalsIgnoreCase(tripDetailList.getTripType())) {
                if (!floatingicon) {
                    try {
                        navloop();

                        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("floatingicon", false).commit();

                    } catch (Exception e) {
                        Log.e(TAG, "exception:" + e.getMessage());
                    }

                }
            } else {
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("floatingicon", false).commit();

            }
        }

    }

    /**
     * Called once the service is bound, to resume a started trip. Insertion is switched back on
     * unless the last action was sent. If the service is not running, the location-settings check
     * opens when some rider has not alighted, or else when some rider is not a no-show. Only when
     * all have alighted and all are no-shows does it lock adding riders and restore End Trip from
     * the flag.
     */
    private void previousStageOfTrip() {
        tripDetailList = sp.getTripList(getApplicationContext());
        boolean isLocationSettingNeeded = false;

        if (tripDetailList != null) {
            if (tripDetailList.getIsTripStarted()) {
                if (mService != null) {
                    if (!isSuccessLast) {
                        Log.d(TAG, "Enabling Insertion");
                        mService.setDBInsertionEnabe(true);
                    }
                    Boolean isAllAlighted = utilities.areAllAlighted(employeeList);
                    Boolean isNoShow = utilities.areAllNoShow(employeeList);
                    if (!isAllAlighted && !mService.isServiceRunning()) {

                        Log.d(TAG, "Inside are all are alighted");
                        displayLocationSettingsRequest(RideDetails.this);
                        isLocationSettingNeeded = true;
                    }
                    if (!isLocationSettingNeeded && !isNoShow && !mService.isServiceRunning()) {
                        Log.d(TAG, "Inside are all no show");
                        displayLocationSettingsRequest(RideDetails.this);
                        isLocationSettingNeeded = true;
                    }
                    if (!isLocationSettingNeeded && !mService.isServiceRunning()) {
                        addplanrelative.setEnabled(false);
                        addplanrelative.setClickable(false);
                        fabplanned.setImageResource(R.drawable.ic_plus_disabled);
                        addemp_txt.setVisibility(View.GONE);
                        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();

                        if (isEndtripflag) {
                            nav.setVisibility(View.VISIBLE);
                            nav.setText("End Trip");
                            nav.setClickable(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts the navigation-time log behind the shared progress dialog. The reply must parse as a
     * JSON object: text containing "SUCCESS" is logged, while "ERROR" or anything else shows a
     * toast. A non-JSON reply is only logged.
     */
    private void logTime(final JSONObject inputParams) {

        if (!isFinishing()) {
            dialog = ProgressDialog.show(RideDetails.this,
                    "Please wait...", "Loading Navigation;", true);
        }
        final String requestBody = inputParams.toString();
        Log.d(TAG, "logTime");

        StringRequest loginRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_AI_LOG_NAV_TIME,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Log.d(TAG, "RESPONSE log time" + result);
                        if (!isFinishing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        try {
                            JSONObject jsonResult = new JSONObject(result);
                            if (jsonResult.toString().contains("SUCCESS")) {
                                Log.d(TAG, "Time logged successfully");
                            } else if (jsonResult.toString().contains("ERROR")) {
                                Log.d(TAG, "error loggin time");
                                Toast.makeText(getApplicationContext(), "Error logging time", Toast.LENGTH_LONG).show();
                            } else {
                                Log.d(TAG, "unable to Log time ");
                                Toast.makeText(getApplicationContext(), "Unable to log time ", Toast.LENGTH_LONG).show();

                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception logging time:" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG + " ERROR RESPONSE lognav", error.toString());
                        if (!isFinishing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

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
        // Sent once, with a 60,000 ms timeout.
        loginRequest.setShouldCache(false);
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000,
                0,
                1));
        RequestQueueHandler.getInstance(this).addToRequestQueue(loginRequest);
    }


    /**
     * Posts the reorder request. On a "SUCCESS" reply for a trip with unplanned riders, the first
     * array element's tripEmployeeList is copied onto riders with exactly the same code. Active
     * riders take the new sequence number and their home and facility coordinates; no-show or
     * unauthorised riders only get the backup number, so their place holds until they rejoin. The
     * list is then sorted, saved and routed with navloop, and isNavDone is set.
     */
    private void startnav(final JSONObject inputParams) {
        // When logTime()'s dialog still shows, it covers this request too and either reply closes it.
        if (!isFinishing() && !isAlertDialogShowing(dialog)) {
            dialog = ProgressDialog.show(RideDetails.this,
                    "Please wait...", "Loading Navigation;", true);
        }
        final String requestBody = inputParams.toString();
        Log.d(TAG, "startnav");

        StringRequest loginRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_API_NAVIGATE_REORDER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Log.d(TAG, "RESPONSE nav" + result);
                        if (!isFinishing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        try {
                            JSONObject jsonResult = new JSONObject(result);
                            // The checks run on the whole reply text in this order, so the first
                            // word found decides the branch.
                            if (jsonResult.toString().contains("SUCCESS")) {
                                JSONArray array = jsonResult.getJSONArray("SUCCESS");
                                JSONObject object = array.getJSONObject(0);
                                boolean allPlanned = checkAllPlanned();

                                if (!allPlanned) {
                                    Log.d(TAG, "nav Dtls: " + object);
                                    JSONArray tripEmpList = object.getJSONArray("tripEmployeeList");
                                    Log.d(TAG, "tripEmpList: " + tripEmpList);
                                    // getString throws when "escort" is absent, and the catch
                                    // below logs it, skipping both the update and the navigation.
                                    String escortt = object.getString("escort");
                                    Log.d(TAG, "escorttt: " + escortt);

                                    for (int i = 0; i < tripEmpList.length(); i++) {
                                        JSONObject maindata = tripEmpList.getJSONObject(i);
                                        String empCode = maindata.getString("empCode");
                                        Log.d(TAG, "empcode : " + maindata.getString("empCode"));
                                        for (int j = 0; j < employeeList.size(); j++) {
                                            if (employeeList.get(j).getEmpCode().equals(empCode)) {
                                                if (!employeeList.get(j).getNo_show() && !employeeList.get(j).getIsUnauthorised()) {
                                                    Log.d(TAG, "equal-transfer data");
                                                    // The sequence number arrives as text and is parsed;
                                                    // a non-numeric value throws into the same catch.
                                                    employeeList.get(j).setSeqNo(Integer.parseInt(maindata.getString("seqNo")));
                                                    employeeList.get(j).setEmpgeox(maindata.getString("empgeox"));
                                                    employeeList.get(j).setEmpgeoy(maindata.getString("empgeoy"));
                                                    employeeList.get(j).setFacgeox(maindata.getString("facgeox"));
                                                    employeeList.get(j).setFacgeoy(maindata.getString("facgeoy"));
                                                    break;
                                                } else {
                                                    employeeList.get(j).setSeqNoBckUp(Integer.parseInt(maindata.getString("seqNo")));
                                                }
                                            }
                                        }
                                    }

                                    Log.d(TAG, "before sort: " + employeeList);
                                    Collections.sort(employeeList);
                                    plannedEmpAdapter.notifyDataSetChanged();
                                    Log.d(TAG, "sorted list: " + employeeList);
                                    tripDetailList.setTripEmployeeList(employeeList);
                                    sp.savetripList(RideDetails.this, tripDetailList);
                                    navloop();
                                } else {
                                    // An all-planned trip keeps its own order and only routes.
                                    sp.savetripList(RideDetails.this, tripDetailList);

                                    navloop();
                                }
                                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isNavDone", true).commit();

                            } else if (jsonResult.toString().contains("ERROR")) {
                                String employee = jsonResult.getString("ERROR");
                                // Only the exact text "LatLong is Null" asks the driver to fetch a
                                // position; any other error text reports a lost connection.
                                if (employee.equals("LatLong is Null")) {
                                    Toast.makeText(getApplicationContext(), "Kindly fetch current location", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "ConnectionLoss: cannot navigate", Toast.LENGTH_LONG).show();
                                }
                            } else if (jsonResult.toString().contains("EMPTY")) {
                                Toast.makeText(getApplicationContext(), "Geocode of employee missing", Toast.LENGTH_LONG).show();

                            } else if (jsonResult.toString().contains("ESCORTNEEDED")) {
                                // The server wants an escort first. Boarding confirmation is
                                // cleared so the next drop press asks again, and the adapter
                                // redraws.
                                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isBoardingDone", false).commit();
                                isBoardingDone = false;
                                if (plannedEmpAdapter != null) {
                                    plannedEmpAdapter.notifyDataSetChanged();
                                }

                                Toast.makeText(getApplicationContext(), "Kindly add escort to trip", Toast.LENGTH_LONG).show();
                            } else if (jsonResult.toString().contains("message")) {
                                Toast.makeText(getApplicationContext(), "Unable to navigate route", Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(getApplicationContext(), "Unable to navigate ", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception:" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG + "RESPONSE nav", error.toString());
                        if (!isFinishing()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {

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
        loginRequest.setShouldCache(false);
        loginRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000,
                0,
                1));
        RequestQueueHandler.getInstance(this).addToRequestQueue(loginRequest);
    }

    /**
     * Opens Maps for the remaining stops and restarts the floating icon. Pickup: unverified
     * riders' home coordinates become waypoints, the selected rider's facility is the destination
     * and the service position is the origin; when all riders are no-show or all unauthorised,
     * facemap goes straight to the facility. Drop: riders who are not alighted, unauthorised or
     * no-show are kept, the last of them becomes the destination and the others waypoints. Without
     * a position or a bound service no map opens, and an unbound service is rebound.
     */
    public void navloop() {

        if (trip_type.equalsIgnoreCase("P")) {
            StringBuilder coordinate = new StringBuilder();
            String plannedcoord = null, origin = null, destination = null;

            ArrayList<EmployeeDetails> tempEmpList = new ArrayList<EmployeeDetails>();
            for (int i = 0; i < employeeList.size(); i++) {
                Boolean empisVerified = employeeList.get(i).getIs_verified();
                if (!empisVerified) {
                    tempEmpList.add(employeeList.get(i));
                }
            }

            if (!tempEmpList.isEmpty()) {
                // Example: unverified A at (12.9,77.6) and B at (13.0,77.7) give
                // "12.9,77.6|13.0,77.7", with no bar after the last pair.
                for (int i = 0; i < tempEmpList.size(); i++) {
                    if (i == tempEmpList.size() - 1) {
                        coordinate.append(tempEmpList.get(i).getEmpgeox() + "," + tempEmpList.get(i).getEmpgeoy());
                        break;
                    }
                    coordinate.append(tempEmpList.get(i).getEmpgeox());
                    coordinate.append(",");
                    coordinate.append(tempEmpList.get(i).getEmpgeoy());
                    coordinate.append("|");

                }
            }


            Log.d(TAG, "map navigation: " + coordinate.toString());
            if (!utilities.areAllNoShow(employeeList)) {
                if (!utilities.areAllUnauthorised(employeeList)) {
                    //origin
                    if (mService != null) {
                        if (mService.getmLocation() != null) {
                            origin = String.valueOf(mService.getmLocation().getLatitude()) + "," +
                                    String.valueOf(mService.getmLocation().getLongitude());
                        }
                    } else {
                        reBindService();
                    }
                    String lastCoord = employeeList.get(plannedPosition).getFacgeox() + "," + employeeList.get(plannedPosition).getFacgeoy();
                    destination = lastCoord;
                    plannedcoord = coordinate.toString();
                    if (origin != null && destination != null) {
                        try {
                            // Uses the public Maps directions URL with api=1 and driving mode,
                            // aimed at the Maps app package.
                            Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + origin + "&destination=" + destination + "&waypoints=" + plannedcoord + "&travelmode=driving");
                            Log.d(TAG, "gmmIntentUri: " + gmmIntentUri);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            mapIntent.setPackage("com.google.android.apps.maps");
                            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(mapIntent);
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "maps not found: ");
                        }
                    }
                } else {
                    facemap();
                }
            } else {
                facemap();
            }
            // The floating icon service is stopped and relaunched after every pickup routing, even
            // when no map opened.
            stopService(new Intent(RideDetails.this, FloatingViewService.class));
            launchFloatingIcon();
            Log.d(TAG, "coordinate: " + coordinate.toString());
        } else {

            StringBuilder coordinate = new StringBuilder();
            String facilitycoord = null, origin = null, destination = null;
            ArrayList<EmployeeDetails> tempEmpList = new ArrayList<EmployeeDetails>();

            for (int i = 0; i < employeeList.size(); i++) {
                Boolean empisAlighted = employeeList.get(i).getIsAlight();
                Boolean empisUnauthorised = employeeList.get(i).getIsUnauthorised();
                Boolean empisNoshow = employeeList.get(i).getNo_show();
                if (!empisAlighted && !empisUnauthorised && !empisNoshow) {
                    tempEmpList.add(employeeList.get(i));
                    if (mService != null) {
                        if (mService.getmLocation() != null) {
                            origin = String.valueOf(mService.getmLocation().getLatitude()) + "," + String.valueOf(mService.getmLocation().getLongitude());
                        }
                    } else {
                        reBindService();
                    }
                    Log.d(TAG, "emp sent: " + coordinate.toString());
                }
            }

            // Example: remaining riders A, B and C give waypoints "ax,ay|bx,by|" and destination
            // C; a single rider leaves the waypoints empty. With nobody left, neither Maps nor the
            // floating icon is touched.
            if (!tempEmpList.isEmpty()) {
                for (int i = 0; i < tempEmpList.size(); i++) {
                    if (i == tempEmpList.size() - 1) {
                        String goodcoord = tempEmpList.get(i).getEmpgeox() + "," + tempEmpList.get(i).getEmpgeoy();
                        destination = goodcoord;
                        break;
                    }
                    coordinate.append(tempEmpList.get(i).getEmpgeox());
                    coordinate.append(",");
                    coordinate.append(tempEmpList.get(i).getEmpgeoy());
                    coordinate.append("|");
                }

                facilitycoord = coordinate.toString();

                if (origin != null && destination != null) {
                    try {
                        Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/dir/?api=1&origin=" + origin + "&destination=" + destination + "&waypoints=" + facilitycoord + "&travelmode=driving");
                        Log.d(TAG, "gmmIntentUri: " + gmmIntentUri);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        if (mapIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(mapIntent);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "maps not found: ");
                    }
                }
                Log.d(TAG, "map navigation: " + coordinate.toString());
                stopService(new Intent(RideDetails.this, FloatingViewService.class));
                launchFloatingIcon();
            }

        }
    }

    /**
     * Turn-by-turn navigation to the selected rider's facility through the google.navigation URI.
     * Without a Maps app nothing opens, and any failure is only logged.
     */
    public void facemap() {
        try {
            String facilitycoord = employeeList.get(plannedPosition).getFacgeox() + "," + employeeList.get(plannedPosition).getFacgeoy();
            Log.d(TAG, "waypoint: " + facilitycoord);
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + facilitycoord);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        } catch (Exception e) {
            Log.d(TAG, "facemap not opening: ");
        }

    }

    /**
     * Returns true as soon as one rider has no home x coordinate; an empty list gives false. Only
     * empgeox is checked.
     */
    public Boolean geoxnull() {
        Boolean isGeoxNull = false;
        for (int i = 0; i < employeeList.size(); i++) {
            if (employeeList.get(i).getEmpgeox() == null) {
                isGeoxNull = true;
                break;
            } else {
                isGeoxNull = false;
            }
        }
        return isGeoxNull;
    }


    /**
     * Collects the codes of riders still counted in the trip: riders who are not unauthorised and
     * are either neither no-show nor alighted, or a verified no-show. Riders without a code are
     * skipped. Example: A active, B alighted, C unauthorised and D an unverified no-show give [A].
     */
    public ArrayList<String> getuEmpList(ArrayList<EmployeeDetails> inputdate) {
        String em = null;
        ArrayList<String> emplist = new ArrayList<String>();
        Log.d(TAG, "size: " + inputdate.size());
        for (int i = 0; i < inputdate.size(); i++) {
            Boolean uemp = inputdate.get(i).getIsUnauthorised();
            if (!uemp) {
                Boolean noshow = inputdate.get(i).getNo_show();
                if (!noshow) {
                    Boolean isAlighted = inputdate.get(i).getIsAlight();
                    if (!isAlighted) {
                        if (inputdate.get(i).getEmpCode() != null) {
                            em = inputdate.get(i).getEmpCode();
                            emplist.add(em);
                        }
                    }
                } else if (inputdate.get(i).getNo_show() && inputdate.get(i).getIs_verified() && inputdate.get(i).getEmpCode() != null) {
                    em = inputdate.get(i).getEmpCode();
                    emplist.add(em);
                }
            }
        }
        return emplist;
    }


    /**
     * Third wrong attempt for an unplanned rider. A new entry is added with the sanitised id and
     * PIN, already alighted, verified and unauthorised, with sequence 100 and type "UX", and an
     * "I" event is logged with counter 3. Since it counts as alighted, endTripflag starts if this
     * completes the trip, and the add dialog then closes.
     */
    public void unplannedunauthorised() {
        String asssociateunplanned = u_assoId.getText().toString();
        asssociateunplanned = jsonSantize(asssociateunplanned);
        String enteredPin = u_assoPin.getText().toString();
        enteredPin = jsonSantize(enteredPin);
        EmployeeDetails unPlannedEmpDetails = new EmployeeDetails();
        unPlannedEmpDetails.setEmpCode(asssociateunplanned);
        unPlannedEmpDetails.setPincardno(enteredPin);
        unPlannedEmpDetails.setIsAlight(true);
        unPlannedEmpDetails.setIs_verified(true);
        unPlannedEmpDetails.setIsUnauthorised(true);
        unPlannedEmpDetails.setSeqNo(100);
        unPlannedEmpDetails.setAssociateType("UX");
        employeeList.add(unPlannedEmpDetails);
        // setEmpInfo reloads tripDetailList from storage, which is why the list is set on it again
        // below before saving.
        setEmpInfo(u_assoId.getText().toString(), enteredPin, "I", 3, "UX");
        addemp_txt.setVisibility(View.GONE);
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();

        Log.d("TAG", "isAddEmpText: " + isAddEmpText);

        tripDetailList.setTripEmployeeList(employeeList);
        sp.savetripList(this, tripDetailList);
        plannedEmpAdapter.notifyDataSetChanged();
        if (utilities.areAllAlighted(employeeList)) {

            endTripflag();
            Log.d(TAG, "###########1e23");

        }
        unplanned_add.cancel();
    }

    /**
     * Third wrong attempt for a planned rider. The selected rider is marked verified, alighted and
     * unauthorised with type "PX" and sequence 100, logged as an "I" event with counter 3, dropped
     * as planned escort if they were one, then sorted and saved. The message dialog's OK decides
     * routing or ending, and the boarding dialog closes.
     */
    public void unauthorised() {

        String enteredPin = associate_pin.getText().toString();
        employeeList.get(plannedPosition).setEmpPin(enteredPin);
        employeeList.get(plannedPosition).setIs_verified(true);
        employeeList.get(plannedPosition).setIsAlight(true);
        employeeList.get(plannedPosition).setIsUnauthorised(true);
        employeeList.get(plannedPosition).setAssociateType("PX");
        employeeList.get(plannedPosition).setSeqNo(100);

        tripDetailList.setTripEmployeeList(employeeList);

        setEmpInfo(plannedassociate_id.getText().toString(), associate_pin.getText().toString(), "I", 3, "PX");
        if (employeeList.get(plannedPosition).getEmpCode().equalsIgnoreCase(tripDetailList.getEscortEmpId())) {
            escortId.setText("");
            tripDetailList.setEscortEmpId("null");
            sp.savetripList(this, tripDetailList);
        }
        Collections.sort(employeeList);
        sp.savetripList(this, tripDetailList);
        empList.setAdapter(plannedEmpAdapter);
        plannedEmpAdapter.notifyDataSetChanged();
        displayUnauthorisedMessage();

        plannedDialog.cancel();
        addemp_txt.setVisibility(View.GONE);
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();

        Log.d("TAG", "isAddEmpText: " + isAddEmpText);
    }

    /**
     * After the driver acknowledges, a pickup reroutes, Navigate shows when all riders are
     * verified, and endTripflag starts if everyone has alighted, unauthorised riders included.
     */
    private void displayUnauthorisedMessage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, 0);
        alertDialogBuilder.setTitle(OtherConstants.KEY_TITLE_ALERT);
        alertDialogBuilder.setMessage(getResources().getString(R.string.unauthorised_message));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                if ("P".equalsIgnoreCase(trip_type)) {
                    navloop();
                }
                if (utilities.allverified(employeeList)) {
                    navButtoncheck();
                }
                if (utilities.areAllAlighted(employeeList)) {
                    endTripflag();
                    Log.d(TAG, "###########134");
                }
                arg0.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public String getIMEIDetails() {
        Utilities utilities = new Utilities(this);
        String imeiNumber = utilities.getDeviceID(this);
        return imeiNumber;
    }

    /**
     * Persists floatingicon as true, then starts FloatingViewService 5000 ms later when it is not
     * running, with the extra "onTVTS" set to "N". From Android 6.0 the overlay permission is
     * needed; without it the system settings screen opens, and onActivityResult starts the service
     * once the permission is granted.
     */
    public void launchFloatingIcon() {
        Log.d(TAG, "launch floating icon");
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("floatingicon", true).commit();
        Log.d(TAG, "floatingicon: " + floatingicon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(this)) {
                askPermission();
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (utilities.checkIsServiceRunning(RideDetails.this, FloatingViewService.class) == false) {

                stopService(new Intent(RideDetails.this, FloatingViewService.class));

                final Intent mIntent = new Intent(RideDetails.this, FloatingViewService.class);
                mIntent.putExtra("onTVTS", "N");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startService(mIntent);
                    }
                }, 5000);
            }


        } else {
            if (Settings.canDrawOverlays(this)) {
                if (utilities.checkIsServiceRunning(RideDetails.this, FloatingViewService.class) == false) {

                    stopService(new Intent(RideDetails.this, FloatingViewService.class));

                    final Intent mIntent = new Intent(RideDetails.this, FloatingViewService.class);
                    mIntent.putExtra("onTVTS", "N");
                    new Handler().postDelayed(new Runnable() {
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

    /**
     * Shows Navigate and persists isNavVisible so onCreate restores it after a restart.
     */
    public void navButtoncheck() {
        nav.setVisibility(View.VISIBLE);
        nav.setClickable(true);
        nav.setText("Navigate");
        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isNavVisible", true).commit();
    }


    /**
     * Opens the overlay permission screen for this package; the result comes back under
     * SYSTEM_ALERT_WINDOW_PERMISSION.
     */
    private void askPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, SYSTEM_ALERT_WINDOW_PERMISSION);
    }

    /**
     * Handles the two settings screens this activity opens. Overlay: on Android 6.0 to 7.1, a
     * cancel while still not permitted asks again, and once permitted the floating service starts
     * after 5000 ms if it is not running; from 8.0 the result is only logged. Location settings:
     * acceptance turns on updates or rebinds the service, and a refusal reopens the check, so the
     * dialog repeats until accepted.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Log.d(TAG, " inside onActivityResult data: " + data + "req" + requestCode + "result" + resultCode);

        if (requestCode == SYSTEM_ALERT_WINDOW_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if (!Settings.canDrawOverlays(this)) {
                    if (resultCode == RESULT_OK) {
                        Log.d(TAG, "inside result ok");
                    }
                    if (resultCode == RESULT_CANCELED) {
                        Log.d(TAG, "cancelled");
                        askPermission();
                    }
                } else {
                    if (utilities.checkIsServiceRunning(RideDetails.this, FloatingViewService.class) == false) {
                        stopService(new Intent(RideDetails.this, FloatingViewService.class));
                        final Intent mIntent = new Intent(RideDetails.this, FloatingViewService.class);
                        mIntent.putExtra("onTVTS", "N");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startService(mIntent);
                            }
                        }, 5000);

                    }


                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {   //version oreo
                Log.d(TAG, "version oreo ");

            }

        }
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Toast.makeText(this, "Location enabled by user!", Toast.LENGTH_LONG).show();
                    if (Utils.isLocationEnabled(getApplicationContext())) {
                        if (mService != null) {
                            if (!mService.isServiceRunning()) {
                                mService.requestLocationUpdates();
                            }
                        } else {
                            reBindService();
                        }
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    displayLocationSettingsRequest(this);
                    Toast.makeText(this, "Location not enabled, user cancelled.", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }


    /**
     * Returns the last battery percentage from getBatteryPercentage. Before the first broadcast
     * the Integer is null, unboxing it throws, and 101 is returned. A value of -1 means the
     * broadcast had no level or scale.
     */
    public int batterylife() {
        int battlevel = 0;
        try {
            battlevel = getBatteryLifeVar();
        } catch (Exception e) {
            Log.d(TAG, "battery life exception" + e.getMessage());
            battlevel = 101;
        }
        return battlevel;
    }

    private Context getActivity() {
        return getApplicationContext();
    }


    public void retryDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RideDetails.this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setTitle("Connectivity Alert");
        alertDialogBuilder.setMessage("Unable to connect");
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                prepareUpdateWSCall();
                if (arg0 != null) {
                    arg0.dismiss();
                }
            }
        });
        AlertDialog alert11 = alertDialogBuilder.create();
        alert11.show();
    }


    private void prepareUpdateWSCall() {
        try {
            JSONObject nameParams = new JSONObject();
            nameParams.put("tripDet", WebServiceUrl.logNavTime);
            nameParams.put("certificate", sp.getCertificate(getApplicationContext()));
            nameParams.put("DeviceId", utilities.getDeviceID(this));
            nameParams.put("TripId", tripDetailList.getTripId());
        } catch (JSONException e) {
            Log.e(TAG, "Exceptiom:" + e.getMessage());
        }
    }

    public Integer getBatteryLifeVar() {
        return batteryLifeVar;
    }

    private Integer batteryLifeVar;

    /**
     * Get the battery percentage from the device
     */
    private void getBatteryPercentage() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current state
        // right after registering and unregisters itself on that first delivery. Only onCreate
        // calls this, so the value is read once per screen. Example: level 45 and scale 50 give
        // 45*100/50 = 90.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int batteryPct = -1;
                if (level >= 0 && scale > 0) {
                    batteryPct = level * 100 / scale;
                }
                setBatteryLifeVar(batteryPct);
            }
        }, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void setBatteryLifeVar(Integer batteryLifeVar) {
        this.batteryLifeVar = batteryLifeVar;
    }


    /**
     * Free bytes on the data partition, as available blocks times block size. Example: 1,000,000
     * blocks of 4096 bytes give 4,096,000,000.
     */
    @SuppressLint("NewApi")
    public long Phone_storage_aval() {
        long result = 0;
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        result = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return result;

    }

    /**
     * Used bytes: total blocks times block size, minus the free bytes.
     */
    @SuppressLint("NewApi")
    public long phone_storage_used() {
        long result = 0;
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long totalsize = (stat.getBlockCountLong()) * (stat.getBlockSizeLong());
        long freesize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        result = (totalsize - freesize);
        return result;
    }

    /**
     * Free space in KiB for event rows, or -1 when either reading is 0. Example: 4,096,000,000
     * free bytes / 1024 = 4,000,000.
     */
    public int getStorage() {
        long a = phone_storage_used();
        long b = Phone_storage_aval();
        int result = -1;
        if (b == 0 || a == 0) {
            return result;
        } else {
            return (int) (b / 1024);
        }
    }

    /**
     * super is not called, so Back only logs and the trip screen stays open.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
    }


    /**
     * Listener callback that blanks the escort shown; the stored escort fields are not touched
     * here.
     */
    @Override
    public void clearEscort() {
        Log.d(TAG, "inside clear escort");
        escortId.setText("");
    }

    /**
     * Listener callback: once every rider is verified, Navigate shows and a pickup asks startnav
     * for a new order.
     */
    @Override
    public void checkAllBoarded() {
        if (utilities.allverified(employeeList)) {
            Log.d(TAG, "employeeList: " + employeeList);
            navButtoncheck();
            if ("P".equalsIgnoreCase(trip_type)) {
                startnav();
            }
        }
    }

    /**
     * Listener callback that works from the stored trip. With riders, all alighted starts
     * endTripflag, and otherwise a pickup reroutes. With an empty stored list, End Trip is enabled
     * at once and isEndtripflag persisted, without the last-action pass.
     */
    @Override
    public void checkAllAlighted() {
        Log.d(TAG, "check all alighted");
        tripDetailList = sp.getTripList(this);

        if (tripDetailList.getTripEmployeeList().size() > 0) {
            if (utilities.areAllAlighted(tripDetailList.getTripEmployeeList())) {
                Log.d(TAG, "All Alighted: enable End Trip");
                endTripflag();
            } else if (trip_type.equalsIgnoreCase("P")) {
                navloop();
            }
        } else {
            Log.d(TAG, "enable End Trip");
            nav.setVisibility(View.GONE);
            nav.setVisibility(View.VISIBLE);
            nav.setClickable(true);
            nav.setText("End Trip");
            p_escortDetails.setClickable(false);
            addplanrelative.setEnabled(false);
            addplanrelative.setClickable(false);
            fabplanned.setImageResource(R.drawable.ic_plus_disabled);
            addemp_txt.setVisibility(View.GONE);
            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();
            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isEndtripflag", true).commit();

        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

    }

    /**
     * The listener callbacks store the row index in plannedPosition before acting, because board,
     * alight, the dialogs and the replies read that field.
     */
    @Override
    public void boardListener(int pos) {
        Log.d(TAG, "inside board Listener");
        plannedPosition = pos;
        board();
    }

    @Override
    public void alightListener(int position) {
        Log.d(TAG, "inside alight Listener: " + position);
        plannedPosition = position;
        alight();
    }

    @Override
    public void noShowListener(int position) {
        Log.d(TAG, "inside noShow Listener");
        plannedPosition = position;
        noShow(plannedPosition);
    }

    /**
     * Pairs with the bind in onStart; mBound keeps the unbind from running twice.
     */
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

    /**
     * Returns false for null. ProgressDialog is an AlertDialog, so startnav can pass the shared
     * progress dialog here.
     */
    public boolean isAlertDialogShowing(AlertDialog alertDialog) {
        boolean isShow = false;
        if (alertDialog != null) {
            isShow = alertDialog.isShowing();
        }
        return isShow;
    }

    /**
     * On connect, stores the service, resumes the trip state, runs the first pickup routing while
     * isFirstNavDone is unset, and gives the adapter the service's current position. On disconnect
     * the reference is dropped, so callers rebind.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            DeviceLocationService.LocalBinder binder = (DeviceLocationService.LocalBinder) service;
            Log.d(TAG, "Service Connected True");
            mService = binder.getService();
            mBound = true;

            previousStageOfTrip();

            // isFirstNavDone is persisted right after, so a later bind does not route again.
            isFirstNavDone = getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isFirstNavDone", false);
            if (!isFirstNavDone && trip_type.equalsIgnoreCase("P")) {

                startnavforpic();

                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isFirstNavDone", true).commit();

            }

            if (plannedEmpAdapter != null) {
                Log.d(TAG, "Planned Adapter not null");
                // The adapter gets the position only at bind time; nothing in this class updates
                // it afterwards.
                plannedEmpAdapter.setCurrentLocation(mService.getmLocation());
                plannedEmpAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "Service disconnected True");
            mService = null;
            mBound = false;
        }

    };

    /**
     * Every ObservableObject notification, whatever its argument, opens the location-settings
     * check.
     */
    @Override
    public void update(Observable observable, Object o) {
        displayLocationSettingsRequest(this);
    }

    /*
     * Binds to the location service if it is already running, otherwise starts it.
     * */
    public void reBindService() {
        if (utilities.checkIsServiceRunning(this, DeviceLocationService.class)) {
            Log.d(TAG, "Service Running");
            if (mService == null) {
                Intent bindIntent = new Intent(this, DeviceLocationService.class);
                bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
                Log.d(TAG, "Binding Service");
            }
        } else {
            // Starting does not bind; mService stays null until a later call here or onStart binds
            // the running service.
            startService(new Intent(getApplicationContext(), DeviceLocationService.class));
            Log.d(TAG, "Service NOT Running, Start Service");
        }
    }

    /**
     * Writes one rider event to the local database with trip ID, device ID, time, battery and free
     * storage. The location is the service's current fix, or 0.0/0.0 without one or without a
     * bound service, which is then rebound. The trip is reloaded from storage on every call.
     */
    public void setEmpInfo(String empCode, String pin, String action, int counter, String associateType) {
        // Reassigns tripDetailList from storage, so callers that changed the trip object save it
        // before calling here, and the event row carries the stored trip id.
        Log.d(TAG, "set Emp info got called");
        tripDetailList = sp.getTripList(this);
        if (mService != null) {
            Log.d(TAG, "service not equal to null");
            if (mService.getmLocation() != null) {
                Log.d(TAG, "Location not equal to null");
                myDb.setEmployeeInfo(tripDetailList.getTripId(), utilities.getDeviceID(this), new Date(), empCode, pin, action,
                        mService.getmLocation().getLatitude(), mService.getmLocation().getLongitude(), batterylife(),
                        getStorage(), counter, associateType);
            } else {
                myDb.setEmployeeInfo(tripDetailList.getTripId(), utilities.getDeviceID(this), new Date(), empCode, pin, action,
                        0.0, 0.0, batterylife(), getStorage(), counter, associateType);
            }
        } else {
            // Not bound yet (a screen just opened by a geofence): the event is kept at 0.0/0.0.
            myDb.setEmployeeInfo(tripDetailList.getTripId(), utilities.getDeviceID(this), new Date(), empCode, pin, action,
                    0.0, 0.0, batterylife(), getStorage(), counter, associateType);
            reBindService();
        }
    }

    /**
     * Handles the local broadcast registered in onResume. Its extras are "VC" strings with a
     * two-letter prefix, "LM" riders to merge, "location_error" and the success-last flag. The
     * list changes run before the end check, so a removal that empties the trip is handled in the
     * same delivery.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean successLast = intent.getBooleanExtra("com.tcs.vmu.successlast", false);
            boolean isLocationError = intent.getBooleanExtra("location_error", false);
            Log.d(TAG, "Location Accuracy " + isLocationError);
            ArrayList<String> vcEmps = (ArrayList<String>) intent.getSerializableExtra("VC");
            ArrayList<String> vcList = new ArrayList<>();
            ArrayList<String> nsList = new ArrayList<>();
            if (vcEmps != null) {
                Log.d(TAG, "VCsize: " + vcEmps.size());
                // Example: "VCA17" removes rider "A17". Any other entry, such as "XYB20", marks
                // "B20" as a no-show, because only the first two characters are compared.
                for (int i = 0; i < vcEmps.size(); i++) {
                    if ("VC".equalsIgnoreCase(vcEmps.get(i).substring(0, 2))) {
                        vcList.add(vcEmps.get(i).substring(2));
                    } else {
                        nsList.add(vcEmps.get(i).substring(2));
                    }
                }
                Log.d(TAG, "VCListsize:" + vcList.size());
                if (vcList.size() > 0) {
                    removeVCEmps(vcList);
                }
                if (nsList.size() > 0) {
                    markNSEmps(nsList);
                }
            }
            ArrayList<EmployeeDetails> lateBordedEmps = (ArrayList<EmployeeDetails>) intent.getSerializableExtra("LM");
            if (lateBordedEmps != null) {
                addLMEmployee(lateBordedEmps);
            }

            // A reported accuracy problem, or location switched off, brings up the settings check.
            if (isLocationError || !Utils.isLocationEnabled(context)) {
                displayLocationSettingsRequest(context);
            }

            // successLast means the last action went through: the progress dialog closes, adding
            // riders locks, End Trip shows and isEndtripflag is persisted for endTripflag and
            // onResume to read. Without it, any open end-trip progress dialog simply closes.
            if (successLast) {
                Log.d(TAG, "all alighted in receiver");

                if (!isFinishing() && progressDialogEndTrip != null) {
                    Log.d(TAG, "inside receiver progressDialogEndTrip");

                    progressDialogEndTrip.dismiss();
                }
                addplanrelative.setEnabled(false);
                addplanrelative.setClickable(false);
                fabplanned.setImageResource(R.drawable.ic_plus_disabled);
                addemp_txt.setVisibility(View.GONE);
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isAddEmpText", true).commit();

                nav.setVisibility(View.VISIBLE);
                nav.setText("End Trip");
                nav.setClickable(true);
                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isEndtripflag", true).commit();
            } else if (progressDialogEndTrip != null) {
                Log.d(TAG, "inside progressDialogEndTrip1");

                progressDialogEndTrip.dismiss();

            }
        }
    }


    /**
     * Asks Play services whether the settings meet a high-accuracy request every 10,000 ms
     * (fastest 5,000 ms). When satisfied, updates start if the service is not running; when
     * fixable, the system dialog opens and answers in onActivityResult under
     * REQUEST_CHECK_SETTINGS; when unfixable, it is only logged. The client connects here and
     * disconnects in the callback.
     */
    private void displayLocationSettingsRequest(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(TAG, "All location settings are satisfied.");
                        if (!mService.isServiceRunning()) {
                            mService.requestLocationUpdates();
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "Location settings are not satisfied. Show the user a dialog to " +
                                "upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(RideDetails.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog " +
                                "not created.");
                        break;
                }
            }
        });

    }

    private void markNSEmps(ArrayList<String> nsList) {
        // noShow sorts employeeList, so each code is looked up afresh and marked once
        for (int j = 0; j < nsList.size(); j++) {
            for (int i = 0; i < employeeList.size(); i++) {
                if (employeeList.get(i).getEmpCode().equalsIgnoreCase(nsList.get(j))) { //NS emp
                    Log.d(TAG, "NS emp present: " + employeeList.get(i).getEmpCode());
                    // noShow also logs, saves, reroutes a pickup and may start the end of the
                    // trip, once for each marked rider.
                    noShow(i);//mark emp as ns
                    break;
                }
            }
        }
    }

    /**
     * Merges late riders from the broadcast. A code already present takes the new sequence number,
     * put into the backup for no-show or unauthorised riders so their sorted place holds. An
     * absent code is appended unless it is in the trip's removed list. The trip is saved, then the
     * list is sorted and the adapter refreshed.
     */
    public void addLMEmployee(ArrayList<EmployeeDetails> lmList) {
        if (sp == null) {
            sp = new sharedPreferences();
        }
        if (employeeList != null) {
            for (int j = 0; j < lmList.size(); j++) {
                boolean isLMpresent = false;
                for (int i = 0; i < employeeList.size(); i++) {
                    if (employeeList.get(i).getEmpCode().equalsIgnoreCase(lmList.get(j).getEmpCode())) {
                        Log.d(TAG, "LM emp is present in list");
                        isLMpresent = true;
                        if (employeeList.get(i).getNo_show() || employeeList.get(i).getIsUnauthorised()) {
                            employeeList.get(i).setSeqNoBckUp(lmList.get(j).getSeqNo());
                        } else {
                            employeeList.get(i).setSeqNo(lmList.get(j).getSeqNo());
                        }
                        break;
                    }
                }
                Log.d(TAG, "is LMpresent: " + isLMpresent);
                if (!isLMpresent) { //EMP Not Present in list
                    Log.d(TAG, "LM empIndex:" + j + " NOT present in list:" + lmList.get(j).getEmpCode());
                    int flag = 0;
                    // Example: with removed list [A17], late rider A17 is skipped and B20 is
                    // added.
                    if (tripDetailList.getRemovedEmp() != null && tripDetailList.getRemovedEmp().size() > 0) {
                        //Emp is removed by VC
                        for (int k = 0; k < tripDetailList.getRemovedEmp().size(); k++) {
                            if (lmList.get(j).getEmpCode().equalsIgnoreCase(tripDetailList.getRemovedEmp().get(k))) {
                                flag = 1;
                            }
                        }
                    }

                    if (flag == 0) {//Add emp to List cz it is not removed in VC
                        Log.d(TAG, "employee is not VC emp-Add emp to list");
                        employeeList.add(lmList.get(j));
                    } else {
                        Log.d(TAG, "Do not add to list VC emp");
                    }
                }
            }
            tripDetailList.setTripEmployeeList(employeeList);
            Log.d(TAG, "List after LM: " + employeeList);
            sp.savetripList(getApplicationContext(), tripDetailList);
            Collections.sort(employeeList);
            empList.setAdapter(plannedEmpAdapter);
            plannedEmpAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the riders named in the broadcast. Each match logs a "VC" event with counter 1, is
     * added to the trip's removed list (which endTrip sends and addLMEmployee consults), and
     * leaves employeeList. An emptied list starts endTripflag at once. After the loop the trip is
     * saved, and endTripflag also runs if areAllAlighted holds for what remains.
     */
    private void removeVCEmps(ArrayList<String> vcList) {
        for (int i = 0; i < employeeList.size(); i++) {
            for (int j = 0; j < vcList.size(); j++) {
                if (employeeList.get(i).getEmpCode().equalsIgnoreCase(vcList.get(j))) {
                    Log.d(TAG, "emp present: " + employeeList.get(i).getEmpCode());
                    setEmpInfo(employeeList.get(i).getEmpCode(), "", "VC", 1, employeeList.get(i).getAssociateType());
                    ArrayList<String> selectedRemovedEmp;
                    if (tripDetailList.getRemovedEmp() != null) {
                        selectedRemovedEmp = tripDetailList.getRemovedEmp();
                    } else {
                        selectedRemovedEmp = new ArrayList<String>();
                    }
                    selectedRemovedEmp.add(employeeList.get(i).getEmpCode());
                    tripDetailList.setRemovedEmp(selectedRemovedEmp);
                    // Saved at once: the next setEmpInfo reloads the trip from storage.
                    sp.savetripList(this, tripDetailList);

                    employeeList.remove(i);

                    Log.d(TAG, "empseq VC: " + empseq);
                    if (employeeList.size() == 0) {
                        endTripflag();
                        Log.d(TAG, "###########1");

                    }
                    // the next employee has moved to index i; check it against all codes again
                    i--;
                    break;
                }
            }
        }
        if (tripDetailList != null) {
            tripDetailList.setTripEmployeeList(employeeList);
        }
        if (plannedEmpAdapter != null) {
            plannedEmpAdapter.notifyDataSetChanged();
        }
        if (sp == null) {
            sp = new sharedPreferences();
        }
        sp.savetripList(this, tripDetailList);
        Log.d(TAG, "TripDetails: " + tripDetailList);

        ArrayList<EmployeeDetails> tempEmpList = tripDetailList.getTripEmployeeList();

        if (utilities.areAllAlighted(tempEmpList)) {
            endTripflag();
            Log.d(TAG, "###########1");

        }
    }

    /**
     * Same as validateString; null stays null.
     */
    public static String jsonSantize(String str) {
        return validateString(str);
    }


    /**
     * NFKC runs first, so compatibility forms become plain characters before stripping: a
     * fullwidth "＜" becomes "<" and is then removed.
     */
    public static String validateString(String param) {
        if (param == null) {
            return null;
        }
        return normalizedInput(Normalizer.normalize(param, Normalizer.Form.NFKC));
    }

    /**
     * Deletes every <, > , % and /, and leaves every other character unchanged. Example:
     * "A<12>/3%" becomes "A123".
     */
    private static String normalizedInput(String param) {
        if (param == null) {
            return null;
        }

        String deformattednormalized = param.replaceAll("<", "");
        deformattednormalized = deformattednormalized.replaceAll(">", "");
        deformattednormalized = deformattednormalized.replaceAll("%", "");
        deformattednormalized = deformattednormalized.replaceAll("/", "");
        return deformattednormalized;
    }

}
