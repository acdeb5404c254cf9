/*
 * Stand-in for the phone, the program that hosts this app (the phone itself cannot be had here;
 * Robolectric takes its place). It does what the device would do around the app's own code: starts
 * the server stand-in and points the app at it, gives the device an Android ID, answers permission
 * prompts by granting, has a download folder, Google Maps and the driver photo that a trip start
 * sends, creates the app's services when they are started or bound, opens each screen the app
 * starts (pausing and stopping the one it covers, and bringing it back when the top one finishes),
 * fires alarms, reports GPS fixes and lets a driver tap, type, pick drawer items and go back. Intents for other apps (maps,
 * dialler, scanner, installer) are kept for a look. Used by PhoneHost (the start command) and the
 * tests. A new Phone is a freshly booted device with the app newly installed.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.google.android.material.navigation.NavigationView;
import com.tcs.vehicletrackingsystem.database.DBHelper;
import com.tcs.vehicletrackingsystem.listeners.ObservableObject;
import com.tcs.vehicletrackingsystem.services.DeviceLocationService;
import com.tcs.vehicletrackingsystem.services.RequestQueueHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class Phone {

    public final TransportServer server = TransportServer.startOnce();
    public final Application app = RuntimeEnvironment.getApplication();
    public final String deviceId = Long.toHexString(new SecureRandom().nextLong());
    /** Intents the app sent to other apps, oldest first. */
    public final List<Intent> otherApps = new ArrayList<>();
    /** The task's screens, bottom first; the top one is resumed, the others stopped. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ActivityController<? extends Activity> resumed;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private List<ServiceConnection> connections = new ArrayList<>();
    private int binds;
    /** The app's request queue, watched so that settle() waits for every reply to be handed over. */
    private static RequestQueue watched;
    private static final AtomicInteger inFlight = new AtomicInteger();
    /** How far the device's clock has been moved on past the wall clock. */
    private long passed;
    /** The list and row that the last find() found its view in, if any. */
    private AdapterView<?> rowList;
    private int rowPosition;

    public Phone() {
        server.reset();
        // A new process: the app's singletons start empty.
        clearStatic(DBHelper.class, "sInstance");
        clearStatic(DeviceLocationService.class, "deviceLocationObj");
        clearStatic(LocalBroadcastManager.class, "mInstance");
        ObservableObject.getInstance().deleteObservers();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
            File photo = new File(Environment.getExternalStorageDirectory(), "TVTS/DriverIdentifier.jpg");
            photo.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(photo)) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            }
        } catch (PackageManager.NameNotFoundException | IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).checkActivities(false);
        ShadowSettings.setCanDrawOverlays(true);
        // Google Maps, another app on the phone, opens navigation and directions links.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("google.navigation");
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, links);
        // Binding with BIND_AUTO_CREATE reaches the one location service of the process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DeviceLocationService.class), service(DeviceLocationService.class).onBind(null));
        watchRequests();
    }

    private void watchRequests() {
        try {
            Field field = RequestQueueHandler.class.getDeclaredField("mRequestQueue");
            field.setAccessible(true);
            RequestQueue queue = (RequestQueue) field.get(RequestQueueHandler.getInstance(app));
            if (queue != watched) {
                watched = queue;
                queue.addRequestEventListener((request, event) -> {
                    if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                        inFlight.incrementAndGet();
                    } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                        inFlight.decrementAndGet();
                    }
                });
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's service of that class, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) controller(type).get();
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        return services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /** Starts a screen as the launcher or the system would, and waits until the app is quiet. */
    public Activity launch(Intent intent) {
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return screen();
    }

    public Activity launch(Class<? extends Activity> type) {
        return launch(new Intent(app, type));
    }

    /**
     * Runs the main looper while the server answers, opening the screens and starting the
     * services the app asks for, until no request is out and nothing has happened for a third of a
     * second (30 s at most).
     */
    public void settle() {
        long quietSince = System.currentTimeMillis(), end = quietSince + 30000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= follow();
            if (busy || inFlight.get() > 0) {
                quietSince = System.currentTimeMillis();
            }
            sleep(20);
        }
        screen();
    }

    /** Waits, as settle does, until the condition holds (15 s at most); false if it never did. */
    public boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            follow();
            sleep(20);
        }
        settle();
        return true;
    }

    private boolean follow() {
        boolean any = false;
        // Robolectric lists each bind among the started services too; a bind starts nothing.
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        for (ServiceConnection connection : bound) {
            if (!connections.contains(connection)) {
                binds++;
            }
        }
        connections = new ArrayList<>(bound);
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                continue;
            }
            if (binds > 0 && DeviceLocationService.class.getName().equals(next.getComponent().getClassName())) {
                binds--;
            } else {
                controller(type(next, Service.class)).withIntent(next).startCommand(0, ++startId);
            }
        }
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            any = true;
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    for (ActivityController<? extends Activity> open : stack) {
                        if (open.get().getClass().getName().equals(next.getComponent().getClassName())) {
                            open.get().finish();
                        }
                    }
                }
                prune(false);
                if (resumed != null) {
                    resumed.pause().stop();
                }
                resumed = Robolectric.buildActivity(type(next, Activity.class), next).setup();
                stack.add(resumed);
            } else {
                otherApps.add(next);
            }
        }
        return any;
    }

    private static <T> Class<? extends T> type(Intent intent, Class<T> base) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The screen on top, or null when the app has closed. */
    public Activity screen() {
        prune(true);
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Destroys the finished screens; the one now on top comes back if asked. */
    private void prune(boolean resumeTop) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> open = stack.get(i);
            if (open.get().isFinishing()) {
                if (open == resumed) {
                    open.pause().stop();
                    resumed = null;
                }
                open.destroy();
                stack.remove(i);
            }
        }
        if (resumeTop && resumed == null && !stack.isEmpty()) {
            resumed = stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** The dialog on top: the last shown that still shows. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Everything the screen and its dialog show, as text. */
    public String shows() {
        StringBuilder out = new StringBuilder();
        if (screen() != null) {
            show(screen().getWindow().getDecorView(), "  ", out);
        }
        if (dialog() != null) {
            out.append("---- Dialog:\n");
            show(dialog().getWindow().getDecorView(), "  ", out);
        }
        return out.toString();
    }

    public void tap(String key) {
        View view = find(key);
        if (view == null) {
            throw new IllegalArgumentException("No view " + key);
        }
        if (!view.hasOnClickListeners() && rowList != null) {
            // A tap on a list row that has no control of its own picks the row.
            rowList.performItemClick(view, rowPosition, rowList.getAdapter().getItemId(rowPosition));
        } else {
            // A label inside a control (a tab's title, say) passes the tap to the control.
            while (!view.hasOnClickListeners() && !view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        settle();
    }

    public void type(String id, String text) {
        View field = find(id);
        if (!(field instanceof EditText)) {
            throw new IllegalArgumentException("No field " + id);
        }
        ((EditText) field).setText(text);
        settle();
    }

    public void menu(String title) {
        NavigationView nav = find(screen().getWindow().getDecorView(), NavigationView.class);
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        settle();
    }

    public void back() {
        screen().onBackPressed();
        settle();
    }

    /** The QR scanner app answers the scan that the screen asked for. */
    public void scan(String text) {
        ShadowActivity.IntentForResult asked = shadowOf(screen()).getNextStartedActivityForResult();
        if (asked == null) {
            throw new IllegalStateException("No scanner was asked for");
        }
        shadowOf(screen()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text));
        settle();
    }

    /** The GPS reports a position. */
    public void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    /** Time passes on the device's clock (alarms are fired as they fall due). */
    public void pass(java.time.Duration time) {
        passed += time.toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + passed) {
                alarms.fireAlarm(alarm);
            }
        }
        settle();
    }

    public View find(String key) {
        rowList = null;
        View found = dialog() == null ? null : find(dialog().getWindow().getDecorView(), key);
        if (found == null && screen() != null) {
            found = find(screen().getWindow().getDecorView(), key);
        }
        // Then the windows the app shows over other apps (the floating icon).
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View window : windows.getViews()) {
            if (found == null && window.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) window.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) {
                found = find(window, key);
            }
        }
        return found;
    }

    private View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view)) || (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString().trim()))) {
            return view;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View found = find(list.getAdapter().getView(i, null, (ViewGroup) view), key);
                if (found != null) {
                    if (rowList == null) {
                        rowList = list;
                        rowPosition = i;
                    }
                    return found;
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void show(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        if (view instanceof EditText) {
            out.append(indent).append("[").append(id).append("] field: \"").append(((EditText) view).getText()).append("\"")
                    .append(((EditText) view).getError() != null ? " error: " + ((EditText) view).getError() : "").append("\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(id == null ? "" : "[" + id + "] ").append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ImageView && id != null) {
            out.append(indent).append("[").append(id).append("] image\n");
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                out.append(indent).append("  row ").append(i).append(":\n");
                show(list.getAdapter().getView(i, null, (ViewGroup) view), indent + "    ", out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent, out);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() < 0x7f000000) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
