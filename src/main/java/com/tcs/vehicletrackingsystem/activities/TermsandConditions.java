/*
 * Shows the terms screen on first launch and otherwise only routes to the next screen. Four flags
 * are read once from the "PREFERENCE" shared preferences in onCreate. When "isfirstrun1" is
 * missing or true, the checkbox, accept and decline controls are wired up, and accepting stores
 * "isfirstrun1" as false and opens TokenVerification. When it is false, the token, login and
 * session flags pick the next screen and this one finishes at once. Back and decline both close
 * every activity in the task.
 */
package com.tcs.vehicletrackingsystem.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.constants.OtherConstants;

public class TermsandConditions extends AppCompatActivity {

    String TAG = "TVTS_TermsConditionsActivity";
    OtherConstants mConstant= new OtherConstants();
    Toolbar mToolbar;
    TextView accept, decline;
    ImageView check;
    /**
     * True while the box is unticked. It starts true in onCreate, so accept is refused until the
     * box has been tapped an odd number of times.
     */
    boolean flag;
    View v1;
    LayoutInflater inflator;
    Boolean isFirstRun, isTokenVerified,isLoginDone,isSessionexpire;


    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_terms_conditions);
        // A missing key reads as true, so a fresh install or cleared data always shows the terms.
        // The other three keys default to false, which routes to TokenVerification.
        isFirstRun = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isfirstrun1", true);
        isTokenVerified = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isTokenVerified", false);
        isLoginDone = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isLoginDone", false);
        isSessionexpire = getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).getBoolean("isSessionexpire", false);
        if (isFirstRun) {

            mToolbar = findViewById(R.id.toolbar);

            //for checkbox
            flag = true;
            check = findViewById(R.id.checkBox);
            accept = findViewById(R.id.accept);
            decline = findViewById(R.id.decline);
            // Each tap flips flag and swaps the drawable; for example, a first tap shows the
            // checked image and sets flag to false.
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (flag) {
                        check.setBackgroundResource(R.drawable.checked);
                        flag = false;
                    } else {
                        flag = true;
                        check.setBackgroundResource(R.drawable.unchecked);
                    }
                }
            });

            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!flag) {
                        // commit() writes synchronously, so the flag is stored before
                        // TokenVerification starts and the next launch takes the routing branch
                        // instead.
                        getApplicationContext().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putBoolean("isfirstrun1", false).commit();
                        Intent si = new Intent(TermsandConditions.this, TokenVerification.class);
                        startActivity(si);
                    } else
                        Toast.makeText(getApplicationContext(), "Terms & Conditions must be agreed upon to use the application.", Toast.LENGTH_LONG).show();
                }
            });
            decline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finishAffinity closes this activity and every activity below it in the task,
                    // which leaves the app.
                    finishAffinity();
                }
            });
        }

        else {

            // Routing: with no verified token, go to TokenVerification; with a verified token, a
            // finished login and no expired session, go to HomeTabs; every other case goes to
            // SignUp. This screen then closes, so it never shows under the next one.
            if(!isTokenVerified)
            {
                startActivity(new Intent(this, TokenVerification.class));
            }
            else if(isTokenVerified) {
            if(isLoginDone)
            {
                if(isSessionexpire)
                    startActivity(new Intent(this,SignUp.class));
                else
                    startActivity(new Intent(this, HomeTabs.class));
            }else{
                startActivity(new Intent(this,SignUp.class));
            }
        }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        finishAffinity();
    }

}
