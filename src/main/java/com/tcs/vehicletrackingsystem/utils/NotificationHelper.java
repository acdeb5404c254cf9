package com.tcs.vehicletrackingsystem.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.tcs.vehicletrackingsystem.receiver.CheckLSReceiver;

/**
 * Notification and alarm constants shared by DeviceLocationService and CheckLSReceiver.
 */
public class NotificationHelper {

    private static final String TAG = "TVTS_NotificationHelper";

    /**
     * Request code of the repeating RTC alarm to CheckLSReceiver, of the notification's
     * PendingIntent, and the id of the notification itself.
     */
    public static final int ALARM_TYPE_RTC = 100;

    /**
     * Returns the system NotificationManager. On Android O and later it first creates the
     * channel CheckLSReceiver posts to (creating an existing channel again changes nothing).
     */
    public static NotificationManager getNotificationManager(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "creating channel " + CheckLSReceiver.CHANNEL_ID);
            NotificationChannel channel = new NotificationChannel(CheckLSReceiver.CHANNEL_ID,
                    "Background Service", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        return manager;
    }
}
