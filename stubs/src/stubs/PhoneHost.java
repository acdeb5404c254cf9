/*
 * Stand-in for the phone, the program that hosts this app. The phone itself cannot be had here, so
 * Robolectric takes its place: this runner starts the server stand-in (TransportServer), points the
 * app at it, launches SplashActivity as the launcher would, and prints the screen it reaches and
 * what that screen shows. It then reads the driver's actions from standard input, one a line:
 *   tap ID|TEXT       click the view with that id name or that text (a shown dialog first)
 *   type ID TEXT      put TEXT into the field with that id name
 *   menu TITLE        pick the drawer item with that title
 *   scan TEXT         the QR scanner app answers with TEXT
 *   fix LAT LON       the GPS reports a position
 *   back | wait | quit
 * Permission prompts are answered by granting, and the driver photo that a trip start sends is put
 * where the device holds it. Intents for other apps (maps, dialler, scanner, installer) are printed.
 * Start: mvn -B -q test-compile exec:java@phone
 */
package stubs;

import android.app.Activity;

import com.tcs.vehicletrackingsystem.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(PhoneHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        System.out.println("Server stand-in at " + System.getProperty("stms.url"));
        phone.launch(SplashActivity.class);
        int seen = print(phone, 0);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] words = line.trim().split("\\s+", 3);
            String arg = line.trim().contains(" ") ? line.trim().substring(line.trim().indexOf(' ') + 1) : "";
            try {
                switch (words[0]) {
                    case "tap": phone.tap(arg); break;
                    case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "menu": phone.menu(arg); break;
                    case "scan": phone.scan(arg); break;
                    case "fix": phone.fix(Double.parseDouble(words[1]), Double.parseDouble(words[2])); break;
                    case "back": phone.back(); break;
                    case "wait": phone.settle(); break;
                    case "": continue;
                    default: System.out.println("Unknown action: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println(e.getMessage());
            }
            seen = print(phone, seen);
        }
    }

    private static String lastToast;

    private static int print(Phone phone, int seen) {
        for (; seen < phone.otherApps.size(); seen++) {
            System.out.println("Intent to another app: " + phone.otherApps.get(seen).getAction() + " "
                    + phone.otherApps.get(seen).getData());
        }
        Activity screen = phone.screen();
        System.out.println("==== Screen: " + (screen == null ? "(none: the app has closed)" : screen.getClass().getSimpleName()));
        System.out.print(phone.shows());
        if (phone.toast() != null && !phone.toast().equals(lastToast)) {
            System.out.println("---- Toast: " + phone.toast());
        }
        lastToast = phone.toast();
        System.out.println("> ");
        return seen;
    }
}
