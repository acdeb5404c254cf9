/*
 * Draws a single floating icon over other apps and turns a tap on it into a launch of
 * SplashActivity. onStartCommand builds the overlay layout params, removes any icon already shown,
 * adds the newly inflated view to the WindowManager and sets the click handler. A tap hides the
 * view, stops the service and starts the splash screen in a new task. onDestroy then removes the
 * view from the window, which finally clears the overlay.
 */
package com.tcs.vehicletrackingsystem.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tcs.vehicletrackingsystem.R;
import com.tcs.vehicletrackingsystem.activities.SplashActivity;

/**
 * Description: Shows a floating app icon over other apps; tapping it removes the icon and opens the app
 **/
public class FloatingViewService extends Service {

    private View mFloatingView;
    private WindowManager mWindowManager;
    private ImageView  collapsedView;
    int LAYOUT_FLAG;
    WindowManager.LayoutParams params;
    private String onTVTS;
    private String TAG = "FloatingService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {



        // Android O and later allow only TYPE_APPLICATION_OVERLAY for app overlays, and older
        // versions use TYPE_SYSTEM_ALERT. Either type needs the draw-over-other-apps permission
        // before addView succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // FLAG_NOT_FOCUSABLE sends key input and touches outside the icon to the app underneath,
        // and WRAP_CONTENT sizes the window to the icon.
        params=new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,

                LAYOUT_FLAG,

                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);



       params.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;
        Log.d(TAG, "x: "+ params.x + "y: " +  params.y);
       // New params start at x=0, y=0, so the icon sits 20 px from the left edge and 400 px above
       // the vertical centre, because with CENTER_VERTICAL y is an offset from the centre.
       params.x = params.x + 20;
       params.y = params.y - 400;

        // A start while the icon shows replaces it, so only one icon is ever on screen.
        if (mFloatingView != null) {
            mWindowManager.removeView(mFloatingView);
        }
        mFloatingView = LayoutInflater.from(this).inflate(R.layout.layout_floating_widget, null);

        // The removal above uses the manager kept from the previous start; that manager is set
        // whenever mFloatingView is set.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        mWindowManager.addView(mFloatingView, params);

        collapsedView = mFloatingView.findViewById(R.id.floating_icon);


        mFloatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.d(TAG, "on click");

                collapsedView.setVisibility(View.GONE);

                mFloatingView.setVisibility(View.GONE);

                // Stopping leads to onDestroy, which removes the view from the window; hiding it
                // first makes it vanish at once.
                stopSelf();
                FloatingViewService.this.stopService(new Intent(FloatingViewService.this, FloatingViewService.class));

                Intent myIntent = new Intent(FloatingViewService.this, SplashActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                FloatingViewService.this.startActivity(myIntent);
            }
        });

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "on Create");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "inside on destroy:");
        if (mFloatingView != null) {
            Log.d(TAG, "on destroy, not null");
            collapsedView.setVisibility(View.GONE);
            mFloatingView.setVisibility(View.GONE);
            mWindowManager.removeView(mFloatingView);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
