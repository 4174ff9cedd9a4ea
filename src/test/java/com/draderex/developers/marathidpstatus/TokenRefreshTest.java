/*
 * Checks under Robolectric that delivering the token-refresh intent to MyFirebaseInstanceIDService
 * makes it log the current token under the MyFirebaseInstanceID tag.
 */
package com.draderex.developers.marathidpstatus;

import android.content.Intent;

import com.draderex.developers.marathidpstatus.fcmServices.MyFirebaseInstanceIDService;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    @Test
    public void aDeliveredRefreshLogsTheNewToken() {
        // The intent's action has to match FirebaseInstanceIdService.TOKEN_REFRESH, since its
        // onStartCommand calls onTokenRefresh() only for that action.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        // FirebaseInstanceId keeps one instance with one token, so the expected text matches what
        // the service logged.
        assertEquals("New Token: " + FirebaseInstanceId.getInstance().getToken(),
                ShadowLog.getLogsForTag("MyFirebaseInstanceID").get(0).msg);
    }
}
