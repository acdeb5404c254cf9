package com.tcs.vehicletrackingsystem.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley queue for the whole process. It is built on the application context, so the
 * Activity, fragment or adapter context a caller passes is never kept.
 */
public class RequestQueueHandler {

    private static final String TAG = "TVTS_RequestQueue";
    private static RequestQueueHandler mInstance;
    private final RequestQueue mRequestQueue;

    private RequestQueueHandler(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized RequestQueueHandler getInstance(Context context) {
        if (mInstance == null) {
            Log.d(TAG, "creating request queue");
            mInstance = new RequestQueueHandler(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        Log.d(TAG, "adding request: " + req.getUrl());
        mRequestQueue.add(req);
    }
}
