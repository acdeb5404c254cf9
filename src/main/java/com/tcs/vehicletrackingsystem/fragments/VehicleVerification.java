/*
 * Collects a vehicle number either typed into a text field or read from a QR code by an external
 * scanner activity, and passes it to the host activity through TabListener.scannedVehicle. The
 * host is taken as the listener in onAttach and released in onDetach, so both click handlers and
 * the scan result depend on the fragment being attached. Typed input is trimmed and upper-cased
 * and only has to be non-empty. Scanned text is forwarded as returned, once validateQR has
 * rejected special characters and driver codes.
 */
package com.tcs.vehicletrackingsystem.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.listeners.TabListener;
import com.tcs.vehicletrackingsystem.utils.Utilities;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VehicleVerification extends Fragment {
    private String TAG = "vehicleVerification";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Holds the last vehicle value seen and is overwritten by each submit click and each scan
     * result; the scan path stores it without trimming or upper-casing.
     */
    private String vehicleScanned;
    Button submitVehicle, vehicleScan;
    private EditText vehicleEntered;
    private TabListener tabListener;
    private String mParam1, mParam2;
    sharedPreferences sp = new sharedPreferences();
    private ProgressDialog dialog;

    public VehicleVerification() {
        // Required empty public constructor
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // mParam1 and mParam2 stay null when the fragment was created without an arguments bundle.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehicle_verification, container, false);
        Log.d(TAG, "onCreate VehicleVerification");
        submitVehicle = view.findViewById(R.id.enterVehicleSUBMIT);
        vehicleScan = view.findViewById(R.id.vehicleScanButton);
        vehicleEntered = view.findViewById(R.id.enterVehicle);
        // Normalizes whatever text the freshly inflated field holds and writes it back only when
        // something remains, so a blank field is left as it is.
        vehicleScanned = vehicleEntered.getText().toString().trim().toUpperCase();
        if (!vehicleScanned.isEmpty()) {
            vehicleEntered.setText(vehicleScanned);
        }
        submitVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, so edits made after view creation are picked up;
                // for example " ka01ab1234 " becomes "KA01AB1234" and the log shows length 10.
                vehicleScanned = vehicleEntered.getText().toString().trim().toUpperCase();
                Log.d(TAG, "vehicle submitted: " + vehicleScanned + " " + vehicleScanned.length());
                // Blank or whitespace-only input only shows a toast; typed values are handed on
                // without going through validateQR.
                if (vehicleScanned == null || vehicleScanned.length() == 0) {
                    Toast.makeText(getActivity(), "Please enter Vehicle", Toast.LENGTH_LONG).show();
                } else
                    tabListener.scannedVehicle(vehicleScanned);
            }
        });
        vehicleScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Action string of the ZXing barcode scanner app; request code 0 is the value
                    // onActivityResult matches on.
                    Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    startActivityForResult(intent, 0);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
        return view;
    }

    /**
     * Builds a Utilities on the current context and returns its device ID; getContext is null
     * while the fragment is detached, so call this only while attached.
     */
    public String getIMEIDetails() {
        Context mContext = getContext();
        Utilities utilities = new Utilities(mContext);
        return utilities.getDeviceID(mContext);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");
        // The host activity must implement TabListener; any other host fails at attach time with a
        // RuntimeException.
        if (context instanceof TabListener) {
            tabListener = (TabListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, the one used for the scan intent, is handled; a scan that does not
        // return RESULT_OK is ignored without a message.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // Handle successful scan
                String contents = data.getStringExtra("SCAN_RESULT");
                vehicleScanned = contents;
                Log.i(TAG, "vehicle number" + contents);
                if (contents == null || contents.length() == 0) {
                    Toast.makeText(getActivity(), "Please enter Vehicle", Toast.LENGTH_LONG).show();
                } else {
                    // Scanned text reaches the listener only when validateQR accepts it, and
                    // validateQR shows its own toast when it rejects.
                    if (validateQR(contents)) {
                        tabListener.scannedVehicle(contents);
                    }
                }
            }
        } else {
            Log.d(TAG, "no vehicle number found");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        // Clears the host reference taken in onAttach, so the listener is set only between attach
        // and detach.
        tabListener = null;
    }

    /**
     * Returns true only for non-null text that contains none of the listed special characters and
     * not the substring DRIVER; null returns false with no toast. For example "KA01AB1234" passes,
     * "KA-01" fails on the hyphen, and "DRIVER123" fails with the vehicle-QR toast. Spaces, dots
     * and lower-case letters are not in the character class, so "ka 01.x" passes.
     */
    public boolean validateQR(String loggedVehicle) {
        String regexStr = "[!://@#$%&*()_+=|<>?{}\\[\\]~-]";
        Pattern sPattern;
        Matcher matcher;
        boolean flag = false;
        if (loggedVehicle != null) {
            sPattern = Pattern.compile(regexStr);
            matcher = sPattern.matcher(loggedVehicle);
            // find succeeds on a match anywhere in the string, so a single forbidden character in
            // any position is enough to reject.
            flag = matcher.find();
            if (flag) {
                Toast toast = Toast.makeText(getActivity(), "Please scan Valid QR only", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                Log.i(TAG, "inside special character");
                return false;
            } else if (loggedVehicle.contains("DRIVER")) {
                Toast toast = Toast.makeText(getActivity(), "Please scan vehicle QR only", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            } else
                return true;
        }
        return false;
    }
}
