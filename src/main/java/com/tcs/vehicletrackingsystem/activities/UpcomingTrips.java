/*
 * Loads the signed-in driver's upcoming trips from the server and shows them in a list, or a "no
 * trips" label when there are none. The request is rebuilt and sent from both onCreate and
 * onResume. Upcomingtrips gathers the stored license number, certificate and device ID into a JSON
 * body, and upcomingtripsws posts it with Volley. The response listener chooses its branch by
 * which numeric key the reply carries. getFormattedDate and getFormattedTime turn the server's
 * date-time string into a day-with-suffix label and a 12-hour clock label.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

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
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.adapters.Upcomingadapter;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;
import com.tcs.vehicletrackingsystem.models.UpcomingDto;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingTrips extends BaseActivity {

    private ListView upcomingtrips;


    private Upcomingadapter upcomingadapter;
    private ActionBar actionbar;
    private DrawerLayout mDrawer;
    private TextView notrips;
    /**
     * Replaced by a new list on each successful "1" response, so items from an earlier load are
     * never mixed with a new one.
     */
    ArrayList<UpcomingDto> upcominglist = new ArrayList<>();
    private static String TAG = "UpcomingTrips";
    /**
     * Created at field-initialisation time with this activity as its context; used for the device
     * ID sent as imeiNumber.
     */
    private Utilities utilities = new Utilities(this);

    private ProgressDialog dialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate so it already exists when upcomingtripsws checks isShowing
        // during this first load.
        dialog = new ProgressDialog(UpcomingTrips.this);
        dialog.setMessage("Please Wait");
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_upcoming_trips);
        upcomingtrips = findViewById(R.id.list_of_upcomingtrips);
        mDrawer = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar_profile_details);
        notrips = findViewById(R.id.notrips);

        setSupportActionBar(toolbar);
        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle("Upcoming Trips");
        actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_white);
        actionbar.setDisplayShowTitleEnabled(true);

        // On first start onResume runs right after onCreate and calls this again; the isShowing
        // check in upcomingtripsws keeps the second call from showing a second dialog.
        Upcomingtrips();


    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("TAG", "inside on resume upcoming trips");
        Upcomingtrips();
    }

    public void Upcomingtrips() {
        JSONObject jsonObject = new JSONObject();
        try {

            // sp is inherited from BaseActivity. If any put throws, the keys added before it are
            // kept and the request is still sent with that partial body.
            jsonObject.put("licenseNo", sp.getLicenseno(this.getApplicationContext()));
            jsonObject.put("certificate", sp.getCertificate(this.getApplicationContext()));
            jsonObject.put("imeiNumber", utilities.getDeviceID(this));


        } catch (JSONException e) {
            Log.e(TAG, "Json Exception:" + e.getMessage());

        }

        Log.d(TAG, "upcomingtrips param: " + jsonObject);
        upcomingtripsws(jsonObject);
    }


    private void upcomingtripsws(JSONObject jsonObject) {

        // Shown only when not already visible, since two loads can overlap (onCreate followed by
        // onResume).
        if (!dialog.isShowing()) {
            dialog.show();
        }

        final String requestBody = jsonObject.toString();


        Log.d(TAG, "upcomingtrips:" + requestBody);


        // Reply branches in order: key "1" holds the trip array, "0" means no trips, "2" gets a
        // license message, and otherwise a body containing "Already Logged In" signs the driver
        // out on this device.
        StringRequest request = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_UPCOMING_TRIPS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "RESPONSE upcoming trips" + response);

                        // isFinishing guards against dismissing a dialog whose activity is already
                        // closing when a late reply arrives.
                        if (!isFinishing() && dialog != null) {
                            dialog.dismiss();
                        }
                        try {
                            //Parsing the fetched Json String to JSON Object


                            JSONObject tripListResponse = new JSONObject(response);


                            //if no error in response
                            if (tripListResponse.has("1")) {

                                JSONArray tripListArray = new JSONArray();

                                tripListArray = tripListResponse.getJSONArray("1");
                                Log.i(TAG, "tripListArray.length()" + tripListArray.length());

                                // An empty "1" array leaves visibility and the adapter untouched,
                                // so whatever was shown before stays on screen.
                                upcominglist = new ArrayList<>();

                                // A missing field makes getString throw; the outer catch then ends
                                // the loop, and the list keeps only the trips parsed before the
                                // bad one.
                                for (int i = 0; i < tripListArray.length(); i++) {
                                    upcomingtrips.setVisibility(View.VISIBLE);
                                    notrips.setVisibility(View.GONE);
                                    JSONObject jsonObject = tripListArray.getJSONObject(i);

                                    UpcomingDto upcomingdto = new UpcomingDto();
                                    upcomingdto.setDate(getFormattedDate(jsonObject.getString("date")));
                                    // Index 11 skips a "yyyy-MM-dd" prefix plus one separator
                                    // character, leaving the "HH:mm:ss" part for getFormattedTime.
                                    upcomingdto.setTime(getFormattedTime(jsonObject.getString("date").substring(11)));
                                    upcomingdto.setEndPoint(jsonObject.getString("endPoint"));
                                    upcomingdto.setStartPoint(jsonObject.getString("startPoint"));
                                    upcomingdto.setTripId(jsonObject.getString("tripId"));
                                    upcomingdto.setTripType(jsonObject.getString("tripType"));
                                    upcomingdto.setVehicleNo(jsonObject.getString("vehicleNumber"));
                                    upcomingdto.setEpt(jsonObject.getString("ept"));

                                    upcominglist.add(upcomingdto);

                                    // Rebuilt on every pass, so after the last trip the adapter
                                    // holds the whole list.
                                    upcomingadapter = new Upcomingadapter(UpcomingTrips.this, upcominglist);
                                    upcomingtrips.setAdapter(upcomingadapter);

                                }

                            } else if (tripListResponse.has("0")) {

                                notrips.setVisibility(View.VISIBLE);
                                upcomingtrips.setVisibility(View.GONE);

                            } else if (tripListResponse.has("2")) {

                                Toast.makeText(getApplicationContext(), "License is null", Toast.LENGTH_LONG).show();

                            }

                            //Error
                            else if (tripListResponse.toString().contains("Already Logged In")) {
                                Log.d(TAG, "Logout");

                                // Clears the stored login identity before the flags below, so the
                                // next screen finds no license number or mobile number.
                                sp.clearlicenseno(getApplicationContext());
                                sp.clearmobileno(getApplicationContext());
                                sp.cleardrivername(UpcomingTrips.this);

                                Log.d(TAG, "license no" + sp.getLicenseno(getApplicationContext()) + "mobileno" + sp.getmobileno(getApplicationContext()));

                                // Each putBoolean uses its own editor and commit, so all three
                                // flags are written synchronously before the alert is shown.
                                getApplicationContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isSessionexpire", false).commit();
                                getApplicationContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isLoginDone", false).commit();
                                getApplicationContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("Driver Name", false).commit();

                                utilities.showOneLoginAlertDialog("Alert!", "You are logged off as you have successfully logged in using same mobile no. in another VMU device.", UpcomingTrips.this);

                            } else {
                                Log.d(TAG, "exception upcoming trips:");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "inside update exception" + e.getMessage());
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(String.format("%sRESPONSE", TAG), error.toString());


                        if (!isFinishing() && dialog != null) {

                            dialog.dismiss();

                        }
                        // Only these Volley error types produce the connectivity toast; any other
                        // error is just logged.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof AuthFailureError || error instanceof ServerError || error instanceof NetworkError || error instanceof ParseError) {
                            Toast.makeText(getApplicationContext(), "Please check network connectivity", Toast.LENGTH_LONG).show();
                        }
                    }
                }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The JSON string is sent as UTF-8 bytes to match the charset declared in
                    // getBodyContentType.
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
        request.setShouldCache(false);
        int socketTimeout = 60000;//60 seconds
        // Zero retries with a 60000 ms timeout means one attempt of up to a minute, and then the
        // error listener runs.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        // Queued through the shared RequestQueueHandler instance rather than a queue owned by this
        // activity.
        RequestQueueHandler.getInstance(UpcomingTrips.this).addToRequestQueue(request);

    }


    @SuppressLint("MissingPermission")
    public String getIMEIDetails() {

        Utilities utilities = new Utilities(this);
        String vmuID = utilities.getDeviceID(this);

        return vmuID;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "on backpressed called");
        super.onBackPressed();

    }

    /**
     * DateFormat.parse reads only the leading "yyyy-MM-dd", so any time part that follows is
     * ignored. The day picks the suffix: 21 gives 21 % 10 = 1 and "st", 12 is forced to 0 and
     * gives "th", 23 gives "rd". The output formatters take the device's default locale, so the
     * month abbreviation follows it.
     */
    public static String getFormattedDate(String utctime1) {

        Date date = null;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            date = df.parse(utctime1);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int day = cal.get(Calendar.DAY_OF_MONTH);


            //11th to 18th always take 'th'
            if (day > 10 && day < 19) {
                // Setting day to 0 sends 11, 12 and 13 to the "th" case instead of "st", "nd" and
                // "rd".
                day = 0;
            }

            switch (day % 10) {
                case 1:
                    return new SimpleDateFormat("d'st' MMM").format(date);
                case 2:
                    return new SimpleDateFormat("d'nd'  MMM ").format(date);
                case 3:
                    return new SimpleDateFormat("d'rd' MMM").format(date);
                default:
                    return new SimpleDateFormat("d'th' MMM").format(date);
            }


        } catch (ParseException e) {
            Log.d(TAG, "DATE PARSE ERROR :" + e.getMessage());
        }
        // Reached only when the date did not parse: it is shown as the server sent it.
        return utctime1;
    }

    /**
     * "14:05:00" parses as HH:mm:ss and formats to "2:05 PM". Input that fails to parse returns
     * the empty string in finalResult.
     */
    public static String getFormattedTime(String utctime) {
        String finalResult = "";
        // Midnight skips parsing and maps straight to "0:00 AM"; trim applies only to this check,
        // not to the string that gets parsed.
        if (!utctime.trim().equalsIgnoreCase("00:00:00")) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            SimpleDateFormat stf = new SimpleDateFormat("h:mm a", Locale.US);
            String inputString = utctime;

            try {
                Date date = sdf.parse(inputString);
                finalResult = stf.format(date);
            } catch (ParseException e) {
                Log.d(TAG, "DATE PARSE ERROR :" + e.getMessage());
            }
        } else {
            finalResult = "0:00 AM";
        }
        return finalResult;
    }


}
