/*
 * Validates a typed mobile number, then posts it with the stored certificate and device id to the
 * driver login service. The first key of the reply decides whether Otp_verification opens with
 * that number or an alert is shown. The click handler gates on validateInput and login gates on
 * the certificate. loginws owns the progress dialog from send until the reply or the error.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.constants.OtherConstants;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen: the driver's registered mobile number is posted to
 * WebServiceUrl.KEY_ONE_DRIVER_LOGIN, and on the success code the OTP screen opens for it. The
 * link control opens LinkPhone for a new number. Not a BaseActivity: it has no drawer.
 */
public class SignUp extends AppCompatActivity {

    private String TAG = SignUp.class.getSimpleName();
    private EditText mobileno;
    private Button submit;
    private TextView linkPhone;
    private ProgressDialog dialog;
    /**
     * Built with this activity as context when the field initialises, before onCreate runs.
     */
    Utilities utilities = new Utilities(SignUp.this);
    /**
     * Holds no values itself; each call reads storage through the context passed to it.
     */
    sharedPreferences sp = new sharedPreferences();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        mobileno = findViewById(R.id.mobilenumber);
        submit = findViewById(R.id.submit_login);
        linkPhone = findViewById(R.id.link_phone);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so spaces around the number do not count toward the 10 characters
                // validateInput requires.
                String mobile = mobileno.getText().toString().trim();
                // Only the length is logged, not the number.
                Log.d(TAG, "submit, mobile length: " + mobile.length());
                // validateInput shows its own message for a number that is not 10 characters.
                if (utilities.validateInput(mobile, 10, "mobileNo", SignUp.this)) {
                    login(mobile);
                }
            }
        });
        linkPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "open LinkPhone");
                startActivity(new Intent(SignUp.this, LinkPhone.class));
            }
        });
    }

    public void login(String mobile) {
        // The OTP can only be asked for by a registered device.
        if (sp.getCertificate(SignUp.this) == null) {
            utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_UNINSTALL, SignUp.this);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("driverMobNo", mobile);
            jsonObject.put("certificate", sp.getCertificate(SignUp.this));
            jsonObject.put("imeiNumber", utilities.getDeviceID(SignUp.this));
        } catch (JSONException e) {
            // Only logged; the request still goes out with the keys put before the failure.
            Log.d(TAG, "JSONException :: " + e.getMessage());
        }
        // the certificate is left out of the log
        Log.d(TAG, "login ws param: driverMobNo=" + mobile);
        loginws(jsonObject, mobile);
    }

    private void loginws(JSONObject jsonObject, final String mobile) {
        // No dialog is created while finishing, so dialog may stay null, which both handlers check
        // before dismissing.
        if (!isFinishing())
            dialog = ProgressDialog.show(SignUp.this, "Please wait...", "Loading ", true);

        final String requestBody = jsonObject.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_ONE_DRIVER_LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE" + response);
                if (!isFinishing() && dialog != null)
                    dialog.dismiss();

                // Stays empty when the reply is not JSON or has no keys, and so falls to the
                // generic error alert.
                String code = "";
                try {
                    JSONObject json = new JSONObject(response);
                    // only the first key of the response carries the result
                    Iterator<String> keys = json.keys();
                    if (keys.hasNext()) {
                        code = keys.next();
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException :: " + e.getMessage());
                }
                // A reply whose first key is "0" opens the OTP screen with from_login set and the
                // number to verify; this screen is not finished, so Back returns to it.
                if (code.equals("0")) {
                    Intent otp_intent = new Intent(SignUp.this, Otp_verification.class);
                    otp_intent.putExtra("from_login", "from_login");
                    otp_intent.putExtra("driverMobNo", mobile);
                    startActivity(otp_intent);
                } else if (code.equals("3")) {
                    // A first key of "3" shows the register-with-admin alert instead.
                    utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_REGITSER_ADMIN, SignUp.this);
                } else {
                    // Any other first key, or none, shows the generic error alert.
                    utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_ERROR, SignUp.this);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(TAG + "RESPONSE", volleyError.toString());
                if (!isFinishing() && dialog != null)
                    dialog.dismiss();
                // Unlike a server reply, a network failure or timeout shows the network-check
                // alert.
                utilities.showAlertDialog(OtherConstants.KEY_TITLE_ALERT, OtherConstants.KEY_NETWORK_CHECK, SignUp.this);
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
        // No caching, and with zero retries each tap reaches the server at most once, failing
        // after 60 seconds without a reply.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHandler.getInstance(SignUp.this).addToRequestQueue(stringRequest);
    }

    @Override
    public void onBackPressed() {
        // Like the other entry screens, Back leaves the app.
        finishAffinity();
    }
}
