/*
 * Lets a driver link this phone to a license number by sending both to a web service and reacting
 * to the coded reply. A tap on the link button checks both fields and the mobile number's length,
 * then calls link(), which builds the JSON body and hands it to linkws() for a POST through the
 * shared Volley queue. The reply's key picks the next step: code "0" opens Otp_verification with
 * the same values, and the other codes show an alert or a toast. The text fields are read again
 * when the reply arrives, and the progress dialog field is shared between the sender and both
 * callbacks.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkPhone extends Activity {

    private Button link;
    /**
     * Set only when the activity is not finishing, so it can still be null when a callback runs;
     * both callbacks check it before dismissing.
     */
    private ProgressDialog dialog;
    private EditText licensenumber, mobileno;
    private String TAG = LinkPhone.class.getSimpleName();
    Utilities utilities = new Utilities(LinkPhone.this);

    sharedPreferences sp = new sharedPreferences();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_phone);
        licensenumber = findViewById(R.id.licenseno);
        mobileno = findViewById(R.id.mobilenumber);
        link = findViewById(R.id.link);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field is checked untrimmed for being non-null and non-empty, and the error
                // goes on the field that failed: license "" with mobile "98" marks only the
                // license field, and the mobile field is not checked.
                if(validateText(licensenumber.getText().toString())){
                    if(validateText(mobileno.getText().toString())){
                        if(validateText(licensenumber.getText().toString()) && validateText(mobileno.getText().toString())){
                            if (utilities == null) {
                                utilities = new Utilities(LinkPhone.this);
                            }
                            // The trimmed mobile number must pass validateInput with length 10
                            // before any request is made. link() then reads the field again,
                            // trimmed.
                            if (utilities.validateInput(mobileno.getText().toString().trim(), 10, "mobileNo", LinkPhone.this)) {
                                link();
                            }
                        }else{
                            licensenumber.setError("Please enter license no");
                            mobileno.setError("Please enter mobile no");
                        }
                    }else{
                        mobileno.setError("Please enter mobile no");
                    }
                }else{
                    licensenumber.setError("Please enter license no");
                }
            }
        });
    }
    /**
     * Builds the request body from the fields as they are now: the license as typed, the mobile
     * number trimmed, the stored certificate and the device ID.
     */
    public void link(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("licenseNo", licensenumber.getText().toString());
            jsonObject.put("driverMobNo", mobileno.getText().toString().trim());

            // With no stored certificate the alert is shown and no request is sent.
            if(sp.getCertificate(LinkPhone.this)==null){
                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_UNINSTALL, LinkPhone.this);
                return;
            }else{
                jsonObject.put("certificate", sp.getCertificate(LinkPhone.this));
            }
            // The same device ID that MyProfile shows is sent here as imeiNumber.
            jsonObject.put("imeiNumber", utilities.getDeviceID(LinkPhone.this));


        } catch (JSONException e) {
            Log.d(TAG, "JSONException :: " + e.getMessage());
        }
        // the certificate is left out of the log
        Log.d(TAG, "link ws param: licenseNo=" + jsonObject.optString("licenseNo")
                + ", driverMobNo=" + jsonObject.optString("driverMobNo"));
        linkws(jsonObject);
    }
    /**
     * The body is turned into a string once, and getBody encodes that string. Volley calls the
     * listeners on the main thread, so they can touch the views and the dialog directly.
     */
    private void linkws(JSONObject jsonObject) {


        if (!isFinishing())
            dialog = ProgressDialog.show(LinkPhone.this, "Please wait...", "Loading ", true);

        final String requestBody = jsonObject.toString();
        StringRequest stringRequest  = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_LINK, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE" + response);
                // Skipping the dismiss on a finishing activity keeps the dialog from being
                // dismissed after its window is gone.
                if (!isFinishing() && dialog != null)
                    dialog.dismiss();

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The reply's key is its code, matched in the order 0, 1, 2, 3, 5, 6.
                    if (jsonObject.has("0")) {
                        // This is the only reply that moves forward. The "from_link" extra tells
                        // the OTP screen which flow started it.
                        Intent link_intent = new Intent(LinkPhone.this, Otp_verification.class);
                        // The mobile number is passed on trimmed, as it was sent.
                        link_intent.putExtra("from_link", "from_link");
                        link_intent.putExtra("licenseNo", licensenumber.getText().toString());
                        link_intent.putExtra("driverMobNo", mobileno.getText().toString().trim());
                        startActivity(link_intent);
                    } else if (jsonObject.has("1")) {
                        // Only code "1" uses this class's own showAlertDialog, whose OK button
                        // goes back to SignUp. The other alert codes use the utilities dialog.
                        showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_VALID_COMBINATION, LinkPhone.this);
                    } else if (jsonObject.has("2")) {
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_ADMIN_CHNAGE_CONT_NO, LinkPhone.this);
                    } else if (jsonObject.has("3")) {
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_REGITSER_ADMIN, LinkPhone.this);
                    }else if (jsonObject.has("5")) {
                        Toast.makeText(LinkPhone.this,"Mobile no is already registered", Toast.LENGTH_LONG).show();
                    } else if (jsonObject.has("6")) {
                        utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_REGITSER_ADMIN, LinkPhone.this);
                    } else {
                        // A reply with none of the known keys shows the same network toast as a
                        // failed request.
                        Toast.makeText(LinkPhone.this, "Please check Network connectvity", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A reply that is not JSON is only logged; the dialog has already been
                    // dismissed above.
                    Log.d(TAG, "JSONException :: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG + "RESPONSE", volleyError.toString());
                if (!isFinishing() && dialog != null)
                    dialog.dismiss();
                // Every error type shows this same toast.
                Toast.makeText(LinkPhone.this, "Please check Network connectvity", Toast.LENGTH_SHORT).show();

                if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {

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
                // Declares the body as JSON to match what getBody sends.
                return "application/json; charset=utf-8";
            }
        };

        // Turning caching off means each link attempt goes to the server rather than being
        // answered from the cache.
        stringRequest.setShouldCache(false);
        // 60 second timeout with 0 retries, so a timed-out POST is never resent. The backoff
        // multiplier has no effect with zero retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHandler.getInstance(LinkPhone.this).addToRequestQueue(stringRequest);
    }
    /**
     * Returns true for any non-null, non-empty string, including spaces only: " " gives true and
     * "" gives false.
     */
    public boolean validateText(String text) {

        if (text != null && !text.equals("")) {
            return true;
        } else {
            return false;
        }

    }
    /**
     * Makes its own Utilities instance instead of using the field and returns the device ID from
     * getDeviceID.
     */
    public String getIMEIDetails(){
        Utilities utilities = new Utilities(LinkPhone.this);
        String device_id_imei = utilities.getDeviceID(this);
        return device_id_imei;
    }
    @SuppressWarnings("deprecation")
    public void showAlertDialog(String title, String message, Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setCancelable(false);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                Intent back_signup = new Intent(LinkPhone.this,SignUp.class);
                startActivity(back_signup);
            }
        });
        builder.create().show();
    }
}
