/*
 * Runs when its broadcast fires, and acts only between 9:00 and 14:59 local time. In that window
 * it POSTs to a configured URL, parses the JSON array reply into status items, loads the first
 * item's image and posts a big-picture notification that opens ImageDisplayActivity. If the
 * request fails before 15:00, it schedules itself to run again 15 minutes later. The instance
 * fields tie the steps together: onReceive sets soundEnabled and fills dpItems before
 * showNotification and getNotificationTitle read them, and both of those need at least one item.
 */
package com.draderex.developers.marathidpstatus.BroadCastReceiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draderex.developers.marathidpstatus.ImageDisplayActivity;
import com.draderex.developers.marathidpstatus.ImageLoader;
import com.draderex.developers.marathidpstatus.R;
import com.draderex.developers.marathidpstatus.model.StatusItem;
import com.draderex.developers.marathidpstatus.network.NetworkManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notification_Receiver extends BroadcastReceiver {

    /**
     * Filled by the response handler of this receiver instance. Its first entry picks the image,
     * the title and the page the activity starts on.
     */
    ArrayList<StatusItem> dpItems = new ArrayList<>();

    /**
     * Returns the white photo drawable from Lollipop (API 21) on, and the launcher mipmap on older
     * versions.
     */
    public int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_photo_white_24dp : R.mipmap.ic_launcher;
    }

    SharedPreferences prefs;

    /**
     * Builds the tap intent and the notification around the bitmap the image loader returned. The
     * whole item list goes to the activity under "ARRAY", with start index 0 and the network flag
     * set to true.
     */
    public void showNotification(Context context, Bitmap bmp) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent i = new Intent(context, ImageDisplayActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("ARRAY", dpItems);
        b.putInt("IMAGENUM", 0);
        b.putBoolean("NETWORKAVAILABLE", true);
        i.putExtras(b);
        // If ImageDisplayActivity is already on top of the task, it receives this intent instead
        // of starting a new instance.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 100 is fixed, so every notification shares one PendingIntent. FLAG_ONE_SHOT
        // lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        // The two branches differ only in whether the default notification sound is attached.
        if (soundEnabled) {
            notificationBuilder.setContentTitle("Marathi DP Status of the Day")
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(pendingIntent)
                    .setContentText(getNotificationTitle())
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp))
                    .setOnlyAlertOnce(true)
                    .setSound(soundUri);
        } else {
            notificationBuilder.setContentTitle("Marathi DP Status of the Day")
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(pendingIntent)
                    .setContentText(getNotificationTitle())
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp))
                    .setOnlyAlertOnce(true);
        }
        // Id 100 is fixed, so a new daily notification replaces one that is still showing.
        notificationManager.notify(100, notificationBuilder.build());
    }

    /**
     * Set in onReceive from "NOTIFICATION_SOUND_ENABLED", which defaults to true when the key is
     * absent.
     */
    boolean soundEnabled;

    /**
     * Maps the first item's category code to a word and appends the fixed suffix, so "gm" gives
     * "Morning DP Status of the Day". An unlisted code, including the "" given to items without
     * "catname", leaves the word empty and yields " DP Status of the Day".
     */
    public String getNotificationTitle() {
        String title = "";
        switch (dpItems.get(0).getCategory()) {
            case "love":
                title += "Love";
                break;
            case "attitude":
                title += "Attitude";
                break;
            case "friendship":
                title += "Friendship";
                break;
            case "sad":
                title += "Sad";
                break;
            case "funny":
                title += "Funny";
                break;
            case "emotional":
                title += "Emotional";
                break;
            case "couples":
                title += "Couples";
                break;
            case "breakup":
                title += "Breakup";
                break;
            case "motivational":
                title += "Motivational";
                break;
            case "sports":
                title += "Sports";
                break;
            case "boys":
                title += "Boys";
                break;
            case "girls":
                title += "Girls";
                break;
            case "life":
                title += "Life";
                break;
            case "father":
                title += "Father";
                break;
            case "mother":
                title += "Mother";
                break;
            case "family":
                title += "Family";
                break;
            case "cute":
                title += "Cute";
                break;
            case "dialogs":
                title += "Dialogs";
                break;
            case "gm":
                title += "Morning";
                break;
            case "gn":
                title += "Night";
                break;
        }
        title += " DP Status of the Day";
        return title;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The preferences are read on every broadcast, so a changed sound setting applies to the
        // next notification.
        prefs = context.getSharedPreferences(context.getString(R.string.pref_label), Context.MODE_PRIVATE);
        soundEnabled = prefs.getBoolean("NOTIFICATION_SOUND_ENABLED", true);
        // Outside the 9:00–14:59 window the broadcast does nothing and schedules no retry.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 9 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 15) {
            // The POST is sent with an empty parameter map (see getParams). The URL comes from a
            // string resource.
            StringRequest rowRequest = new StringRequest(Request.Method.POST,
                    context.getString(R.string.random_row_url),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // A reply that is not a JSON array is caught by the outer handler
                                // and leaves dpItems as it was, possibly empty.
                                JSONArray jsonArray = new JSONArray(response);
                                for (int k = 0; k < jsonArray.length(); k++) {
                                    // The catch around each element drops only a malformed
                                    // element, and the rest of the array is still read.
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(k);
                                        // Only objects with "id" become items. A missing "_id" or
                                        // "catname" is stored as "", and the constructor takes
                                        // "_id", "id" and "catname" in that order.
                                        if (jsonObject.has("id")) {
                                            if (jsonObject.has("catname")) {
                                                if (jsonObject.has("_id")) {
                                                    dpItems.add(new StatusItem(jsonObject.getString("_id"),
                                                            jsonObject.getString("id"),
                                                            jsonObject.getString("catname")));
                                                } else {
                                                    dpItems.add(new StatusItem("",
                                                            jsonObject.getString("id"),
                                                            jsonObject.getString("catname")));
                                                }
                                            } else {
                                                if (jsonObject.has("_id")) {
                                                    dpItems.add(new StatusItem(jsonObject.getString("_id"),
                                                            jsonObject.getString("id"), ""));
                                                } else {
                                                    dpItems.add(new StatusItem("",
                                                            jsonObject.getString("id"), ""));
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // With no parsed items, neither an image load nor a notification
                            // happens. The image URL is the img_path resource plus the first
                            // item's text plus ".JPG".
                            if (dpItems.size() != 0) {
                                String path = context.getString(R.string.img_path) + dpItems.get(0).getText() + ".JPG";
                                ImageLoader il = new ImageLoader(new ImageLoader.ImageListener() {
                                    @Override
                                    public void onProgress(int total) {
                                    }

                                    @Override
                                    public void onImageLoaded(Bitmap bitmap) {
                                        // The notification appears only after the image has
                                        // loaded. Progress and load errors are ignored, so a
                                        // failed load shows nothing.
                                        showNotification(context, bitmap);
                                    }

                                    @Override
                                    public void onError(ImageLoader.ImageError error) {
                                    }
                                });
                                il.load(path, true);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Retry in 15 minutes while still inside the notification window
                            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 15) {
                                Calendar c = Calendar.getInstance();
                                // Re-setting the current hour and adding 15 to the minute relies
                                // on Calendar's default leniency to roll over. For example, 10:50
                                // becomes minute 65, which normalises to 11:05.
                                c.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                                c.set(Calendar.MINUTE, (Calendar.getInstance().get(Calendar.MINUTE)) + 15);
                                c.set(Calendar.SECOND, 0);
                                Intent i = new Intent(context, Notification_Receiver.class);
                                // Request code 101 with FLAG_UPDATE_CURRENT reuses one
                                // PendingIntent, so a new retry replaces any pending retry instead
                                // of stacking alarms, and leaves the daily alarm's 100 in place.
                                PendingIntent r =
                                        PendingIntent.getBroadcast(context, 101,
                                                i, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                // RTC_WAKEUP uses wall-clock time and wakes the device. From API
                                // 19 on, set() may be delivered later than the requested time.
                                alarmManager.set(AlarmManager.RTC_WAKEUP,
                                        c.getTimeInMillis(),
                                        r);
                            }
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // The request body carries no form fields.
                    HashMap<String, String> params = new HashMap<>();
                    return params;
                }
            };
            // Sending is asynchronous, so onReceive returns before any response or retry handling
            // runs.
            NetworkManager.getInstance(context).addToRequestQueue(rowRequest);
        }
    }
}
