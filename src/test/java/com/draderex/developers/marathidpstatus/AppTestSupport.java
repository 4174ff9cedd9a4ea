package com.draderex.developers.marathidpstatus;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.draderex.developers.marathidpstatus.network.NetworkManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import statusservice.StatusServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the status service stand-in and runs the main looper while the app talks to it. */
public abstract class AppTestSupport {

    @BeforeClass
    public static void startService() throws IOException {
        StatusServer.start(StatusServer.PORT);
    }

    /**
     * Records the requests the app hands to NetworkManager, and passes them on to the service when
     * forward is set.
     */
    public static List<Request<?>> recordRequests(final boolean forward) throws Exception {
        final List<Request<?>> recorded = Collections.synchronizedList(new ArrayList<Request<?>>());
        setNetworkManager(new NetworkManager(app()) {
            @Override
            public <T> void addToRequestQueue(Request<T> req) {
                recorded.add(req);
                if (forward) {
                    super.addToRequestQueue(req);
                }
            }
        });
        return recorded;
    }

    @After
    public void forgetNetworkManager() throws Exception {
        setNetworkManager(null);
    }

    private static void setNetworkManager(NetworkManager manager) throws Exception {
        Field instance = NetworkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, manager);
    }

    /** The form a recorded request sends. */
    public static String form(Request<?> request) throws Exception {
        return new String(request.getBody(), StandardCharsets.UTF_8);
    }

    /** Hands a recorded request the answer as if the service had sent it. */
    public static void answer(Request<?> request, String response) throws Exception {
        Method deliver = StringRequest.class.getDeclaredMethod("deliverResponse", String.class);
        deliver.setAccessible(true);
        deliver.invoke(request, response);
    }

    /** Lets the main looper run, and the service answer, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The drawer's closing animation runs where a device would draw a frame. */
    public static void waitForDrawerToClose(final DrawerLayout drawer) {
        waitFor("the drawer to close", () -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    /** With the permission, the screen and its tabs follow location until the screen closes. */
    public static void assertLocationFollowedUntilClosed(ActivityController<? extends Activity> screen, int listeners) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager location = shadowOf((LocationManager) screen.setup().get().getSystemService(Context.LOCATION_SERVICE));
        assertEquals(listeners, location.getRequestLocationUpdateListeners().size());
        screen.pause().stop().destroy();
        assertTrue(location.getRequestLocationUpdateListeners().isEmpty());
    }

    /** Waits a moment with the looper running, for things that must not happen. */
    public static void settle() {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences(app().getString(R.string.pref_label), Context.MODE_PRIVATE);
    }

    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Posts a form to the service stand-in and returns its answer. */
    public static String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The first view under root whose text is the given one. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
