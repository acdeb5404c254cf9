/*
 * Registers a device by sending a token the user types, together with the device ID, to the
 * verify-token web service; it also asks for overlay and runtime permissions when the screen
 * opens. A tap on the token image runs verifytoken, which checks connectivity and input before
 * tokenverify posts the JSON body through the Volley queue. A VALID reply stores
 * "isTokenVerified", saves the returned value as the certificate and opens SignUp. Exceed and
 * INVALID replies are logged and shown as toasts. A progress dialog covers the request and is
 * dismissed in both the success and the error listener.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.services.ExceptionLogger;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenVerification extends Activity {

    private String TAG=TokenVerification.class.getSimpleName();

    /**
     * Request code shared by the first permission request and by the repeated request in
     * onRequestPermissionsResult; the switch there acts only on this value.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 123;
    private ProgressDialog dialog;

    sharedPreferences sp = new sharedPreferences();
    Utilities utilities=new Utilities(this);

    /**
     * Request code passed with the overlay-settings intent in askPermission.
     */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION = 2084;

    private ImageView token;
    private EditText entertoken;

    private Boolean isTokenVerified,isLoginDone;

    TripListDetails tripListDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags default to false when the keys are absent.
        isTokenVerified = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isTokenVerified", false);
        isLoginDone = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isLoginDone", false);

        setContentView(R.layout.activity_token_verification);

        token=findViewById(R.id.sign_uptoken);
        entertoken=findViewById(R.id.token);

        token.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG,"inside on click verify token");
                verifytoken();
            }
        });
        // Runs on every creation, including recreation, so the permission prompts can appear again
        // while any permission is still missing.
        permission();
    }

    /**
     * Builds the request body only when the device reports a connection and the field holds more
     * than whitespace. For example, "   " trims to length 0 and shows the "Kindly enter token"
     * alert, while " ab " is sent untrimmed, spaces included.
     */
    private void verifytoken() {

        JSONObject pinParams = new JSONObject();
        try {
            if (!utilities.isConnectingToInternet(TokenVerification.this)) {

                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, "Please check your network connection and try again.", TokenVerification.this);

            } else {
                if (entertoken.getText().toString().trim().length() > 0) {

                    // The device ID from Utilities goes out as imeiNumber beside the token, so
                    // every verification request carries this device's ID.
                    pinParams.put("imeiNumber", utilities.getDeviceID(this));
                    pinParams.put("token", entertoken.getText().toString());
                    Log.d(TAG,"pinParams prepared");
                    tokenverify(pinParams);

                }else{
                    utilities.showAlertDialog("ALERT","Kindly enter token",this);
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, "JSONException :: " + e.getMessage());
        }

    }

    /**
     * Asks for everything the app needs at start. On Android 6.0 and later, an app without overlay
     * permission is first sent to the overlay settings, and the six runtime permissions are still
     * requested in the same pass. Before 6.0 the list has a seventh entry, coarse location.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void permission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Log.d(TAG,"overlay not enabled");
                askPermission();


                // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so
                // the sum is 0 only when every permission is granted. For example, camera and
                // phone state denied give -2, which triggers the request.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        + ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        + ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        + ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(TokenVerification.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS},
                            PERMISSIONS_REQUEST_ACCESS_LOCATION);

                }


            }
            else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        + ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        + ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        + ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(TokenVerification.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS},
                            PERMISSIONS_REQUEST_ACCESS_LOCATION);

                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    + ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    + ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    + ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(TokenVerification.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS},
                        PERMISSIONS_REQUEST_ACCESS_LOCATION);

            }
        }
    }
    /**
     * Opens the system screen for this app's own package, where the user can allow drawing over
     * other apps; the launch is tagged with SYSTEM_ALERT_WINDOW_PERMISSION.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void askPermission() {
        Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
        startActivityForResult(myIntent, SYSTEM_ALERT_WINDOW_PERMISSION);
    }

    /**
     * Returns the same device ID that verifytoken sends, obtained through a new Utilities instance
     * rather than the field.
     */
    public String getIMEIDetails()
    {
        String imeiNumber ;
        Utilities utilities=new Utilities(this);
        imeiNumber = utilities.getDeviceID(this);

        return imeiNumber;
    }



    /**
     * Posts the prepared JSON to KEY_API_VERIFY_TOKEN and reacts through Volley's success and
     * error listeners. The dialog is not created when the activity is already finishing, so both
     * listeners check dialog for null before dismissing it.
     */
    private void tokenverify(final JSONObject jsonObjectToSend) {
        if (!isFinishing()) {
            dialog = ProgressDialog.show(this, "Please wait...", "Loading ", true);
        }

        final String requestBody = jsonObjectToSend.toString();
        Log.d(TAG,"tokenverify: sending request");
        StringRequest signupRequest = new StringRequest(Request.Method.POST,
                WebServiceUrl.KEY_API_VERIFY_TOKEN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(TAG, "RESPONSE token verification received");
                if (!isFinishing() && dialog != null) {
                    dialog.dismiss();
                }
                // A null body gets no toast and no navigation; the dialog has already been
                // dismissed above.
                if (response != null) {
                    try {

                        String verifyToken = "";
                        JSONObject json=new JSONObject(response);
                        // For example, {"VALID":"abc"} yields the key VALID and {"INVALID":...}
                        // yields INVALID. An empty object leaves verifyToken as "" and falls
                        // through to the final else.
                        Iterator keys = json.keys();
                        // only the first key of the response carries the result
                        if (keys.hasNext()) {
                            verifyToken = (String)keys.next();
                        }
                        if (verifyToken.equals("VALID")) {
                            // The flag is committed before SignUp starts, so later launches
                            // through TermsandConditions route past this screen. The value under
                            // VALID is saved as the certificate through toString, whatever its
                            // JSON type.
                            getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isTokenVerified", true).commit();
                            sp.saveCertificate(getApplicationContext(),json.get("VALID").toString());
                            Intent si = new Intent(TokenVerification.this, SignUp.class);
                            startActivity(si);

                        }else if(verifyToken.equals("Exceed"))
                        {
                            // Both Exceed and INVALID are recorded through ExceptionLogger with
                            // the device ID and the current time before the toast. Neither changes
                            // any stored flag, so the user stays on this screen and can try again.
                            ExceptionLogger.exceptionLogger(utilities.getDeviceID(TokenVerification.this),"TokenVerification::VerifyToken::",
                                    "Token attempt Exceed", new Date());

                            Toast.makeText(getApplicationContext(),"Device Blocked Please connect with Admin",Toast.LENGTH_LONG).show();

                        }else if(verifyToken.equals("INVALID")) {

                            ExceptionLogger.exceptionLogger(utilities.getDeviceID(TokenVerification.this),"TokenVerification::VerifyToken::",
                                    "Invalid Token", new Date());

                            Toast.makeText(getApplicationContext(),"Invalid Token..Please enter correct token",Toast.LENGTH_LONG).show();

                        }else{
                            Toast.makeText(TokenVerification.this,"Please check network connectivity",Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        Log.d(TAG, "JSONException :: " + e.getMessage());
                        Toast.makeText(TokenVerification.this,"Please check network connectivity",Toast.LENGTH_LONG).show();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d(String.format("%sRESPONSE token verification", TAG), error.toString());
                if (!isFinishing() && dialog != null) {
                    dialog.dismiss();
                }
                // Timeout, connection, auth, server and network failures share one toast.
                // ParseError and any other error type only close the dialog, with no message.
                if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof AuthFailureError || error instanceof ServerError || error instanceof NetworkError) {
                    Toast.makeText(TokenVerification.this,"Please check network connectivity",Toast.LENGTH_LONG).show();
                } else if (error instanceof ParseError) {
                }
            }
        }) {
            // The body is sent as raw JSON rather than form fields, so the content type and
            // getBody are overridden together.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // A null requestBody or an encoding failure sends the POST with no body.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.d(TAG, "UnsupportedEncodingException :: " + uee.getMessage());
                    return null;
                }
            }
        };
        // Caching is off, so every tap reaches the server instead of reusing an earlier response.
        signupRequest.setShouldCache(false);
        // The request waits up to 60000 ms and is retried 0 times, so a slow verification is never
        // resent and one tap makes at most one token attempt.
        signupRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHandler.getInstance(this).addToRequestQueue(signupRequest);
    }

    /**
     * After the user answers the dialog, any denial among the first six results requests the same
     * six permissions again. The prompt therefore returns until all are granted or the system
     * stops showing it. An empty result array, as after a cancelled dialog, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG,"inside on request permission result");
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_LOCATION: {
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED || grantResults[3] != PackageManager.PERMISSION_GRANTED || grantResults[4] != PackageManager.PERMISSION_GRANTED || grantResults[5] != PackageManager.PERMISSION_GRANTED)
                    {

                        ActivityCompat.requestPermissions(TokenVerification.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,Manifest.permission.GET_ACCOUNTS},
                                PERMISSIONS_REQUEST_ACCESS_LOCATION);
                    }
                }

            }
        }
    }
    /**
     * super.onBackPressed finishes this activity, and finishAffinity then also closes the
     * activities beneath it in the task.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishAffinity();
    }
}
