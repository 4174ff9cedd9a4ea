/*
 * Shares one Volley RequestQueue through a lazily created singleton. getInstance builds the
 * manager on its first call, and the queue is built from the application context of the context
 * passed in. addToRequestQueue hands requests to that queue, which sends them.
 */
package com.draderex.developers.marathidpstatus.network;

import android.content.Context;

import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class NetworkManager {
    private static NetworkManager instance;
    private static Context context;
    private RequestQueue requestQueue;

    public NetworkManager(Context context) {
        NetworkManager.context = context;
        requestQueue = getRequestQueue();
    }

    private RequestQueue getRequestQueue() {
        // The queue is created only once; later calls return the same queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; after that, the
     * context argument is ignored.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
