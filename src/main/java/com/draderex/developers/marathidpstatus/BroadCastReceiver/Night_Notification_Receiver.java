/*
 * Handles the nightly alarm. When a delivery falls between 20:00 and 23:59, it POSTs to the night
 * row URL and parses the JSON array reply into the items list. It then downloads the image of the
 * first item and posts a big-picture notification that opens ImageDisplayActivity on that list.
 * The reply and the image arrive after onReceive returns, so the callbacks rely on fields set
 * here: soundEnabled is read before the request is queued, and items is filled before
 * showNotification and getNotificationTitle read it. A network error schedules a single retry
 * broadcast fifteen minutes later.
 */
package com.draderex.developers.marathidpstatus.BroadCastReceiver;

import android.app.AlarmManager;
import android.app.Notification;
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

public class Night_Notification_Receiver extends BroadcastReceiver {

    /**
     * Filled by the response parser; its first entry supplies the image, the notification text and
     * the item the activity opens on.
     */
    ArrayList<StatusItem> items = new ArrayList<>();
    SharedPreferences preferences;
    boolean soundEnabled;

    /**
     * Lollipop and later (API 21+) get the white photo drawable; earlier versions get the launcher
     * icon.
     */
    public int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_photo_white_24dp : R.mipmap.ic_launcher;
    }

    public void showNotification(Context context, Bitmap bitmap) {
        android.app.NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context , ImageDisplayActivity.class);
        Bundle extra = new Bundle();
        // The whole list goes in as a Serializable extra, and IMAGENUM 0 points the activity at
        // the first item, the one whose picture the notification shows.
        extra.putSerializable("ARRAY", items);
        extra.putInt("IMAGENUM",0);
        extra.putBoolean("NETWORKAVAILABLE",true);
        intent.putExtras(extra);
        // With CLEAR_TOP and SINGLE_TOP, an ImageDisplayActivity already on top is reused, or the
        // activities above an existing one are cleared, instead of another copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent under code 200, so the new extras
        // are the ones delivered; FLAG_ONE_SHOT lets it be sent once.
        PendingIntent pIntent = PendingIntent.getActivity(context, 200, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri notification_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // The two branches differ only in setSound: with the preference off, no sound is set on
        // the builder.
        if(soundEnabled) {
            builder.setContentTitle("Marathi DP Status")
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(pIntent)
                    .setContentText(getNotificationTitle())
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                    .setOnlyAlertOnce(true)
                    .setSound(notification_sound);
        } else {
            builder.setContentTitle("Marathi DP Status")
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(pIntent)
                    .setContentText(getNotificationTitle())
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                    .setOnlyAlertOnce(true);
        }
        Notification n = builder.build();
        // Reusing id 200 makes a later night notification replace an earlier one still shown,
        // instead of adding another.
        nm.notify(200, n);
    }

    /**
     * Turns the category code of the first item into a word and appends " DP Status"; for example
     * "gm" gives "Morning DP Status". A code not listed, or an empty category, gives " DP Status"
     * with a leading space. items must not be empty; the call made in this class runs only after
     * the size check in onReceive.
     */
    public String getNotificationTitle() {
        String data = "";
        switch (items.get(0).getCategory()) {
            case "life":
                data = data + "Life";
                break;
            case "love":
                data = data + "Love";
                break;
            case "sad":
                data = data + "Sad";
                break;
            case "sports":
                data = data + "Sports";
                break;
            case "attitude":
                data = data + "Attitude";
                break;
            case "girls":
                data = data + "Girls";
                break;
            case "boys":
                data = data + "Boys";
                break;
            case "friendship":
                data = data + "Friendship";
                break;
            case "motivational":
                data = data + "Motivational";
                break;
            case "funny":
                data = data + "Funny";
                break;
            case "breakup":
                data = data + "Breakup";
                break;
            case "emotional":
                data = data + "Emotional";
                break;
            case "couples":
                data = data + "Couples";
                break;
            case "gm":
                data = data + "Morning";
                break;
            case "gn":
                data = data + "Night";
                break;
            case "cute":
                data = data + "Cute";
                break;
            case "family":
                data = data + "Family";
                break;
            case "father":
                data = data + "Father";
                break;
            case "mother":
                data = data + "Mother";
                break;
            case "dialogs":
                data = data + "Dialogs";
                break;
        }
        return data + " DP Status";
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Read on every delivery, so a change to the sound setting applies from the next
        // notification; the default is sound on.
        preferences = context.getSharedPreferences(context.getString(R.string.pref_label), Context.MODE_PRIVATE);
        soundEnabled = preferences.getBoolean("NOTIFICATION_SOUND_ENABLED", true);
        // Only hours 20 to 23 proceed, which covers 20:00:00 through 23:59:59. A delivery at 19:59
        // or after midnight does nothing and schedules no retry.
        if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 23) {
            // POST with an empty parameter map; the listeners run after onReceive has returned.
            com.android.volley.toolbox.StringRequest rowRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, context.getString(R.string.night_random_row_url), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONArray array = new JSONArray(response);
                        for (int i = 0; i < array.length(); i++) {
                            try {
                                // Each element is parsed on its own. One that is not an object, or
                                // has no "id", is skipped, and a missing "_id" or "catname"
                                // becomes an empty string. The values go to StatusItem in the
                                // order _id, id, catname.
                                JSONObject item = array.getJSONObject(i);
                                if(item.has("id")) {
                                    if(item.has("catname")) {
                                        if(item.has("_id")) {
                                            items.add(new StatusItem(item.getString("_id"),item.getString("id"),item.getString("catname")));
                                        } else {
                                            items.add(new StatusItem("",item.getString("id"),item.getString("catname")));
                                        }
                                    } else if (item.has("_id")) {
                                        items.add(new StatusItem(item.getString("_id"), item.getString("id"), ""));
                                    } else {
                                        items.add(new StatusItem("", item.getString("id"), ""));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        // A reply that is not a JSON array leaves items empty, so no image is
                        // fetched and no notification is shown.
                        e.printStackTrace();
                    }
                    if(items.size() != 0) {
                        // The image address is img_path plus the first item's text plus ".JPG"; a
                        // text of "123" gives img_path followed by "123.JPG".
                        String img_url = context.getString(R.string.img_path)+items.get(0).getText()+".JPG";
                        ImageLoader loader = new ImageLoader(new ImageLoader.ImageListener() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap) {
                                showNotification(context, bitmap);
                            }

                            // A failed image load ends the run with no notification and no retry.
                            @Override
                            public void onError(ImageLoader.ImageError error) {
                            }

                            @Override
                            public void onProgress(int progress) {
                            }
                        });
                        loader.load(img_url, true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error a retry alarm is set 15 minutes later. Calendar
                    // normalises overflowing minutes, so 23:50 gives 00:05 the next day; that
                    // delivery then fails the 20–23 check above, ending retries for the night.
                    if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 23) {
                        Calendar calendar = Calendar.getInstance();
                        // The calendar already holds the current time. Resetting the hour to
                        // itself and adding 15 to the minute moves it forward, with seconds
                        // zeroed: at 21:47:33 the minute becomes 62, which normalises to 22:02:00.
                        calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE) + 15);
                        calendar.set(Calendar.SECOND, 0);
                        Intent alarmIntent = new Intent(context, Night_Notification_Receiver.class);
                        // With FLAG_UPDATE_CURRENT and the fixed code 201, a later error's retry
                        // replaces one still scheduled rather than adding another.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 201, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // A one-shot RTC_WAKEUP alarm, so the retry can wake the device; it comes
                        // back into onReceive and goes through the same hour check.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> param = new HashMap<>();
                    return param;
                }
            };
            // Queued on the shared request queue that NetworkManager provides.
            NetworkManager.getInstance(context).addToRequestQueue(rowRequest);
        }
    }
}
