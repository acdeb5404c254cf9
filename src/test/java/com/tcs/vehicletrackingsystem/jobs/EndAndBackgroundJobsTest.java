/*
 * Drives whole trips through the Phone stub and its fake server, always starting from a driver who
 * is logged in and has a verified vehicle. Each test acts by view id or label through tap, type
 * and fix, and lets simulated time pass so timers, uploads and back-office polling can run. It
 * then reads state from three places that must agree: the current screen, the server's JSON view
 * of the trip, and the app's own stores (the sharedPreferences trip list and the DBHelper row
 * table). The private helpers read the local row table, find a rider in the stored trip list, and
 * read a TextView's text by id.
 */
package com.tcs.vehicletrackingsystem.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonObject;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.activities.HomeTabs;
import com.tcs.vehicletrackingsystem.activities.RideDetails;
import com.tcs.vehicletrackingsystem.activities.SplashActivity;
import com.tcs.vehicletrackingsystem.activities.TripKm;
import com.tcs.vehicletrackingsystem.activities.UnplannedTrip;
import com.tcs.vehicletrackingsystem.database.DBHelper;
import com.tcs.vehicletrackingsystem.models.EmployeeDetails;
import com.tcs.vehicletrackingsystem.models.InfoDto;
import com.tcs.vehicletrackingsystem.services.AppKillTriggerService;
import com.tcs.vehicletrackingsystem.services.DeviceLocationService;
import com.tcs.vehicletrackingsystem.services.FloatingViewService;
import com.tcs.vehicletrackingsystem.receiver.CheckLSReceiver;
import com.tcs.vehicletrackingsystem.utils.Utils;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.Phone;

/**
 * Ending a planned trip and running an unplanned one, and what runs around a trip: tracking and
 * its upload, geofence, back-office changes, location switched off, and the ways back into a
 * running trip.
 */
@RunWith(RobolectricTestRunner.class)
public class EndAndBackgroundJobsTest {

    @Test
    public void aPlannedTripEndsWithTheKmTheServerReckonsFromTheUploadedFixes() {
        // With this vehicle, tapping execute starts the planned trip the server holds as T1001,
        // the trip whose rows, state and km are read below.
        Phone phone = Driver.withVehicle("KA01AB1234");
        phone.tap("execute");
        // Two fixes 15 s apart and 0.01 degrees of latitude apart, about 1.1 km, which is why the
        // km check below can expect more than 1.0.
        phone.fix(12.9500, 77.7000);
        phone.pass(Duration.ofSeconds(15));
        phone.fix(12.9600, 77.7000);
        // The no-show button is tapped three times before the End Trip check; each tap is one more
        // action on the trip's riders.
        for (int i = 0; i < 3; i++) {
            phone.tap("pb_noshow");
        }
        // The last action went up with the fixes; its confirmation turns Navigate into End Trip.
        assertEquals("End Trip", text(phone, "nav_btn"));
        // At least 5 rows on the server: the 2 fix rows plus the rows the 3 no-show actions added.
        assertTrue(phone.server.trip("T1001").get("rows").getAsInt() >= 5);
        // The button is tapped by the label it now shows, End Trip, not by an id.
        phone.tap("End Trip");
        assertEquals(TripKm.class, phone.screen().getClass());
        JsonObject trip = phone.server.trip("T1001");
        assertEquals("ENDED", trip.get("state").getAsString());
        assertTrue(trip.get("km").getAsDouble() > 1.0);
        // The km shown is the server's value formatted to one decimal with a US locale, so 1.14
        // shows as 1.1 and the decimal mark is always a dot.
        assertEquals(String.format(Locale.US, "%.1f", trip.get("km").getAsDouble()), text(phone, "tripKm_value"));
        // Ending the trip clears the stored trip list, the store a later launch reads to reopen a
        // running trip.
        assertNull(new sharedPreferences().getTripList(phone.app));
        phone.tap("tripkm_ok");
        assertEquals(HomeTabs.class, phone.screen().getClass());
    }

    @Test
    public void anUnplannedTripIsRunAddAlightNavigateEndAndAnEmptyOneCancelled() {
        // This vehicle has no planned trip; typing a facility and tapping u_drop opens
        // UnplannedTrip, held by the server as T2001.
        Phone phone = Driver.withVehicle("KA02CD5678");
        phone.type("select_facility", "Whitefield Campus");
        phone.tap("u_drop");
        assertEquals(UnplannedTrip.class, phone.screen().getClass());
        phone.fix(12.9698, 77.7500);
        // A rider is added by associate id and PIN, and the server's details for that id then
        // appear in the list.
        phone.tap("addrelative");
        phone.type("u_associate_id", "E112");
        phone.type("u_pin", "7142");
        phone.tap("u_submit");
        // The message argument prints the whole screen text, so a missing name shows what was on
        // screen instead.
        assertTrue(phone.shows(), phone.shows().contains("Lakshmi Pillai"));
        // With a rider on board the cancel button is gone; only the empty trip further down can be
        // cancelled.
        assertNull(phone.find("cancelrelative"));
        phone.tap("u_nav");
        phone.tap("YES");
        // Confirming navigation sends the rider order to the server as a JSON array of associate
        // ids, here the single rider added.
        assertEquals("[\"E112\"]", phone.server.trip("T2001").get("order").toString());
        phone.pass(Duration.ofSeconds(15));
        // About 0.0042 degrees north and 0.006 degrees west of the first fix: roughly 0.47 km and
        // 0.65 km, about 0.8 km in all, enough for the km above 0.5 checked below.
        phone.fix(12.9740, 77.7440);
        // Alighting, confirmed with YES, is what makes the server mark the first rider ALIGHTED.
        phone.tap("b_alight");
        phone.tap("YES");
        phone.tap("u_endTrip");
        assertEquals(TripKm.class, phone.screen().getClass());
        JsonObject trip = phone.server.trip("T2001");
        assertEquals("ENDED", trip.get("state").getAsString());
        assertEquals("ALIGHTED", trip.getAsJsonArray("riders").get(0).getAsJsonObject().get("state").getAsString());
        assertTrue(trip.get("km").getAsDouble() > 0.5);
        assertEquals(String.format(Locale.US, "%.1f", trip.get("km").getAsDouble()), text(phone, "tripKm_value"));
        phone.tap("tripkm_ok");
        assertEquals(HomeTabs.class, phone.screen().getClass());

        // Back on HomeTabs, the same vehicle is entered again to open a second unplanned trip,
        // T2002, this time with u_pick and no rider added.
        phone.type("enterVehicle", "KA02CD5678");
        phone.tap("enterVehicleSUBMIT");
        phone.type("select_facility", "Whitefield Campus");
        phone.tap("u_pick");
        assertEquals(UnplannedTrip.class, phone.screen().getClass());
        // A cancel the server refuses (a certificate it no longer knows) leaves the screen usable.
        String certificate = new sharedPreferences().getCertificate(phone.app);
        new sharedPreferences().saveCertificate(phone.app, "CERT-EXPIRED");
        phone.tap("cancelrelative");
        phone.tap("YES");
        // No dialog is left open after the refusal, so the same cancel button can be tapped again.
        assertNull(phone.dialog());
        // Restoring the certificate before retrying; the second cancel depends on it to be
        // accepted.
        new sharedPreferences().saveCertificate(phone.app, certificate);
        phone.tap("cancelrelative");
        phone.tap("YES");
        assertEquals(HomeTabs.class, phone.screen().getClass());
        // The server marks the empty trip CANCELLED, and the local trip list is cleared as it is
        // for an ended trip.
        assertEquals("CANCELLED", phone.server.trip("T2002").get("state").getAsString());
        assertNull(new sharedPreferences().getTripList(phone.app));
    }

    @Test
    public void twoAssociatesMovedAtOnceAreBothReportedAndEndTheTripBeforeTheServiceConnects() {
        Phone phone = Driver.withVehicle("KA02CD5678");
        phone.type("select_facility", "Whitefield Campus");
        phone.tap("u_drop");
        // Two riders, each with its own id and PIN, are added to the same unplanned trip.
        for (String[] associate : new String[][]{{"E112", "7142"}, {"E113", "3861"}}) {
            phone.tap("addrelative");
            phone.type("u_associate_id", associate[0]);
            phone.type("u_pin", associate[1]);
            phone.tap("u_submit");
        }
        // The screen opens again from the launcher, and the location service does not connect to it.
        shadowOf(phone.app).declareComponentUnbindable(new ComponentName(phone.app, DeviceLocationService.class));
        phone.launch(SplashActivity.class);
        assertEquals(UnplannedTrip.class, phone.screen().getClass());
        // One server change moves both riders to another vehicle.
        phone.server.move("T2001", "E112", "E113");
        // 60 s pass, enough for the app to pick the change up without the service.
        phone.pass(Duration.ofSeconds(60));
        // Both codes are kept, in the order the server named them, in the trip list's removed
        // list.
        assertEquals("[E112, E113]", new sharedPreferences().getTripList(phone.app).getRemovedEmp().toString());
        // The last action goes up with the next upload; its confirmation shows End Trip.
        phone.pass(Duration.ofSeconds(60));
        // With both riders moved away, End Trip still ends the trip on the server.
        phone.tap("u_endTrip");
        assertEquals(TripKm.class, phone.screen().getClass());
        assertEquals("ENDED", phone.server.trip("T2001").get("state").getAsString());
    }

    @Test
    public void fixesBecomeRowsThatAreUploadedEachPushPeriodWhileTheServiceNotificationShows() {
        Phone phone = Driver.withVehicle("KA01AB1234");
        phone.tap("execute");
        phone.fix(12.9500, 77.7000);
        phone.pass(Duration.ofSeconds(15));
        phone.fix(12.9550, 77.7000);
        // Each fix became a row flagged NA with no rider; rows() writes flag then latitude, each
        // followed by a space, so the two rows give exactly this string.
        assertEquals("NA 12.95 NA 12.955 ", rows(phone));
        // After one 60 s push period the local table is empty and the server holds exactly the 2
        // uploaded rows.
        phone.pass(Duration.ofSeconds(60));
        assertEquals("", rows(phone));
        assertEquals(2, phone.server.trip("T1001").get("rows").getAsInt());
        // A third fix goes up in the next period, bringing the server to 3, so rows already
        // uploaded are not sent a second time.
        phone.fix(12.9600, 77.7000);
        phone.pass(Duration.ofSeconds(60));
        assertEquals("", rows(phone));
        assertEquals(3, phone.server.trip("T1001").get("rows").getAsInt());
        // The repeating alarm reached CheckLSReceiver, which posted the ongoing notification.
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, on the receiver's channel, with FLAG_ONGOING_EVENT set so it
        // cannot be swiped away.
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(CheckLSReceiver.CHANNEL_ID, shown.get(0).getChannelId());
        assertTrue((shown.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The first run recorded the start time; a later one keeps it and records the end time.
        String start = Utils.getSharedData("start_time", phone.app);
        assertFalse(start.isEmpty());
        // Sending the broadcast by hand runs the receiver once more; settle is called so its work
        // has run before the times are read.
        phone.app.sendBroadcast(new Intent(phone.app, CheckLSReceiver.class));
        phone.settle();
        assertEquals(start, Utils.getSharedData("start_time", phone.app));
        assertFalse(Utils.getSharedData("end_time", phone.app).isEmpty());
    }

    @Test
    public void aFixNearARiderOpensTheTripScreenWithGeofenceReachedAndRecordsIt() {
        Phone phone = Driver.withVehicle("KA01AB1234");
        phone.tap("execute");
        // The screen before the fix is kept to show the fix opens a new RideDetails instance
        // rather than reusing it.
        Activity before = phone.screen();
        // A fix near rider E101, inside that rider's geofence.
        phone.fix(12.9600, 77.7120);
        assertEquals(RideDetails.class, phone.screen().getClass());
        assertNotSame(before, phone.screen());
        assertTrue(phone.shows().contains("Geofence reached"));
        // The geofence event is stored locally as a GF row naming the rider, waiting for upload.
        assertTrue(rows(phone), rows(phone).contains("GF E101 "));
        // The rider in the stored trip list is also marked as having crossed the geofence.
        assertTrue(employee(phone, "E101").isGeoCrossed());
    }

    @Test
    public void theBackOfficeChangesReachTheRunningTrip() {
        // This vehicle's trip comes with back-office changes already made: rider E108 moved to
        // another vehicle and rider E109 marked no-show.
        Phone phone = Driver.withVehicle("KA04GH3456");
        phone.tap("execute");
        String shows = phone.shows();
        assertTrue(shows, shows.contains("Rahul Verma") && shows.contains("Neha Joshi") && shows.contains("Sanjay Gupta"));
        // The rider moved to another vehicle is not listed.
        assertFalse(shows.contains("Priya Das"));
        EmployeeDetails noShow = employee(phone, "E109");
        // The no-show rider stays in the list, flagged, with 3 as its backup sequence number.
        assertTrue(noShow.getNo_show());
        assertEquals(3, noShow.getSeqNoBckUp());
        assertEquals("[E108]", new sharedPreferences().getTripList(phone.app).getRemovedEmp().toString());
        String rows = rows(phone);
        // A VC row records E108's vehicle change; indexOf equal to lastIndexOf means the N row for
        // E109 appears at most once (both are -1 if it is absent).
        assertTrue(rows, rows.contains("VC E108 ") && rows.indexOf("N E109 ") == rows.lastIndexOf("N E109 "));
    }

    /** One back-office change that moves two riders to another vehicle removes both and keeps both codes. */
    @Test
    public void oneVehicleChangeNamingTwoRidersKeepsBothRemovedCodes() {
        Phone phone = Driver.withVehicle("KA01AB1234");
        phone.tap("execute");
        // One server change names both riders.
        phone.server.move("T1001", "E101", "E102");
        phone.pass(Duration.ofSeconds(60));
        // Both codes are kept, and exactly one rider of this trip remains in the stored list.
        assertEquals("[E101, E102]", new sharedPreferences().getTripList(phone.app).getRemovedEmp().toString());
        assertEquals(1, new sharedPreferences().getTripList(phone.app).getTripEmployeeList().size());
    }

    @Test
    public void switchingLocationOffMakesThePlannedTripScreenAskForTheLocationSettings() {
        Phone phone = Driver.withVehicle("KA01AB1234");
        phone.tap("execute");
        // The planned trip's screen is RideDetails; the shared helper checks how it reacts.
        assertEquals(RideDetails.class, phone.screen().getClass());
        assertSettingsCheckedOnProvidersChanged(phone);
    }

    @Test
    public void switchingLocationOffMakesTheUnplannedTripScreenAskForTheLocationSettings() {
        Phone phone = Driver.withVehicle("KA02CD5678");
        phone.type("select_facility", "Whitefield Campus");
        phone.tap("u_pick");
        // The unplanned trip's screen is checked by the same helper as the planned one.
        assertEquals(UnplannedTrip.class, phone.screen().getClass());
        assertSettingsCheckedOnProvidersChanged(phone);
    }

    @Test
    public void theFloatingIconAndAShutdownLeadBackToTheTripAndTheAppKillTimeIsSentAtTheEnd() {
        Phone phone = Driver.withVehicle("KA01AB1234");
        // The planned trip is started, which leads to the first navigation.
        phone.tap("execute");
        // The first navigation brings the floating icon up 5 s later.
        phone.pass(Duration.ofSeconds(6));
        // Started again while it shows, the service keeps a single icon over the screen.
        phone.app.startService(new Intent(phone.app, FloatingViewService.class));
        // settle lets the second start finish before the windows are counted.
        phone.settle();
        ShadowWindowManagerImpl windows = Shadow.extract(phone.app.getSystemService(Context.WINDOW_SERVICE));
        // Of all views added through the window manager, exactly one holds floating_icon.
        assertEquals(1, windows.getViews().stream().filter(v -> v.findViewById(R.id.floating_icon) != null).count());
        Activity trip = phone.screen();
        // Tapping the icon opens a fresh RideDetails instance, not the one already shown.
        phone.tap("floating_icon");
        assertEquals(RideDetails.class, phone.screen().getClass());
        assertNotSame(trip, phone.screen());
        trip = phone.screen();
        // The shutdown broadcast is answered by opening the trip screen again, as a new instance.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        phone.settle();
        assertEquals(RideDetails.class, phone.screen().getClass());
        assertNotSame(trip, phone.screen());

        // onTaskRemoved is called directly, as when the app is swiped away from recents; it stores
        // the kill time read next.
        phone.service(AppKillTriggerService.class).onTaskRemoved(new Intent(phone.app, RideDetails.class));
        String killed = new sharedPreferences().getAppKilledStatus(phone.app);
        assertNotNull(killed);
        // The three no-show taps bring the trip to the point where End Trip is offered.
        for (int i = 0; i < 3; i++) {
            phone.tap("pb_noshow");
        }
        phone.tap("End Trip");
        // The server's appKilledDate must equal the stored kill time exactly.
        assertEquals(killed, phone.server.trip("T1001").get("appKilledDate").getAsString());
    }

    /**
     * The system's PROVIDERS_CHANGED broadcast makes the screen ask Play services about the
     * location settings: it builds a client for the location API on itself (Play services is
     * absent here, so the check is never answered). A second copy of the screen, opened and
     * destroyed first, no longer answers.
     */
    private static void assertSettingsCheckedOnProvidersChanged(Phone phone) {
        // A second activity of the same class is built and set up, then paused, stopped and
        // destroyed, so only the live screen should be left to react.
        ActivityController<? extends Activity> copy = Robolectric.buildActivity(phone.screen().getClass()).setup();
        phone.settle();
        copy.pause().stop().destroy();
        // Clients that already exist are copied first, so removeAll leaves only those the
        // broadcast built.
        List<GoogleApiClient> before = new ArrayList<>(GoogleApiClient.getAllClients());
        phone.app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        phone.settle();
        List<GoogleApiClient> built = new ArrayList<>(GoogleApiClient.getAllClients());
        built.removeAll(before);
        // Exactly one new client, built with the location API on the live screen, not on the
        // destroyed copy.
        assertEquals(1, built.size());
        assertTrue(built.get(0).hasApi(LocationServices.API));
        assertEquals(phone.screen(), built.get(0).getContext());
    }

    /** The rows of the local trip table still to upload: flag, rider, latitude. */
    private static String rows(Phone phone) {
        StringBuilder out = new StringBuilder();
        // Rows are read in the order the table returns them; a fix row with empId NA gives just
        // its flag and latitude, such as NA 12.95 followed by a space.
        for (InfoDto row : DBHelper.getInstance(phone.app).selectFromSQLLite()) {
            out.append(row.getFlag()).append(' ');
            if (!"NA".equals(row.getEmpId())) {
                out.append(row.getEmpId()).append(' ');
            }
            out.append(row.getLatitude()).append(' ');
        }
        return out.toString();
    }

    /**
     * Looks a rider up by code in the stored trip list; an absent code fails the test with an
     * AssertionError instead of returning null.
     */
    private static EmployeeDetails employee(Phone phone, String code) {
        for (EmployeeDetails employee : new sharedPreferences().getTripList(phone.app).getTripEmployeeList()) {
            if (code.equals(employee.getEmpCode())) {
                return employee;
            }
        }
        throw new AssertionError("No rider " + code);
    }

    private static String text(Phone phone, String id) {
        // The found view is cast to TextView; an id that is not on screen or not a TextView fails
        // with an exception.
        return ((TextView) phone.find(id)).getText().toString();
    }
}
