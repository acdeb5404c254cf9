/*
 * Logs the broadcast action and the current time formatted as yyyy-MM-dd HH:mm:ss with a 24-hour
 * clock. It then starts SplashActivity in a new task and passes that time under the extra
 * ShutDownReceiverdate.
 */
package com.tcs.vehicletrackingsystem.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tcs.vehicletrackingsystem.activities.SplashActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShutDownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i("TVTS_ShutDownReceiver",intent.getAction());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentDateandTime = sdf.format(new Date());
            Log.i("TVTS_ShutDownReceiver",currentDateandTime);
            Intent intentSplash = new Intent(context, SplashActivity.class);
            intentSplash.putExtra("ShutDownReceiverdate",currentDateandTime);
            intentSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentSplash);
        }catch (Exception e)
        {
            Log.e("TVTS_ShutDownReceiver","inside catch ShutDownReceiver"+e.getMessage());
        }
    }
}
