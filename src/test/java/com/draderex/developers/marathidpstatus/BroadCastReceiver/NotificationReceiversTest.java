/*
 * Calls the morning and night notification receivers and the boot receiver directly, then checks
 * what Robolectric's notification and alarm shadows recorded. Each test pins the local hour by
 * switching the JVM's default time zone to a fixed offset, and the @After hook restores the
 * original zone. Tests that mustn't reach the network record requests without forwarding them.
 * They then answer those requests, fail them with a VolleyError, or check that none were made. The
 * remaining tests let the receivers talk to the service AppTestSupport starts.
 */
package com.draderex.developers.marathidpstatus.BroadCastReceiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.draderex.developers.marathidpstatus.AppTestSupport;
import com.draderex.developers.marathidpstatus.ImageDisplayActivity;
import com.draderex.developers.marathidpstatus.model.StatusItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest extends AppTestSupport {

    /**
     * Read when JUnit makes the instance for a test, before its body runs, so it holds the zone in
     * force before localHour.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // The default zone is JVM-wide, so leaving it changed would shift hours in later tests.
        TimeZone.setDefault(zone);
    }

    /** Moves to a fixed-offset zone in which the local hour now is the given one. */
    private static void localHour(int hour) {
        // Java's % keeps the sign, so adding 24 and taking % 24 again gives 0..23; e.g. at 23 UTC,
        // hour 21 gives (-2 % 24 + 24) % 24 = 22.
        int offset = ((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 + 24) % 24;
        // Offsets above 12 are taken westward, so 22 becomes UTC-2 and the offset stays within
        // -11..12.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
    }

    private static Notification posted(int id) {
        // The shadow returns null when nothing was posted under that id, which the waits and
        // assertNull rely on.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static String describe(List<StatusItem> items) {
        List<String> described = new ArrayList<>();
        for (StatusItem item : items) {
            // Title, text and category are the _id, id and catname of an entry, so a missing field
            // shows as an empty part between slashes.
            described.add(item.getTitle() + "/" + item.getText() + "/" + item.getCategory());
        }
        return described.toString();
    }

    @Test
    public void morningNotificationCarriesARandomPictureAndOpensThePager() {
        localHour(11);
        // Hour 11 is inside the morning window; the notification appears only after the receiver's
        // fetch completes, hence the wait.
        new Notification_Receiver().onReceive(app(), new Intent());

        waitFor("notification 100", () -> posted(100) != null);
        Notification notification = posted(100);
        assertNotNull(notification.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Marathi DP Status of the Day", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.sound);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ImageDisplayActivity.class.getName(), opens.getComponent().getClassName());
        // The content intent hands the pager a list holding exactly one item.
        assertEquals(1, ((ArrayList<?>) opens.getSerializableExtra("ARRAY")).size());
    }

    @Test
    public void nightNotificationWithTheSoundTurnedOff() {
        prefs().edit().putBoolean("NOTIFICATION_SOUND_ENABLED", false).commit();
        localHour(21);
        new Night_Notification_Receiver().onReceive(app(), new Intent());

        waitFor("notification 200", () -> posted(200) != null);
        assertNotNull(posted(200).extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Marathi DP Status", posted(200).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With the sound preference off, the night notification carries no sound.
        assertNull(posted(200).sound);
    }

    @Test
    public void outsideTheirWindowsTheReceiversDoNothing() throws Exception {
        // Not forwarded, so any request would be recorded but never sent.
        List<Request<?>> requests = recordRequests(false);
        // 16 is outside both windows and 7 is outside the morning one, so none of these calls may
        // send a request or post anything.
        localHour(16);
        new Notification_Receiver().onReceive(app(), new Intent());
        new Night_Notification_Receiver().onReceive(app(), new Intent());
        localHour(7);
        new Notification_Receiver().onReceive(app(), new Intent());

        // Gives any stray work time to show up before asserting that nothing happened.
        settle();
        assertTrue(requests.isEmpty());
        assertNull(posted(100));
        assertNull(posted(200));
    }

    @Test
    public void aNetworkErrorSetsTheAlarmAgainFifteenMinutesOnBesideTheDailyOnes() throws Exception {
        List<Request<?>> requests = recordRequests(false);
        // Sets the two daily alarms first, so the count below includes them.
        new DeviceBootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Epoch millis, unaffected by the zone changes that follow.
        long before = System.currentTimeMillis();
        localHour(10);
        new Notification_Receiver().onReceive(app(), new Intent());
        // Failing the morning request is what schedules its retry alarm.
        requests.get(0).deliverError(new VolleyError("down"));
        localHour(21);
        new Night_Notification_Receiver().onReceive(app(), new Intent());
        requests.get(1).deliverError(new VolleyError("down"));

        int retries = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Daily alarms repeat each day; retries are the alarms with any other interval.
            if (alarm.getIntervalMs() == AlarmManager.INTERVAL_DAY) {
                continue;
            }
            retries++;
            // E.g. with before at 10:07:42.300 and the failure just after, the retry is at
            // 10:22:00.300 and later is 858000 ms, inside the 840000 to 901000 bound.
            long later = alarm.getTriggerAtMs() - before;
            // The minute is moved on by 15 and the seconds cleared; the milliseconds stay as they were.
            assertTrue("15 minutes on, to the minute: " + later, later > 14 * 60_000 && later < 15 * 60_000 + 1000);
        }
        assertEquals(2, retries);
        // Two daily alarms plus one retry per receiver.
        assertEquals(4, alarms().getScheduledAlarms().size());
    }

    @Test
    public void entriesWithoutIdAreSkippedAndMissingFieldsBecomeEmpty() throws Exception {
        // Only {"_id":"b"} lacks id and is dropped; the other four keep whatever fields they have.
        String answer = "[{\"_id\":\"a\",\"id\":\"1\",\"catname\":\"love\"},{\"_id\":\"b\"},{\"id\":\"2\"},"
                + "{\"id\":\"3\",\"catname\":\"sad\"},{\"_id\":\"c\",\"id\":\"4\"}]";
        String parsed = "[a/1/love, /2/, /3/sad, c/4/]";
        List<Request<?>> requests = recordRequests(false);
        localHour(10);
        Notification_Receiver morning = new Notification_Receiver();
        morning.onReceive(app(), new Intent());
        localHour(21);
        Night_Notification_Receiver night = new Night_Notification_Receiver();
        night.onReceive(app(), new Intent());

        // Delivered straight to the recorded requests, so parsing runs without the service; the
        // requests sit in the order the receivers sent them.
        answer(requests.get(0), answer);
        answer(requests.get(1), answer);

        // dpItems and items are the receivers' own lists, read after the answers were handled.
        assertEquals(parsed, describe(morning.dpItems));
        assertEquals(parsed, describe(night.items));
        waitFor("both notifications", () -> posted(100) != null && posted(200) != null);
        assertEquals("Love DP Status of the Day", posted(100).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void afterBootBothDailyAlarmsAreSetAgain() {
        // No hour setup is needed, since booting only schedules.
        new DeviceBootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));

        List<Integer> hours = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Read in the current default zone, the same one in force when the alarms were set.
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            hours.add(at.get(Calendar.HOUR_OF_DAY));
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
        // Sorted so the check doesn't depend on the order in which the alarms were scheduled.
        hours.sort(null);
        assertEquals("[9, 20]", hours.toString());
    }
}
