package com.tcs.vehicletrackingsystem.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.activities.AlertDialogActivity;
import com.tcs.vehicletrackingsystem.activities.HomeTabs;
import com.tcs.vehicletrackingsystem.activities.RideDetails;
import com.tcs.vehicletrackingsystem.activities.UnplannedTrip;
import com.tcs.vehicletrackingsystem.adapters.EmployeeAdapter;
import com.tcs.vehicletrackingsystem.adapters.FacilityAdapter;
import com.tcs.vehicletrackingsystem.constants.OtherConstants;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;
import com.tcs.vehicletrackingsystem.listeners.FragmentListener;
import com.tcs.vehicletrackingsystem.listeners.TabListener;
import com.tcs.vehicletrackingsystem.models.EmployeeDetails;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.services.DeviceLocationService;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement TabListener, which onAttach checks, and must be a HomeTabs,
 * which onCreate casts to, because the fragment registers itself there as the FragmentListener
 * that receives getVehicle() and verification() calls.
 */
public class TripList extends Fragment implements FragmentListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    View rootView;
    /**
     * Trip card text views bound in onCreateView; t_ept is made visible only for pick trips in
     * which at least one employee has an EPT value.
     */
    TextView fromLocation,toLocation,tripType,tripTime,t_ept;
    TextView toFromText;
    ImageView fromImage,toImage,close;
    /**
     * refresh sits on the planned card and unplannedRefresh on the unplanned card; both re-run
     * getVehicle() with the stored vehicle.
     */
    RelativeLayout fromToHolder,refresh,unplannedRefresh;
    /**
     * A trip response shows tripListCard, an empty response shows unplannedCard, and
     * verificationCard carries status text about verification, registration or an unavailable
     * server.
     */
    CardView tripListCard,unplannedCard,verificationCard;
    /**
     * execute starts the loaded planned trip and reject asks the server to reject it; execute
     * stays disabled from its click until the start is refused or fails.
     */
    Button execute,reject;
    TextView verification_txt;
    /**
     * Holds the chosen facility name; the pick and drop handlers read its text at click time, so
     * this text is the only record of the selection.
     */
    EditText facilityDropdown;
    ListView facilityList;

    FacilityAdapter facilityAdapter;

    /**
     * Start an unplanned pick or drop trip for the facility in facilityDropdown; each disables
     * itself until buttonEnabled() turns it back on.
     */
    Button u_pick,u_drop;
    String facilitySelected;


    /**
     * License number read from preferences on each getVehicle() call; null means no driver is
     * stored and no trip request is sent.
     */
    private String driver;
    private String tripId;
    /**
     * The current trip shared by every flow here: replaced wholesale by Gson on each trip or empty
     * response, reloaded from preferences by the pick and drop handlers, and saved back after each
     * change so preferences and memory match.
     */
    TripListDetails tripDetailList;
    /**
     * Preferences wrapper; created here, and the null checks below re-create it before use.
     */
    sharedPreferences sp=new sharedPreferences();
    Utilities utilities;
    Date tripStartTime;
    /**
     * One progress dialog reference shared by all three requests; each request overwrites it and
     * each callback dismisses whatever it holds when the response arrives.
     */
    private ProgressDialog dialog;
    /**
     * Host callback set in onAttach and cleared in onDetach; a successful start uses it to begin
     * database sync for the new trip id.
     */
    private TabListener tabListener;
    /**
     * Last vehicle passed to getVehicle(); refresh and retry reuse it, and getTrips() replaces it
     * with "UnRegistered", which verification() checks and which later refreshes then send as the
     * vehicle number.
     */
    private String vehicle;
    String TAG="TripList";

    /**
     * Employees of the trip being started, taken from tripDetailList after a successful start so
     * server delay data can be merged in; geoxnull() also reads it.
     */
    ArrayList<EmployeeDetails> employeeList;
    /**
     * Facility names from the last empty-trip response; until one arrives the facility picker has
     * nothing to show and reports an error.
     */
    ArrayList<String> branchList;
    /**
     * iseptNull is recomputed each time a pick trip is displayed and decides whether the EPT
     * column is visible.
     */
    Boolean iseptNull,geox=true;

    /**
     * Location source for pick-trip starts; when it is null no coordinates are added to the start
     * request.
     */
    private DeviceLocationService mService;
    private String mParam1;
    private String mParam2;

    /**
     * The Utilities instance made here is reused by every request for the device id, connectivity
     * checks and alert dialogs.
     */
    public TripList() {
        utilities = new Utilities(getActivity());
    }

    /**
     * Registration with HomeTabs happens here, before any view exists, so the host may call
     * getVehicle() or verification() only after onCreateView has bound the views they touch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"oncreate TripList");
        ((HomeTabs)getActivity()).setFragmentListner(this);
    }

    /**
     * Binds the views and wires all click handlers; no request is made here, as trips load only
     * when the host calls getVehicle().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "inside onCreateView");
        rootView = inflater.inflate(R.layout.fragment_trip_list, container, false);
        fromLocation=rootView.findViewById(R.id.fromLocationText);
        toLocation=rootView.findViewById(R.id.toLocationText);
        tripType=rootView.findViewById(R.id.tripType);
        tripTime=rootView.findViewById(R.id.tripTime);
        toFromText=rootView.findViewById(R.id.from_to_text);
        fromImage=rootView.findViewById(R.id.fromLocation);
        toImage=rootView.findViewById(R.id.toLocation);
        tripListCard=rootView.findViewById(R.id.trip_list_card);
        unplannedCard=rootView.findViewById(R.id.unplanned_card);
        verificationCard=rootView.findViewById(R.id.verification_incomplete);
        execute=rootView.findViewById(R.id.execute);
        reject=rootView.findViewById(R.id.reject);
        verification_txt=rootView.findViewById(R.id.verification_txt);
        facilityDropdown=rootView.findViewById(R.id.select_facility);
        fromToHolder=rootView.findViewById(R.id.fromToHolder);
        u_pick=rootView.findViewById(R.id.u_pick);
        u_drop=rootView.findViewById(R.id.u_drop);
        t_ept=rootView.findViewById(R.id.t_ept);
        refresh=rootView.findViewById(R.id.refresh);
        unplannedRefresh=rootView.findViewById(R.id.unplanned_refresh);

        reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reject();
            }
        });
        // Clearing the text means a recreated view starts with no facility, so pick and drop ask
        // for one until the picker sets it again.
        facilityDropdown.getText().clear();
        facilityDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a fresh picker dialog on every click, so its list always reflects the
                // current branchList.
                AlertDialog.Builder alertDialogBuilder = null;
                alertDialogBuilder = new AlertDialog.Builder(getActivity());
                View facilityView=(getActivity()).getLayoutInflater().inflate(R.layout.facility_list, null);
                facilityList=facilityView.findViewById(R.id.facility_dropdown);
                alertDialogBuilder.setView(facilityView);
                alertDialogBuilder.setCancelable(true);
                final AlertDialog facilityAlert = alertDialogBuilder.create();
                // The dialog is shown before the adapter is attached; with no facilities the user
                // sees an empty dialog plus the toast, and closes it with the close icon or by
                // cancelling.
                facilityAlert.show();
                if (branchList != null && branchList.size() > 0) {
                    facilityAdapter = new FacilityAdapter(getActivity(),branchList);
                    facilityList.setAdapter(facilityAdapter);
                } else {
                    Toast.makeText(getActivity(), "Error Occurred", Toast.LENGTH_LONG).show();
                }
                close=facilityView.findViewById(R.id.facility_close);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        facilityAlert.cancel();
                    }
                });
                facilityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
                        // The cast expects FacilityAdapter to hand back plain String items; the
                        // chosen name goes into facilityDropdown, where the pick and drop handlers
                        // read it.
                        String facilityName=(String) adapterView.getItemAtPosition(i);
                        facilityDropdown.setText(facilityName);
                        Log.d(TAG,"facility selected: "+facilityName);
                        facilityAlert.cancel();
                    }
                });

            }
        });

        // Both refresh buttons send the vehicle stored by the last getVehicle() call; with no
        // stored vehicle no trip request is sent.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"planned trips refresh");
                getVehicle(vehicle);
            }
        });
        unplannedRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"in unplanned trips refresh");
                getVehicle(vehicle);
            }
        });
        // Unplanned pick: checks that a facility was chosen, records it on the saved trip and
        // starts the trip.
        u_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facilitySelected=facilityDropdown.getText().toString();
                if (facilitySelected != null) {
                    // An empty text means nothing was picked, so the toast is shown and no request
                    // is made.
                    if (!facilitySelected.isEmpty()) {
                        if(sp==null) {
                            sp = new sharedPreferences();
                        }
                        // Disabled before the request so a second tap cannot queue a second start;
                        // buttonEnabled() turns it back on when the start is refused or fails.
                        u_pick.setClickable(false);
                        u_pick.setEnabled(false);
                        // The stored copy is the one getTrips() saved with the device id from the
                        // empty response; facility, type and category are written onto it and
                        // saved before the start because startTrip() reads all three from
                        // tripDetailList.
                        tripDetailList=sp.getTripList(getActivity());
                        tripDetailList.setFacilityName(facilitySelected);
                        tripDetailList.setTripType("P");
                        tripDetailList.setTripCategory("UNPLANNED");
                        sp.savetripList(getActivity(),tripDetailList);
                        // startTrip() takes the request's trip type from tripDetailList, not from
                        // this argument, so the type set above must agree with it; the "UNPLANNED"
                        // category is what makes startTrip() generate a new trip id.
                        startTrip("P","UNPLANNED");
                    } else {
                        Toast.makeText(getActivity(),"kindly select facility",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(),"kindly select facility",Toast.LENGTH_LONG).show();
                }
            }
        });

        // Unplanned drop: same steps as pick with trip type "D"; here the trip is saved before the
        // button is disabled.
        u_drop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facilitySelected=facilityDropdown.getText().toString();
                if (facilitySelected != null) {
                    if (!facilitySelected.isEmpty()) {
                        if(sp==null) {
                            sp = new sharedPreferences();
                        }
                        tripDetailList=sp.getTripList(getActivity());
                        tripDetailList.setFacilityName(facilitySelected);
                        tripDetailList.setTripType("D");
                        tripDetailList.setTripCategory("UNPLANNED");
                        sp.savetripList(getActivity(),tripDetailList);
                        u_drop.setClickable(false);
                        u_drop.setEnabled(false);
                        startTrip("D","UNPLANNED");
                    } else {
                        Toast.makeText(getActivity(),"kindly select facility",Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(),"kindly select facility",Toast.LENGTH_LONG).show();
                }
            }
        });

        // Planned start for the trip loaded by the last trip response; the category is stored as
        // "PLANNED" so the response handler takes the planned branch and buttonEnabled()
        // re-enables execute.
        execute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tripDetailList.setTripCategory("PLANNED");
                sp.savetripList(getActivity(),tripDetailList);
                // Stays disabled until the server answers "No", refuses the start, or the request
                // fails.
                execute.setClickable(false);
                execute.setEnabled(false);
                startTrip();
            }
        });
        return rootView;
    }

    /**
     * Sends a reject for the current planned trip, identified by trip id, driver, vehicle,
     * certificate and device id; without a network connection only an alert is shown and nothing
     * is sent.
     */
    public void reject(){
        JSONObject param= new JSONObject();
        try {
            param.put("certificate",sp.getCertificate(getActivity()));
            param.put("tripId",tripDetailList.getTripId());
            param.put("driverIdentifier",sp.getLicenseno(getActivity()));
            param.put("tripStatusFlag","reject");
            param.put("vehicleNumber",tripDetailList.getVehicleno());
            param.put("imeiNumber",utilities.getDeviceID(getActivity()));
        }catch (JSONException e){
            Log.e(TAG,"reject param exception:"+e.getMessage());
        }
        if(!utilities.isConnectingToInternet(getActivity())){
            utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT,"Please check your network connection and try again.",getActivity());
        }else {
            rejectWS(param);
        }

    }

    /**
     * Starts an unplanned trip: generates and saves a local trip id, reads the driver photo,
     * base64-encodes it and posts it with the trip fields from tripDetailList.
     */
    public void startTrip(String tripType,String tripCategory) {
        Log.d(TAG, "inside startTrip: "+tripCategory);
        // A new id is generated on every call, so each retry after a refused or failed start
        // replaces the previous id in tripDetailList and in preferences.
        if("UNPLANNED".equalsIgnoreCase(tripCategory)){
           genUid();
            Log.d(TAG,"inside startTrip:got the Uid ");
        }
        JSONObject param= new JSONObject();
        String driverImage;
        byte[] byteArray=null;
        try
        {
            // The driver photo is expected at TVTS/DriverIdentifier.jpg under external storage; a
            // missing or unreadable file throws here, the exception is logged and byteArray stays
            // null.
            File file = new File(Environment.getExternalStorageDirectory()+ File.separator + "TVTS" + File.separator +"DriverIdentifier.jpg");
            ByteArrayOutputStream bos = null;
            InputStream in =null;
            try {
                // Copies the file in 4096-byte chunks; a 10000-byte file is read as 4096, 4096 and
                // 1808 bytes, after which read returns -1 and the loop ends.
                byte[] buf = new byte[4096];
                bos = new ByteArrayOutputStream();
                in = new FileInputStream(file);

                int n;

                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ignored) {}
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {}
                }
            }
            byteArray = bos.toByteArray();
        } catch (Exception e)
        {
            Log.d(TAG,"driver image exception"+e.getMessage());

        }
        try {
            // Base64.DEFAULT wraps the output with line breaks, so the server gets multi-line
            // text. If byteArray is null this call throws and the rest of the block is skipped,
            // including the request below; the catch then says so and gives Pick and Drop back.
            driverImage  = Base64.encodeToString(byteArray, Base64.DEFAULT); // for base64
            // The request carries device id, certificate, driver, trip id, vehicle, type,
            // category, facility and the encoded photo, all read at this moment from preferences
            // and tripDetailList.
            param.put("imeiNumber",utilities.getDeviceID(getActivity()));
            param.put("certificate",sp.getCertificate(getActivity()));
            param.put("driverIdentifier",sp.getLicenseno(getActivity()));
            param.put("tripId",tripDetailList.getTripId());
            param.put("vehicleNumber",tripDetailList.getVehicleno());
            param.put("tripType",tripDetailList.getTripType());
            param.put("tripCategory",tripDetailList.getTripCategory());
            param.put("facility",tripDetailList.getFacilityName());
            param.put("driverImageNew",driverImage);
            if(!utilities.isConnectingToInternet(getActivity())){
                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT,"Device registration expired. Please contact your site transport admin",getActivity());
            }else {
                // loggable() removes the certificate from the logged copy; the request itself
                // still carries it.
                Log.d(TAG, "startTrip:param" + loggable(param));
                Log.d(TAG,"imeiNumber: "+utilities.getDeviceID(getActivity())+"driverIdentifier"+sp.getLicenseno(getActivity())+"tripId "+tripDetailList.getTripId()+"vehicleNumber"+tripDetailList.getVehicleno()+"tripType"+tripDetailList.getTripType()+"tripCategory"+tripDetailList.getTripCategory()+"facility"+tripDetailList.getFacilityName());
                Log.d(TAG,"driverImageNew: "+driverImage);
            }
            starttripWS(param);
        }catch (Exception e){
            Log.d(TAG,"driver image excpetion"+e.getMessage());
            buttonEnabled();
            utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT,OtherConstants.KEY_ERROR,getActivity());
        }

    }
    /**
     * Starts the loaded planned trip: same photo reading and fields as the unplanned start but
     * without a new trip id, plus current coordinates for pick trips.
     */
    public void startTrip() {
        JSONObject param= new JSONObject();
        String driverImage;
        byte[] byteArray=null;
        try
        {
            File file = new File(Environment.getExternalStorageDirectory()+ File.separator + "TVTS" + File.separator +"DriverIdentifier.jpg");
            ByteArrayOutputStream bos = null;
            InputStream in =null;
            try {
                byte[] buf = new byte[4096];
                bos = new ByteArrayOutputStream();
                in = new FileInputStream(file);
                int n;
                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException ignored) {}
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {}
                }
            }
            byteArray = bos.toByteArray();
        } catch (Exception e)
        {
            Log.d(TAG,"driver image exception"+e.getMessage());

        }
        try {
            // If the photo could not be read this throws, control jumps to the catch below, and
            // none of the fields, photo or location get added to the request.
            driverImage  = Base64.encodeToString(byteArray, Base64.DEFAULT); // for base64
            param.put("imeiNumber",utilities.getDeviceID(getActivity()));
            param.put("certificate",sp.getCertificate(getActivity()));
            param.put("driverIdentifier",sp.getLicenseno(getActivity()));
            param.put("tripId",tripDetailList.getTripId());
            param.put("vehicleNumber",tripDetailList.getVehicleno());
            param.put("tripType",tripDetailList.getTripType());
            param.put("tripCategory",tripDetailList.getTripCategory());
            param.put("facility",tripDetailList.getFacilityName());
            param.put("driverImageNew",driverImage);

            // Coordinates go only on pick trips, as strings; with a service but no fix both are
            // sent as "0.0", with no service neither key is added, and an exception here is
            // printed while the request goes on with the fields already set.
            if("P".equalsIgnoreCase(tripDetailList.getTripType())){
                try {
                    if (mService != null) {
                        if ((mService.getmLocation()) != null) {
                            param.put("current_lat", String.valueOf((mService.getmLocation().getLatitude())));
                            param.put("current_long", String.valueOf((mService.getmLocation().getLongitude())));
                        } else {

                            param.put("current_lat", String.valueOf(0.0));
                            param.put("current_long", String.valueOf(0.0));

                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            Log.d(TAG,"driver image excpetion"+e.getMessage());
        }
        if(!utilities.isConnectingToInternet(getActivity())){
            utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT,"Device registration expired. Please contact your site transport admin",getActivity());
        }else {
            Log.d(TAG, "startTrip:param" + loggable(param));
        }
        starttripWS(param);

    }
    /**
     * Posts a start request and handles its outcome: refusals re-enable the buttons, success marks
     * the trip started, saves it and opens the next screen, and session or certificate problems
     * show alerts.
     */
    private void starttripWS(JSONObject param) {
        // The progress dialog is shown only while the activity is alive; the callbacks repeat this
        // check and also check for null before dismissing.
        if((getActivity()!=null &&!getActivity().isFinishing())) {
            dialog= ProgressDialog.show(getActivity(), "Please wait...", "Loading ", true);
        }
        final String requestBody = param.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_API_START_TRIP_PLANNED,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, " Start trip RESPONSE" + response);
                        if((getActivity()!=null &&!getActivity().isFinishing()) && (dialog!=null)) {
                            dialog.dismiss();
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            // The test is a substring search over the whole serialized reply, so
                            // any key or value containing "success" matches; if there is then no
                            // "success" key, getString throws and the outer catch re-enables the
                            // buttons.
                            if(json.toString().contains("success")){
                                utilities.storeDate(getActivity());
                                String result= json.getString("success");
                                // "Trip Exists" and "TRIP STARTED FOR VEHICLE" are refusals
                                // compared without case; each shows a toast and re-enables the
                                // buttons.
                                if(result.equalsIgnoreCase("Trip Exists")){
                                    Toast.makeText(getActivity(),"Trip already exists",Toast.LENGTH_LONG).show();
                                    buttonEnabled();
                                }else if(result.equalsIgnoreCase("TRIP STARTED FOR VEHICLE")){
                                    Toast.makeText(getActivity(),"Trip is already running on this vehicle",Toast.LENGTH_LONG).show();
                                    buttonEnabled();
                                }else if (result.equalsIgnoreCase("No")){

                                    if("PLANNED".equalsIgnoreCase(tripDetailList.getTripCategory())){
                                        if("D".equalsIgnoreCase(tripDetailList.getTripType())){
                                            Toast.makeText(getActivity(),"Trip can be executed only 15 minutes prior to shift time.",Toast.LENGTH_SHORT).show();
                                        } else {
                                            // getString throws if the reply has no
                                            // startTripTimePickRestriction, so the outer catch
                                            // re-enables the buttons instead of showing the toast.
                                            String starttime=json.getString("startTripTimePickRestriction");
                                            if(starttime!=null){
                                                Toast.makeText(getActivity(),"Trip can be executed only "+starttime+" hour prior to first associate's EPT.",Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                    execute.setEnabled(true);
                                    execute.setClickable(true);
                                }else{
                                    // Any other value counts as a started trip; for unplanned
                                    // trips that value is the server's trip id, which replaces the
                                    // locally generated one, and vehiclecapacity is stored with
                                    // it.
                                    if("UNPLANNED".equalsIgnoreCase(tripDetailList.getTripCategory())) {
                                        String tripId = json.getString("success");
                                        String unplannedcap=json.getString("vehiclecapacity");
                                        Log.d(TAG,"TripId: "+tripId);
                                        Log.d(TAG,"Unplanned Vehicle Capacity"+unplannedcap);
                                        tripDetailList.setTripId(tripId);
                                        tripDetailList.setVehicleCapacity(unplannedcap);
                                        if (sp == null) {
                                            sp = new sharedPreferences();
                                        }
                                        sp.savetripList(getActivity(),tripDetailList);

                                    }
                                    // Marks the trip started and passes its id to the host for
                                    // database sync before recording the local start time.
                                    tripDetailList.setIsTripStarted(true);
                                    tabListener.startDbSync(true,tripDetailList.getTripId());
                                    final Date currentTime = Calendar.getInstance().getTime();
                                    // Locale.US keeps the month abbreviation in English whatever
                                    // the device language; the time part comes out like "14:07".
                                    String currenttime = new SimpleDateFormat("dd-MMM-yy HH:mm",
                                            Locale.US).format(currentTime);
                                    tripDetailList.setTripStarttime(currenttime);
                                    Log.d(TAG, "currenttime: " + currenttime);
                                    dialog.dismiss();
                                    // Saved so the started flag and start time are kept in
                                    // preferences before any further step can fail.
                                    sp.savetripList(getActivity(), tripDetailList);
                                    employeeList=tripDetailList.getTripEmployeeList();
                                    if("PLANNED".equalsIgnoreCase(tripDetailList.getTripCategory())){
                                        try {
                                            // For planned pick trips the reply may list employees
                                            // with delay data; each entry is matched by empCode
                                            // against the trip's employees.
                                            if ("P".equalsIgnoreCase(tripDetailList.getTripType())&& json.toString().contains("employeeDetails")) {
                                                JSONArray array = json.getJSONArray("employeeDetails");
                                                if (array != null) {
                                                    for (int j = 0; j < array.length(); j++) {
                                                        JSONObject delayinfo = array.getJSONObject(j);
                                                        String empCode = delayinfo.getString("empCode");
                                                        Log.d(TAG, "delayTime : " + empCode);
                                                        // The break stops at the first employee with that
                                                        // code, so duplicate codes update only the first
                                                        // one, and entries with no matching employee are
                                                        // ignored; an employee whose code is null throws,
                                                        // the catch re-enables the buttons and the ride
                                                        // screen is not opened.
                                                        for (int i = 0; i < employeeList.size(); i++) {
                                                            Log.d(TAG, "empDetaillist: " + employeeList.get(i).getEmpCode());
                                                            if ((employeeList.get(i).getEmpCode()).equals(empCode)) {
                                                                Log.d(TAG, "equal-transfer data");
                                                                employeeList.get(i).setDelayTime(delayinfo.getString("delayTime"));
                                                                employeeList.get(i).setDelayIdentifier(delayinfo.getString("delayIdentifier"));
                                                               break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // The list is written back and saved again so the
                                            // merged delay times and identifiers are kept with the
                                            // trip.
                                            tripDetailList.setTripEmployeeList(employeeList);
                                            sp.savetripList(getActivity(),tripDetailList);
                                            Intent rideIntent= new Intent(getActivity(),RideDetails.class);
                                            Log.d(TAG,"PlannedTrip");
                                            if(tripDetailList!=null) {
                                                startActivity(rideIntent);
                                            }
                                        }catch (Exception e){
                                            Log.e(TAG,"Exception start trip web service: "+e.getMessage());
                                            buttonEnabled();
                                        }
                                    } else {
                                        // Unplanned trips skip the delay merge and go straight to
                                        // the unplanned-trip screen.
                                        Log.d(TAG,"UnplannedTrip");
                                        Intent unPlannedIntent= new Intent(getActivity(),UnplannedTrip.class);
                                        startActivity(unPlannedIntent);
                                    }
                                }
                            }else if(json.toString().contains("Wrong certificate or IMEI number")){
                                buttonEnabled();
                                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Device registration expired. Please contact your site transport admin", getActivity());
                            }else if (json.toString().contains("Certificate NULL")){
                                buttonEnabled();
                                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Device registration expired. Please contact your site transport admin for re-installation", getActivity());
                            }else if (json.toString().contains("Invalid inpul null or special characcter")){
                                buttonEnabled();
                               utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT,"Invalid QR scan. Please scan QR again",getActivity());
                            }else if(json.toString().contains("Already Logged In")) {
                                // Another device logged in with the same mobile number: license,
                                // mobile number and driver name are cleared, the session and login
                                // flags are written false with synchronous commits, and the logout
                                // alert is shown without re-enabling any button.
                                Log.d(TAG, "Logout");
                                sp.clearlicenseno(getContext());
                                sp.clearmobileno(getContext());
                                sp.cleardrivername(getContext());
                                Log.d(TAG, "license no" + sp.getLicenseno(getContext()) + "mobileno" + sp.getmobileno(getContext()));
                                getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isSessionexpire", false).commit();
                                getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isLoginDone", false).commit();
                                getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("Driver Name", false).commit();
                                utilities.showOneLoginAlertDialog("Alert!", "You are logged off as you have successfully logged in using same mobile no. in another VMU device.", getActivity());
                            } else {
                                buttonEnabled();
                                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT,"Unable to connect",getActivity());
                            }
                        }catch (Exception e){
                            buttonEnabled();
                            Log.e(TAG," Exception"+e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network or server error dismisses the progress dialog and re-enables
                        // the start buttons.
                        Log.d(String.format("%sStartTrip RESPONSE", TAG), error.toString());
                        if ((getActivity() != null && !getActivity().isFinishing()) && (dialog != null)) {
                            dialog.dismiss();
                        }
                        buttonEnabled();
                        if (error instanceof TimeoutError || error instanceof NoConnectionError|| error instanceof AuthFailureError||error instanceof ServerError|| error instanceof NetworkError) {

                        }
                        else if (error instanceof ParseError) {
                        }
                    }
                })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // UTF-8 is a charset every Java platform must support, so the encoding
                    // exception branch is not reached in practice.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.d(TAG,"UnsupportedEncodingException :: "+ uee.getMessage());
                    return null;
                }
            }
        };
        // Responses are not cached, so every start reaches the server.
        stringRequest.setShouldCache(false);
        int socketTimeout = 30000; // 30 seconds
        // Zero retries means the request is sent once; with no reply within 30 000 ms the error
        // listener runs, and the backoff multiplier has no effect when nothing is retried.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        // Requests go through the app-wide queue held by RequestQueueHandler rather than a queue
        // owned by this fragment.
        RequestQueueHandler.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Chooses which buttons to turn back on from the trip category: both pick and drop for
     * "UNPLANNED", execute for anything else, and nothing while no trip is loaded.
     */
    public void buttonEnabled(){
        if(tripDetailList!=null) {
            if ("UNPLANNED".equalsIgnoreCase(tripDetailList.getTripCategory())) {
                u_drop.setClickable(true);
                u_drop.setEnabled(true);
                u_pick.setClickable(true);
                u_pick.setEnabled(true);
            } else {
                execute.setClickable(true);
                execute.setEnabled(true);
            }
        }
    }

    /**
     * Fifteen minutes before the given time; 09:00 becomes 08:45.
     */
    private Date getPlannedDropStartTime(Date first) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(first);
        cal.add(Calendar.MINUTE, -15);
        return cal.getTime();
    }
    /**
     * One hour before the given time; Calendar carries into the date, so 00:30 becomes 23:30 of
     * the previous day.
     */
    private Date getPlannedPickStartTime(Date first) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(first);
        cal.add(Calendar.HOUR_OF_DAY, -1);
        return cal.getTime();
    }

    /**
     * True as soon as one employee has no geox value, stopping at the first; an empty list gives
     * false.
     */
    public Boolean geoxnull(){
        Boolean isNull=false;
        for(int i=0;i<employeeList.size();i++){
            if(employeeList.get(i).getEmpgeox()==null){
                isNull=true;
                break;
            }else {
                isNull=false;
            }
        }
        return isNull;
    }

    /**
     * Posts the reject request; a "Success" reply carries a trip that replaces tripDetailList and
     * is shown on the planned card, and an "Empty" reply switches to the unplanned card.
     */
    private void rejectWS(JSONObject param) {
        if((getActivity()!=null &&!getActivity().isFinishing())) {
            dialog= ProgressDialog.show(getActivity(), "Please wait...", "Loading ", true);
        }
        final String requestBody = param.toString();
        Log.d(TAG,"reject:"+loggable(param));
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_REJECT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Reject RESPONSE" + response);
                        if((getActivity()!=null &&!getActivity().isFinishing()) && (dialog!=null)) {
                            dialog.dismiss();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // This check is on the raw reply text and is case-sensitive, unlike
                            // the "SUCCESS" check in getTrips(); "Success" is tested before
                            // "Empty", so a reply containing both takes this branch.
                            if(response.contains("Success")) {
                                unplannedCard.setVisibility(View.GONE);
                                tripListCard.setVisibility(View.VISIBLE);
                                JSONArray arraylist=new JSONArray();
                                arraylist=jsonObject.getJSONArray("Success");
                                // Only the first trip in the array is used; an empty array throws,
                                // which the catch below only logs.
                                JSONObject jsonTrip=arraylist.getJSONObject(0);
                                Log.d(TAG,"jsonTrip: "+jsonTrip);
                                Gson gson = new Gson();
                                tripDetailList = gson.fromJson(jsonTrip.toString(), new TypeToken<TripListDetails>() {}.getType());
                                if("P".equalsIgnoreCase(tripDetailList.getTripType())){
                                    fromImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_home));
                                    toImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_office));
                                    toFromText.setText("Home to Office");
                                    tripType.setText("PICK");
                                    // Starts true and flips to false on any employee with an EPT;
                                    // with three employees of which one has an EPT, the EPT column
                                    // is shown.
                                    iseptNull=true;
                                    for(int i = 0; i < (tripDetailList.getTripEmployeeList()).size(); i++) {
                                        if ((tripDetailList.getTripEmployeeList()).get(i).getEpt() != null) {
                                            iseptNull = false;
                                        }
                                    }
                                    if(iseptNull){
                                        t_ept.setVisibility(View.GONE);
                                    }else {
                                        t_ept.setVisibility(View.VISIBLE);
                                    }

                                }
                                else if("D".equalsIgnoreCase(tripDetailList.getTripType())){
                                    fromImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_office));
                                    toImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_home));
                                    toFromText.setText("Office to Home");
                                    tripType.setText("DROP");
                                    t_ept.setVisibility(View.GONE);
                                }
                                if(sp==null) {
                                    sp = new sharedPreferences();
                                }
                                sp.savetripList(getActivity(),tripDetailList);
                                // The scheduled start arrives as yyyy-MM-dd HH:mm and only its
                                // time is displayed, so a value whose time part is 07:30 shows as
                                // "07:30"; a value that does not parse throws after the card has
                                // already been partly updated.
                                SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                Date timee=myFmt.parse(tripDetailList.getScheduledstarttime());
                                Log.d(TAG,"triptime: "+timee);
                                SimpleDateFormat sdt= new SimpleDateFormat("HH:mm");
                                String triptime=sdt.format(timee);
                                tripTime.setText(triptime);
                                fromLocation.setText(tripDetailList.getStartTripLocation());
                                toLocation.setText(tripDetailList.getEndTripLocation());
                                Log.d(TAG,"employee: "+tripDetailList.getTripEmployeeList().size());
                                // A new adapter is built for each reply, so the list always shows
                                // the employees of the trip just received.
                                EmployeeAdapter employeeAdapter = new EmployeeAdapter(getActivity(),tripDetailList.getTripEmployeeList());
                                ListView employeeListView=rootView.findViewById(R.id.employeeList);
                                employeeListView.setAdapter(employeeAdapter);

                            } else if(jsonObject.toString().contains("Empty")){
                                Log.d(TAG,"empty");
                                tripListCard.setVisibility(View.GONE);
                                unplannedCard.setVisibility(View.VISIBLE);
                                JSONArray arraylist=new JSONArray();
                                arraylist=jsonObject.getJSONArray("Empty");
                                Log.d(TAG,"json: "+arraylist);
                                JSONObject jsonTrip=arraylist.getJSONObject(0);
                                Gson gson = new Gson();
                                tripDetailList = gson.fromJson(jsonTrip.toString(), new TypeToken<TripListDetails>() {}.getType());
                                branchList=tripDetailList.getFacilityList();
                                if(sp==null) {
                                    sp = new sharedPreferences();
                                }
                                tripDetailList.setImeinumber(utilities.getDeviceID(getActivity()));
                                sp.savetripList(getActivity(),tripDetailList);
                            } else if (response.equalsIgnoreCase("Error")){
                                if (!response.equalsIgnoreCase("null")) {
                                    if (response.equalsIgnoreCase(" CERTIFICATE_NULL")) {
                                    }
                                }
                            }
                            else if (response.contains("Already Logged In")) {
                                Log.d(TAG, "Logout");
                                sp.clearlicenseno(getContext());
                                sp.clearmobileno(getContext());
                                sp.cleardrivername(getContext());
                                Log.d(TAG, "license no" + sp.getLicenseno(getContext()) + "mobileno" + sp.getmobileno(getContext()));
                                getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isSessionexpire", false).commit();
                                getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isLoginDone", false).commit();
                                getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("Driver Name", false).commit();
                                utilities.showOneLoginAlertDialog("Alert!", "You are logged off as you have successfully logged in using same mobile no. in another VMU device.", getActivity());
                            }
                        }catch (Exception e){
                            Log.e(TAG,"inside update exception"+e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(String.format("%sReject WS RESPONSE", TAG), error.toString());
                        if ((getActivity() != null && !getActivity().isFinishing()) && (dialog != null)) {
                            dialog.dismiss();
                        }
                        if (error instanceof TimeoutError || error instanceof NoConnectionError|| error instanceof AuthFailureError||error instanceof ServerError|| error instanceof NetworkError) {
                        }
                        else if (error instanceof ParseError) {
                        }
                    }
                })
        {
            @Override
            public String getBodyContentType() {

                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws com.android.volley.AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.d(TAG,"UnsupportedEncodingException :: "+ uee.getMessage());
                    return null;
                }
            }
        };
        stringRequest.setShouldCache(false);
        // One attempt with a 60 000 ms timeout and no retries.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        RequestQueueHandler.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof TabListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        tabListener = (TabListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tabListener = null;
    }
    @Override
    public void getVehicle(String vehicle) {
        this.vehicle = vehicle;
        if(sp==null) {
            sp = new sharedPreferences();
        }
        driver=sp.getLicenseno(getActivity());
        Log.d(TAG, "vehicle in fragment triplist: " + vehicle+"    ::"+driver);
        // Read from the "PREFERENCE" file, the same one the logout branches write.
        boolean isSessionexpire = (getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("isSessionexpire", false));
        Log.d(TAG,"inside triplist "+isSessionexpire );
        if(driver == null || isSessionexpire){
            Intent intent = new Intent(getActivity(), AlertDialogActivity.class);
            // FLAG_ACTIVITY_NEW_TASK starts the alert screen in a new task; the trip request below
            // still runs whenever both vehicle and driver are set, even if the session flag was
            // true.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        if(vehicle!=null && driver!=null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("driverIdentifier",driver);
                jsonObject.put("vehicleNumber",vehicle);
                jsonObject.put("certificate",sp.getCertificate(getActivity()));
                jsonObject.put("imeiNumber",utilities.getDeviceID(getActivity()));
                Log.d(TAG,"viewTripsParam "+loggable(jsonObject));
                getTrips(jsonObject);
            } catch (JSONException e) {
                Log.e(TAG,"getDriver param Exception: "+e.getMessage());
            }
        }
    }

    @Override
    public void verification() {
        Log.d(TAG,"inside verification");
        if(vehicle==null){
            verificationCard.setVisibility(View.VISIBLE);
            verification_txt.setText("Please complete vehicle verification");
        }else if(vehicle.equalsIgnoreCase("UnRegistered")){
            verificationCard.setVisibility(View.VISIBLE);
            verification_txt.setText("Vehicle not Registered. Please contact Transport Admin for registration.");
        }else{
            verificationCard.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the view-trips request and switches the screen between the planned card, the unplanned
     * card and a status message, depending on which marker the reply contains.
     */
    private void getTrips(final JSONObject viewTripdata) {
        if((getActivity()!=null &&!getActivity().isFinishing())) {
            dialog= ProgressDialog.show(getActivity(), "Please wait...", "Loading ", true);
        }
        final String requestBody = viewTripdata.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.GET_TRIPS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if((getActivity()!=null &&!getActivity().isFinishing()) && (dialog!=null)) {
                            dialog.dismiss();
                        }
                        // Hidden first so an earlier message disappears; the unregistered and
                        // fallback branches show it again with new text.
                        verificationCard.setVisibility(View.GONE);
                        try {
                            Log.d(TAG, "view trips RESPONSE" + response);
                            JSONObject jsonObject = new JSONObject(response);
                            // Markers are matched by substring on the serialized reply in the
                            // order SUCCESS, EMPTY, UnRegistered, Already Logged In, so a reply
                            // containing more than one takes the earliest branch.
                            if(jsonObject.toString().contains("SUCCESS")) {
                                unplannedCard.setVisibility(View.GONE);
                                tripListCard.setVisibility(View.VISIBLE);
                                JSONArray arraylist=new JSONArray();
                                arraylist=jsonObject.getJSONArray("SUCCESS");
                                JSONObject jsonTrip=arraylist.getJSONObject(0);
                                Log.d(TAG,"jsonTrip: "+jsonTrip);
                                // A missing ivrflag makes getString throw, abandoning this branch;
                                // any value other than "Y" sets ivrNoflag to true, and nothing
                                // here sets it back to false.
                                if(!jsonTrip.getString("ivrflag").equalsIgnoreCase("Y")){
                                    if(sp==null) {
                                        sp = new sharedPreferences();
                                    }
                                    getActivity().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("ivrNoflag", true).commit();
                                }
                                Gson gson = new Gson();
                                // The first trip object becomes tripDetailList through Gson's
                                // field mapping into TripListDetails.
                                tripDetailList = gson.fromJson(jsonTrip.toString(), new TypeToken<TripListDetails>() {}.getType());
                                Log.d(TAG,"escort:"+tripDetailList.getEscort()+"escortid"+tripDetailList.getEscortEmpId());

                                if("P".equalsIgnoreCase(tripDetailList.getTripType())){
                                    fromImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_home));
                                    toImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_office));
                                    toFromText.setText("Home to Office");
                                    iseptNull=true;
                                    for(int i = 0; i < (tripDetailList.getTripEmployeeList()).size(); i++) {
                                        if ((tripDetailList.getTripEmployeeList()).get(i).getEpt() != null) {
                                            iseptNull = false;
                                        }
                                    }
                                    if(iseptNull){
                                        t_ept.setVisibility(View.GONE);
                                    }else {
                                        t_ept.setVisibility(View.VISIBLE);
                                    }
                                }else if("D".equalsIgnoreCase(tripDetailList.getTripType())){
                                    fromImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_office));
                                    toImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_home));
                                    toFromText.setText("Office to Home");
                                    t_ept.setVisibility(View.GONE);
                                }
                                if(sp==null) {
                                    sp = new sharedPreferences();
                                }
                                // The device id is stored on the trip before saving, so the copy
                                // that pick and drop later reload carries it.
                                tripDetailList.setImeinumber(utilities.getDeviceID(getActivity()));
                                sp.savetripList(getActivity(),tripDetailList);
                                SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                Date timee=myFmt.parse(tripDetailList.getScheduledstarttime());
                                Log.d(TAG,"triptime: "+timee);
                                // The time-only format uses the device's default locale, unlike
                                // the parse format above.
                                SimpleDateFormat sdt= new SimpleDateFormat("HH:mm");
                                String triptime=sdt.format(timee);
                                tripTime.setText(triptime);
                                fromLocation.setText(tripDetailList.getStartTripLocation());
                                toLocation.setText(tripDetailList.getEndTripLocation());
                                if("P".equalsIgnoreCase(tripDetailList.getTripType())){
                                    tripType.setText("PICK");
                                }
                                else if("D".equalsIgnoreCase(tripDetailList.getTripType())) {
                                    tripType.setText("DROP");
                                }
                                EmployeeAdapter employeeAdapter = new EmployeeAdapter(getActivity(),tripDetailList.getTripEmployeeList());
                                ListView employeeListView=rootView.findViewById(R.id.employeeList);
                                employeeListView.setAdapter(employeeAdapter);
                            } else if(jsonObject.toString().contains("EMPTY")){
                                Log.d(TAG,"empty");
                                tripListCard.setVisibility(View.GONE);
                                unplannedCard.setVisibility(View.VISIBLE);
                                JSONArray arraylist=new JSONArray();
                                arraylist=jsonObject.getJSONArray("EMPTY");
                                Log.d(TAG,"json: "+arraylist);
                                JSONObject jsonTrip=arraylist.getJSONObject(0);
                                Gson gson = new Gson();
                                tripDetailList = gson.fromJson(jsonTrip.toString(), new TypeToken<TripListDetails>() {}.getType());
                                branchList=tripDetailList.getFacilityList();
                                if(sp==null) {
                                    sp = new sharedPreferences();
                                }
                                tripDetailList.setImeinumber(utilities.getDeviceID(getActivity()));
                                sp.savetripList(getActivity(),tripDetailList);
                            } else if (jsonObject.toString().contains("UnRegistered")) {
                                Log.d(TAG, "unregistered");
                                unplannedCard.setVisibility(View.GONE);
                                tripListCard.setVisibility(View.GONE);
                                verificationCard.setVisibility(View.VISIBLE);
                                verification_txt.setText("Vehicle not Registered. Please contact Transport Admin for registration.");
                                vehicle ="UnRegistered";
                            }else if(jsonObject.toString().contains("Already Logged In")) {
                                Log.d(TAG, "Logout");
                                sp.clearlicenseno(getContext());
                                sp.clearmobileno(getContext());
                                sp.cleardrivername(getContext());
                                Log.d(TAG, "license no" + sp.getLicenseno(getContext()) + "mobileno" + sp.getmobileno(getContext()));
                                getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isSessionexpire", false).commit();
                                getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isLoginDone", false).commit();
                                getContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("Driver Name", false).commit();
                                utilities.showOneLoginAlertDialog("Alert!", "You are logged off as you have successfully logged in using same mobile no. in another VMU device.", getActivity());
                            }else{
                                // Any other reply shows a toast and leaves the "Unavailable"
                                // message in the verification card.
                                Log.d(TAG, "inside else");
                                Toast.makeText(getActivity(), "TryAgain", Toast.LENGTH_LONG).show();
                                verificationCard.setVisibility(View.VISIBLE);
                                verification_txt.setText("Unavailable! Please try again");
                            }

                        }catch (Exception e) {
                            Log.d(TAG, "JSONException get Trip :: " + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(String.format("%s getTrips RESPONSE", TAG), error.toString());
                        if ((getActivity() != null && !getActivity().isFinishing()) && (dialog != null)) {
                            dialog.dismiss();
                        }
                        verificationCard.setVisibility(View.GONE);
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            Log.d(TAG, "Timeout error");
                            retryDialog();
                        }else if ( error instanceof AuthFailureError||error instanceof ServerError|| error instanceof NetworkError) {
                        }
                        else if (error instanceof ParseError) {
                        }
                    }
                })
        {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.d(TAG,"UnsupportedEncodingException :: "+ uee.getMessage());
                    return null;
                }
            }
        };
        stringRequest.setShouldCache(false);
        // One attempt with a 60 000 ms timeout and no retries, so a retry happens only through the
        // dialog.
        int socketTimeout = 60000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(policy);
        RequestQueueHandler.getInstance(getActivity()).addToRequestQueue(stringRequest);
    }

    /**
     * Builds a new Utilities bound to the current context and returns its device id.
     */
    public String getIMEIDetails() {
        Utilities utils = new Utilities(getContext());
        String deviceID = utils.getDeviceID(getContext());
        return deviceID;
    }

    /**
     * The dialog cannot be cancelled and has only a Retry button; each further timeout opens
     * another one.
     */
    public void retryDialog(){
        AlertDialog.Builder alertDialog=new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle);
        alertDialog.setTitle("Connectivity Alert");
        alertDialog.setMessage("Unable to connect");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retries with the stored vehicle, as the refresh buttons do.
                getVehicle(vehicle);
                if(dialog != null){
                    dialog.dismiss();
                }
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Builds the unplanned trip id as "U" plus the device id plus the current epoch milliseconds
     * with no separators, so device id "X1" at 1000 ms gives "UX11000".
     */
    public String genUid() {
        tripId="U"+utilities.getDeviceID(getActivity())+new Date().getTime();
        // tripDetailList must already be loaded; the pick and drop handlers reload it from
        // preferences just before this call.
        tripDetailList.setTripId(tripId);
        if (sp == null) {
            sp = new sharedPreferences();
        }
        // Saved at once, so the new id is in preferences even if the start request fails.
        sp.savetripList(getActivity(), tripDetailList);
        Log.i(TAG, "generating and saving tripId " + tripId);
        return tripId;
    }

    // Request parameters without the device certificate, for logging
    private String loggable(JSONObject param) {
        // Copies through a toString round-trip so removing the certificate leaves the object that
        // gets sent untouched.
        try {
            JSONObject copy = new JSONObject(param.toString());
            copy.remove("certificate");
            return copy.toString();
        } catch (JSONException e) {
            // A copy that cannot be parsed gives an empty string, so the log line shows only its
            // prefix.
            return "";
        }
    }
}
