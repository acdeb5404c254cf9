/*
 * Stand-in for the transport server (the app's real server cannot be had): the data model of
 * TransportServer, read with Gson from stubs/seed.json, plus the state a running server adds to it.
 * Fields marked transient are runtime state, never read from the file.
 */
package stubs;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Seed {
    int otpValidityMinutes = 5, tokenAttempts = 3, pickStartHours = 1, dropStartMinutes = 15, geoBoundary = 300;
    String latestVersion = "3.3.1", minimumVersion = "3.0.0";
    List<Token> tokens = new ArrayList<>();
    List<Device> devices = new ArrayList<>();
    List<Driver> drivers = new ArrayList<>();
    List<Vehicle> vehicles = new ArrayList<>();
    List<Facility> facilities = new ArrayList<>();
    List<Employee> employees = new ArrayList<>();
    List<Trip> trips = new ArrayList<>();

    static class Token { String token, vehicle; }

    /** A registered phone: its ANDROID_ID, the certificate minted for it, the vehicle of its token. */
    static class Device { String id, certificate, vehicle; transient int failures; }

    /** device = the one device the driver is logged in on (null: none). */
    static class Driver { String licenseNo, mobile, name, device; }

    static class Vehicle { String number, vendor; int capacity; boolean deviceActive = true; }

    static class Facility { String name; double lat, lng; }

    /** lat/lng absent: no geocode tagged. mobile absent: the IVR cannot reach the employee. */
    static class Employee { String code, name, gender, pin, hotspot, mobile; Double lat, lng; }

    /** A rider of a trip. type P (planned) or U (added on board); state as below. */
    static class Rider {
        String code, type = "P";
        Integer eptMinutes;
        transient LocalDateTime ept;
        transient int seqNo;
        transient String state = "PENDING"; // BOARDED, ALIGHTED, NO_SHOW, UNAUTHORISED, MOVED

        Rider() { }

        Rider(String code, String type, int seqNo) { this.code = code; this.type = type; this.seqNo = seqNo; }

        boolean travels() { return !state.equals("NO_SHOW") && !state.equals("UNAUTHORISED") && !state.equals("MOVED"); }
    }

    /** A back-office change during a trip: VC (moved to another vehicle), NS (no-show), LM (last-minute rider). */
    static class Change { String kind, emp; int afterMinutes; transient boolean applied; }

    static class Trip {
        String id, vehicle, driver, type, facility, escortEmpId, category = "PLANNED", state = "ASSIGNED", ivrflag = "Y";
        int startInMinutes;
        boolean escortRequired;
        List<Rider> riders = new ArrayList<>();
        List<Change> changes = new ArrayList<>();
        // runtime
        transient LocalDateTime sched, startedAt, endedAt, navTime;
        transient String device, alias, delay, appKilledDate;
        transient byte[] photo;
        transient Map<String, Integer> wrongPins = new LinkedHashMap<>();
        transient Double km;
        transient List<String> order;
        transient List<JsonObject> rows = new ArrayList<>(), notifications = new ArrayList<>();
        transient List<String> calls = new ArrayList<>();

        Rider rider(String code) {
            for (Rider r : riders) if (r.code.equalsIgnoreCase(code)) return r;
            return null;
        }

        boolean pick() { return "P".equalsIgnoreCase(type); }
    }

    /** Haversine distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static <T> Map<String, T> index(List<T> list, java.util.function.Function<T, String> key) {
        Map<String, T> m = new LinkedHashMap<>();
        for (T t : list) m.put(key.apply(t).toUpperCase(), t);
        return m;
    }
}
