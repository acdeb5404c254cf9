/*
 * Drives the app through Phone as a driver would, starting from the logged-in or vehicle-verified
 * states that Driver hands back, and checks what the screen, toasts, the server's trip records and
 * the stored trip list hold afterwards. Every tap, scan and typed entry settles the main looper
 * until no request is out, so the assertions right after them already see the server's replies and
 * any screen those replies opened.
 */
package com.tcs.vehicletrackingsystem.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.tcs.vehicletrackingsystem.activities.HomeTabs;
import com.tcs.vehicletrackingsystem.activities.RideDetails;
import com.tcs.vehicletrackingsystem.activities.UnplannedTrip;
import com.tcs.vehicletrackingsystem.constants.OtherConstants;
import com.tcs.vehicletrackingsystem.services.DeviceLocationService;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.Phone;

/** Verify the vehicle and fetch its trip, start a planned trip, reject one, start an unplanned one. */
@RunWith(RobolectricTestRunner.class)
public class TripStartJobsTest {

    @Test
    public void theTripTabAsksForAVehicleAndATypedOneFetchesItsPlannedTrip() {
        Phone phone = Driver.loggedIn();
        // The driver taps the trip tab before verifying a vehicle.
        phone.tap("Trip");
        phone.settle();
        assertTrue(phone.shows().contains("Please complete vehicle verification"));
        // The plate is typed in lower case with spaces around it, so passing shows the entry is
        // accepted regardless of case and surrounding spaces.
        phone.type("enterVehicle", " ka01ab1234 ");
        phone.tap("enterVehicleSUBMIT");
        String shows = phone.shows();
        assertFalse(shows.contains("Please complete vehicle verification"));
        assertTrue(shows.contains("PICK"));
        // shows() walks list adapters row by row, so the names of the planned trip's three riders
        // appear in the text alongside the trip type.
        assertTrue(shows.contains("Asha Nair") && shows.contains("Vikram Shah") && shows.contains("Meena Iyer"));
    }

    @Test
    public void aScannedVehicleShowsTheUnplannedCardAndAnUnregisteredOneIsRefused() {
        Phone phone = Driver.loggedIn();
        phone.tap("vehicleScanButton");
        // Phone keeps intents meant for other apps in otherApps, oldest first, so the last one is
        // the scanner request.
        assertEquals("com.google.zxing.client.android.SCAN", phone.otherApps.get(phone.otherApps.size() - 1).getAction());
        // scan() answers the pending startActivityForResult with a SCAN_RESULT extra; this
        // malformed plate is refused and no card appears.
        phone.scan("KA-02");
        assertEquals("Please scan Valid QR only", phone.toast());
        assertFalse(phone.shows().contains("Unplanned trip"));
        phone.tap("vehicleScanButton");
        phone.scan("KA02CD5678");
        assertTrue(phone.shows().contains("Unplanned trip"));
        assertFalse(phone.shows().contains("Start Trip"));
        // Typing an unregistered plate after a successful scan takes the unplanned card away
        // again.
        phone.type("enterVehicle", "KA09ZZ9999");
        phone.tap("enterVehicleSUBMIT");
        assertTrue(phone.shows().contains("Vehicle not Registered. Please contact Transport Admin for registration."));
        assertFalse(phone.shows().contains("Unplanned trip"));
    }

    @Test
    public void startingThePlannedTripSendsThePhotoAndStartsTracking() {
        Phone phone = Driver.withVehicle("KA01AB1234");
        phone.tap("execute");
        assertEquals(RideDetails.class, phone.screen().getClass());
        assertEquals("STARTED", phone.server.trip("T1001").get("state").getAsString());
        // Four is the length of the driver photo that Phone writes at TVTS/DriverIdentifier.jpg,
        // so the whole file reached the server.
        assertEquals(4, phone.server.trip("T1001").get("photoBytes").getAsInt());
        assertTrue(phone.service(DeviceLocationService.class).isServiceRunning());
    }

    @Test
    public void aRejectedTripGivesWayToTheNextOne() throws Exception {
        Phone phone = Driver.withVehicle("KA01AB1234");
        phone.tap("reject");
        assertEquals(HomeTabs.class, phone.screen().getClass());
        String shows = phone.shows();
        assertTrue(shows.contains("DROP"));
        assertFalse(shows.contains("Vikram Shah"));
        assertEquals("REJECTED", phone.server.trip("T1001").get("state").getAsString());
        // After the reject, the stored trip list already holds the next trip.
        assertEquals("T1002", new sharedPreferences().getTripList(phone.app).getTripId());
        // The drop trip is eight hours off: the server refuses to start it yet.
        phone.tap("execute");
        assertEquals("Trip can be executed only 15 minutes prior to shift time.", phone.toast());
        assertEquals(HomeTabs.class, phone.screen().getClass());
        // The refused start leaves execute enabled, so the driver can try again closer to the
        // shift.
        assertTrue(phone.find("execute").isEnabled());

        // The driver logs in on the vehicle's other device: the next reject logs this one off.
        DrawerJobsTest.post(phone, "sendOTPOneLogin", "{\"driverMobNo\":\"" + Driver.MOBILE + "\",\"certificate\":\"CERT-SEED-KA01\",\"imeiNumber\":\"vmu-ka01\"}");
        DrawerJobsTest.post(phone, "verifyOTPOneLogin", "{\"driverMobNo\":\"" + Driver.MOBILE + "\",\"OTP\":\"" + phone.server.lastOtp(Driver.MOBILE)
                + "\",\"identifier\":\"login\",\"certificate\":\"CERT-SEED-KA01\",\"imeiNumber\":\"vmu-ka01\"}");
        phone.tap("reject");
        // Passing shows() as the failure message prints the whole screen if the logout text is
        // absent.
        assertTrue(phone.shows(), phone.shows().contains("logged in using same mobile no. in another VMU device"));
    }

    @Test
    public void anUnplannedTripFromAFacilityRunsUnderTheServersId() {
        Phone phone = Driver.withVehicle("KA02CD5678");
        phone.tap("u_pick");
        // Tapping pick before a facility is chosen only raises a toast and opens nothing.
        assertEquals("kindly select facility", phone.toast());
        phone.tap("select_facility");
        phone.tap("Electronic City Campus");
        // shows() renders an EditText as [id] field: "text", so this checks that the chosen
        // facility reached the field.
        assertTrue(phone.shows().contains("[select_facility] field: \"Electronic City Campus\""));
        phone.tap("u_drop");
        assertEquals(UnplannedTrip.class, phone.screen().getClass());
        // The stored trip id is the one the server assigned when the unplanned trip started.
        assertEquals("T2001", new sharedPreferences().getTripList(phone.app).getTripId());
        assertEquals("STARTED", phone.server.trip("T2001").get("state").getAsString());
        assertEquals("Electronic City Campus", phone.server.trip("T2001").get("facility").getAsString());
        assertTrue(phone.service(DeviceLocationService.class).isServiceRunning());
    }

    @Test
    public void anUnplannedStartThatCannotGoOutSaysWhyAndGivesPickBack() {
        Phone phone = Driver.withVehicle("KA02CD5678");
        // The facility is typed straight into the field, so the start gets past the facility check
        // and fails at a later step.
        phone.type("select_facility", "Whitefield Campus");
        File photo = new File(Environment.getExternalStorageDirectory(), "TVTS/DriverIdentifier.jpg");
        File away = new File(photo.getParentFile(), "away.jpg");
        // renameTo returns false when the move fails, so this assertion guarantees the photo is
        // really gone before the start is tried.
        assertTrue(photo.renameTo(away));
        phone.tap("u_pick");
        assertTrue(phone.shows().contains(OtherConstants.KEY_ERROR));
        phone.tap("OK");
        assertTrue(phone.find("u_pick").isEnabled());

        assertTrue(away.renameTo(photo));
        // With the photo back but the certificate cleared, the start fails with the
        // re-installation message instead.
        new sharedPreferences().saveCertificate(phone.app, null);
        phone.tap("u_pick");
        assertTrue(phone.shows().contains("Please contact your site transport admin for re-installation"));
        phone.tap("OK");
        assertTrue(phone.find("u_pick").isEnabled());
        // Neither failed start leaves HomeTabs, and each restores the pick button.
        assertEquals(HomeTabs.class, phone.screen().getClass());
    }
}
