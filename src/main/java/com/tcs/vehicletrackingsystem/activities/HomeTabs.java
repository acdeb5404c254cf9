package com.tcs.vehicletrackingsystem.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.listeners.FragmentListener;
import com.tcs.vehicletrackingsystem.listeners.TabListener;
import com.tcs.vehicletrackingsystem.services.DeviceLocationService;

/**
 * Home screen with two tabs: vehicle verification (0) and the trip list (1). A verified vehicle
 * is handed to the trip list through the FragmentListener it registers, and a started trip starts
 * the location service.
 */
public class HomeTabs extends BaseActivity implements TabListener {

    private static final String TAG = "HomeTabs";
    private static final int TAB_TRIP = 1;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Pager adapter;
    private FragmentListener fragmentListener;
    /**
     * The last vehicle passed on to the trip list; null until one is verified.
     */
    private String vehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_tabs);
        Log.d(TAG, "onCreate");

        tabLayout = findViewById(R.id.homeTabLayout);
        tabLayout.addTab(tabLayout.newTab().setText("Vehicle Verification"));
        tabLayout.addTab(tabLayout.newTab().setText("Trip"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.pager);
        adapter = new Pager(getSupportFragmentManager(), 2);
        viewPager.setAdapter(adapter);
        // A swipe selects the tab, and a tab selection moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabSelected: " + tab.getPosition());
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == TAB_TRIP && vehicle == null && fragmentListener != null) {
                    fragmentListener.verification();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Called from every TripList.onCreate; the pager may rebuild the fragment, so the latest one
     * is kept.
     */
    public void setFragmentListner(FragmentListener listener) {
        Log.d(TAG, "setFragmentListner");
        fragmentListener = listener;
    }

    @Override
    public void scannedVehicle(String vehicle) {
        Log.d(TAG, "scannedVehicle: " + vehicle);
        this.vehicle = vehicle;
        viewPager.setCurrentItem(TAB_TRIP);
        if (fragmentListener != null) {
            fragmentListener.getVehicle(vehicle);
        } else {
            Log.d(TAG, "no trip list registered");
        }
    }

    /**
     * TripList calls this before it stores the trip as started. startService only queues the
     * start: the service's onStartCommand runs after TripList's reply handler has returned, and
     * it then finds the stored started trip.
     */
    @Override
    public void startDbSync(boolean start, String name) {
        Log.d(TAG, "startDbSync: " + start + " trip: " + name);
        if (start) {
            startService(new Intent(getApplicationContext(), DeviceLocationService.class));
        }
    }

    @Override
    public void isLocationEnable(boolean isLocationEnable) {
        // No caller in the app.
        Log.d(TAG, "isLocationEnable: " + isLocationEnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode);
        // super hands the scanner's result to VehicleVerification, which asked for it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Like the other entry screens, Back leaves the app.
        finishAffinity();
    }
}
