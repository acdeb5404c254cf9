/*
 * Gives subclasses a navigation drawer, toolbar, SOS call popup and logout flow. The overridden
 * setContentView calls onCreateDrawer after every layout except OTP verification. onCreateDrawer
 * wires the toolbar's home button to open the drawer through onOptionsItemSelected, sends drawer
 * menu picks to activities by title, and fills the header greeting from the stored driver name.
 * Logout asks for confirmation, posts a logout request only when online, then clears stored
 * credentials and the flags in the "PREFERENCE" store and restarts at SignUp. onResume unchecks
 * every drawer item.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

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
import com.google.android.material.navigation.NavigationView;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class  BaseActivity extends AppCompatActivity {

    private ActionBar actionbar;
    boolean isComplaiant;
    private static final String TAG = "BaseActivity";
    String taggedLat;
    String taggedLong;
    private ProgressDialog dialog;
    private AlertDialog.Builder logout_confirmation;
    private static String isMenuEnabled;
    TextView header_title;
    View nav_header;
    /**
     * Static, so it is shared by every activity built on this class; each setHeader call
     * overwrites it.
     */
    private  static String empName;
    private DrawerLayout mDrawerLayout;
    ImageButton imgButton, cancel_sos_1;
    Button b_call;
    private NavigationView navigationView;
    private Toolbar toolbar;
    public Utilities utilities;
    Double latitude, longitude;
    Intent intent;
    /**
     * Both flags are read from "PREFERENCE" once per onCreateDrawer call and are not refreshed
     * afterwards.
     */
    Boolean isSessionexpire, isLoginDone;
    sharedPreferences sp = new sharedPreferences();
    CheckBox date1, date2, date3;


    /**
     * Expects the current layout to contain drawer_layout, nav_view, toolbar_profile_details and
     * b_sos_1. findViewById returns null for a missing id, and the listener and action bar calls
     * below would then throw.
     */
    protected void onCreateDrawer() {

        Log.d(TAG, "oncreatedrawer");

        mDrawerLayout = findViewById(R.id.drawer_layout);
        navigationView =findViewById(R.id.nav_view);

        toolbar = findViewById(R.id.toolbar_profile_details);
        imgButton = findViewById(R.id.b_sos_1);

        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "Sos_popup");
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                        BaseActivity.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View sos_view = inflater.inflate(R.layout.activity_sos_popup,
                        null);
                builder.setView(sos_view);
                builder.setCancelable(false);

                // The dialog is created and stored in a final local before the inner listeners are
                // set, so both buttons can capture it and dismiss it.
                final androidx.appcompat.app.AlertDialog sos_Alertdialog = builder.create();
                sos_Alertdialog.show();

                b_call = sos_view.findViewById(R.id.btn_call_sos);
                b_call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "CALL");

                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:1800-555-0100"));
                        // Without the CALL_PHONE permission the click returns early: no call is
                        // placed and the popup stays open.
                        if (ActivityCompat.checkSelfPermission(BaseActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        startActivity(intent);
                        sos_Alertdialog.dismiss();
                    }
                });

                cancel_sos_1 = sos_view.findViewById(R.id.cancel_sos);
                cancel_sos_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Dismiss_sos_dialog");

                        sos_Alertdialog.dismiss();
                    }
                });
            }
        });

        // getSupportActionBar only returns this toolbar after setSupportActionBar. Its home
        // button, shown with the menu icon, reaches onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_white);
        actionbar.setDisplayShowTitleEnabled(false);

        utilities = new Utilities(this);
        // The greeting TextView is looked up in the first header view of the NavigationView.
        nav_header=navigationView.getHeaderView(0);
        header_title = nav_header.findViewById(R.id.header_title);
        isSessionexpire= getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isSessionexpire",false);
        isLoginDone = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isLoginDone",false);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {

            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                mDrawerLayout.closeDrawers();
                Log.d(TAG, "item: " + item);
                // A MenuItem's toString() is its title, so the switch matches on the displayed
                // text. Renaming a title in the menu resource breaks the dispatch for that entry.
                switch (item.toString()) {

                    case "Home":
                        Intent i = new Intent(BaseActivity.this, HomeTabs.class);
                        // REORDER_TO_FRONT brings an existing instance of the target activity
                        // forward instead of stacking a new copy.
                        i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(i);
                        item.setChecked(true);
                        navigationView.getMenu().getItem(0);

                        break;

                    case "History":
                        Intent j = new Intent(BaseActivity.this, RideHistory.class);
                        j.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(j);
                        item.setChecked(true);
                        break;

                    case "Upcoming Trips":
                        Intent l = new Intent(BaseActivity.this, UpcomingTrips.class);
                        l.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(l);
                        item.setChecked(true);
                        break;


                    case "My Profile":
                        Intent in2 = new Intent(BaseActivity.this, MyProfile.class);
                        in2.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(in2);
                        break;


                    case "Logout":
                        Log.d(TAG, "Logout");
                        logout_confirmation = new AlertDialog.Builder(BaseActivity.this, R.style.AppCompatAlertDialogStyle);
                        logout_confirmation.setTitle("Alert");
                        logout_confirmation.setMessage("Are you sure you want to logout?");
                        logout_confirmation.setCancelable(false);
                        logout_confirmation.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {


                                // The server request is only attempted with connectivity. The
                                // local cleanup below runs in both cases and does not wait for the
                                // asynchronous request to finish.
                                if (utilities.isConnectingToInternet(getApplicationContext())) {
                                    logout();

                                }

                                sp.clearlicenseno(getApplicationContext());
                                sp.clearmobileno(getApplicationContext());
                                sp.cleardrivername(BaseActivity.this);
                                Log.d(TAG, "license no" + sp.getLicenseno(getApplicationContext()) + "mobileno" + sp.getmobileno(getApplicationContext()));

                                // Each of these edits is committed synchronously. The session and
                                // login flags are therefore false before the task is cleared.
                                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                                        .putBoolean("isSessionexpire", false)
                                        .commit();

                                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                                        .putBoolean("isLoginDone", false)
                                        .commit();

                                getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
                                        .putBoolean("Driver Name", false)
                                        .commit();

                                // finishAffinity() closes this activity and those below it in the
                                // task with the same affinity, so SignUp opens without the drawer
                                // screens behind it.
                                finishAffinity();

                                Intent intent = new Intent(getApplicationContext(), SignUp.class);
                                startActivity(intent);

                            }


                        });
                        logout_confirmation.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        AlertDialog alertDialog = logout_confirmation.create();
                        alertDialog.show();
                        // getButton returns the buttons only after show() has run, which is why
                        // the colours are set here.
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#f44336"));//red
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#168e1b"));//Green
                        break;
                }
                // Returns true for every item, including titles no case matches, so each selection
                // counts as handled.
                return true;
            }
        });
        setHeader(empName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG, "on options selected");
        // Only the home/menu button is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d(TAG, "case home");
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds the request body from stored mobile number, certificate, device id and license
     * number. If a put throws, the error is logged and the partly filled object is still sent.
     */
    public void logout() {

        JSONObject object = new JSONObject();
        try
        {
            object.put("driverMobNo",sp.getmobileno(getApplicationContext()));
            object.put("certificate",sp.getCertificate(getApplicationContext()));
            object.put("imeiNumber",sp.getDeviceId(getApplicationContext()));
            object.put("licenseNo",sp.getLicenseno(getApplicationContext()));

        }

        catch (JSONException e) {

            Log.e(TAG, "Json excpetion:"+e.getMessage() );
        }

        Log.d(TAG, "logout param: " + object);
        logoutws(object);

    }

    /**
     * Posts the JSON text to the logout endpoint. The response is only logged, so nothing the
     * server returns changes local state.
     */
    private void logoutws(JSONObject jsonObject) {

        final String requestBody = jsonObject.toString();
        Log.d(TAG, "logout:"+requestBody);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_DRIVER_LOGOUT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d(TAG, "RESPONSE" + response);
                try {

                    JSONObject jsonObject = new JSONObject(response);

                    // Checks whether the re-serialized response contains "Logged out"; both
                    // branches only log. Text that is not valid JSON throws in the constructor and
                    // is caught below.
                    if((jsonObject.toString()).contains("Logged out")) {
                        Log.d(TAG, "onResponse: device id in db got null");

                    }

                    else {

                        Log.d(TAG, "exception logout:");

                    }
                }

                catch (Exception e) {
                    Log.e(TAG, "inside logout exception"+e.getMessage() );

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {


                // Failures are only logged. The caller has already cleared local credentials
                // regardless of the outcome.
                Log.d(TAG + "Error RESPONSE logout", error.toString());


                if (error instanceof TimeoutError || error instanceof NoConnectionError) {

                } else if (error instanceof AuthFailureError) {

                } else if (error instanceof ServerError) {

                } else if (error instanceof NetworkError) {

                } else if (error instanceof ParseError) {
                }

            }
        })
        {


            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Sends the JSON text as UTF-8 bytes, which matches the content type declared
                    // in getBodyContentType.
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

        }

        ;
        // Caching is off and the retry policy uses a 60-second timeout with zero retries, so each
        // logout is attempted once.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes onto the queue held by RequestQueueHandler's shared instance rather
        // than a queue owned by this activity.
        RequestQueueHandler.getInstance(this).addToRequestQueue(stringRequest);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Formats today and yesterday as "yyyy.MM.dd" and compares the input to each, ignoring case.
     * It returns "Today" or "Yesterday" on a match, otherwise the input unchanged. An input using
     * another pattern, such as dashes instead of dots, never matches. A null input throws at
     * equalsIgnoreCase.
     */
    private String checkday(String datechange)
    {
        DateFormat dftodaydate = new SimpleDateFormat("yyyy.MM.dd");


        Calendar c = Calendar.getInstance();
        String todaydate = dftodaydate.format(c.getTime());
        // Calendar.add handles month and year rollover, so on the first of a month yesterday is
        // the last day of the previous month.
        c.add(Calendar.DATE, -1);
        String yesterdaydate = dftodaydate.format(c.getTime());

        if(datechange.equalsIgnoreCase(todaydate))
        {
            datechange="Today";
        }

        else if(datechange.equalsIgnoreCase(yesterdaydate))
        {
            datechange="Yesterday";
        }

        return datechange;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The layout must be inflated first so the findViewById calls in onCreateDrawer can find
        // the drawer views.
        super.setContentView(layoutResID);
        // The OTP verification layout has no navigation drawer
        if(layoutResID != R.layout.activity_otp_verification){
            Log.d(TAG, "inside setContent");
            onCreateDrawer();
        }
    }

    /**
     * Uses the stored driver name, or "NA" when none is stored, and leaves the passed value
     * unused. The TextView is only updated once onCreateDrawer has found it.
     */
    protected void setHeader(String driverName) {


        if (sp.getDrivername(BaseActivity.this) != null) {

            empName=sp.getDrivername(BaseActivity.this);

        } else {
            empName="NA";
        }
        if(header_title!=null) {
            // toUpperCase() without an argument follows the device's default locale.
            header_title.setText("Hi, "+empName.toUpperCase());
            Log.d(TAG, "driver name/emp name: "+ empName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The OTP verification layout has no drawer to clear.
        if (navigationView != null) {
            // Every item is unchecked so that no drawer entry stays highlighted when the user
            // returns to an activity.
            for (int i = 0; i < navigationView.getMenu().size(); i++) {
                navigationView.getMenu().getItem(i).setChecked(false);
            }
        }
    }
}
