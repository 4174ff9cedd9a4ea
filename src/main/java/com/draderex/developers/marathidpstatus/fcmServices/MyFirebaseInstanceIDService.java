/*
 * Receives Firebase Cloud Messaging instance ID token refreshes and only logs the new token;
 * nothing here stores it or sends it anywhere.
 */
package com.draderex.developers.marathidpstatus.fcmServices;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static String logTag = "MyFirebaseInstanceID";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(logTag, "New Token: " + token);
    }
}
