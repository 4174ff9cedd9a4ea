/*
 * When the boot-completed broadcast arrives, this schedules two daily repeating broadcasts: one at
 * 09:00 to Notification_Receiver under request code 100, and one at 20:00 to
 * Night_Notification_Receiver under request code 200. Below KitKat each uses an exact repeating
 * alarm, and from KitKat on an inexact one. Any other action is ignored.
 */
package com.draderex.developers.marathidpstatus.BroadCastReceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            // Today's date with the time set to 09:00:00; milliseconds stay as read. If the device
            // boots after nine, this time is already past, so AlarmManager delivers the first
            // broadcast at once and then about once a day.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 9);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            Intent alarmIntent = new Intent(context, Notification_Receiver.class);
            // Request code 100 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every
            // boot, so registering it again replaces the earlier alarm instead of adding a second
            // one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // The two version checks are complementary, so exactly one scheduling call runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
            }

            Calendar night_calendar = Calendar.getInstance();
            night_calendar.set(Calendar.HOUR_OF_DAY, 20);
            night_calendar.set(Calendar.MINUTE, 0);
            night_calendar.set(Calendar.SECOND, 0);
            Intent night_alarmIntent = new Intent(context, Night_Notification_Receiver.class);
            // Night_Notification_Receiver retries under its own request code 201, so a retry
            // leaves this daily alarm in place.
            PendingIntent night_pendingIntent = PendingIntent.getBroadcast(context, 200, night_alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager night_am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                night_am.setRepeating(AlarmManager.RTC_WAKEUP, night_calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, night_pendingIntent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                night_am.setInexactRepeating(AlarmManager.RTC_WAKEUP, night_calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, night_pendingIntent);
            }
        }
    }
}
