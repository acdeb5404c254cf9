/*
 * Builds one list row per employee of the current trip. Each row shows the employee's name, code,
 * hotspot and a gender icon, plus the ept value on trip type "P", and decides which board, alight,
 * no-show and call controls are visible or enabled. That choice comes from the row's associate
 * type, its verified, alight, no-show and unauthorised flags, the stored trip and three boolean
 * preferences. Board, alight and no-show taps are passed by position to the hosting context
 * through ActivityListener; the no-show tap also posts a notification, and the call tap posts an
 * IVR request. Both requests go through the shared Volley queue. Every getView call rebuilds the
 * row and overwrites the adapter's view fields, so listeners capture the position rather than
 * those fields.
 */
package com.tcs.vehicletrackingsystem.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.tcs.vehicletrackingsystem.database.DBHelper;
import com.tcs.vehicletrackingsystem.listeners.ActivityListener;
import com.tcs.vehicletrackingsystem.models.EmployeeDetails;
import com.tcs.vehicletrackingsystem.models.NotificationDTO;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlannedEmpAdapter extends BaseAdapter {

    Context context;
    ArrayList<EmployeeDetails> employeeDetailsList;
    LayoutInflater inflater;
    /**
     * Holds the item of the row most recently built by getView, not the row a later click belongs
     * to, so click handlers look items up by position instead.
     */
    EmployeeDetails employeeDetails;
    /**
     * These view fields point into whichever row getView is building at the moment; each call to
     * getView replaces them.
     */
    RelativeLayout cardlayout, empDtlsHolder, callemp;
    LinearLayout u_button_holder, p_button_holder;
    TextView empName, empId, empHotspot, board, alight, noshow, unauthorised, ept;
    ImageView empIcon, verified, alighted, eptImg;
    /**
     * The stored trip, read in the constructor and again on every getView. It may be null when no
     * trip is stored, so most trip-dependent branches check it first.
     */
    TripListDetails tripListDetails;
    DBHelper myDb;
    ActivityListener activityListener;
    Location currentLocation;
    /**
     * Preference flags re-read on every getView. isBoardingDone can also be forced true for this
     * build by an UNPLANNED trip of type "P".
     */
    boolean isAlight;
    boolean ivrNoflag;
    boolean isBoardingDone;
    /**
     * Progress dialog for a successful IVR call. The delayed canceller reads this field when it
     * runs, 5 seconds later.
     */
    private ProgressDialog dialog;
    /**
     * Trip re-read at tap time for the no-show and call requests, separate from tripListDetails,
     * which is read when the row is built.
     */
    TripListDetails tripDetailList;
    /**
     * One instance is shared by every no-show tap. Each tap overwrites the fields it sets before
     * the JSON is built. The message is not set in this class, so it carries whatever the object
     * holds.
     */
    NotificationDTO notificationdto = new NotificationDTO();
    Utilities utilities;
    String TAG = "PlannedEmpAdapter";
    /**
     * Source of the stored trip, licence number and certificate used in the request bodies.
     */
    sharedPreferences sp = new sharedPreferences();

    /**
     * The context must implement ActivityListener, or the cast below throws ClassCastException.
     * The list must be non-null because the size log dereferences it. The adapter keeps the
     * caller's list reference rather than a copy.
     */
    public PlannedEmpAdapter(Context context, ArrayList<EmployeeDetails> employeeDetailsList, DBHelper myDb) {
        this.employeeDetailsList = employeeDetailsList;
        this.context = context;
        Log.d(TAG, "size: " + this.employeeDetailsList.size());
        this.myDb = myDb;
        tripListDetails = this.sp.getTripList(context);
        activityListener = (ActivityListener) context;
        utilities = new Utilities(context);
    }

    /**
     * Returns the last location passed to setCurrentLocation, or null if none has been set yet.
     */
    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the list view never calls getView and getItem.
        return employeeDetailsList != null ? employeeDetailsList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // The position must lie within the list. The result is null only when the list itself is
        // null.
        return employeeDetailsList != null ? employeeDetailsList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position, so ids shift whenever items are inserted, removed or
        // reordered.
        return position;
    }

    /**
     * Because the list is the caller's own reference, changes the caller makes to it appear after
     * this refresh; the log prints the size and contents.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        Log.d(TAG, "inside notify data set changed " + employeeDetailsList.size() + "employeeList: " + employeeDetailsList.toString());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every row is inflated anew and starts from the layout's
        // default visibility and text before the rules below apply.
        employeeDetails = (EmployeeDetails) getItem(position);
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // from is a static factory; the system-service lookup above only gives the inflater field
        // a value.
        LayoutInflater vi = inflater.from(context);
        final View planEmp = vi.inflate(R.layout.planned_employee, parent, false);

        empName = planEmp.findViewById(R.id.empName);
        empId = planEmp.findViewById(R.id.empId);
        empIcon = planEmp.findViewById(R.id.empIcon);
        cardlayout = planEmp.findViewById(R.id.cardlayout);
        callemp = planEmp.findViewById(R.id.CallIvr);
        empHotspot = planEmp.findViewById(R.id.emp_hotspot);
        empDtlsHolder = planEmp.findViewById(R.id.empDtlsHolder);
        verified = planEmp.findViewById(R.id.verifiedIcon);
        alighted = planEmp.findViewById(R.id.alightIcon);
        p_button_holder = planEmp.findViewById(R.id.p_button_holder);
        u_button_holder = planEmp.findViewById(R.id.u_button_holder);
        ept = planEmp.findViewById(R.id.ept);
        eptImg = planEmp.findViewById(R.id.eptImg);
        // Re-reading the trip here means a trip saved after the adapter was built still shapes the
        // row.
        tripListDetails = sp.getTripList(context);


        // The tap opens a details dialog for this row. The builder is created once per listener
        // and reused for every tap.
        empDtlsHolder.setOnClickListener(new View.OnClickListener() {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            @Override
            public void onClick(View v) {
                final View dVew = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_plannedemp_details, null);
                Log.d(TAG, "onClick: ");
                Button enter = dVew.findViewById(R.id.ok_card_info);
                TextView p_emp_name_val = dVew.findViewById(R.id.p_emp_name_value);
                TextView p_emp_id_val = dVew.findViewById(R.id.p_emp_id_value);
                TextView p_emp_hotspot_val = dVew.findViewById(R.id.p_emp_hotspot_value);
                TextView vehicleNo = dVew.findViewById(R.id.vehicleNo);
                TextView p_emp_ept_val = dVew.findViewById(R.id.p_emp_ept_value);
                TextView date_val = dVew.findViewById(R.id.u_date);
                TextView time_val = dVew.findViewById(R.id.u_time);
                TextView tv_empept = dVew.findViewById(R.id.p_emp_ept);
                // The values are read by position at tap time, because the employeeDetails field
                // will by then hold whatever row was built last.
                p_emp_name_val.setText(employeeDetailsList.get(position).getEmpName());
                p_emp_id_val.setText(employeeDetailsList.get(position).getEmpCode());
                p_emp_hotspot_val.setText(employeeDetailsList.get(position).getHotspot());

                // & evaluates both operands. The ept label and value show only for trip type "P"
                // with a non-null ept; otherwise both are hidden.
                if ("P".equalsIgnoreCase(tripListDetails.getTripType()) & employeeDetailsList.get(position).getEpt() != null) {
                    p_emp_ept_val.setText(employeeDetailsList.get(position).getEpt());
                    Log.d(TAG, "Trip Type: " + tripListDetails.getTripType());
                    Log.d(TAG, "ept: " + employeeDetailsList.get(position).getEpt());
                } else {
                    tv_empept.setVisibility(View.GONE);
                    p_emp_ept_val.setVisibility(View.GONE);

                }

                // The dialog is shown only when the employee name is non-null; otherwise the tap
                // has no visible effect.
                if (employeeDetailsList.get(position).getEmpName() != null) {

                    dialog.setView(dVew);
                    dialog.setCancelable(false);
                    final AlertDialog mStartAddressAlertdialog = dialog.create();
                    mStartAddressAlertdialog.show();

                    enter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mStartAddressAlertdialog.dismiss();
                            // Clears the dialog's content view after dismissing it.
                            mStartAddressAlertdialog.setView(null);
                        }

                    });
                }
            }
        });

        // All three flags come from the "PREFERENCE" file, default to false when absent, and apply
        // to every row alike.
        isAlight = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("isAlight", false);
        ivrNoflag = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("ivrNoflag", false);
        isBoardingDone = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getBoolean("isBoardingDone", false);

        // The button set depends on the row's associate alone, so it is chosen also when no trip
        // is stored.
        if (employeeDetails != null) {
            // Associate types "P" and "PX", compared case-insensitively, get the button set that
            // includes no-show. Any other type, for example "UX" or null, falls to the other set,
            // where noshow is null.
            if ("P".equalsIgnoreCase(employeeDetails.getAssociateType()) || "PX".equalsIgnoreCase(employeeDetails.getAssociateType())) {
                p_button_holder.setVisibility(View.VISIBLE);
                u_button_holder.setVisibility(View.GONE);
                noshow = planEmp.findViewById(R.id.pb_noshow);
                board = planEmp.findViewById(R.id.pb_board);
                alight = planEmp.findViewById(R.id.pb_alight);
                unauthorised = planEmp.findViewById(R.id.p_unauthorised);

            } else {
                // Unplanned associates have no no-show button
                u_button_holder.setVisibility(View.VISIBLE);
                p_button_holder.setVisibility(View.GONE);
                noshow = null;
                board = planEmp.findViewById(R.id.b_board);
                alight = planEmp.findViewById(R.id.b_alight);
                unauthorised = planEmp.findViewById(R.id.unauthorised);
                eptImg.setVisibility(View.GONE);
                ept.setVisibility(View.GONE);

            }
        }

        // After an alight the board and call controls are hidden on every row, whatever the row's
        // own state.
        if (isAlight) {
            board.setVisibility(View.GONE);
            board.setClickable(false);
            board.setEnabled(false);
            callemp.setVisibility(View.GONE);
            callemp.setClickable(false);
            callemp.setEnabled(false);

        }
        if (ivrNoflag) {
            callemp.setVisibility(View.GONE);
            callemp.setClickable(false);
            callemp.setEnabled(false);
        }

        // For trip type "P", an UNPLANNED category sets isBoardingDone for this build, which hides
        // the call button below. Any other category shows ept only when it is non-null. Other trip
        // types always hide ept.
        if (tripListDetails != null) {

            if ("P".equalsIgnoreCase(tripListDetails.getTripType())) {
                if ("UNPLANNED".equalsIgnoreCase(tripListDetails.getTripCategory())) {
                    isBoardingDone = true;
                } else {
                    if (employeeDetails.getEpt() != null) {
                        ept.setVisibility(View.VISIBLE);
                        ept.setText(employeeDetails.getEpt());
                        eptImg.setVisibility(View.VISIBLE);
                    } else {
                        ept.setVisibility(View.GONE);
                        eptImg.setVisibility(View.GONE);
                    }
                }

            } else {
                eptImg.setVisibility(View.GONE);
                ept.setVisibility(View.GONE);
            }

        }

        // Once boarding is done the call button is hidden. For associate type exactly "P" on trip
        // type "D", no-show is greyed, and board is greyed too when the employee is already a
        // no-show. "PX" rows keep both enabled.
        if (isBoardingDone) {
            callemp.setVisibility(View.GONE);
            callemp.setClickable(false);
            callemp.setEnabled(false);
            if ("P".equalsIgnoreCase(employeeDetails.getAssociateType()) && tripListDetails != null && "D".equalsIgnoreCase(tripListDetails.getTripType())) {
                noshow.setClickable(false);
                noshow.setEnabled(false);
                noshow.setTextColor((context.getResources().getColor(R.color.grey)));

                if (employeeDetails.getNo_show()) {
                    board.setClickable(false);
                    board.setEnabled(false);
                    board.setTextColor((context.getResources().getColor(R.color.grey)));
                }
            }

        }

        // An UNPLANNED trip category swaps board for alight on every row, before the per-employee
        // checks.
        if (tripListDetails != null) {
            if ("UNPLANNED".equalsIgnoreCase(tripListDetails.getTripCategory())) {
                board.setVisibility(View.GONE);
                alight.setVisibility(View.VISIBLE);
            }

            // A verified employee sees alight instead of board, the verified icon, and no call
            // button.
            if (employeeDetails.getIs_verified()) {
                board.setVisibility(View.GONE);
                alight.setVisibility(View.VISIBLE);
                verified.setVisibility(View.VISIBLE);
                callemp.setVisibility(View.GONE);
                callemp.setClickable(false);
                callemp.setEnabled(false);

                // The check is for exactly "P", so "PX" rows keep no-show enabled even when
                // verified.
                if ("P".equalsIgnoreCase(employeeDetails.getAssociateType())) {
                    noshow.setClickable(false);
                    noshow.setEnabled(false);
                    noshow.setTextColor((context.getResources().getColor(R.color.grey)));

                    // On trip type "P" a verified row's alight is enabled at once and the ept
                    // display is hidden.
                    if ("P".equalsIgnoreCase(tripListDetails.getTripType())) {
                        alight.setClickable(true);
                        alight.setEnabled(true);
                        alight.setTextColor((context.getResources().getColor(R.color.blue)));
                        eptImg.setVisibility(View.GONE);
                        ept.setVisibility(View.GONE);
                    }
                }

                // On trip type "D", alight becomes usable only after boarding is done. For
                // example, a verified row with isBoardingDone false still shows alight, but greyed
                // and disabled.
                if ("D".equalsIgnoreCase(tripListDetails.getTripType())) {
                    if (!isBoardingDone) {
                        alight.setClickable(false);
                        alight.setEnabled(false);
                        alight.setTextColor((context.getResources().getColor(R.color.grey)));
                    } else {
                        callemp.setVisibility(View.GONE);
                        callemp.setClickable(false);
                        callemp.setEnabled(false);
                        alight.setClickable(true);
                        alight.setEnabled(true);
                        alight.setTextColor((context.getResources().getColor(R.color.blue)));
                    }

                }

            }
            // Checked after the verified block, so an alighted row shows the alighted icon instead
            // of the verified one and its alight button is disabled.
            if (employeeDetails.getIsAlight()) {
                verified.setVisibility(View.GONE);
                alighted.setVisibility(View.VISIBLE);
                alight.setClickable(false);
                alight.setEnabled(false);
                alight.setTextColor((context.getResources().getColor(R.color.grey)));
            }
        }

        empName.setText(employeeDetails.getEmpName());
        empHotspot.setText(employeeDetails.getHotspot());
        if (employeeDetails.getEmpName() != null) {
            empName.setText(employeeDetails.getEmpName());
        }
        // A null code leaves empId with the layout's default text.
        if (employeeDetails.getEmpCode() != null) empId.setText(employeeDetails.getEmpCode());
        if (employeeDetails.getHotspot() != null)
            empHotspot.setText(employeeDetails.getHotspot());
        // Gender is matched case-insensitively against "Female". Any other value, including null,
        // gets the male icon.
        if ("Female".equalsIgnoreCase(employeeDetails.getEmpGender())) {
            empIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_female));
        } else {
            empIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_male));
        }
        // A no-show that is not verified greys the card and disables no-show. The null check
        // covers rows outside "P" and "PX", which have no no-show button.
        if (employeeDetails.getNo_show() && !employeeDetails.getIs_verified()) {
            int color = Color.parseColor("#A6ACAF");
            cardlayout.setBackgroundColor(color);
            if (noshow != null) {
                noshow.setClickable(false);
                noshow.setEnabled(false);
                noshow.setTextColor((context.getResources().getColor(R.color.grey)));
            }
        }
        // An unauthorised row hides both button holders, every action, and both status icons, and
        // tints the card. It runs last, so it overrides every earlier visibility choice.
        if (employeeDetails.getIsUnauthorised()) {
            unauthorised.setVisibility(View.VISIBLE);
            int ucolor = Color.parseColor("#FFB3B3");
            cardlayout.setBackgroundColor(ucolor);
            u_button_holder.setVisibility(View.GONE);
            p_button_holder.setVisibility(View.GONE);
            verified.setVisibility(View.GONE);
            alighted.setVisibility(View.GONE);
            board.setVisibility(View.GONE);
            alight.setVisibility(View.GONE);
            callemp.setVisibility(View.GONE);
            callemp.setClickable(false);
            callemp.setEnabled(false);
            if (noshow != null && "UX".equalsIgnoreCase(employeeDetails.getAssociateType())) {
                noshow.setVisibility(View.GONE);
            }

        }


        // The no-show listener is attached only to rows that have a no-show button, which are
        // associate types "P" and "PX".
        if (noshow != null) {
            noshow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sp == null) {
                        sharedPreferences preferences = new sharedPreferences();
                        tripDetailList = preferences.getTripList(context);
                    } else {
                        // The trip is read at tap time, so the vehicle and trip id reflect what is
                        // stored when the user taps.
                        tripDetailList = sp.getTripList(context);
                    }

                    notificationdto.setVehicleNumber(tripDetailList.getVehicleno());
                    notificationdto.setDriver(sp.getLicenseno(context));
                    notificationdto.setImeiNumber(utilities.getDeviceID(context));
                    notificationdto.setCertificate(sp.getCertificate(context));
                    notificationdto.setTripId(tripDetailList.getTripId());
                    notificationdto.setEmployeeCode(employeeDetailsList.get(position).getEmpCode());
                    // The source is chosen from the build-time tripListDetails. Trip type "D"
                    // gives "DropNoshowNotification" with code 5; any other type gives
                    // "PickNoshowNotification" with code 1.
                    if ("D".equalsIgnoreCase(tripListDetails.getTripType())) {
                        notificationdto.setSource("DropNoshowNotification");
                        notificationdto.setNotifCode(5);
                    } else {
                        notificationdto.setSource("PickNoshowNotification");
                        notificationdto.setNotifCode(1);
                    }
                    JSONObject notificationReq = new JSONObject();
                    try {
                        notificationReq.put("vehicleNumber", notificationdto.getVehicleNumber());
                        notificationReq.put("driver", notificationdto.getDriver());
                        notificationReq.put("imeiNumber", notificationdto.getImeiNumber());
                        notificationReq.put("certificate", notificationdto.getCertificate());
                        notificationReq.put("tripId", notificationdto.getTripId());
                        notificationReq.put("employeeCode", notificationdto.getEmployeeCode());
                        notificationReq.put("source", notificationdto.getSource());
                        notificationReq.put("notifCode", notificationdto.getNotifCode());
                        notificationReq.put("message", notificationdto.getMessage());
                    } catch (JSONException e) {
                        e.getMessage();
                    }
                    Log.d(TAG, "request Noshow Notification  " + notificationReq);
                    // The request is only queued here and completes asynchronously, so
                    // noShowListener runs without waiting for or learning the server's answer.
                    SendNoshowNotif(notificationReq);
                    activityListener.noShowListener(position);
                }
            });
        }
        // Board and alight forward only the position. They are attached even when hidden, but a
        // hidden or disabled view receives no taps.
        board.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityListener.boardListener(position);
            }
        });
        alight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityListener.alightListener(position);
            }
        });

        callemp.setOnClickListener(new View.OnClickListener() {
            // This row's call button; the adapter's callemp field moves on to each row built later.
            final RelativeLayout callemp = PlannedEmpAdapter.this.callemp;

            @Override
            public void onClick(View view) {


                // The trip is read at tap time. The body uses the lowercase keys "tripid" and
                // "empid", unlike the no-show body.
                tripDetailList = sp.getTripList(context);
                JSONObject callEmpReq = new JSONObject();
                try {
                    callEmpReq.put("tripid", tripDetailList.getTripId());
                    callEmpReq.put("empid", employeeDetailsList.get(position).getEmpCode());
                } catch (JSONException e) {
                    e.getMessage();
                }
                Log.d(TAG, "request Call Ivr " + callEmpReq);
                // The button is disabled before the request is queued so repeated taps cannot
                // start a second call. Every recognised ivrResp value, a parse exception and a
                // Volley error enable it again; an unrecognised value leaves it disabled until the
                // row is rebuilt.
                callemp.setClickable(false);
                callemp.setEnabled(false);
                callIvr(callEmpReq);

            }

            // Posts the request as a JSON string to the call endpoint and handles the "ivrResp"
            // field of the reply.
            private void callIvr(JSONObject request) {

                final String requestBody = request.toString();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_CALL_EMP, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "RESPONSE Call Ivr" + response);
                        try {
                            JSONObject rootObject = new JSONObject(response);
                            // getString throws when "ivrResp" is missing or the body is not JSON.
                            // The catch below then re-enables the button.
                            String ivrCall = rootObject.getString("ivrResp");
                            // Only "S" shows the progress dialog, which a delayed task cancels
                            // after 5000 ms. "EN", "DN" and "F" each show their own toast instead.
                            if ("S".equalsIgnoreCase(ivrCall)) {
                                dialog = ProgressDialog.show(context, "Please wait...", "Calling ", true);
                                dialog.show();
                                Runnable progressRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.cancel();
                                    }
                                };

                                // Handler() binds to the calling thread's Looper; Volley delivers
                                // responses on the main thread, so the cancel runs there.
                                Handler pdCanceller = new Handler();
                                pdCanceller.postDelayed(progressRunnable, 5000);

                                callemp.setClickable(true);
                                callemp.setEnabled(true);

                            } else if ("EN".equalsIgnoreCase(ivrCall)) {
                                Toast.makeText(context, "Employee Number not available", Toast.LENGTH_SHORT).show();
                                callemp.setClickable(true);
                                callemp.setEnabled(true);
                            } else if ("DN".equalsIgnoreCase(ivrCall)) {
                                Toast.makeText(context, "Driver Number not available", Toast.LENGTH_SHORT).show();
                                callemp.setClickable(true);
                                callemp.setEnabled(true);
                            } else if ("F".equalsIgnoreCase(ivrCall)) {
                                Toast.makeText(context, "Error in calling employee", Toast.LENGTH_SHORT).show();
                                callemp.setClickable(true);
                                callemp.setEnabled(true);

                            }

                        } catch (Exception e) {
                            Log.d(TAG, "Ivr Call Exception "+e.getMessage());
                            callemp.setClickable(true);
                            callemp.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The format call joins the tag and label with no space, producing
                        // "PlannedEmpAdapterIvr Call RESPONSE".
                        Log.d(String.format("%sIvr Call RESPONSE", TAG), volleyError.toString());
                        callemp.setClickable(true);
                        callemp.setEnabled(true);
                        // Only timeout and no-connection errors show a toast; every other error
                        // type is just logged above.
                        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                            Toast.makeText(context, OtherConstants.KEY_POOR_CONNECTIVITY, Toast.LENGTH_SHORT).show();
                        } else if (volleyError instanceof AuthFailureError) {
                        } else if (volleyError instanceof ServerError) {
                        } else if (volleyError instanceof NetworkError) {
                        } else if (volleyError instanceof ParseError) {
                        }
                    }
                }) {

                    // Sends the body as UTF-8 bytes. If encoding fails, the error is logged and
                    // null is returned, so no body is sent.
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            return requestBody != null ? requestBody.getBytes("utf-8") : null;
                        } catch (UnsupportedEncodingException uee) {
                            Log.d(TAG, "UnsupportedEncodingException :: " + uee.getMessage());
                            return null;
                        }
                    }

                    @Override
                    public String getBodyContentType() {
                        // Declares the body as JSON so the server parses it as such rather than as
                        // form data.
                        return "application/json; charset=utf-8";
                    }

                };
                // The reply is not cached. The retry policy allows a 60000 ms timeout with 0
                // retries, so a timeout is reported once, after about a minute.
                stringRequest.setShouldCache(false);
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                // Requests go through the shared queue from RequestQueueHandler rather than a
                // queue created per call.
                RequestQueueHandler.getInstance(context).addToRequestQueue(stringRequest);
            }
        });

        return planEmp;
    }

    /**
     * Sends the no-show notification and only logs the outcome. The reply is compared
     * case-sensitively with "SUCCESS" and "ERROR"; any other reply is just logged. The outcome
     * never reaches the UI or the listener.
     */
    private void SendNoshowNotif(JSONObject noshowNotif) {

        final String requestBody = noshowNotif.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_SEND_NOTIF, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE Noshow Notification" + response);
                try {

                    // A null response makes equals throw, which the catch turns into a log entry.
                    if (response.equals("SUCCESS")) {
                        Log.d("TAG", "Noshow Notification Successful");
                    } else if (response.equals("ERROR")) {
                        Log.d("TAG", "Noshow Notification ERROR");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Noshow Notification exception" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(String.format("%sNoshow Notification", TAG), volleyError.toString());
                // Every error branch is empty, so a failed notification leaves only the log line
                // above.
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
                    return requestBody != null ? requestBody.getBytes("utf-8") : null;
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
        // Same settings as the call request: no caching, a 60 s timeout and no retries.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHandler.getInstance(context).addToRequestQueue(stringRequest);

    }

    /**
     * Same request shape as SendNoshowNotif, posting an alight notification to the same endpoint
     * and only logging the reply.
     */
    private void SendAlightNotif(JSONObject alertNotif) {

        final String requestBody = alertNotif.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceUrl.KEY_SEND_NOTIF, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "RESPONSE Alight Notification" + response);
                try {

                    // The reply is compared case-sensitively; any value other than "SUCCESS" or
                    // "ERROR" leaves only the first log line.
                    if (response.equals("SUCCESS")) {
                        Log.d("TAG", "Alight Notification Successful");
                    } else if (response.equals("ERROR")) {
                        Log.d("TAG", "Alight Notification ERROR");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Alight Notification exception" + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d(String.format("%sAlight Notification", TAG), volleyError.toString());
                // As with the no-show notification, every error branch is empty and failures are
                // only logged.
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
                    return requestBody != null ? requestBody.getBytes("utf-8") : null;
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
        // A 60 s timeout with 0 retries means a slow server produces a single error after about a
        // minute.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueueHandler.getInstance(context).addToRequestQueue(stringRequest);
    }


}
