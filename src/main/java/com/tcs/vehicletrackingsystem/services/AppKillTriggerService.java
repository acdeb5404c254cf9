/*
 * Records when the app's task is swiped away. The service is started and never bound, and its real
 * work is in onTaskRemoved. That callback formats the current device time as "yyyy-MM-dd HH:mm:ss"
 * and passes it to sharedPreferences.saveAppKilledStatus. The other lifecycle callbacks only log.
 */
package com.tcs.vehicletrackingsystem.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.tcs.vehicletrackingsystem.utils.sharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AppKillTriggerService extends Service {

    private static String TAG= "AppKillTriggerService"  ;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG,"Inside OnCreate Servie");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG,"Inside Service Started");
        // START_STICKY asks the system to recreate the service after killing it for memory, so it
        // can still receive onTaskRemoved later.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"Inside Service Destroyed");
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        Log.d(TAG,"Device date time onTaskRemoved" + getDeviceDateTime(Calendar.getInstance().getTime()));
        sharedPreferences sp = new sharedPreferences();
        sp.saveAppKilledStatus(getApplicationContext(),getDeviceDateTime(Calendar.getInstance().getTime()));
    }

    public  String getDeviceDateTime(Date date)
    {
        // A new formatter is built on each call in the default locale and time zone, so the string
        // is local device time.
        SimpleDateFormat localDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String currentDateandTime = localDateFormat.format(date);
        Log.d(TAG,"getDeviceDateTime" + currentDateandTime);
        return currentDateandTime;
    }

}
