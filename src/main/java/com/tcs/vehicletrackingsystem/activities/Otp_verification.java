/*
 * Collects a four-character one-time code typed into four single-character fields, posts it as
 * JSON to a verification endpoint and moves the driver on according to the status in the reply.
 * The launching intent's "from_login" or "from_link" extra picks the endpoint and payload; mobile
 * and license numbers come from that intent, and the certificate and device ID come from stored
 * preferences and Utilities. afterTextChanged moves focus forward and submits once the fourth
 * field holds a character, while dispatchKeyEvent clears fields backwards on delete. A success
 * status stores the driver's details, sets "isLoginDone" in the "PREFERENCE" file, may schedule a
 * wake-up alarm and opens HomeTabs; invalid or expired codes clear all fields and refocus the
 * first. The resend link asks the server for a new code, except on the third tap, which opens
 * SignUp.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.constants.OtherConstants;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;
import com.tcs.vehicletrackingsystem.models.Driverinfodto;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.receiver.MyBroadCastReceiver;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the TextWatcher for all four fields, so its callbacks cannot tell which
 * field changed and afterTextChanged has to inspect every field.
 */
public class Otp_verification extends AppCompatActivity implements TextWatcher {

    private EditText otp_d1;
    private EditText otp_d2;
    private EditText otp_d3;
    private EditText otp_d4;
    private TextView resend_otp;
    private Button submit_otp;
    /**
     * Shared by the three web-service methods: each call replaces it with a new progress dialog,
     * and each response or error handler dismisses whatever dialog is current.
     */
    private ProgressDialog dialog;
    /**
     * Launching intent, set in onCreate; otp() and resendotp() read its extras, so they depend on
     * onCreate having run first.
     */
    Intent intent;
    sharedPreferences sp = new sharedPreferences();
    /**
     * Loaded in onCreate only when a trip list is stored; startAlert schedules its alarm only
     * while this is still null.
     */
    TripListDetails tripListDetails;
    private String TAG = "Otp_verification";
    /**
     * Snapshot of the stored flag at creation; the success handlers write the flag back to
     * preferences but do not update this field.
     */
    private Boolean isLoginDone;
    /**
     * Taps on the resend link for this activity instance; it is not saved, so it restarts at 0
     * when the activity is recreated.
     */
    private int resendcount = 0;
    public static boolean onResume;
    /**
     * Built during field initialisation with this activity as context; it supplies the device ID
     * for every payload and shows the alert dialogs.
     */
    Utilities utilities = new Utilities(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);
        otp_d1 = findViewById(R.id.editTextone);
        otp_d2 = findViewById(R.id.editTexttwo);
        otp_d3 = findViewById(R.id.editTextthree);
        otp_d4 = findViewById(R.id.editTextfour);

        resend_otp = findViewById(R.id.resendotp);

        otp_d1.addTextChangedListener(this);
        otp_d2.addTextChangedListener(this);
        otp_d3.addTextChangedListener(this);
        otp_d4.addTextChangedListener(this);
        otp_d1.setFocusableInTouchMode(true);
        // Starting focus on the first field makes the first typed character land in d1, which the
        // forward focus chain in afterTextChanged relies on.
        otp_d1.requestFocus();

        // Same preferences file and key that the success handlers write, so a completed login is
        // visible here the next time the screen is created.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE);
        isLoginDone = prefs.getBoolean("isLoginDone", false);

        // Keeps the soft keyboard open, since the four fields are the only input on this screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        intent = getIntent();
        if (sp.getTripList(this) != null) {
            tripListDetails = sp.getTripList(this);
        }
        resend_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The equality check means: taps 1 and 2 resend, tap 3 opens SignUp without
                // finishing this activity, and a 4th tap (count 4) resends again.
                resendcount = resendcount + 1;
                Log.d(TAG, "resendcount: " + resendcount);
                // after the third resend attempt, go to the sign-up screen
                if (resendcount == 3) {
                    Intent report = new Intent(Otp_verification.this, SignUp.class);
                    startActivity(report);
                } else {
                    resendotp();
                }
            }
        });
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        Log.d(TAG, "otp before");
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        Log.d(TAG, "otp ontext");
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.d(TAG, "otp aftertext");
        if (s.length() == 1) {
            if (otp_d1.length() == 1) {
                otp_d2.requestFocus();
            }
            if (otp_d2.length() == 1) {
                otp_d3.requestFocus();
            }
            if (otp_d3.length() == 1) {
                otp_d4.requestFocus();
            }
            if (otp_d4.length() == 1) {
                otp();
            }
        }
    }

    /**
     * Fills the payload from whichever extras are present. If both are, the second block
     * overwrites driverMobNo and adds licenseNo; if neither is, an empty object is still sent to
     * the resend endpoint.
     */
    public void resendotp() {
        JSONObject jsonParams = new JSONObject();
        String login_id, mobile;
        try {
            if (intent.hasExtra("from_login")) {
                mobile = intent.getStringExtra("driverMobNo");
                jsonParams.put("driverMobNo",mobile);
                jsonParams.put("certificate",sp.getCertificate(getApplicationContext()));
                jsonParams.put("imeiNumber",utilities.getDeviceID(Otp_verification.this));
            }
            if (intent.hasExtra("from_link")) {
                login_id = intent.getStringExtra("licenseNo");
                mobile = intent.getStringExtra("driverMobNo");
                jsonParams.put("licenseNo", login_id);
                jsonParams.put("driverMobNo", mobile);
                jsonParams.put("certificate",sp.getCertificate(getApplicationContext()));
                jsonParams.put("imeiNumber",utilities.getDeviceID(Otp_verification.this));
                Log.d(TAG, "licensenolink " + login_id + "mobilenolink" + mobile);
            }
            // Sent regardless of which extra matched; any exception while building the payload
            // skips the request and is only logged.
            resendWS(jsonParams);

        } catch (Exception e) {
            Log.e(TAG, "JSON exception" + e.getMessage());
        }
    }

    /**
     * Joins the four fields in order, e.g. "1","2","3","4" gives "1234"; trim() binds only to the
     * fourth field's text. A "from_login" intent posts to the login endpoint and "from_link" to
     * the link endpoint; an intent with both sends two requests, and one with neither sends
     * nothing.
     */
    public void otp() {
        JSONObject jsonParams = new JSONObject();
        String OTP, mobile, login_id;
        OTP = otp_d1.getText().toString() + otp_d2.getText().toString() + otp_d3.getText().toString() + otp_d4.getText().toString().trim();
        Log.d(TAG, "otp length: " + OTP.length());
        try {
            if (intent.hasExtra("from_login")) {
                mobile = intent.getStringExtra("driverMobNo");
                jsonParams.put("driverMobNo",mobile);
                jsonParams.put("OTP", OTP);
                // Tells the server which flow this code belongs to; the link branch below sends
                // "link" together with the license number.
                jsonParams.put("identifier","login");
                jsonParams.put("certificate",sp.getCertificate(getApplicationContext()));
                jsonParams.put("imeiNumber",utilities.getDeviceID(Otp_verification.this));
                Log.d(TAG, "mobileno login" + mobile);
                otpWSLogin(jsonParams);
            }
            if (intent.hasExtra("from_link")) {
                login_id = intent.getStringExtra("licenseNo");
                mobile = intent.getStringExtra("driverMobNo");
                jsonParams.put("licenseNo", login_id);
                jsonParams.put("driverMobNo", mobile);
                jsonParams.put("identifier","link");
                jsonParams.put("OTP", OTP);
                jsonParams.put("certificate",sp.getCertificate(getApplicationContext()));
                jsonParams.put("imeiNumber",utilities.getDeviceID(Otp_verification.this));
                Log.d(TAG, "licensenolink " + login_id + "mobilenolink" + mobile);
                otpWS(jsonParams);
            }

        } catch (JSONException e) {
            Log.e(TAG, "inside otp param exception" + e.getMessage());
        }
    }

    /**
     * Upper-cases the first letter at the start and after each whitespace run, leaving other
     * characters as they are: "ab cd" gives "Ab Cd". Non-letters do not reset the flag, so "1ab"
     * gives "1Ab". Null or empty input is returned unchanged.
     */
    private static String capitalize(String str) {
        if (TextUtils.isEmpty(str)) {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Verifies the code for the "from_link" flow by posting the raw JSON body through a
     * StringRequest whose getBody and content type are overridden, so the server receives JSON
     * rather than form fields. The reply's first key selects the branch.
     */
    private void otpWS(final JSONObject jsonParams) {
        // While the activity is finishing no dialog is shown, and dialog keeps its previous value,
        // which the handlers may then dismiss.
        if (!isFinishing()) {
            dialog = ProgressDialog.show(Otp_verification.this, "Please wait...", "Loading ", true);

        }

        // Serialised once; getBody returns these same bytes on every attempt, including the retry
        // set below.
        final String requestBody = jsonParams.toString();
        Log.d(TAG, "otp: request length " + requestBody.length());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_VERIFY_OTP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE" + response);
                if (!isFinishing() && dialog != null) {
                    dialog.dismiss();
                }
                try {
                    final JSONObject jsonResponse = new JSONObject(response);
                    // the first key of the response is the status code
                    String message = "";
                    Iterator<String> iterKeys = jsonResponse.keys();
                    // For an empty reply object, message stays "" and falls through to the final
                    // else, which shows the connectivity toast.
                    if (iterKeys.hasNext()) {
                        message = iterKeys.next();
                    }
                    final Driverinfodto driverinfodto = new Driverinfodto();
                    // Status "0": clearing fires afterTextChanged with empty text, so focus does
                    // not jump and nothing is resubmitted; focus then returns to d1 for a fresh
                    // entry.
                    if (message.equals("0")) {
                        Toast.makeText(Otp_verification.this, "Please enter valid OTP", Toast.LENGTH_SHORT).show();
                        otp_d1.getText().clear();
                        otp_d2.getText().clear();
                        otp_d3.getText().clear();
                        otp_d4.getText().clear();
                        otp_d1.requestFocus();
                    }
                    else if (message.equals("1")) {
                        // The status key also carries the driver details. If any of the three
                        // fields is missing, getString throws, the catch below only logs, and no
                        // navigation happens.
                        final JSONObject jsonObject = jsonResponse.getJSONObject("1");

                        String driverName = jsonObject.getString("driverName");
                        String licenseNo = jsonObject.getString("licenseNo");
                        String mobileNo = jsonObject.getString("driverMobNo");
                        sp.saveLicenseno(getApplicationContext(), licenseNo);
                        sp.savemobileno(getApplicationContext(), mobileNo);
                        Log.d(TAG, "licenseNo:" + sp.getLicenseno(getApplicationContext()));
                        Log.d(TAG, "mobileno: " + sp.getmobileno(getApplicationContext()));


                        Log.d(TAG, "drivername: " + driverName);
                        sp.saveDrivername(Otp_verification.this, driverName);
                        SharedPreferences preferences = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                        // commit() writes synchronously, so both flags are stored before the alarm
                        // is scheduled and HomeTabs starts.
                        preferences.edit().putBoolean("isLoginDone", true).putBoolean("isSessionexpire", false).commit();

                        // Uses tripListDetails as loaded in onCreate to decide whether to schedule
                        // the six-hour alarm.
                        startAlert();
                        Intent driverList = new Intent(Otp_verification.this, HomeTabs.class);
                        // This activity is not finished here and stays on the back stack beneath
                        // HomeTabs.
                        startActivity(driverList);
                    }
                    else if (message.equals("2")) {
                        Toast.makeText(Otp_verification.this, "OTP has been expired", Toast.LENGTH_SHORT).show();
                        otp_d1.getText().clear();
                        otp_d2.getText().clear();
                        otp_d3.getText().clear();
                        otp_d4.getText().clear();
                        otp_d1.requestFocus();
                    }
                    else if (message.equals("5")) {
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_ADMIN_CHNAGE_CONT_NO, Otp_verification.this);
                    }
                    else if (message.equals("7")) {
                        // Status "7" means the same driver has a trip in progress on another
                        // device; this flow uses the plain alert dialog.
                        utilities.showAlertDialog("Login Denied", "Trip in progress for the same driver in another VMU device", Otp_verification.this);
                    }
                    else {
                        // Any other first key, including an unrecognised status, gets the
                        // connectivity message.
                        Toast.makeText(Otp_verification.this, "Please check network connectivity", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "inside update exception" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(String.format("%sRESPONSE", TAG), volleyError.toString());

                if (!isFinishing() && dialog != null) {
                    dialog.dismiss();
                }
                // Every Volley error type gets this same toast; the type checks below take no
                // further action.
                Toast.makeText(Otp_verification.this, "Please check network connectivity", Toast.LENGTH_SHORT).show();
                if (volleyError instanceof TimeoutError) {
                } else if (volleyError instanceof NoConnectionError) {
                } else if (volleyError instanceof AuthFailureError) {
                } else if (volleyError instanceof ServerError) {
                } else if (volleyError instanceof NetworkError) {
                } else if (volleyError instanceof ParseError) {
                }

            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // UTF-8 encoding matches the charset declared in getBodyContentType.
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

        // Caching is off so that every verification attempt goes to the server.
        stringRequest.setShouldCache(false);
        // Timeout of 60000 ms with one retry, so up to two attempts. With Volley's default backoff
        // multiplier of 1 the timeout grows by itself, giving the second attempt 60000 + 60000 =
        // 120000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The queue is owned by the RequestQueueHandler singleton; Volley delivers both listeners
        // on the main thread, so they can touch the views directly.
        RequestQueueHandler.getInstance(Otp_verification.this).addToRequestQueue(stringRequest);
    }

    /**
     * Same request and response handling as otpWS, but it posts to the single-login endpoint and
     * status "7" shows the one-login alert dialog instead of the plain one.
     */
    private void otpWSLogin(final JSONObject jsonParams) {
        if (!isFinishing()) {
            dialog = ProgressDialog.show(Otp_verification.this, "Please wait...", "Loading ", true);

        }

        final String requestBody = jsonParams.toString();
        Log.d(TAG, "otp: request length " + requestBody.length());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_VERIFY_OTP_ONE_LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE" + response);
                if (!isFinishing() && dialog != null) {
                    dialog.dismiss();
                }
                try {
                    final JSONObject jsonResponse = new JSONObject(response);
                    // the first key of the response is the status code
                    String message = "";
                    Iterator<String> iterKeys = jsonResponse.keys();
                    if (iterKeys.hasNext()) {
                        message = iterKeys.next();
                    }
                    final Driverinfodto driverinfodto = new Driverinfodto();
                    if (message.equals("0")) {
                        Toast.makeText(Otp_verification.this, "Please enter valid OTP", Toast.LENGTH_SHORT).show();
                        otp_d1.getText().clear();
                        otp_d2.getText().clear();
                        otp_d3.getText().clear();
                        otp_d4.getText().clear();
                        otp_d1.requestFocus();
                    }
                    else if (message.equals("1")) {
                        final JSONObject jsonObject = jsonResponse.getJSONObject("1");

                        String driverName = jsonObject.getString("driverName");
                        String licenseNo = jsonObject.getString("licenseNo");
                        String mobileNo = jsonObject.getString("driverMobNo");
                        sp.saveLicenseno(getApplicationContext(), licenseNo);
                        sp.savemobileno(getApplicationContext(), mobileNo);
                        Log.d(TAG, "licenseNo:" + sp.getLicenseno(getApplicationContext()));
                        Log.d(TAG, "mobileno: " + sp.getmobileno(getApplicationContext()));


                        Log.d(TAG, "drivername: " + driverName);
                        sp.saveDrivername(Otp_verification.this, driverName);
                        SharedPreferences preferences = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE);
                        preferences.edit().putBoolean("isLoginDone", true).putBoolean("isSessionexpire", false).commit();

                        startAlert();
                        Intent driverList = new Intent(Otp_verification.this, HomeTabs.class);
                        startActivity(driverList);
                    }
                    else if (message.equals("2")) {
                        Toast.makeText(Otp_verification.this, "OTP has been expired", Toast.LENGTH_SHORT).show();
                        otp_d1.getText().clear();
                        otp_d2.getText().clear();
                        otp_d3.getText().clear();
                        otp_d4.getText().clear();
                        otp_d1.requestFocus();
                    }
                    else if (message.equals("5")) {
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_ADMIN_CHNAGE_CONT_NO, Otp_verification.this);
                    }
                    else if (message.equals("7")) {
                        // The only branch that differs from otpWS: it uses the one-login variant
                        // of the alert.
                        utilities.showOneLoginAlertDialog("Login Denied", "Trip in progress for the same driver in another VMU device", Otp_verification.this);
                    }
                    else {
                        Toast.makeText(Otp_verification.this, "Please check network connectivity", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "inside update exception" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(String.format("%sRESPONSE", TAG), volleyError.toString());

                if (!isFinishing() && dialog != null) {
                    dialog.dismiss();
                }
                Toast.makeText(Otp_verification.this, "Please check network connectivity", Toast.LENGTH_SHORT).show();
                if (volleyError instanceof TimeoutError) {
                } else if (volleyError instanceof NoConnectionError) {
                } else if (volleyError instanceof AuthFailureError) {
                } else if (volleyError instanceof ServerError) {
                } else if (volleyError instanceof NetworkError) {
                } else if (volleyError instanceof ParseError) {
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

        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueueHandler.getInstance(Otp_verification.this).addToRequestQueue(stringRequest);
    }

    /**
     * Asks the server to send a new code. Any successful HTTP reply clears all four fields and
     * refocuses d1, whatever the reply contains, so a previously typed code is discarded.
     */
    private void resendWS(final JSONObject jsonParams) {
        if (!isFinishing()) {
            dialog = ProgressDialog.show(Otp_verification.this, "Please wait...", "Loading ", true);

        }

        final String requestBody = jsonParams.toString();
        Log.d(TAG, "RESENDOTP: request length " + requestBody.length());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_RESEND_OTP, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE" + response);
                // Unlike the verify handlers, this checks isShowing rather than isFinishing before
                // dismissing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                otp_d1.getText().clear();
                otp_d2.getText().clear();
                otp_d3.getText().clear();
                otp_d4.getText().clear();
                otp_d1.requestFocus();
                try {
                    final JSONObject jsonResponse = new JSONObject(response);
                    // The parsed content only affects logging; the UI has already been reset
                    // above.
                    if (jsonResponse.toString().contains("0")) {
                        Log.d(TAG, "success: ");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "inside update exception" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(String.format("%sRESPONSE", TAG), volleyError.toString());

                if (!isFinishing() && dialog != null) {
                    dialog.dismiss();
                }
                Toast.makeText(Otp_verification.this, "Please check network connectivity", Toast.LENGTH_SHORT).show();
                if (volleyError instanceof TimeoutError) {
                } else if (volleyError instanceof NoConnectionError) {
                } else if (volleyError instanceof AuthFailureError) {
                } else if (volleyError instanceof ServerError) {
                } else if (volleyError instanceof NetworkError) {
                } else if (volleyError instanceof ParseError) {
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

        stringRequest.setShouldCache(false);
        // Zero retries: a single attempt with a 60000 ms timeout.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestQueueHandler.getInstance(Otp_verification.this).addToRequestQueue(stringRequest);
    }

    /**
     * Schedules the alarm only when no trip list was stored at creation. With a stored list it
     * only logs, and only when that trip has started.
     */
    public void startAlert() {
        if (tripListDetails != null) {
            if (tripListDetails.getIsTripStarted() == true) {
                Log.d(TAG, "startAlert: trip started");
            }
        }
        if (tripListDetails == null) {
            Intent intent = new Intent(this, MyBroadCastReceiver.class);
            intent.putExtra("from_otp", "from_otp");
            // A fixed request code and an identical intent give the same PendingIntent identity,
            // so a later call replaces the pending alarm instead of adding a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 234324243, intent, 0);
            // The offset is 1000 × 60 × 60 × 6 = 21,600,000 ms added to wall-clock time, because
            // RTC_WAKEUP takes an absolute time and wakes the device when it fires.
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // fire six hours from now
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * 60 * 6), pendingIntent);
        }
    }


    /**
     * Returns the device ID from a fresh Utilities instance, the same source used for imeiNumber
     * in every payload.
     */
    public String getIMEIDetails() {

        String imeiOption = null;

        Utilities imei1 = new Utilities(this);
        imeiOption = imei1.getDeviceID(Otp_verification.this);

        return imeiOption;

    }
/**
 * finishAffinity also closes the activities below this one in the task that share its affinity, so
 * back leaves the stack instead of revealing the screen underneath.
 */
@Override
public void onBackPressed() {

    super.onBackPressed();

    finishAffinity();
}

    /**
     * This runs before the focused field sees the key. Each DEL press on key down clears one
     * field, the highest non-empty among d4, d3, d2 and d1, and focuses it.
     * The event then still goes to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        switch (keyCode)
        {
            case KeyEvent.KEYCODE_DEL:
                if (action == KeyEvent.ACTION_DOWN)
                { Log.d(TAG, "otp delete event");
                    // Clearing fires afterTextChanged with empty text, which neither moves focus
                    // nor submits, so this backward walk does not fight the forward chain.
                    if(!otp_d4.getText().toString().isEmpty()) {
                        otp_d4.getText().clear();
                        otp_d4.requestFocus();
                    }
                    else if(otp_d3.getText().toString()!=null && !otp_d3.getText().toString().isEmpty()) {
                        otp_d3.getText().clear();
                        otp_d3.requestFocus();
                    }
                    else
                    {
                        Log.d(TAG, "otp delete event1");
                        if(otp_d2.getText().toString()!=null && !otp_d2.getText().toString().isEmpty()) {
                            otp_d2.getText().clear();
                            otp_d2.requestFocus();
                        }
                        else
                        {if(otp_d1.getText().toString()!=null && !otp_d1.getText().toString().isEmpty()) {

                                otp_d1.getText().clear();
                            otp_d1.requestFocus();
                            }
                        }
                    }

                }
                break;
        }
        // The DEL then reaches the newly focused field, which is already empty and has nothing
        // more to delete; key-up events and other keys pass straight through.
        return super.dispatchKeyEvent(event);
    }
}
