/*
 * Reloads and lists the driver's past trips whenever the screen comes to the front. onResume calls
 * rideHistory, which builds a JSON body from the stored licence number, certificate and device id
 * and hands it to rideHistoryws. That method posts the body through the shared Volley queue while
 * a progress dialog shows. Its reply handler shows either the list or the no-trips text, or, on
 * the already-logged-in reply, clears the stored login and shows a one-login alert. historylist
 * and the adapter are replaced on every reply, not updated in place.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.adapters.RideHistorAdapter;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;
import com.tcs.vehicletrackingsystem.models.RideHistoryDto;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver's past trips from WebServiceUrl.KEY_RIDE_HISTORY, shown with RideHistorAdapter.
 */
public class RideHistory extends BaseActivity {

    private ListView ridehistory;
    private TextView notrips;
    private RideHistorAdapter rideHistorAdapter;
    /**
     * Replaced by each reply that carries the "1" key, and always the list the current adapter
     * shows.
     */
    ArrayList<RideHistoryDto> historylist = new ArrayList<>();
    private static String TAG = "RideHistory";
    /**
     * Built with the activity as context when the field initialises, before onCreate runs.
     */
    private Utilities utilities = new Utilities(this);
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before any request is made, so rideHistoryws can test isShowing on it.
        dialog = new ProgressDialog(RideHistory.this);
        dialog.setMessage("Please Wait");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ride_history);
        ridehistory = findViewById(R.id.list_of_ridehistory);
        notrips = findViewById(R.id.notrips);
        Toolbar toolbar = findViewById(R.id.toolbar_profile_details);

        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle("Ride History");
        actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_white);
        actionbar.setDisplayShowTitleEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate, so this also makes the first request.
        Log.d(TAG, "inside on resume ride history");
        rideHistory();
    }

    /**
     * Every call posts a fresh request, so each resume reloads the whole list.
     */
    public void rideHistory() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("licenseNo", sp.getLicenseno(this.getApplicationContext()));
            jsonObject.put("certificate", sp.getCertificate(this.getApplicationContext()));
            jsonObject.put("imeiNumber", utilities.getDeviceID(this));
        } catch (JSONException e) {
            // Only logged; the request still goes out with whichever keys were put before the
            // failure.
            Log.e(TAG, "Json Exception:" + e.getMessage());
        }
        // Only the licence number goes to the log; the certificate and device id are kept out of
        // it.
        Log.d(TAG, "ride history param: licenseNo=" + jsonObject.optString("licenseNo"));
        rideHistoryws(jsonObject);
    }

    private void rideHistoryws(JSONObject jsonObject) {
        // Not shown while the activity is finishing, nor a second time while an earlier request's
        // dialog is still up; the first reply to arrive dismisses it.
        if (!isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }

        final String requestBody = jsonObject.toString();
        StringRequest request = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_RIDE_HISTORY,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "RESPONSE ride history" + response);
                        // Dismissed before parsing, so a reply that fails to parse still clears
                        // the dialog.
                        if (!isFinishing() && dialog != null) {
                            dialog.dismiss();
                        }
                        try {
                            JSONObject historyResponse = new JSONObject(response);

                            // Key "1" holds the array of trips, read whole into RideHistoryDto
                            // objects by Gson; the TypeToken supplies the generic list type, which
                            // ArrayList.class alone would lose.
                            if (historyResponse.has("1")) {
                                historylist = new Gson().fromJson(historyResponse.getJSONArray("1").toString(),
                                        new TypeToken<ArrayList<RideHistoryDto>>() {
                                        }.getType());
                                Log.i(TAG, "history size: " + historylist.size());
                                // An empty array under "1" shows the same no-trips text as the "0"
                                // reply, but still sets an empty adapter.
                                if (historylist.isEmpty()) {
                                    notrips.setVisibility(View.VISIBLE);
                                    ridehistory.setVisibility(View.GONE);
                                } else {
                                    ridehistory.setVisibility(View.VISIBLE);
                                    notrips.setVisibility(View.GONE);
                                }
                                rideHistorAdapter = new RideHistorAdapter(RideHistory.this, historylist);
                                ridehistory.setAdapter(rideHistorAdapter);

                            } else if (historyResponse.has("0")) {
                                // For "0" the list is hidden, and any adapter set by an earlier
                                // reply stays attached behind it.
                                notrips.setVisibility(View.VISIBLE);
                                ridehistory.setVisibility(View.GONE);

                            } else if (historyResponse.toString().contains("Already Logged In")) {
                                // Matched anywhere in the reply's text, under any key, and tested
                                // only when neither "1" nor "0" is present.
                                Log.d(TAG, "Logout");

                                // Clears the stored licence number, mobile number and driver name
                                // before the session flags are reset below.
                                sp.clearlicenseno(getApplicationContext());
                                sp.clearmobileno(getApplicationContext());
                                sp.cleardrivername(RideHistory.this);

                                // commit writes synchronously, so all three flags are saved before
                                // the alert appears.
                                getApplicationContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isSessionexpire", false).commit();
                                getApplicationContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isLoginDone", false).commit();
                                getApplicationContext().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("Driver Name", false).commit();

                                utilities.showOneLoginAlertDialog("Alert!", "You are logged off as you have successfully logged in using same mobile no. in another VMU device.", RideHistory.this);

                            } else {
                                // Any other reply is only logged and leaves the screen as it was.
                                Log.d(TAG, "unknown ride history reply");
                            }

                        } catch (Exception e) {
                            // A non-JSON reply, or a "1" value that is not an array, ends here and
                            // is only logged; the dialog was already dismissed.
                            Log.e(TAG, "ride history exception" + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure or timeout is logged and the list stays as before; no
                        // message is shown to the driver.
                        Log.d(String.format("%sRESPONSE", TAG), error.toString());
                        if (!isFinishing() && dialog != null) {
                            dialog.dismiss();
                        }
                    }
                }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Sends the JSON text as UTF-8 bytes to match the charset in getBodyContentType;
                // if that encoding is refused, the body is null and the request goes out empty.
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
        // Caching is off, so each resume fetches the current list from the server.
        request.setShouldCache(false);
        // 60-second timeout with zero retries: a slow reply fails once after 60000 ms and the
        // request is not sent again.
        RetryPolicy policy = new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(policy);
        // The listeners above run when the queue delivers the reply, which is after this method
        // has returned.
        RequestQueueHandler.getInstance(RideHistory.this).addToRequestQueue(request);
    }
}
