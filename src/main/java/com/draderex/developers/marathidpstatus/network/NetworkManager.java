package com.draderex.developers.marathidpstatus.network;

import android.content.Context;

import com.a.a.a.j;
import com.a.a.m;
import com.a.a.n;

public class NetworkManager {
    private static NetworkManager instance;
    private static Context context;
    private n requestQueue;

    /**
     * Public, so callers can bypass getInstance and build extra instances. Every constructor call
     * overwrites the shared static context.
     */
    public NetworkManager(Context context) {
        NetworkManager.context = context;
        requestQueue = getRequestQueue();
    }

    private n getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context, so the queue does not hold on to the Activity
            // that first asked for it.
            requestQueue = j.a(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Synchronized so two threads cannot create the singleton twice. Later calls ignore their
     * context argument.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(m<T> req) {
        getRequestQueue().a(req);
    }
}
