/*
 * Stand-in for the transport server (the app's real server cannot be had). It answers
 * POST /STMS_iOT/stms/<operation> for every operation the driver app calls, with the reply shapes
 * of the app's protocol, and serves an APK for the update download. State lives in memory, seeded
 * from stubs/seed.json; its console is its SMS gateway (OTPs are printed there).
 * Run alone: mvn -B -q test-compile exec:java@stand-in [-Dstms.port=N]. Tests: startOnce(), reset().
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.Seed.Device;
import stubs.Seed.Driver;
import stubs.Seed.Employee;
import stubs.Seed.Facility;
import stubs.Seed.Rider;
import stubs.Seed.Trip;
import stubs.Seed.Vehicle;

/**
 * Answers each POST under the base path by reading the body as JSON (text that does not parse
 * counts as an empty object) and, holding the server's lock, passing it to the handler that
 * dispatch picks by the rest of the path; an unknown operation gives a 404 with "No such
 * operation", and a handler exception gives an "error" reply. All handlers share the state that
 * reset builds from the seed file. Tokens and devices are keyed exactly as sent, while drivers,
 * vehicles, facilities and employees are keyed in upper case. Most handlers first require the
 * device id together with the certificate that verifyToken issued for it. A trip moves from
 * ASSIGNED to STARTED, and from there to ENDED, REJECTED or CANCELLED. While a trip is STARTED,
 * verifyEmp, sendNotification, upload and runningTrip change its riders' states, and endTrip and
 * tripKm then read those states. The public test methods (lastOtp, trip, move, publishVersion)
 * read or change the same state under the same lock.
 */
public class TransportServer {

    private static final String BASE = "/STMS_iOT/stms/", APK = "/android/TCSVehicleTrackingSystem.apk";
    private static final String NO_GEO = "Geocode not present in Database";
    private static final DateTimeFormatter MIN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
            SEC = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd"),
            HM = DateTimeFormatter.ofPattern("HH:mm");
    private static TransportServer instance;

    private final HttpServer http;
    private final byte[] apk = apkBytes();
    private final SecureRandom random = new SecureRandom();
    private Seed seed;
    private Map<String, String> tokens;
    private Map<String, Device> devices;
    private Map<String, Driver> drivers;
    private Map<String, Vehicle> vehicles;
    private Map<String, Facility> facilities;
    private Map<String, Employee> employees;
    private List<Trip> trips;
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, Integer> tokenFailures = new HashMap<>();
    private int nextTripNo;

    /** An OTP sent to a mobile for one device; licence set for the link flow. */
    private static class Otp { String code, device, licence; LocalDateTime expires, usedAt; }

    public static void main(String[] args) throws Exception {
        TransportServer server = new TransportServer(Integer.getInteger("stms.port", 8080));
        System.out.println("Transport server stand-in: " + server.baseUrl());
        System.out.println("APK download: " + server.apkUrl());
        new CountDownLatch(1).await();
    }

    /** One server per JVM on a free port; sets stms.url and stms.apk.url for the app. */
    public static synchronized TransportServer startOnce() {
        if (instance == null) {
            try {
                instance = new TransportServer(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("stms.url", instance.baseUrl());
            System.setProperty("stms.apk.url", instance.apkUrl());
        }
        return instance;
    }

    private TransportServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext(BASE, this::serve);
        http.createContext(APK, this::serveApk);
        http.start();
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + BASE; }

    public String apkUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + APK; }

    /** Reseeds all state from stubs/seed.json; the schedule counts from now. */
    public synchronized void reset() {
        try (Reader r = Files.newBufferedReader(Paths.get("stubs/seed.json"))) {
            seed = new Gson().fromJson(r, Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LocalDateTime base = now().truncatedTo(ChronoUnit.MINUTES);
        tokens = new HashMap<>();
        seed.tokens.forEach(t -> tokens.put(t.token, t.vehicle));
        devices = new HashMap<>();
        seed.devices.forEach(d -> devices.put(d.id, d));
        drivers = Seed.index(seed.drivers, d -> d.licenseNo);
        vehicles = Seed.index(seed.vehicles, v -> v.number);
        facilities = Seed.index(seed.facilities, f -> f.name);
        employees = Seed.index(seed.employees, e -> e.code);
        trips = seed.trips;
        for (Trip t : trips) {
            t.sched = base.plusMinutes(t.startInMinutes);
            for (int i = 0; i < t.riders.size(); i++) {
                Rider r = t.riders.get(i);
                r.seqNo = i + 1;
                r.ept = r.eptMinutes == null ? null : base.plusMinutes(r.eptMinutes);
            }
            if ("ENDED".equals(t.state)) {
                t.riders.forEach(r -> r.state = "ALIGHTED");
                t.startedAt = t.pick() ? firstEpt(t) : t.sched;
                t.endedAt = t.sched.plusMinutes(t.pick() ? 0 : 45);
                t.km = tripKm(t);
                t.delay = "null";
            }
        }
        otps.clear();
        tokenFailures.clear();
        nextTripNo = 2001;
    }

    /** The last OTP the server sent (printed on its console) to this mobile number, or null. */
    public synchronized String lastOtp(String mobile) {
        Otp o = otps.get(mobile);
        return o == null ? null : o.code;
    }

    /** The device the driver with this licence is logged in on, or null. */
    public synchronized String loginDevice(String licence) {
        Driver d = drivers.get(licence);
        return d == null ? null : d.device;
    }

    /** What the server holds about a trip (state, riders, km, notifications, ...), or null. */
    public synchronized JsonObject trip(String tripId) {
        Trip t = findTrip(tripId);
        if (t == null) return null;
        JsonArray riders = new JsonArray();
        for (Rider r : t.riders) riders.add(obj("empCode", r.code, "type", r.type, "state", r.state, "seqNo", r.seqNo));
        JsonArray notifs = new JsonArray();
        t.notifications.forEach(notifs::add);
        return obj("tripId", t.id, "alias", t.alias, "category", t.category, "type", t.type, "vehicle", t.vehicle,
                "driver", t.driver, "facility", t.facility, "state", t.state, "device", t.device,
                "startedAt", fmt(t.startedAt, SEC), "endedAt", fmt(t.endedAt, SEC), "navTime", fmt(t.navTime, SEC),
                "km", t.km, "delay", t.delay, "photoBytes", t.photo == null ? 0 : t.photo.length,
                "riders", riders, "wrongPins", new Gson().toJsonTree(t.wrongPins),
                "order", t.order == null ? null : new Gson().toJsonTree(t.order), "notifications", notifs,
                "rows", t.rows.size(), "calls", new Gson().toJsonTree(t.calls), "appKilledDate", t.appKilledDate);
    }

    /** Back office publishes a release: below minimum the update is mandatory, below latest optional. */
    public synchronized void publishVersion(String latest, String minimum) {
        seed.latestVersion = latest;
        seed.minimumVersion = minimum;
    }

    /** Back office moves riders of a trip to another vehicle; the trip's next poll reports them. */
    public synchronized void move(String tripId, String... codes) {
        for (String code : codes) {
            Seed.Change c = new Seed.Change();
            c.kind = "VC";
            c.emp = code;
            findTrip(tripId).changes.add(c);
        }
    }

    // ---------------------------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String op = ex.getRequestURI().getPath().substring(BASE.length());
        Object out;
        try {
            JsonElement body = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                out = dispatch(op, body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = obj("error", "Server error");
        }
        String text = out == null ? "No such operation" : out.toString();
        System.out.println("[stand-in] " + op + " -> " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", out instanceof JsonElement
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(out == null ? 404 : 200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The download arrives as GET, or as a bodiless POST (Android's GET with doOutput). */
    private void serveApk(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, apk.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(apk);
        }
        System.out.println("[stand-in] APK served, " + apk.length + " bytes");
    }

    private Object dispatch(String op, JsonObject in) {
        switch (op) {
            case "verifyTokenNewRevamp": return verifyToken(in);
            case "verifyDevice": return verifyDevice(in);
            case "sendOTPOneLogin": return sendOtp(in);
            case "updateMobile": return updateMobile(in);
            case "resendOTP": return resendOtp(in);
            case "verifyOTPOneLogin": return verifyOtp(in, false);
            case "verifyOTP": return verifyOtp(in, true);
            case "getTripDetailgeoNewRevampLogin": return getTrips(in);
            case "startTripVMURevampLogin": return startTrip(in);
            case "rejectTripLogin": return rejectTrip(in);
            case "verifyEmpNewRevamp": return verifyEmp(in);
            case "sendNotification": return sendNotification(in);
            case "ivrDriverEmp": return ivr(in);
            case "getEmpSequenceNewRevamp": return sequence(in);
            case "navPlannedTime": return navTime(in);
            case "scheduledActivityNewRevamp": return upload(in);
            case "getEmpInTripNewRevamp": return changes(in);
            case "lastMinuteRequest": return lastMinute(in);
            case "endTripByDriverNewRevamp": return endTrip(in);
            case "cancelUnplannedTrip": return cancelTrip(in);
            case "upcomingTripsLogin": return upcoming(in);
            case "driverTripsLogin": return history(in);
            case "driverLogout": return logout(in);
            default: return null;
        }
    }

    // ------------------------------------------------------------------- device, OTP, login

    private Object verifyToken(JsonObject in) {
        String dev = devId(in, "imeiNumber"), token = str(in, "token");
        int failures = tokenFailures.getOrDefault(dev, 0);
        if (failures >= seed.tokenAttempts) return obj("Exceed", "Device blocked");
        String vehicle = token == null ? null : tokens.get(token);
        if (vehicle == null) {
            tokenFailures.put(dev, ++failures);
            return failures >= seed.tokenAttempts ? obj("Exceed", "Device blocked") : obj("INVALID", "Invalid token");
        }
        Device d = devices.computeIfAbsent(dev, k -> new Device());
        d.id = dev;
        d.vehicle = vehicle;
        d.certificate = "CERT-" + UUID.randomUUID();
        tokenFailures.remove(dev);
        return obj("VALID", d.certificate);
    }

    private Object verifyDevice(JsonObject in) {
        Device d = device(in, "imeiNumber");
        if (d == null) return badCertificate();
        Vehicle v = d.vehicle == null ? null : vehicles.get(d.vehicle.toUpperCase());
        if (v != null && !v.deviceActive) return obj("status", "inactive");
        String version = str(in, "versionNo") != null ? str(in, "versionNo") : str(in, "version");
        if (version == null) return obj("status", "active");
        if (compareVersions(version, seed.minimumVersion) < 0) return obj("status", "mandatory");
        return obj("status", compareVersions(version, seed.latestVersion) < 0 ? "later" : "active");
    }

    private Object sendOtp(JsonObject in) {
        Device d = device(in, "imeiNumber");
        if (d == null) return badCertificate();
        String mobile = str(in, "driverMobNo");
        if (driverByMobile(mobile) == null) return obj("3", "Driver not registered");
        issueOtp(mobile, d.id, null);
        return obj("0", "OTP sent");
    }

    /** Replies carry no digits besides the code: the app tests digits on the whole text. */
    private Object updateMobile(JsonObject in) {
        Device d = device(in, "imeiNumber");
        if (d == null) return badCertificate();
        Driver driver = driver(str(in, "licenseNo"));
        String mobile = str(in, "driverMobNo");
        if (driver == null) return obj("3", "Driver not registered");
        if (mobile == null || !mobile.matches("\\d{10}")) return obj("error", "Invalid mobile number");
        if (mobile.equals(driver.mobile)) return obj("1", "Already linked");
        if (driver.mobile != null) return obj("2", "Licence linked to another mobile");
        if (driverByMobile(mobile) != null) return obj("5", "Mobile registered to another driver");
        issueOtp(mobile, d.id, driver.licenseNo);
        return obj("0", "OTP sent");
    }

    private Object resendOtp(JsonObject in) {
        Device d = device(in, "imeiNumber");
        if (d == null) return badCertificate();
        String mobile = str(in, "driverMobNo"), licence = str(in, "licenseNo");
        Driver driver = licence != null ? driver(licence) : driverByMobile(mobile);
        if (driver == null || mobile == null) return obj("3", "Driver not registered");
        issueOtp(mobile, d.id, licence != null ? driver.licenseNo : null);
        return obj("0", "OTP resent");
    }

    /** A used OTP answers again from the same device for two minutes (the app retries once). */
    private Object verifyOtp(JsonObject in, boolean link) {
        Device d = device(in, "imeiNumber");
        if (d == null) return badCertificate();
        String mobile = str(in, "driverMobNo");
        Otp o = mobile == null ? null : otps.get(mobile);
        LocalDateTime now = now();
        if (o == null || !o.device.equals(d.id) || !o.code.equals(str(in, "OTP")) || link != (o.licence != null)
                || (link && !o.licence.equalsIgnoreCase(String.valueOf(str(in, "licenseNo"))))
                || (o.usedAt != null && o.usedAt.plusMinutes(2).isBefore(now))) {
            return obj("0", "Invalid OTP");
        }
        if (o.usedAt == null && o.expires.isBefore(now)) return obj("2", "OTP expired");
        Driver driver = link ? driver(o.licence) : driverByMobile(mobile);
        if (driver == null) return obj("0", "Invalid OTP");
        Driver holder = driverByMobile(mobile);
        if (link && holder != null && holder != driver) return obj("5", "Mobile registered to another driver");
        for (Trip t : trips) {
            if (t.driver.equalsIgnoreCase(driver.licenseNo) && "STARTED".equals(t.state) && !d.id.equals(t.device)) {
                return obj("7", "Trip in progress on another device");
            }
        }
        if (link) driver.mobile = mobile;
        driver.device = d.id;
        if (o.usedAt == null) o.usedAt = now;
        return obj("1", obj("driverName", driver.name, "licenseNo", driver.licenseNo, "driverMobNo", driver.mobile));
    }

    private Object logout(JsonObject in) {
        Device d = device(in, "imeiNumber");
        if (d == null) return badCertificate();
        Driver driver = str(in, "licenseNo") != null ? driver(str(in, "licenseNo")) : driverByMobile(str(in, "driverMobNo"));
        if (driver == null) return obj("error", "Driver not registered");
        if (!d.id.equals(driver.device)) return obj("error", "Not logged in on this device");
        driver.device = null;
        return obj("SUCCESS", "Logged out");
    }

    // ----------------------------------------------------------------------- trips

    private Object getTrips(JsonObject in) {
        Device d = device(in, "imeiNumber");
        if (d == null) return badCertificate();
        Driver driver = driver(str(in, "driverIdentifier"));
        if (driver == null) return obj("error", "Driver not registered");
        if (elsewhere(driver, d)) return loggedElsewhere();
        String number = str(in, "vehicleNumber");
        Vehicle v = number == null ? null : vehicles.get(number.toUpperCase());
        if (v == null) return obj("UnRegistered", "Vehicle not registered");
        return nextTrip(driver, v, "SUCCESS", "EMPTY");
    }

    /** The vehicle's next planned trip for the driver (running or assigned, by schedule), or its facilities. */
    private JsonObject nextTrip(Driver driver, Vehicle v, String found, String none) {
        Trip next = null;
        for (Trip t : trips) {
            if ("PLANNED".equals(t.category) && t.vehicle.equalsIgnoreCase(v.number) && t.driver.equalsIgnoreCase(driver.licenseNo)
                    && ("ASSIGNED".equals(t.state) || "STARTED".equals(t.state)) && (next == null || t.sched.isBefore(next.sched))) {
                next = t;
            }
        }
        if (next != null) return obj(found, arr(tripJson(next)));
        JsonArray names = new JsonArray();
        facilities.values().forEach(f -> names.add(f.name));
        return obj(none, arr(obj("vehicleno", v.number, "vehicleCapacity", "" + v.capacity, "facilityList", names)));
    }

    private Object startTrip(JsonObject in) {
        if (str(in, "certificate") == null) return obj("error", "Certificate NULL");
        Device d = device(in, "imeiNumber");
        if (d == null) return badCertificate();
        Driver driver = driver(str(in, "driverIdentifier"));
        if (driver == null) return obj("error", "Driver not registered");
        if (elsewhere(driver, d)) return loggedElsewhere();
        String photo = str(in, "driverImageNew");
        if (photo == null || photo.isEmpty()) return obj("error", "Driver photo missing");
        String number = str(in, "vehicleNumber");
        Vehicle v = number == null ? null : vehicles.get(number.toUpperCase());
        if (v == null) return obj("UnRegistered", "Vehicle not registered");
        Trip running = null;
        for (Trip t : trips) if ("STARTED".equals(t.state) && t.vehicle.equalsIgnoreCase(v.number)) running = t;
        LocalDateTime now = now();
        if ("UNPLANNED".equalsIgnoreCase(str(in, "tripCategory"))) {
            if (running != null) return obj("success", "TRIP STARTED FOR VEHICLE");
            String type = String.valueOf(str(in, "tripType")).toUpperCase();
            Facility f = facility(str(in, "facility"));
            if (f == null || !(type.equals("P") || type.equals("D"))) return obj("error", "Unknown facility or trip type");
            Trip t = new Trip();
            t.id = "T" + nextTripNo++;
            t.alias = str(in, "tripId");
            t.category = "UNPLANNED";
            t.vehicle = v.number;
            t.driver = driver.licenseNo;
            t.type = type;
            t.facility = f.name;
            t.sched = now;
            trips.add(t);
            start(t, d, photo, now);
            return obj("success", t.id, "vehiclecapacity", "" + v.capacity);
        }
        Trip t = findTrip(str(in, "tripId"));
        if (t == null || !"PLANNED".equals(t.category) || !t.vehicle.equalsIgnoreCase(v.number)
                || !t.driver.equalsIgnoreCase(driver.licenseNo)) {
            return obj("error", "Trip not found");
        }
        if ("STARTED".equals(t.state)) return obj("success", "Trip Exists");
        if (!"ASSIGNED".equals(t.state)) return obj("error", "Trip closed");
        if (running != null) return obj("success", "TRIP STARTED FOR VEHICLE");
        if (t.pick() && now.isBefore(firstEpt(t).minusHours(seed.pickStartHours))) {
            return obj("success", "No", "startTripTimePickRestriction", "" + seed.pickStartHours);
        }
        if (!t.pick() && now.isBefore(t.sched.minusMinutes(seed.dropStartMinutes))) return obj("success", "No");
        start(t, d, photo, now);
        if (!t.pick()) return obj("success", t.id);
        JsonArray delays = new JsonArray();
        for (Rider r : t.riders) {
            long late = r.ept == null ? 0 : Math.max(0, Duration.between(r.ept, now).toMinutes());
            delays.add(obj("empCode", r.code, "delayTime", "" + late, "delayIdentifier", late > 0 ? "Y" : "N"));
        }
        return obj("success", t.id, "employeeDetails", delays);
    }

    private void start(Trip t, Device d, String photo, LocalDateTime now) {
        t.state = "STARTED";
        t.startedAt = now;
        t.device = d.id;
        try {
            t.photo = Base64.getMimeDecoder().decode(photo);
        } catch (IllegalArgumentException e) {
            t.photo = photo.getBytes(StandardCharsets.UTF_8);
        }
    }

    private Object rejectTrip(JsonObject in) {
        Device d = device(in, "imeiNumber");
        if (d == null) return badCertificate();
        Driver driver = driver(str(in, "driverIdentifier"));
        if (driver == null) return obj("error", "Driver not registered");
        if (elsewhere(driver, d)) return loggedElsewhere();
        Trip t = findTrip(str(in, "tripId"));
        if (t == null || !"ASSIGNED".equals(t.state) || !t.driver.equalsIgnoreCase(driver.licenseNo)) {
            return obj("error", "Trip cannot be rejected");
        }
        t.state = "REJECTED";
        t.endedAt = now();
        return nextTrip(driver, vehicles.get(t.vehicle.toUpperCase()), "Success", "Empty");
    }

    private Object cancelTrip(JsonObject in) {
        if (device(in, "imeiNumber") == null) return obj("Error", "Invalid certificate");
        Trip t = findTrip(str(in, "tripId"));
        if (t == null) return obj("Error", "Trip not found");
        if ("CANCELLED".equals(t.state)) return obj("Success", "Trip cancelled");
        if (!"UNPLANNED".equals(t.category) || !"STARTED".equals(t.state)) return obj("Error", "Trip cannot be cancelled");
        for (Rider r : t.riders) if (!"PENDING".equals(r.state)) return obj("Error", "Riders on board");
        t.state = "CANCELLED";
        t.endedAt = now();
        return obj("Success", "Trip cancelled");
    }

    /** Reconciles the riders' final states, computes km and delay; an ended trip answers the same again. */
    private Object endTrip(JsonObject in) {
        if (device(in, "imeiNumber") == null) return badCertificate();
        Trip t = findTrip(str(in, "tripId"));
        if (t == null) return obj("error", "Trip not found");
        if (!"ENDED".equals(t.state)) {
            if (!"STARTED".equals(t.state)) return obj("error", "Trip not running");
            for (JsonElement e : array(in, "employeeDetails")) {
                if (!e.isJsonObject()) continue;
                JsonObject o = e.getAsJsonObject();
                String code = str(o, "empCode"), type = str(o, "associateType");
                Rider r = code == null ? null : t.rider(code);
                if (r == null) {
                    if (code == null || employee(code) == null) continue;
                    r = new Rider(code, type != null && type.startsWith("U") ? "U" : "P", t.riders.size() + 1);
                    t.riders.add(r);
                }
                if (bool(o, "isUnauthorised")) r.state = "UNAUTHORISED";
                else if (bool(o, "no_show") && !bool(o, "is_verified")) r.state = "NO_SHOW";
                else if (bool(o, "is_verified") || bool(o, "isAlight")) r.state = "ALIGHTED";
            }
            for (JsonElement e : array(in, "removedEmp")) {
                Rider r = t.rider(e.getAsString());
                if (r != null) r.state = "MOVED";
            }
            t.appKilledDate = str(in, "appKilledDate");
            t.state = "ENDED";
            t.endedAt = now();
            t.km = tripKm(t);
            long late = "UNPLANNED".equals(t.category) ? 0
                    : Duration.between(t.sched, t.pick() ? t.endedAt : t.startedAt).toMinutes();
            t.delay = late > 0 ? late + " min" : "null";
        }
        return obj("success", obj("tripKM", String.format(Locale.US, "%.1f", t.km), "delayTime", t.delay));
    }

    /** Km along the uploaded positions; without two of them, along the geocodes of the riders carried. */
    private double tripKm(Trip t) {
        List<double[]> points = new ArrayList<>();
        for (JsonObject row : t.rows) {
            double lat = num(str(row, "Latitude")), lng = num(str(row, "Longitude"));
            if (lat != 0 || lng != 0) points.add(new double[]{lat, lng});
        }
        if (points.size() < 2) {
            points.clear();
            List<String> order = new ArrayList<>();
            if (t.order != null) order.addAll(t.order);
            t.riders.stream().sorted(Comparator.comparingInt(r -> r.seqNo)).forEach(r -> order.add(r.code));
            List<String> done = new ArrayList<>();
            for (String code : order) {
                Rider r = t.rider(code);
                Employee e = employee(code);
                if (r != null && r.travels() && e != null && e.lat != null && !done.contains(e.code)) {
                    done.add(e.code);
                    points.add(new double[]{e.lat, e.lng});
                }
            }
            Facility f = facility(t.facility);
            if (f != null && !points.isEmpty()) points.add(t.pick() ? points.size() : 0, new double[]{f.lat, f.lng});
        }
        double km = 0;
        for (int i = 1; i < points.size(); i++) {
            km += Seed.km(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        }
        return km;
    }

    // ------------------------------------------------------------------ during a trip

    private Object verifyEmp(JsonObject in) {
        if (device(in, "imeinumber") == null) return obj("Error", "Wrong certificate");
        String code = str(in, "empCode"), pin = str(in, "pincardno");
        if (code == null || pin == null || !code.matches("[A-Za-z0-9_-]+") || !pin.matches("[A-Za-z0-9]+")) {
            return obj("Invalid", "Exception: Invalid input");
        }
        Employee e = employee(code);
        if (e == null) return obj("Invalid", "Invalid Employee");
        Trip t = findTrip(str(in, "tripId"));
        if (t == null || !"STARTED".equals(t.state)) return obj("Error", "Trip not running");
        Rider r = t.rider(e.code);
        boolean planned = !"U".equalsIgnoreCase(str(in, "associateType"));
        if ((planned && r == null) || (r != null && "MOVED".equals(r.state))) return obj("Invalid", "Invalid Employee");
        String x = e.lat == null ? NO_GEO : "" + e.lat, y = e.lng == null ? NO_GEO : "" + e.lng;
        if (!pin.equals(e.pin)) {
            t.wrongPins.merge(e.code, 1, Integer::sum);
            return obj("Incorrect", obj("empgeox", x, "empgeoy", y));
        }
        if (e.lat != null) {
            if (r == null) t.riders.add(r = new Rider(e.code, "U", t.riders.size() + 1));
            r.state = "BOARDED";
        }
        return obj("Valid", obj("pinCardNo", pin, "empGender", e.gender, "hotspotName", e.hotspot == null ? "NA" : e.hotspot,
                "empName", e.name, "empgeox", x, "empgeoy", y));
    }

    /** Stored per trip; codes 1/5 mark a no-show, 4/7 an unauthorised rider. The reply is plain text. */
    private Object sendNotification(JsonObject in) {
        Trip t = findTrip(str(in, "tripId"));
        if (device(in, "imeiNumber") == null || t == null) return "ERROR";
        String code = str(in, "employeeCode");
        int notif = (int) num(str(in, "notifCode"));
        t.notifications.add(obj("employeeCode", code, "notifCode", notif, "source", str(in, "source"),
                "driver", str(in, "driver"), "vehicleNumber", str(in, "vehicleNumber"), "time", fmt(now(), SEC)));
        Rider r = code == null ? null : t.rider(code);
        if (r == null && (notif == 4 || notif == 7) && employee(code) != null) t.riders.add(r = new Rider(code, "U", t.riders.size() + 1));
        if (r != null && (notif == 1 || notif == 5)) r.state = "NO_SHOW";
        if (r != null && (notif == 4 || notif == 7)) r.state = "UNAUTHORISED";
        return "SUCCESS";
    }

    private Object ivr(JsonObject in) {
        Trip t = findTrip(str(in, "tripid"));
        Employee e = employee(str(in, "empid"));
        if (t == null || e == null || t.rider(e.code) == null) return obj("ivrResp", "F");
        Driver driver = driver(t.driver);
        if (driver == null || driver.mobile == null) return obj("ivrResp", "DN");
        if (e.mobile == null) return obj("ivrResp", "EN");
        t.calls.add(e.code + " " + fmt(now(), SEC));
        System.out.println("[stand-in IVR] connecting driver " + driver.mobile + " with " + e.name + " " + e.mobile);
        return obj("ivrResp", "S");
    }

    /** Orders the stops nearest-first from the current position (the facility ends a pick trip). */
    private Object sequence(JsonObject in) {
        if (device(in, "imeiNumber") == null) return obj("message", "Invalid certificate");
        Trip t = findTrip(str(in, "tripId"));
        if (t == null || !"STARTED".equals(t.state)) return obj("ERROR", "Trip not running");
        double lat = num(str(in, "current_lat")), lng = num(str(in, "current_long"));
        if (lat == 0 && lng == 0) return obj("ERROR", "LatLong is Null");
        List<String> codes = new ArrayList<>();
        JsonElement map = json(in, "empmap");
        if (in.has("emplist")) array(in, "emplist").forEach(e -> codes.add(e.getAsString()));
        else if (map != null && map.isJsonObject()) codes.addAll(map.getAsJsonObject().keySet());
        if (codes.isEmpty()) {
            for (Rider r : t.riders) if (r.travels() && !"ALIGHTED".equals(r.state)) codes.add(r.code);
        }
        Map<String, Employee> stops = new LinkedHashMap<>();
        for (String code : codes) {
            Employee e = employee(code);
            if (e == null || e.lat == null) return obj("EMPTY", "Geocode missing for " + code);
            stops.put(code, e);
        }
        String escort = str(in, "escort");
        boolean woman = stops.values().stream().anyMatch(e -> "Female".equalsIgnoreCase(e.gender));
        if (t.escortRequired && woman && (escort == null || escort.isEmpty())) return obj("ESCORTNEEDED", "Escort required");
        Facility f = facility(t.facility);
        JsonArray list = new JsonArray();
        t.order = new ArrayList<>();
        while (!stops.isEmpty()) {
            String nearest = null;
            for (Map.Entry<String, Employee> s : stops.entrySet()) {
                if (nearest == null || Seed.km(lat, lng, s.getValue().lat, s.getValue().lng)
                        < Seed.km(lat, lng, stops.get(nearest).lat, stops.get(nearest).lng)) {
                    nearest = s.getKey();
                }
            }
            Employee e = stops.remove(nearest);
            lat = e.lat;
            lng = e.lng;
            t.order.add(nearest);
            list.add(obj("empCode", nearest, "seqNo", "" + t.order.size(), "empgeox", "" + e.lat, "empgeoy", "" + e.lng,
                    "facgeox", "" + f.lat, "facgeoy", "" + f.lng));
        }
        return obj("SUCCESS", arr(obj("escort", escort == null ? "NA" : escort, "tripEmployeeList", list)));
    }

    private Object navTime(JsonObject in) {
        if (device(in, "imeiNumber") == null) return obj("ERROR", "Invalid certificate");
        Trip t = findTrip(str(in, "Tripid"));
        if (t == null || !"STARTED".equals(t.state)) return obj("ERROR", "Trip not running");
        t.navTime = now();
        return obj("SUCCESS", "logged");
    }

    /** Stores the uploaded rows and the events they carry; echoes the accepted locationIds. */
    private Object upload(JsonObject in) {
        if (device(in, "imeiNumber") == null) return obj("ERROR", "Invalid certificate");
        JsonArray rows = in.has("locationDetails") ? array(in, "locationDetails") : array(in, "records");
        JsonArray ids = new JsonArray();
        for (JsonElement e : rows) {
            if (!e.isJsonObject()) continue;
            JsonObject row = e.getAsJsonObject();
            Trip t = findTrip(str(row, "tripId") != null ? str(row, "tripId") : str(in, "tripId"));
            if (row.has("locationId")) ids.add(obj("locationId", row.get("locationId")));
            if (t == null) continue;
            t.rows.add(row);
            String flag = String.valueOf(str(row, "Flag")), type = String.valueOf(str(row, "associateType"));
            Rider r = str(row, "EmpId") == null ? null : t.rider(str(row, "EmpId"));
            if (r == null) continue;
            if (flag.equals("I")) r.state = type.endsWith("X") ? "UNAUTHORISED" : "BOARDED";
            if (flag.equals("N")) r.state = "NO_SHOW";
            if (flag.equals("O")) r.state = "ALIGHTED";
            if (flag.equals("VC")) r.state = "MOVED";
        }
        return obj("SUCCESS", ids);
    }

    /** Riders the back office moved to another vehicle (VC) or marked no-show (NS), as "VC<code>"/"NS<code>". */
    private Object changes(JsonObject in) {
        Trip t = runningTrip(in);
        if (t == null) return obj("ERROR", "Trip not running");
        JsonArray out = new JsonArray();
        for (Seed.Change c : t.changes) if (c.applied && !"LM".equals(c.kind)) out.add(c.kind + c.emp);
        return obj("SUCCESS", out);
    }

    /** Riders the back office added to the running trip, as trip rows. */
    private Object lastMinute(JsonObject in) {
        Trip t = runningTrip(in);
        if (t == null) return obj("ERROR", "Trip not running");
        JsonArray out = new JsonArray();
        for (Seed.Change c : t.changes) if (c.applied && "LM".equals(c.kind)) out.add(riderJson(t, t.rider(c.emp)));
        return obj("SUCCESS", out);
    }

    /** The started trip of the request, after applying the back-office changes now due. */
    private Trip runningTrip(JsonObject in) {
        Trip t = device(in, "imeiNumber") == null ? null : findTrip(str(in, "tripId"));
        if (t == null || !"STARTED".equals(t.state)) return null;
        for (Seed.Change c : t.changes) {
            if (c.applied || now().isBefore(t.startedAt.plusMinutes(c.afterMinutes)) || employee(c.emp) == null) continue;
            c.applied = true;
            Rider r = t.rider(c.emp);
            if ("LM".equals(c.kind) && r == null) {
                int seq = t.riders.stream().mapToInt(x -> x.seqNo).max().orElse(0) + 1;
                t.riders.add(new Rider(employee(c.emp).code, "P", seq));
            } else if (r != null) {
                r.state = "VC".equals(c.kind) ? "MOVED" : "NO_SHOW";
            }
        }
        return t;
    }

    // --------------------------------------------------------------------- drawer lists

    private Object upcoming(JsonObject in) {
        Object refused = refuseList(in);
        if (refused != null) return refused;
        Driver driver = driver(str(in, "licenseNo"));
        JsonArray out = new JsonArray();
        LocalDateTime now = now();
        trips.stream().filter(t -> "PLANNED".equals(t.category) && "ASSIGNED".equals(t.state)
                        && t.driver.equalsIgnoreCase(driver.licenseNo) && t.sched.isAfter(now))
                .sorted(Comparator.comparing(t -> t.sched))
                .forEach(t -> out.add(obj("tripId", t.id, "tripType", t.type, "date", fmt(t.sched, SEC),
                        "startPoint", startPoint(t), "endPoint", endPoint(t), "vehicleNumber", t.vehicle,
                        "ept", t.pick() && !t.riders.isEmpty() ? fmt(firstEpt(t), HM) : "null")));
        return out.size() == 0 ? obj("0", "No trips") : obj("1", out);
    }

    private Object history(JsonObject in) {
        Object refused = refuseList(in);
        if (refused != null) return refused;
        Driver driver = driver(str(in, "licenseNo"));
        Map<String, String> flags = Map.of("ENDED", "TE", "REJECTED", "RE", "CANCELLED", "CD");
        JsonArray out = new JsonArray();
        trips.stream().filter(t -> flags.containsKey(t.state) && t.driver.equalsIgnoreCase(driver.licenseNo))
                .sorted(Comparator.comparing((Trip t) -> t.startedAt != null ? t.startedAt : t.sched).reversed())
                .forEach(t -> {
                    LocalDateTime when = t.startedAt != null ? t.startedAt : t.sched;
                    Vehicle v = vehicles.get(t.vehicle.toUpperCase());
                    out.add(obj("tripId", t.id, "tripType", t.type, "date", fmt(when, DAY), "time", fmt(when, HM),
                            "startPoint", startPoint(t), "endPoint", endPoint(t),
                            "distance", Math.round((t.km == null ? 0 : t.km) * 10) / 10.0,
                            "vendorName", v == null || v.vendor == null ? "null" : v.vendor, "flag", flags.get(t.state)));
                });
        return out.size() == 0 ? obj("0", "No trips") : obj("1", out);
    }

    /** The refusals of the two lists; none may contain the digits 0, 1 or 2 except as its code. */
    private Object refuseList(JsonObject in) {
        Device d = device(in, "imeiNumber");
        if (d == null) return badCertificate();
        if (str(in, "licenseNo") == null) return obj("2", "License is null");
        Driver driver = driver(str(in, "licenseNo"));
        if (driver == null) return obj("error", "Driver not registered");
        return elsewhere(driver, d) ? loggedElsewhere() : null;
    }

    // ------------------------------------------------------------------------- helpers

    private JsonObject tripJson(Trip t) {
        Facility f = facility(t.facility);
        Vehicle v = vehicles.get(t.vehicle.toUpperCase());
        JsonArray riders = new JsonArray();
        t.riders.stream().filter(r -> !"MOVED".equals(r.state)).sorted(Comparator.comparingInt(r -> r.seqNo))
                .forEach(r -> riders.add(riderJson(t, r)));
        return obj("ivrflag", t.ivrflag, "tripId", t.id, "vehicleno", t.vehicle, "tripType", t.type,
                "tripCategory", t.category, "scheduledstarttime", fmt(t.sched, MIN), "startTripLocation", startPoint(t),
                "endTripLocation", endPoint(t), "facilityName", f.name, "vehicleCapacity", "" + v.capacity,
                "escortEmpId", t.escortEmpId, "geoBoundary", seed.geoBoundary, "vendorName", v.vendor, "tripEmployeeList", riders);
    }

    private JsonObject riderJson(Trip t, Rider r) {
        Employee e = employee(r.code);
        Facility f = facility(t.facility);
        return obj("empCode", e.code, "empName", e.name, "empGender", e.gender, "EpT", t.pick() ? fmt(r.ept, HM) : null,
                "hotspot", e.hotspot, "seqNo", r.seqNo, "associateType", "P", "tripId", t.id, "TripType", t.type,
                "vehicleNumber", t.vehicle, "empgeox", e.lat == null ? null : "" + e.lat, "empgeoy", e.lng == null ? null : "" + e.lng,
                "facgeox", "" + f.lat, "facgeoy", "" + f.lng);
    }

    private String startPoint(Trip t) { return t.pick() ? "Hotspots" : t.facility; }

    private String endPoint(Trip t) { return t.pick() ? t.facility : "Hotspots"; }

    private LocalDateTime firstEpt(Trip t) {
        return t.riders.stream().map(r -> r.ept).filter(x -> x != null).min(Comparator.naturalOrder()).orElse(t.sched);
    }

    private void issueOtp(String mobile, String device, String licence) {
        Otp o = new Otp();
        o.code = String.format("%04d", random.nextInt(10000));
        o.device = device;
        o.licence = licence;
        o.expires = now().plusMinutes(seed.otpValidityMinutes);
        otps.put(mobile, o);
        System.out.println("[stand-in SMS] to " + mobile + ": your OTP is " + o.code + " (valid " + seed.otpValidityMinutes + " min)");
    }

    private Device device(JsonObject in, String key) {
        Device d = devices.get(devId(in, key));
        String certificate = str(in, "certificate");
        return d != null && d.certificate != null && d.certificate.equals(certificate) ? d : null;
    }

    /** The app sends no key when the device id is null: that device is "". */
    private static String devId(JsonObject in, String key) { return str(in, key) == null ? "" : str(in, key); }

    private static boolean elsewhere(Driver driver, Device d) { return driver.device != null && !driver.device.equals(d.id); }

    private static JsonObject loggedElsewhere() { return obj("message", "Already Logged In"); }

    private static JsonObject badCertificate() { return obj("error", "Invalid certificate"); }

    private Driver driver(String licence) { return licence == null ? null : drivers.get(licence.toUpperCase()); }

    private Driver driverByMobile(String mobile) {
        for (Driver d : drivers.values()) if (mobile != null && mobile.equals(d.mobile)) return d;
        return null;
    }

    private Employee employee(String code) { return code == null ? null : employees.get(code.toUpperCase()); }

    private Facility facility(String name) { return name == null ? null : facilities.get(name.toUpperCase()); }

    private Trip findTrip(String id) {
        for (Trip t : trips) if (id != null && (id.equalsIgnoreCase(t.id) || id.equals(t.alias))) return t;
        return null;
    }

    private static LocalDateTime now() { return LocalDateTime.now(); }

    private static String fmt(LocalDateTime time, DateTimeFormatter f) { return time == null ? null : time.format(f); }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? (int) num(x[i]) : 0, i < y.length ? (int) num(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private static double num(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonElement parse(String text) {
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString().trim() : e.toString();
    }

    /** A nested value, also when the app sent it as JSON text. */
    private static JsonElement json(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? parse(e.getAsString()) : e;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = json(o, key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static boolean bool(JsonObject o, String key) { return "true".equalsIgnoreCase(str(o, key)); }

    /** A JSON object from key, value pairs in order; null values are left out. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    private static JsonArray arr(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    /** A small zip standing in for the app's package. */
    private static byte[] apkBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("stand-in.txt"));
            zip.write("Update package served by the transport server stand-in.\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
