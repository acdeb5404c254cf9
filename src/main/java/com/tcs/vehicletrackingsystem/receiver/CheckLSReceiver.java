/*
 * Handles a broadcast by getting the DeviceLocationService instance from a static accessor and
 * saving a timestamp in shared data. It then builds a notification with buildLocalNotification and
 * posts it. The notification is posted under the fixed id NotificationHelper.ALARM_TYPE_RTC, so
 * each broadcast replaces the earlier notification instead of adding another. Tapping the
 * notification opens HomeTabs.
 */
package com.tcs.vehicletrackingsystem.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.tcs.vehicletrackingsystem.activities.HomeTabs;
import com.tcs.vehicletrackingsystem.services.DeviceLocationService;
import com.tcs.vehicletrackingsystem.utils.NotificationHelper;
import com.tcs.vehicletrackingsystem.utils.Utils;

import java.text.DateFormat;
import java.util.Date;

public class CheckLSReceiver extends BroadcastReceiver {

   private DeviceLocationService deviceLocationService;

    // to get reference of service class
    private DeviceLocationService mService = null;

    // boolean to tell whether service is binded or not
    private boolean mBound = false;

    /*   implementing services connection interface    */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the bound service returns a DeviceLocationService.LocalBinder; any other
            // binder type throws ClassCastException here.
            DeviceLocationService.LocalBinder binder = (DeviceLocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };
    /**
     * Runs on each broadcast this receiver gets. It stores the current time, as the start time
     * the first time and as the end time after that, then posts a notification that opens HomeTabs.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

         deviceLocationService= DeviceLocationService.getDeviceLocationObj();

        Log.d("Alarm Receiver ", "Test");

         // Once start_time holds a value, later broadcasts overwrite only end_time. If start_time
         // is cleared, the next broadcast records a new start.
         if(Utils.getSharedData("start_time",context).isEmpty()) {
             // getDateTimeInstance uses the device's default locale, so the saved text format
             // changes from one device locale to another.
             Utils.setSharedData("start_time", DateFormat.getDateTimeInstance().format(new Date()), context);
         }
         else
        {
            Utils.setSharedData("end_time",DateFormat.getDateTimeInstance().format(new Date()),context);
        }
        Intent intentHomeTabs = new Intent(context, HomeTabs.class);
        // If HomeTabs is already in the task, the activities above it are closed instead of a
        // second copy being stacked.
        intentHomeTabs.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Reusing the request code with FLAG_UPDATE_CURRENT keeps a single PendingIntent and
        // refreshes its intent on each broadcast.
        PendingIntent pendingIntent1 = PendingIntent.getActivity(context, NotificationHelper.ALARM_TYPE_RTC,
                intentHomeTabs, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder1 = buildLocalNotification(context,pendingIntent1);
        Notification noti1 = builder1.build();
        NotificationManager manager1 = NotificationHelper.getNotificationManager(context);
        manager1.notify(NotificationHelper.ALARM_TYPE_RTC, noti1);

    }

    /**
     * On Android 8.0 and later, a notification appears only if a channel with this id has already
     * been created.
     */
    public static final String CHANNEL_ID = "channel_02";

    /**
     * setOngoing stops the user from swiping the notification away, and setAutoCancel removes it
     * when tapped. On Android 8.0 and later, importance comes from the channel, not from
     * setPriority.
     */
    public NotificationCompat.Builder buildLocalNotification(Context context,PendingIntent pendingIntent) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context).setContentIntent(pendingIntent)
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle("Background Service Active")
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification.setChannelId(CHANNEL_ID);
        }
        return notification;
    }


}
