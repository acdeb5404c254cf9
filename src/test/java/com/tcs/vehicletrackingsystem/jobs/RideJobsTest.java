package com.tcs.vehicletrackingsystem.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.activities.RideDetails;
import com.tcs.vehicletrackingsystem.database.DBHelper;
import com.tcs.vehicletrackingsystem.models.TripListDetails;
import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import stubs.Phone;

/** What the driver does with the riders of a started planned trip (RideDetails). */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {

    /**
     * A valid PIN boards the rider; wrong PINs are counted and notified, the third makes
     * the rider unauthorised, who then no longer holds up the trip.
     */
    @Test
    public void ridersBoardWithTheirPinAndTheThirdWrongPinMakesThemUnauthorised() {
        Phone phone = started("KA01AB1234");
        board(phone, "E101", "4821");
        assertNotNull(row(phone, "E101", "verifiedIcon"));
        assertEquals("BOARDED", rider(phone, "T1001", "E101"));
        assertEquals("[E101 P 0]", rows("I"));

        board(phone, "E102", "1111");
        assertEquals("Incorrect PIN/card, 2 attempt(s) left", ((TextView) phone.find("pin_msg")).getText().toString());
        phone.type("et_plannedassociate_id", "2222");
        phone.tap("planned_submit");
        phone.type("et_plannedassociate_id", "3333");
        phone.tap("planned_submit");
        assertTrue(phone.shows().contains("unauthorised after 3 wrong PIN/card attempts"));
        assertEquals("[E102 3, E102 8, E102 4]", notifications(phone, "T1001"));
        assertEquals("UNAUTHORISED", rider(phone, "T1001", "E102"));
        assertNotNull(row(phone, "E102", "p_unauthorised"));
        assertEquals("[E101 P 0, E102 PX 3]", rows("I"));

        // Once E103 boards nobody is left to pick up: Navigate leads to the facility.
        board(phone, "E103", "2964");
        phone.tap("nav_btn");
        assertEquals("google.navigation:q=12.9698,77.75", phone.otherApps.get(phone.otherApps.size() - 1).getDataString());
    }

    /** The no-show control notifies the server and marks the rider, who can still board later. */
    @Test
    public void aNoShowIsNotifiedAndMarked() {
        Phone phone = started("KA01AB1234");
        tapRow(phone, "E103", "pb_noshow");
        assertEquals("[E103 1]", notifications(phone, "T1001"));
        assertEquals("NO_SHOW", rider(phone, "T1001", "E103"));
        assertFalse(row(phone, "E103", "pb_noshow").isEnabled());
        assertEquals("[E103 P 0]", rows("N"));

        board(phone, "E103", "2964");
        assertNotNull(row(phone, "E103", "verifiedIcon"));
        assertEquals("[E103 P 0]", rows("I"));
    }

    /** On a pickup, the no-show and the rider's later boarding keep that rider's own stop sequence. */
    @Test
    public void aNoShowAndItsLaterBoardingStoreThatRidersStopSequence() {
        Phone phone = started("KA01AB1234");
        board(phone, "E102", "7350");
        tapRow(phone, "E101", "pb_noshow");
        assertEquals("{E101=99, E102=2}", new TreeMap<>(new sharedPreferences().getempseq(phone.app, null)).toString());
        board(phone, "E101", "4821");
        assertEquals("{E101=1, E102=2}", new TreeMap<>(new sharedPreferences().getempseq(phone.app, null)).toString());
    }

    /** A boarded rider alights after the driver confirms; adding riders is then locked. */
    @Test
    public void aBoardedRiderAlights() {
        Phone phone = started("KA01AB1234");
        board(phone, "E101", "4821");
        tapRow(phone, "E101", "pb_alight");
        assertTrue(phone.shows().contains("Are you sure you want to alight?"));
        phone.tap("YES");
        assertNotNull(row(phone, "E101", "alightIcon"));
        assertEquals("[E101 P 0]", rows("O"));
        assertFalse(phone.find("addplan_relative").isEnabled());
    }

    /** A spare rider is added on board with code and PIN and rides as type U. */
    @Test
    public void anUnplannedRiderIsAddedToThePlannedTrip() {
        Phone phone = started("KA01AB1234");
        addRider(phone, "E112", "7142");
        assertNotNull(row(phone, "E112", "b_alight"));
        assertEquals("Lakshmi Pillai", ((TextView) rowView(phone, "E112").findViewById(R.id.empName)).getText().toString());
        assertEquals("[E112 U 0]", rows("I"));
        JsonObject trip = phone.server.trip("T1001");
        assertTrue(trip.get("riders").toString().contains("{\"empCode\":\"E112\",\"type\":\"U\",\"state\":\"BOARDED\""));

        addRider(phone, "E112", "7142");
        assertTrue(phone.shows().contains("Associate already exists in trip"));

        // A trip stored without the vehicle's capacity still takes a rider.
        TripListDetails stored = new sharedPreferences().getTripList(phone.app);
        stored.setVehicleCapacity(null);
        new sharedPreferences().savetripList(phone.app, stored);
        addRider(phone, "E113", "3861");
        assertNotNull(row(phone, "E113", "b_alight"));
    }

    /**
     * On a pickup that started with no riders, the added rider's third wrong PIN makes them
     * unauthorised, as on any trip.
     */
    @Test
    public void anAddedRiderOnAnEmptyPickupIsUnauthorisedAfterThreeWrongPins() {
        Phone phone = started("KA05JK1357");
        addRider(phone, "E113", "1111");
        phone.type("u_pin", "2222");
        phone.tap("u_submit");
        phone.type("u_pin", "3333");
        phone.tap("u_submit");
        assertNotNull(row(phone, "E113", "unauthorised"));
        // Nobody is left to pick up: the last action went up and the trip can end.
        assertEquals("End Trip", ((TextView) phone.find("nav_btn")).getText().toString());
    }

    /** A security escort typed by the driver (SE), and the trip's member escort boarding with the PIN (ME). */
    @Test
    public void securityAndMemberEscortsAreRecorded() {
        Phone phone = started("KA03EF9012");
        phone.fix(12.9698, 77.7500); // the ME event is logged at the GPS position
        assertEquals("E105", ((TextView) phone.find("escortId")).getText().toString());
        phone.tap("escortDetails");
        phone.type("et_escort_otp", "SG-4411");
        phone.tap("escort_security");
        assertEquals("SG-4411", ((TextView) phone.find("escortId")).getText().toString());
        assertEquals("[SG-4411 NA 0]", rows("SE"));

        board(phone, "E105", "6402");
        assertNotNull(row(phone, "E105", "verifiedIcon"));
        assertEquals("[E105 NA 0, E105 NA 0]", rows("ME"));
    }

    /** With no GPS fix yet, the trip's member escort boarding is still recorded as ME. */
    @Test
    public void theMemberEscortIsRecordedWithoutAGpsFix() {
        Phone phone = started("KA03EF9012");
        board(phone, "E105", "6402");
        assertEquals("[E105 NA 0, E105 NA 0]", rows("ME"));
    }

    /** The call goes through the server's IVR; a rider without a number gets its message. */
    @Test
    public void theDriverCallsARiderThroughTheIvr() {
        Phone phone = started("KA01AB1234");
        // E101's button, tapped after later rows were built, is the one held off until the reply.
        View call = row(phone, "E101", "CallIvr");
        rowView(phone, "E103");
        call.performClick();
        assertFalse(call.isEnabled());
        phone.settle();
        assertTrue(call.isEnabled());
        assertTrue(phone.shows().contains("Calling"));
        assertTrue(phone.server.trip("T1001").get("calls").toString().contains("E101"));
        tapRow(phone, "E103", "CallIvr");
        assertEquals("Employee Number not available", phone.toast());
        assertEquals(1, phone.server.trip("T1001").getAsJsonArray("calls").size());
        // Once the stored trip is cleared (end of trip), the rows still build, each with its own buttons.
        new sharedPreferences().cleartriplist(phone.app);
        assertNotNull(row(phone, "E103", "pb_board"));
    }

    /**
     * On the drop trip: boarding confirmed, the navigation time logged, the stops ordered by
     * the server (a rider was added), Google Maps opened through them, the floating icon 5 s later.
     */
    @Test
    public void navigationFollowsTheServersStopOrder() {
        Phone phone = started("KA03EF9012");
        phone.fix(12.9880, 77.7380);
        addRider(phone, "E112", "7142");
        board(phone, "E104", "5187");
        board(phone, "E105", "6402");
        board(phone, "E106", "3719");
        List<String> before = shownOrder(phone);
        phone.tap("nav_btn");
        assertTrue(phone.shows().contains("Have you boarded all employees?"));
        phone.tap("YES");

        JsonObject trip = phone.server.trip("T1003");
        assertNotNull(trip.get("navTime"));
        List<String> order = new ArrayList<>();
        trip.getAsJsonArray("order").forEach(e -> order.add(e.getAsString()));
        assertEquals(order, shownOrder(phone));
        assertFalse(order.equals(before));
        Intent map = phone.otherApps.get(phone.otherApps.size() - 1);
        assertEquals("com.google.android.apps.maps", map.getPackage());
        assertTrue(map.getDataString().startsWith("https://www.google.com/maps/dir/?api=1&origin=12.988,77.738&destination="));
        assertFalse(phone.shows().contains("Loading Navigation"));

        assertNull(phone.find("floating_icon"));
        phone.pass(Duration.ofSeconds(5));
        assertNotNull(phone.find("floating_icon"));
    }

    // ------------------------------------------------------------------------------ helpers

    /** The vehicle verified, its trip started with "execute": RideDetails is on screen. */
    private static Phone started(String vehicle) {
        Phone phone = Driver.withVehicle(vehicle);
        phone.tap("execute");
        assertEquals(RideDetails.class, phone.screen().getClass());
        return phone;
    }

    private static void board(Phone phone, String code, String pin) {
        tapRow(phone, code, "pb_board");
        assertEquals(code, ((TextView) phone.find("planned_associate_id")).getText().toString());
        phone.type("et_plannedassociate_id", pin);
        phone.tap("planned_submit");
    }

    private static void addRider(Phone phone, String code, String pin) {
        phone.tap("addplan_relative");
        phone.type("u_associate_id", code);
        phone.type("u_pin", pin);
        phone.tap("u_submit");
    }

    /** The rider's row as the list shows it now. */
    private static View rowView(Phone phone, String code) {
        ListView list = phone.screen().findViewById(R.id.empList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (code.equals(((TextView) row.findViewById(R.id.empId)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No row for " + code);
    }

    /** The visible control of that id on the rider's row, or null. */
    private static View row(Phone phone, String code, String id) {
        View row = rowView(phone, code);
        View view = row.findViewById(row.getResources().getIdentifier(id, "id", phone.app.getPackageName()));
        for (View v = view; v != null && v != row; v = (View) v.getParent()) {
            if (v.getVisibility() != View.VISIBLE) {
                return null;
            }
        }
        return view;
    }

    private static void tapRow(Phone phone, String code, String id) {
        View control = row(phone, code, id);
        assertNotNull(id + " on " + code, control);
        control.performClick();
        phone.settle();
    }

    private static List<String> shownOrder(Phone phone) {
        List<String> codes = new ArrayList<>();
        ListView list = phone.screen().findViewById(R.id.empList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            codes.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.empId)).getText().toString());
        }
        return codes;
    }

    /** The rider events of that action in the local database: "code associateType counter". */
    private static String rows(String flag) {
        List<String> out = new ArrayList<>();
        try (Cursor c = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT Emp_id, associateType, incorrectCount FROM tripinfo WHERE Flag = ? ORDER BY _id", new String[]{flag})) {
            while (c.moveToNext()) {
                out.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
            }
        }
        return out.toString();
    }

    private static String rider(Phone phone, String trip, String code) {
        for (JsonElement r : phone.server.trip(trip).getAsJsonArray("riders")) {
            if (code.equals(r.getAsJsonObject().get("empCode").getAsString())) {
                return r.getAsJsonObject().get("state").getAsString();
            }
        }
        return null;
    }

    private static String notifications(Phone phone, String trip) {
        List<String> out = new ArrayList<>();
        for (JsonElement n : phone.server.trip(trip).getAsJsonArray("notifications")) {
            out.add(n.getAsJsonObject().get("employeeCode").getAsString() + " " + n.getAsJsonObject().get("notifCode").getAsInt());
        }
        return out.toString();
    }
}
