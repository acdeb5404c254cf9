/*
 * Covers what a driver passes before any trip: the terms, device-token registration, OTP entry and
 * resend, login and link requests that cannot connect, linking a new number by licence, and the
 * optional or forced update download. Each test builds a fresh Phone, often reaches SignUp through
 * Driver.register, and checks the current screen, toasts, dialogs and the intents sent to other
 * apps. The network test rewrites the static WebServiceUrl fields and puts them back in finally,
 * since a changed static value can outlive the test that set it.
 */
package com.tcs.vehicletrackingsystem.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.activities.HomeTabs;
import com.tcs.vehicletrackingsystem.activities.LinkPhone;
import com.tcs.vehicletrackingsystem.activities.Otp_verification;
import com.tcs.vehicletrackingsystem.activities.RideDetails;
import com.tcs.vehicletrackingsystem.activities.SignUp;
import com.tcs.vehicletrackingsystem.activities.SplashActivity;
import com.tcs.vehicletrackingsystem.activities.TermsandConditions;
import com.tcs.vehicletrackingsystem.activities.TokenVerification;
import com.tcs.vehicletrackingsystem.activities.UpdateActivity;
import com.tcs.vehicletrackingsystem.constants.WebServiceUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import stubs.Phone;

/** The terms, the device token, the OTP resend and re-login, linking a number, the update. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {

    @Test
    public void theTermsMustBeCheckedBeforeAcceptAndDeclineClosesTheApp() {
        Phone phone = new Phone();
        phone.launch(SplashActivity.class);
        // Decline closes the app, leaving no screen.
        phone.tap("decline");
        assertNull(phone.screen());

        phone.launch(SplashActivity.class);
        // Accept with the box unchecked stays on the terms screen and shows a toast.
        phone.tap("accept");
        assertEquals(TermsandConditions.class, phone.screen().getClass());
        assertTrue(phone.toast().startsWith("Terms & Conditions must be agreed"));
        // Only once the box is checked does accept lead on to the token screen.
        phone.tap("checkBox");
        phone.tap("accept");
        assertEquals(TokenVerification.class, phone.screen().getClass());
    }

    @Test
    public void theTokenScreenAsksForPermissionsAndTheServersTokenRegistersTheDevice() {
        Phone phone = new Phone();
        // Location and camera are denied and overlays disallowed, so the token screen has to ask
        // for them.
        shadowOf(phone.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(false);
        phone.launch(SplashActivity.class);
        phone.tap("checkBox");
        phone.tap("accept");
        TokenVerification screen = (TokenVerification) phone.screen();
        // The last permission request holds both denied permissions; containsAll lets it ask for
        // more as well.
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)));
        // The overlay permission is asked by sending the settings intent to another app, recorded
        // in otherApps.
        assertTrue(phone.otherApps.stream().anyMatch(i -> Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.getAction())));

        // A token the server does not know keeps the driver on the token screen with a toast.
        phone.type("token", "TVTS-KA01-0000");
        phone.tap("sign_uptoken");
        assertEquals(TokenVerification.class, phone.screen().getClass());
        assertEquals("Invalid Token..Please enter correct token", phone.toast());
        phone.type("token", Driver.TOKEN);
        phone.tap("sign_uptoken");
        assertEquals(SignUp.class, phone.screen().getClass());
        // The stored certificate is the one the server minted: it accepts it for an OTP.
        phone.type("mobilenumber", Driver.MOBILE);
        phone.tap("submit_login");
        assertEquals(Otp_verification.class, phone.screen().getClass());
        assertNotNull(phone.server.lastOtp(Driver.MOBILE));
    }

    @Test
    public void theTokenLoginAndLinkScreensReportARequestThatFails() {
        Phone phone = new Phone();
        // The three URLs are saved first so finally can put each back.
        String token = WebServiceUrl.KEY_API_VERIFY_TOKEN, login = WebServiceUrl.KEY_ONE_DRIVER_LOGIN, link = WebServiceUrl.KEY_LINK;
        // Nothing listens on port 1: the requests cannot connect.
        WebServiceUrl.KEY_API_VERIFY_TOKEN = WebServiceUrl.KEY_ONE_DRIVER_LOGIN = WebServiceUrl.KEY_LINK = "http://127.0.0.1:1/";
        try {
            phone.launch(SplashActivity.class);
            phone.tap("checkBox");
            phone.tap("accept");
            phone.type("token", Driver.TOKEN);
            phone.tap("sign_uptoken");
            assertEquals(TokenVerification.class, phone.screen().getClass());
            assertEquals("Please check network connectivity", phone.toast());
            // Only the token URL is restored, so registration passes while login and link still
            // cannot connect.
            WebServiceUrl.KEY_API_VERIFY_TOKEN = token;
            phone.tap("sign_uptoken");
            phone.type("mobilenumber", Driver.MOBILE);
            phone.tap("submit_login");
            assertEquals(SignUp.class, phone.screen().getClass());
            // A failed login shows a dialog rather than a toast, closed with OK.
            assertTrue(phone.shows().contains("Please check your network connection and try again."));
            phone.tap("OK");
            phone.tap("link_phone");
            phone.type("licenseno", "KA0320210007777");
            phone.type("mobilenumber", "9123456780");
            phone.tap("link");
            assertEquals(LinkPhone.class, phone.screen().getClass());
            // The link screen reports by toast, and its text is compared exactly.
            assertEquals("Please check Network connectvity", phone.toast());
        } finally {
            WebServiceUrl.KEY_API_VERIFY_TOKEN = token;
            WebServiceUrl.KEY_ONE_DRIVER_LOGIN = login;
            WebServiceUrl.KEY_LINK = link;
        }
    }

    @Test
    public void resendIssuesANewOtpAndTheThirdTapLeadsBackToSignUp() {
        Phone phone = new Phone();
        Driver.register(phone, Driver.TOKEN);
        phone.type("mobilenumber", Driver.MOBILE);
        phone.tap("submit_login");
        String first = phone.server.lastOtp(Driver.MOBILE);
        // One digit is typed before resend, so the next check shows that resend empties the boxes.
        phone.type("editTextone", first.substring(0, 1));
        phone.tap("resendotp");
        assertEquals("", ((EditText) phone.find("editTextone")).getText().toString());
        // The OTP issued by the first resend.
        String second = phone.server.lastOtp(Driver.MOBILE);
        phone.tap("resendotp");
        // Two draws, so a new OTP that repeats the old one by chance cannot fail this.
        assertFalse(first.equals(second) && second.equals(phone.server.lastOtp(Driver.MOBILE)));
        // The third resend returns the driver to SignUp.
        phone.tap("resendotp");
        assertEquals(SignUp.class, phone.screen().getClass());
    }

    @Test
    public void aNewLoginAfterASessionExpiryFetchesTheTripAgain() throws Exception {
        Phone phone = Driver.withVehicle("KA01AB1234");
        phone.tap("execute");
        assertEquals(RideDetails.class, phone.screen().getClass());
        // Six hours and one minute pass; the expiry dialog below shows the session had lapsed by
        // then.
        phone.pass(Duration.ofHours(6).plusMinutes(1));
        // The tracking notification's tap leads back home, as during any trip.
        Notification tracking = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // PendingIntent.send fires the notification's tap without the notification shade.
        tracking.contentIntent.send();
        phone.settle();
        phone.type("enterVehicle", "KA01AB1234");
        phone.tap("enterVehicleSUBMIT");
        // The expired session shows as a dialog whose Ok leads to SignUp.
        assertTrue(phone.shows().contains("Your session has expired"));
        phone.tap("Ok");
        assertEquals(SignUp.class, phone.screen().getClass());

        // A new OTP login lets the same vehicle fetch its trip again: the trip's rider is listed
        // and the expiry message is gone.
        Driver.login(phone, Driver.MOBILE);
        phone.type("enterVehicle", "KA01AB1234");
        phone.tap("enterVehicleSUBMIT");
        assertEquals(HomeTabs.class, phone.screen().getClass());
        assertFalse(phone.shows().contains("Your session has expired"));
        assertTrue(phone.shows().contains("Asha Nair"));
    }

    @Test
    public void aDriverWithoutAMobileLinksANewNumberWithTheOtp() {
        Phone phone = new Phone();
        Driver.register(phone, Driver.TOKEN);
        // link_phone on SignUp leads to LinkPhone, where a licence number and a new mobile are
        // sent.
        phone.tap("link_phone");
        assertEquals(LinkPhone.class, phone.screen().getClass());
        phone.type("licenseno", "KA0320210007777");
        phone.type("mobilenumber", "9123456780");
        phone.tap("link");
        // The OTP goes to the new number and is typed one digit per box.
        String otp = phone.server.lastOtp("9123456780");
        phone.type("editTextone", otp.substring(0, 1));
        phone.type("editTexttwo", otp.substring(1, 2));
        phone.type("editTextthree", otp.substring(2, 3));
        phone.type("editTextfour", otp.substring(3, 4));
        assertEquals(HomeTabs.class, phone.screen().getClass());
        NavigationView nav = phone.screen().findViewById(R.id.nav_view);
        // The header greets the driver by the name the server holds for that licence.
        assertEquals("Hi, MANOJ DAS", ((TextView) nav.getHeaderView(0).findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void theUpdateScreenDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        Phone phone = new Phone();
        Driver.register(phone, Driver.TOKEN);
        // With 3.0.0 as the second version the update screen offers later; with 3.4.0 further down
        // it does not.
        phone.server.publishVersion("3.4.0", "3.0.0");
        phone.launch(SplashActivity.class);
        assertEquals(UpdateActivity.class, phone.screen().getClass());
        phone.tap("later");
        assertEquals(SignUp.class, phone.screen().getClass());

        phone.server.publishVersion("3.4.0", "3.4.0");
        phone.launch(SplashActivity.class);
        assertEquals(UpdateActivity.class, phone.screen().getClass());
        assertNull(phone.find("later"));
        phone.tap("update");
        // The download is awaited with waitFor until a VIEW intent reaches another app.
        assertTrue(phone.waitFor(() -> phone.otherApps.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction()))));
        // The last intent sent is the installer's: the APK type, with read permission granted on a
        // content URI, so the installer can read a file it does not own.
        Intent installer = phone.otherApps.get(phone.otherApps.size() - 1);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content://com.tcs.vehicletrackingsystem.provider/download/TCSVehicleTrackingSystem.apk", installer.getData().toString());
        // The file on disk must equal, byte for byte, what the server serves at its APK URL.
        File apk = new File(Environment.getExternalStorageDirectory(), "download/TCSVehicleTrackingSystem.apk");
        try (InputStream served = new URL(phone.server.apkUrl()).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void aDownloadThatFailsIsReportedAndNotInstalled() throws Exception {
        Phone phone = new Phone();
        Driver.register(phone, Driver.TOKEN);
        phone.server.publishVersion("3.4.0", "3.4.0");
        // The device has no download folder to write to.
        File download = new File(Environment.getExternalStorageDirectory(), "download");
        // The download folder is replaced by an empty file of the same name, so the APK cannot be
        // written there.
        Files.delete(download.toPath());
        Files.write(download.toPath(), new byte[0]);
        phone.launch(SplashActivity.class);
        phone.tap("update");
        // The failure is reported by this toast, awaited like the download itself.
        assertTrue(phone.waitFor(() -> "Please check connectivity".equals(phone.toast())));
        // No installer intent is sent, and no dialog is left open.
        assertTrue(phone.otherApps.stream().noneMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
        assertNull(phone.dialog());
    }
}
