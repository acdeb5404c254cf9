/*
 * Shows the driver's saved profile, which is the name, license number and mobile number read from
 * sharedPreferences, along with the device ID. All values are read once in onCreate and put into
 * their text views, so later changes to the stored values show only when the activity is created
 * again. The toolbar and action bar are set up here with a "My Profile" title and a menu icon as
 * the home indicator.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

public class MyProfile extends BaseActivity {
    private ImageView d_icon;
    private TextView mLiscence;
    private TextView DriverName_Text ;
    private TextView liscence_text;
    private TextView Driver_mob;
    private TextView Driver_mob_text;
    private TextView Device_id;
    private TextView Device_id_text;
    sharedPreferences sp = new sharedPreferences();

    private DrawerLayout mDrawer;
    private ActionBar actionbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        d_icon = findViewById(R.id.imageView2);
        mLiscence = findViewById(R.id.D_liscence);

        DriverName_Text = findViewById(R.id.D_name_text);
        liscence_text = findViewById(R.id.D_liscence_text);

        Driver_mob = findViewById(R.id.D_mob_no);
        Driver_mob_text = findViewById(R.id.D_mob_text);

        Device_id = findViewById(R.id.Device_Id);
        Device_id_text = findViewById(R.id.Device_Id_text);

        mDrawer = findViewById(R.id.drawer_layout);

        Toolbar toolbar = findViewById(R.id.toolbar_profile_details);
        actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle("My Profile");
        actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_white);
        actionbar.setDisplayShowTitleEnabled(true);
        setSupportActionBar(toolbar);

        Log.d("MyProfile", " inside onCreate myprofile: ");
        // These values are read once here. Nothing in this class reloads them in onResume, so the
        // screen shows the stored values from when it was created.
        String mName = sp.getDrivername(MyProfile.this);
        String mLno = sp.getLicenseno(MyProfile.this);
        String mMobile = sp.getmobileno(MyProfile.this);
        DriverName_Text.setText(mName);
        liscence_text.setText(mLno);
        Driver_mob_text.setText(mMobile);
        // utilities is not declared in this class and comes from BaseActivity. It returns the same
        // device ID that LinkPhone sends as imeiNumber.
        Device_id_text.setText(utilities.getDeviceID(MyProfile.this));

    }
}
