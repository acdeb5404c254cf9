/*
 * Checks where a launch of SplashActivity routes the app (the terms on first run, the running
 * trip's screen, or the update screen for an inactive device) and that an OTP login greets the
 * driver by name. Each test builds Phone state through Driver, then launches again or reads the
 * resulting screen.
 */
package com.tcs.vehicletrackingsystem.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.activities.RideDetails;
import com.tcs.vehicletrackingsystem.activities.SignUp;
import com.tcs.vehicletrackingsystem.activities.SplashActivity;
import com.tcs.vehicletrackingsystem.activities.TermsandConditions;
import com.tcs.vehicletrackingsystem.activities.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

/** Launch and routing, and login with the mobile number and an OTP. */
@RunWith(RobolectricTestRunner.class)
public class LaunchAndLoginTest {

    @Test
    public void firstRunReachesTheTerms() {
        Phone phone = new Phone();
        phone.launch(SplashActivity.class);
        // A fresh install lands on the terms, showing its Accept button.
        assertEquals(TermsandConditions.class, phone.screen().getClass());
        assertTrue(phone.shows().contains("Accept"));
    }

    @Test
    public void aStoredStartedTripReopensItsScreen() {
        Phone phone = Driver.withVehicle("KA01AB1234");
        phone.tap("execute");
        assertEquals(RideDetails.class, phone.screen().getClass());
        // The splash goes straight back to RideDetails because a started trip is stored, and the
        // trip's rider is listed.
        phone.launch(SplashActivity.class);
        assertEquals(RideDetails.class, phone.screen().getClass());
        assertTrue(phone.shows().contains("Asha Nair"));
    }

    @Test
    public void aDeviceTheServerMarksInactiveReachesTheUpdateScreen() {
        Phone phone = new Phone();
        // A token the server marks inactive; the next launch stops at the update screen with that
        // message.
        Driver.register(phone, "TVTS-KA06-4X8P");
        phone.launch(SplashActivity.class);
        assertEquals(UpdateActivity.class, phone.screen().getClass());
        assertTrue(phone.shows().contains("Your device is Inactive."));
    }

    @Test
    public void theDriverLogsInWithTheOtpAndIsGreetedByName() {
        Phone phone = Driver.loggedIn();
        // The greeting is read from the navigation drawer's header view.
        NavigationView nav = phone.screen().findViewById(R.id.nav_view);
        TextView header = nav.getHeaderView(0).findViewById(R.id.header_title);
        assertEquals("Hi, RAVI KUMAR", header.getText().toString());
    }

    @Test
    public void onLaterRunsTheTermsScreenRoutesAndCloses() {
        Driver.loggedIn();
        // Once logged in, a terms screen built directly routes on and is already finishing after
        // setup.
        assertTrue(Robolectric.buildActivity(TermsandConditions.class).setup().get().isFinishing());
    }

    @Test
    public void anEmptyNumberIsRefused() {
        Phone phone = new Phone();
        Driver.register(phone, Driver.TOKEN);
        // With no number typed, SignUp stays, a toast is shown, and no OTP is issued.
        phone.tap("submit_login");
        assertEquals(SignUp.class, phone.screen().getClass());
        assertEquals("Kindly check mobileNo", phone.toast());
        assertEquals(null, phone.server.lastOtp(Driver.MOBILE));
    }
}
