/*
 * Runs on each launch to pick the first screen. onCreate does the fixed start-up work, then checks
 * the stored trip. When no trip is started, it either opens TermsandConditions at once or calls
 * verifyDevice, whose reply or error chooses between UpdateActivity and openTerms. Each route that
 * opens a screen ends with finish, so Back from the next screen does not come here.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.services.AppKillTriggerService;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.LoggingTVTS;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher. Starts the daily log and the app-kill service, stores the shutdown time and the device
 * id, then routes: a started trip reopens its screen; otherwise, with a certificate, the device and
 * version are checked with the server (UpdateActivity or TermsandConditions), and without one
 * TermsandConditions opens. TermsandConditions routes on later runs.
 */
public class SplashActivity extends LoggingTVTS {

    private String TAG = "SplashActivity";
    sharedPreferences sp = new sharedPreferences();
    /**
     * Assigned in onCreate; verifyDevice relies on that having run first.
     */
    Utilities utilities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Log.d(TAG, "onCreate");

        genLog();
        // Started on every launch; if the service is already running, Android delivers another
        // onStartCommand rather than creating a second instance.
        startService(new Intent(getApplicationContext(), AppKillTriggerService.class));

        utilities = new Utilities(this);
        // Sent by ShutDownReceiver only; other launches carry no date and keep the stored one.
        String powerDate = getIntent().getStringExtra("ShutDownReceiverdate");
        if (powerDate != null) {
            Log.d(TAG, "ShutDownReceiverdate: " + powerDate);
            sp.savepowerdate(getApplicationContext(), powerDate);
        }
        // Refreshed on each launch from getDeviceID.
        sp.saveDeviceId(getApplicationContext(), utilities.getDeviceID(this));

        // getTripList may give null when no trip is stored; only a stored trip that is marked
        // started takes this branch.
        TripListDetails tripListDetails = sp.getTripList(this);
        if (tripListDetails != null && tripListDetails.getIsTripStarted()) {
            Log.d(TAG, "trip started, category: " + tripListDetails.getTripCategory());
            // Compared ignoring case, so "planned" also opens RideDetails; any other category,
            // null included, opens UnplannedTrip.
            if ("PLANNED".equalsIgnoreCase(tripListDetails.getTripCategory())) {
                // Back from the floating icon, the first navigation is not opened again.
                boolean floatingicon = getApplicationContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("floatingicon", false);
                Intent intent = new Intent(SplashActivity.this, RideDetails.class);
                intent.putExtra("fromSplash", floatingicon);
                startActivity(intent);
            } else {
                startActivity(new Intent(SplashActivity.this, UnplannedTrip.class));
            }
            finish();
        } else if (sp.getCertificate(this) != null) {
            // With a certificate, the route waits for the server, and the splash stays up until
            // the reply comes or the 60-second timeout passes.
            verifyDevice();
        } else {
            Log.d(TAG, "no certificate");
            // No certificate means nothing is sent, and the terms screen opens straight away.
            openTerms();
        }
    }

    private void verifyDevice() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("imeiNumber", utilities.getDeviceID(this));
            jsonObject.put("certificate", sp.getCertificate(this));
            // The build's VERSION_NO goes along with the device id and certificate; the status
            // field of the reply decides the route.
            jsonObject.put("versionNo", WebServiceUrl.VERSION_NO);
        } catch (JSONException e) {
            Log.d(TAG, "JSONException :: " + e.getMessage());
        }
        Log.d(TAG, "verifyDevice versionNo: " + WebServiceUrl.VERSION_NO);

        final String requestBody = jsonObject.toString();
        StringRequest request = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_VERIFY_DEVICE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE verifyDevice" + response);
                // Left with Back while waiting: nothing more opens.
                if (isFinishing()) {
                    return;
                }
                // optString gives "" when status is missing, and a parse failure leaves "" too;
                // both end in openTerms.
                String status = "";
                try {
                    status = new JSONObject(response).optString("status");
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException :: " + e.getMessage());
                }
                // Matched ignoring case and then lower-cased, so a status of "Mandatory" sends the
                // extra "mandatory" with the value "mandatory"; any other value goes to openTerms.
                if (status.equalsIgnoreCase("later") || status.equalsIgnoreCase("mandatory") || status.equalsIgnoreCase("inactive")) {
                    // UpdateActivity reads the extra named after the status, with the same word
                    // as its value.
                    String word = status.toLowerCase();
                    Intent intent = new Intent(SplashActivity.this, UpdateActivity.class);
                    intent.putExtra(word, word);
                    startActivity(intent);
                    finish();
                } else {
                    openTerms();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Without an answer the app goes on as an active device.
                Log.d(TAG + "RESPONSE", error.toString());
                // Checked as in the reply path, so a splash that has already been left does not
                // open the terms screen.
                if (!isFinishing()) {
                    openTerms();
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Sends the JSON text as UTF-8 bytes to match getBodyContentType; if that
                    // encoding is refused, the body is null.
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
        // No caching, a 60-second timeout and no retries: a missing reply costs a single wait
        // before the error path opens the terms.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHandler.getInstance(SplashActivity.this).addToRequestQueue(request);
    }

    /**
     * Shared end of each route that goes neither to a trip nor to UpdateActivity; finish takes the
     * splash off the back stack.
     */
    private void openTerms() {
        Log.d(TAG, "open TermsandConditions");
        startActivity(new Intent(SplashActivity.this, TermsandConditions.class));
        finish();
    }
}
