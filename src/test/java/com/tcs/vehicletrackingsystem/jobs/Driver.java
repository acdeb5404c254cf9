package com.tcs.vehicletrackingsystem.jobs;

import static org.junit.Assert.assertEquals;

import com.tcs.vehicletrackingsystem.activities.HomeTabs;
import com.tcs.vehicletrackingsystem.activities.SignUp;
import com.tcs.vehicletrackingsystem.activities.SplashActivity;

import stubs.Phone;

/** What a driver does, step by step, to reach the screens that the job tests start from. */
final class Driver {

    static final String TOKEN = "TVTS-KA01-7F3Q", MOBILE = "9876543210";

    private Driver() {
    }

    /** First run: terms accepted, the device registered with a token; ends on SignUp. */
    static void register(Phone phone, String token) {
        phone.launch(SplashActivity.class);
        phone.tap("checkBox");
        phone.tap("accept");
        phone.type("token", token);
        phone.tap("sign_uptoken");
        assertEquals(SignUp.class, phone.screen().getClass());
    }

    /** On SignUp: the mobile number, then the OTP the server sent to it; ends on HomeTabs. */
    static void login(Phone phone, String mobile) {
        phone.type("mobilenumber", mobile);
        phone.tap("submit_login");
        String otp = phone.server.lastOtp(mobile);
        phone.type("editTextone", otp.substring(0, 1));
        phone.type("editTexttwo", otp.substring(1, 2));
        phone.type("editTextthree", otp.substring(2, 3));
        phone.type("editTextfour", otp.substring(3, 4));
        assertEquals(HomeTabs.class, phone.screen().getClass());
    }

    static Phone loggedIn() {
        Phone phone = new Phone();
        register(phone, TOKEN);
        login(phone, MOBILE);
        return phone;
    }

    /** Logged in, the vehicle verified by typing its number; ends on the trip tab. */
    static Phone withVehicle(String vehicle) {
        Phone phone = loggedIn();
        phone.type("enterVehicle", vehicle);
        phone.tap("enterVehicleSUBMIT");
        return phone;
    }
}
