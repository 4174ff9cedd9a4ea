/*
 * Runs the app's home screen: onCreate wires up a navigation drawer, a six-tab pager built around
 * a category grid, an interstitial ad, two daily notification alarms and a back-press exit guard.
 * Most of the view handlers declared here store a category key in the shared preferences and
 * launch CategoryActivity with the same key in the CAT extra. They all reuse one intent and one
 * bundle that setupViewPager creates. A network-provider location is kept in lastLocation and
 * attached to each ad request when known. The INTERSTITIALAD count in preferences is read when the
 * ad is set up and reset to zero when the user exits with a double back press.
 */
package com.draderex.developers.marathidpstatus;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.draderex.developers.marathidpstatus.BroadCastReceiver.Night_Notification_Receiver;
import com.draderex.developers.marathidpstatus.BroadCastReceiver.Notification_Receiver;

import java.util.Calendar;
import java.util.Set;

/**
 * onCreate must assign preferences before setupInterstitialAd runs. setupViewPager must run before
 * any category handler, because those handlers dereference categoryIntent and categoryBundle,
 * which only setupViewPager creates.
 */
public class MainActivity extends AppCompatActivity {

    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    ViewPager viewPager;
    SharedPreferences preferences;
    InterstitialAd interstitialAd;
    Intent categoryIntent;
    Bundle categoryBundle;
    /**
     * Holds the INTERSTITIALAD preference as text; checkInterstitialAd parses it back to an int to
     * add one.
     */
    String interstitialCount = "";
    /**
     * Set to true by checkInterstitialAd when the next count is listed in the adtoshow array;
     * nothing in this class sets it back to false.
     */
    boolean showInterstitial = false;
    /**
     * Only 0 or 1: onBackPressed sets it to 1 on the first press at the home tab, and a background
     * thread puts it back to 0 three seconds later.
     */
    int backPressCount = 0;

    /**
     * Newest fix from the network provider. It is null when the location permission is not granted
     * or no fix is known yet; loadAdRequest reads it.
     */
    private Location lastLocation;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private FirebaseAnalytics analytics;

    /**
     * Builds a fresh request each time, adding lastLocation only when one is known, and loads it
     * into interstitialAd, so setupInterstitialAd must already have created the ad. It runs once
     * at setup and again after each ad closes, so the next ad is preloaded.
     */
    private void loadAdRequest() {

        if (lastLocation != null) {
            AdRequest adRequest = new AdRequest.Builder().setLocation(lastLocation).build();
            interstitialAd.loadAd(adRequest);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Stores "attitude" as CATEGORYNAME and sends the same key as CAT to CategoryActivity. apply
     * updates the in-memory preferences at once and writes to disk in the background, so the new
     * activity can read the key even before the write ends.
     */
    public void attcat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","attitude");
        editor.apply();

        // categoryBundle is shared by every handler, so CAT is overwritten here rather than added,
        // and the reused categoryIntent then carries the latest value.
        categoryBundle.putString("CAT", "attitude");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    /**
     * Same pattern as attcat with the key "birthday"; the other keyed handlers below differ only
     * in the string they store and send.
     */
    public void birthdaycat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","birthday");
        editor.apply();

        categoryBundle.putString("CAT", "birthday");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void boyscat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","boys");
        editor.apply();

        categoryBundle.putString("CAT", "boys");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void breakupcat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","breakup");
        editor.apply();

        categoryBundle.putString("CAT", "breakup");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void couplescat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","couples");
        editor.apply();

        categoryBundle.putString("CAT", "couples");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void cutecat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","cute");
        editor.apply();

        categoryBundle.putString("CAT", "cute");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void emotionalcat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","emotional");
        editor.apply();

        categoryBundle.putString("CAT", "emotional");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void familycat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","family");
        editor.apply();

        categoryBundle.putString("CAT", "family");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void fathercat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","father");
        editor.apply();

        categoryBundle.putString("CAT", "father");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    /**
     * Unlike the keyed handlers, this leaves CATEGORYNAME as it was and checks the stored
     * FAVORITES set first.
     */
    public void favcat(View v) {

        Set<String> hashSet = preferences.getStringSet("FAVORITES",null);
        // A null set means the key was never saved. Both that and an empty set stop here with a
        // toast, so the favorite view opens only when at least one entry exists.
        if(hashSet==null || hashSet.size()==0) {
            Toast.makeText(this,"You don't have any favorites!",Toast.LENGTH_SHORT).show();
        }else {
            categoryBundle.putString("CAT", "favorite");
            categoryIntent.putExtras(categoryBundle);
            startActivity(categoryIntent);
        }
    }

    public void festcat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","festival");
        editor.apply();

        categoryBundle.putString("CAT", "festival");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void friendshipcat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","friendship");
        editor.apply();

        categoryBundle.putString("CAT", "friendship");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void funnycat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","funny");
        editor.apply();

        categoryBundle.putString("CAT", "funny");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void girlscat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","girls");
        editor.apply();

        categoryBundle.putString("CAT", "girls");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void gmcat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","gm");
        editor.apply();

        categoryBundle.putString("CAT", "gm");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void gncat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","gn");
        editor.apply();

        categoryBundle.putString("CAT", "gn");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    // Schedules the daily morning (9:00) and night (20:00) notification broadcasts.
    public void scheduleNotifications() {

        // Takes today's date with the time set to 9:00:00, and pushes the trigger one day ahead if
        // that moment has passed. Example: called at 10:30, 9:00 today is before now, so the first
        // alarm fires at 9:00 tomorrow and then every INTERVAL_DAY (86,400,000 ms).
        Calendar morningCalendar = Calendar.getInstance();
        morningCalendar.set(Calendar.HOUR_OF_DAY, 9);
        morningCalendar.set(Calendar.MINUTE, 0);
        morningCalendar.set(Calendar.SECOND, 0);

        Intent morningIntent = new Intent(getApplicationContext(), Notification_Receiver.class);
        // Request code 100 keeps this PendingIntent apart from the night one (200). AlarmManager
        // replaces an alarm that uses an equal PendingIntent, so calling this on every launch
        // reschedules the alarms instead of stacking them.
        PendingIntent morningPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, morningIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager morningAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (morningCalendar.after(Calendar.getInstance())) {
            // Before KitKat, setRepeating fires at the exact time. From KitKat on, the inexact
            // call lets the system batch alarms, so the notification may arrive somewhat after
            // 9:00. The two conditions exclude each other, so exactly one call runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                morningAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, morningCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, morningPendingIntent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                morningAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, morningCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, morningPendingIntent);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                morningAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, morningCalendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, morningPendingIntent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                morningAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, morningCalendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, morningPendingIntent);
            }
        }

        // Same logic for 20:00. Called at 10:30, the night alarm first fires at 20:00 the same
        // day; called at 21:00, it moves to 20:00 the next day.
        Calendar nightCalendar = Calendar.getInstance();
        nightCalendar.set(Calendar.HOUR_OF_DAY, 20);
        nightCalendar.set(Calendar.MINUTE, 0);
        nightCalendar.set(Calendar.SECOND, 0);

        Intent nightIntent = new Intent(getApplicationContext(), Night_Notification_Receiver.class);
        PendingIntent nightPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 200, nightIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager nightAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (nightCalendar.after(Calendar.getInstance())) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                nightAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nightCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, nightPendingIntent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                nightAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nightCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, nightPendingIntent);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                nightAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nightCalendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, nightPendingIntent);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                nightAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, nightCalendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, nightPendingIntent);
            }
        }
    }

    public void setupLocation() {

        // The listener only keeps the newest fix. The status and provider callbacks are empty, so
        // a disabled provider leaves the last value in place.
        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                lastLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}

        };

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Without the coarse location permission, no updates are registered and lastLocation stays
        // null, so ads are requested without a location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED) {

            // Asks for network-provider updates at most every 500 ms and only after at least 500 m
            // of movement.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,500,500,locationListener);

            if(locationManager!=null) {
                // Seeds lastLocation at once from the cached fix, which may be null if the
                // provider has none; later listener callbacks replace it.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
    }

    public void lifecat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","life");
        editor.apply();

        categoryBundle.putString("CAT", "life");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void lovecat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","love");
        editor.apply();

        categoryBundle.putString("CAT", "love");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    /**
     * The adapter creates the six tab fragments in the listed order. Index 2 is CategoryFragment,
     * which is the tab shown at start and the one onBackPressed returns to.
     */
    public void setupViewPager() {

        com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter adapter = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add(R.string.text_trend_sec, TrendingFragment.class)
                .add("Latest Text Status", LatestFragment2.class)
                .add(R.string.cat_sec, CategoryFragment.class)
                .add("Latest DP Status", LatestFragment.class)
                .add(R.string.trending_sec, TrendingFragment2.class)
                .add("More", MoreAppsFragment.class)
                .create());

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        // Keeps up to four pages alive on each side of the current one. From index 2 that spans
        // indexes 0 to 5, so all six tabs stay alive; from index 0 it keeps 0 to 4.
        viewPager.setOffscreenPageLimit(4);

        viewPager.setCurrentItem(2);
        // Every callback of this listener is empty, so page changes trigger nothing here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(viewPager);

        // Creates the intent and bundle that every category handler reuses, so this method must
        // have run before any of those handlers is called.
        categoryIntent = new Intent(getApplicationContext(), CategoryActivity.class);
        categoryBundle = new Bundle();
    }

    public void marathibanacat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","marathibana");
        editor.apply();

        categoryBundle.putString("CAT", "marathibana");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void mothercat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","mother");
        editor.apply();

        categoryBundle.putString("CAT", "mother");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void motivationalcat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","motivational");
        editor.apply();

        categoryBundle.putString("CAT", "motivational");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    /**
     * Runs the count check, creates the ad with the unit ID from resources, and loads the first
     * ad. The listener reloads only on close; a failed load just calls the superclass, so no retry
     * is scheduled here.
     */
    public void setupInterstitialAd() {

        checkInterstitialAd();

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.google_WDP_interstitial_activity_switch));

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAdRequest();
            }
        });

        loadAdRequest();
    }

    // Marks the interstitial as due when the next stored count appears in the adtoshow array.
    public void checkInterstitialAd() {

        // A missing INTERSTITIALAD entry reads as 0. Example: a stored 2 becomes "2", is parsed
        // back and incremented to 3, and the loop then looks for "3" among the adtoshow strings;
        // with no stored value it looks for "1".
        interstitialCount = String.valueOf(preferences.getInt("INTERSTITIALAD",0));
        // The array is fetched from resources on each pass and compared as strings, so entries
        // must match the decimal text exactly. The loop stops at the first match; with no match,
        // showInterstitial keeps its earlier value.
        for(int i = 0 ; i < getResources().getStringArray(R.array.adtoshow).length ; i++) {

            if(getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(Integer.valueOf(interstitialCount)+1))) {

                showInterstitial = true;
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Back presses are handled in priority order: an open drawer is closed, any tab other than
        // index 2 scrolls back to it, and only then does the double-press exit check run.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else if(viewPager.getCurrentItem()!=2) {
            viewPager.setCurrentItem(2,true);
        }else if(backPressCount==1) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("INTERSTITIALAD",0);
            editor.apply();
            super.onBackPressed();
        }else {
            Toast.makeText(this,"Tap again to exit!",Toast.LENGTH_SHORT).show();
            // Example: a first press on the category tab shows the toast and sets 1. A second
            // press 2 s later exits; one 4 s later finds the count back at 0 and shows the toast
            // again.
            backPressCount = 1;

            // A separate thread sleeps 3000 ms and clears the flag in finally, so the count also
            // returns to 0 if the sleep is interrupted.
            new Thread()
            {
                public void run() {
                    try
                    {
                        sleep(3000);
                    }
                    catch(InterruptedException ie)
                    {
                        ie.printStackTrace();
                    }finally {
                        backPressCount = 0;
                    }
                }
            }.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final com.c.a.a.a_2.b crashAnalyzer = new com.c.a.a.a_2.b(this, "com.draderex.developers.marathidpstatus");
        crashAnalyzer.e().d(4).f("feedback@mail.example").b(4).a(1).b();

        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        analytics = FirebaseAnalytics.getInstance(this);

        // Runs early so that a cached location may already be in lastLocation when
        // setupInterstitialAd builds the first ad request.
        setupLocation();

        // Runs on every creation of the activity and registers both daily alarms again each time.
        scheduleNotifications();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.app_label));
        }

        // Must be assigned before setupInterstitialAd, any category handler or onBackPressed, all
        // of which read or write these preferences.
        preferences = getSharedPreferences(getString(R.string.pref_label) , Context.MODE_PRIVATE);

        drawerLayout = (DrawerLayout) findViewById(R.id.activity_drawer);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open,
                R.string.drawer_close
        );

        drawerLayout.addDrawerListener(drawerToggle);

        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is connected, and in that case the
        // drawer opens at start.
        if(connectivityManager.getActiveNetworkInfo()==null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.nav_downloaded:

                        // Builds a path under the external storage root and parses it as a URI.
                        // Only file managers that declare the resource/folder type handle it, so
                        // resolveActivityInfo checks for a handler first, and a toast shows the
                        // folder path if none is found.
                        Uri selectedUri = Uri.parse(Environment.getExternalStorageDirectory() + "/Download/MarathiDPStatus/");
                        Intent folderIntent = new Intent(Intent.ACTION_VIEW);
                        folderIntent.setDataAndType(selectedUri,"resource/folder");

                        if(folderIntent.resolveActivityInfo(getPackageManager(), 0) != null)
                        {
                            startActivity(folderIntent);
                        }
                        else
                        {
                            Toast.makeText(MainActivity.this,"You don't have supported File Explorer\nOR\nNavigate to : InternalMemory/Download/MarathiDPStatus/",Toast.LENGTH_SHORT).show();
                        }

                        break;

                    case R.id.nav_feedback:

                        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The
                        // subject is the app label and the body starts with a Feedback heading.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto","feedback@mail.example", null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_label));
                        intent.putExtra(Intent.EXTRA_TEXT, "Feedback:\n\n");
                        startActivity(Intent.createChooser(intent, "Send email..."));

                        break;

                    case R.id.nav_share:

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // Appending "" turns the CharSequence from getText into a String for the
                        // extra.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getText(R.string.share_app)+"");
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);

                        break;

                    case R.id.nav_home:

                        drawerLayout.closeDrawer(GravityCompat.START);

                        break;
                }

                // Returning false means the tapped item is not shown as selected in the drawer.
                return false;
            }
        });

        setupViewPager();

        setupInterstitialAd();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Calling syncState after onCreate brings the toolbar's drawer indicator in line with the
        // drawer's restored open or closed state.
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    /**
     * Starts the other app by package name. getLaunchIntentForPackage returns null when that app
     * is not installed, and then its store listing is opened with ACTION_VIEW instead.
     */
    public void openenglishapp(View view) {

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.draderex.developers.whatsappdpstatus");
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                activityNotFoundException.printStackTrace();
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.draderex.developers.whatsappdpstatus")));
        }
    }

    /**
     * Same launch-or-store pattern as openenglishapp; the hashtags, Hindi and Punjabi handlers
     * below differ only in the package they target.
     */
    public void opengujaratiapp(View view) {

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.draderex.developer.gujaratidpstatus");
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                activityNotFoundException.printStackTrace();
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.draderex.developer.gujaratidpstatus")));
        }
    }

    public void openhashtagsapp(View view) {

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.draderex.developers.tagsforsocialnetworks");
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                activityNotFoundException.printStackTrace();
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.draderex.developers.tagsforsocialnetworks")));
        }
    }

    public void openhindiapp(View view) {

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.draderex.developers.hindidpstatus");
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                activityNotFoundException.printStackTrace();
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.draderex.developers.hindidpstatus")));
        }
    }

    /**
     * Targets this app's own package, so the launch intent is normally found and this app's
     * launcher activity is started again.
     */
    public void openmarathiapp(View view) {

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.draderex.developers.marathidpstatus");
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                activityNotFoundException.printStackTrace();
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.draderex.developers.marathidpstatus")));
        }
    }

    public void openpunjabiapp(View view) {

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.draderex.developer.punjabidpstatus");
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                activityNotFoundException.printStackTrace();
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.draderex.developer.punjabidpstatus")));
        }
    }

    /**
     * Sends textstatus as CAT but leaves CATEGORYNAME unchanged, so it keeps whatever category was
     * stored last.
     */
    public void opentextstatus(View v) {

        categoryBundle.putString("CAT", "textstatus");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void sadcat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","sad");
        editor.apply();

        categoryBundle.putString("CAT", "sad");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    public void thoughtscat(View v) {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CATEGORYNAME","thoughts");
        editor.apply();

        categoryBundle.putString("CAT", "thoughts");
        categoryIntent.putExtras(categoryBundle);
        startActivity(categoryIntent);
    }

    /**
     * Both fields are non-null here because setupLocation assigns them on every onCreate, even
     * when the permission was denied and no updates were registered.
     */
    @Override
    protected void onDestroy() {
        // Location updates were asked for in onCreate.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }
}
