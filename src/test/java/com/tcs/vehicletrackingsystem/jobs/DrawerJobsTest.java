/*
 * Whole-app Robolectric tests drive the screens through the Phone stub against its test server.
 * They cover the drawer screens, logout on both sides, the SOS call and session expiry after six
 * hours and on boot. They also show that expiry waits during a trip until the next trip fetch, and
 * that a login from another device logs this one out.
 */
package com.tcs.vehicletrackingsystem.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.tcs.vehicletrackingsystem.activities.AlertDialogActivity;
import com.tcs.vehicletrackingsystem.activities.HomeTabs;
import com.tcs.vehicletrackingsystem.activities.MyProfile;
import com.tcs.vehicletrackingsystem.activities.RideDetails;
import com.tcs.vehicletrackingsystem.activities.RideHistory;
import com.tcs.vehicletrackingsystem.activities.SignUp;
import com.tcs.vehicletrackingsystem.activities.SplashActivity;
import com.tcs.vehicletrackingsystem.activities.UnplannedTrip;
import com.tcs.vehicletrackingsystem.activities.UpcomingTrips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.Phone;

/** The drawer screens, logout, SOS, session expiry and the one-login logout. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    /**
     * The driving licence shown on the profile; the server also records the logged-in device under
     * it.
     */
    private static final String LICENCE = "KA0120190001234";

    @Test
    public void upcomingTripsListTheDriversPlannedTripsWithTheirDetails() {
        Phone phone = Driver.loggedIn();
        phone.menu("Upcoming Trips");
        assertEquals(UpcomingTrips.class, phone.screen().getClass());
        String list = phone.shows();
        // (?s) lets .* cross line breaks, so the pattern checks only the order of the trip ids on
        // the screen.
        assertTrue(list, list.matches("(?s).*T1003.*T1001.*T1004.*T1002.*T1005.*"));
        phone.tap("u_cardview");
        // The text after the "---- Dialog:" marker is the open dialog; the tapped card is T1003,
        // the first in the order above.
        String details = phone.shows().split("---- Dialog:")[1];
        assertTrue(details, details.contains("T1003") && details.contains("DROP") && details.contains("KA03EF9012"));
    }

    @Test
    public void rideHistoryLabelsCompletedRejectedAndCancelledTrips() {
        Phone phone = Driver.loggedIn();
        phone.menu("History");
        assertEquals(RideHistory.class, phone.screen().getClass());
        String list = phone.shows();
        // Each trip shows its status before its id, and the completed trip also shows a distance
        // such as ":12.3KM".
        assertTrue(list, list.matches("(?s).*REJECTED.*T0902.*COMPLETED.*T0901.*:\\d+\\.\\dKM.*Cancelled.*T0903.*"));
        phone.tap("u_cardview");
        String details = phone.shows().split("---- Dialog:")[1];
        assertTrue(details, details.contains("T0902") && details.contains("REJECTED"));
    }

    @Test
    public void myProfileShowsTheStoredDriverAndTheDevice() {
        Phone phone = Driver.loggedIn();
        phone.menu("My Profile");
        assertEquals(MyProfile.class, phone.screen().getClass());
        String profile = phone.shows();
        assertTrue(profile, profile.contains("Ravi Kumar") && profile.contains(LICENCE) && profile.contains(Driver.MOBILE)
                && profile.contains(phone.deviceId));
    }

    @Test
    public void logoutEndsTheLoginOnTheServerAndOnTheDevice() throws Exception {
        Phone phone = Driver.loggedIn();
        assertEquals(phone.deviceId, phone.server.loginDevice(LICENCE));
        phone.menu("Logout");
        assertTrue(phone.shows().contains("Are you sure you want to logout?"));
        phone.tap("YES");
        assertEquals(SignUp.class, phone.screen().getClass());
        // The server no longer holds a login device for the licence.
        assertNull(phone.server.loginDevice(LICENCE));
        phone.launch(SplashActivity.class);
        // Launching again from the splash screen still lands on SignUp, so the login is gone on
        // the device too.
        assertEquals(SignUp.class, phone.screen().getClass());
    }

    @Test
    public void sosCallsTheHelplineFromTheDrawerAndTheTripScreens() {
        Phone phone = Driver.withVehicle("KA01AB1234");
        phone.tap("b_sos_1");
        phone.tap("btn_call_sos");
        // The most recent intent sent to another app is the call.
        Intent call = phone.otherApps.get(phone.otherApps.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1800-555-0100", call.getDataString());
        phone.tap("execute");
        assertEquals(RideDetails.class, phone.screen().getClass());
        phone.tap("b_sos_3");
        phone.tap("btn_call_sos");
        // Two call intents in total, one from the drawer and one from the trip screen.
        assertEquals(2, phone.otherApps.stream().filter(i -> Intent.ACTION_CALL.equals(i.getAction())).count());
    }

    @Test
    public void theSessionExpiresSixHoursAfterLoginAndOnReboot() {
        Phone phone = Driver.loggedIn();
        // Six hours after login the expiry alert takes over the screen.
        phone.pass(Duration.ofHours(6));
        Activity alert = phone.screen();
        assertEquals(AlertDialogActivity.class, alert.getClass());
        assertTrue(phone.shows().contains("Your session has expired.Please login again"));
        phone.tap("Ok");
        assertEquals(SignUp.class, phone.screen().getClass());
        assertTrue(alert.isFinishing());
        Driver.login(phone, Driver.MOBILE);
        // A fresh login is expired again by the boot broadcast.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.settle();
        assertEquals(AlertDialogActivity.class, phone.screen().getClass());
        phone.tap("Ok");
        assertEquals(SignUp.class, phone.screen().getClass());
    }

    @Test
    public void duringATripTheExpiredSessionWaitsForTheNextTripFetch() {
        Phone phone = Driver.withVehicle("KA02CD5678");
        // One minute before expiry the driver starts an unplanned pick trip, so the six hours run
        // out while the trip is open.
        phone.pass(Duration.ofHours(6).minusMinutes(1));
        phone.tap("select_facility");
        phone.tap("Whitefield Campus");
        phone.tap("u_pick");
        assertEquals(UnplannedTrip.class, phone.screen().getClass());
        phone.pass(Duration.ofMinutes(1));
        // The expiry shows neither during the trip nor when the trip is cancelled; it shows only
        // at the next vehicle submit.
        assertEquals(UnplannedTrip.class, phone.screen().getClass());
        phone.tap("cancelrelative");
        phone.tap("YES");
        assertEquals(HomeTabs.class, phone.screen().getClass());
        phone.type("enterVehicle", "KA02CD5678");
        phone.tap("enterVehicleSUBMIT");
        assertEquals(AlertDialogActivity.class, phone.screen().getClass());
        phone.tap("Ok");
        assertEquals(SignUp.class, phone.screen().getClass());
    }

    @Test
    public void anotherDeviceLoggingInLogsThisOneOff() throws Exception {
        Phone phone = Driver.loggedIn();
        // The driver logs in on the vehicle's other registered device, through the server's protocol.
        post(phone, "sendOTPOneLogin", "{\"driverMobNo\":\"" + Driver.MOBILE + "\",\"certificate\":\"CERT-SEED-KA01\",\"imeiNumber\":\"vmu-ka01\"}");
        post(phone, "verifyOTPOneLogin", "{\"driverMobNo\":\"" + Driver.MOBILE + "\",\"OTP\":\"" + phone.server.lastOtp(Driver.MOBILE)
                + "\",\"identifier\":\"login\",\"certificate\":\"CERT-SEED-KA01\",\"imeiNumber\":\"vmu-ka01\"}");
        assertEquals("vmu-ka01", phone.server.loginDevice(LICENCE));
        phone.type("enterVehicle", "KA01AB1234");
        phone.tap("enterVehicleSUBMIT");
        // The next request from this phone gets the one-login notice.
        assertTrue(phone.shows(), phone.shows().contains("logged in using same mobile no. in another VMU device"));
        phone.tap("OK");
        assertEquals(SignUp.class, phone.screen().getClass());
    }

    static void post(Phone phone, String operation, String body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(phone.server.baseUrl() + operation).openConnection();
        http.setDoOutput(true);
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reading the response makes HttpURLConnection actually send the request and wait for the
        // server to handle it before the test goes on.
        http.getInputStream().readAllBytes();
    }
}
