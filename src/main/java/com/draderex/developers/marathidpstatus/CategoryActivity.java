/*
 * Shows one status category as two tabs, a text list and a picture grid, and may show an
 * interstitial ad when the user leaves. onCreate reads the CAT extra to title the toolbar and
 * starts network location updates so ad requests can carry the last position. It then wires the
 * drawer menu and builds the tabs and the ad. A counter in shared preferences under INTERSTITIALAD
 * goes up on each back or up press, and the adtoshow array decides whether the loaded ad is shown
 * before finish. Category click handlers relaunch this same activity with a new CAT, and location
 * updates are removed in onDestroy.
 */
package com.draderex.developers.marathidpstatus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class CategoryActivity extends AppCompatActivity {

    Toolbar toolbar;
    NavigationView navigationView;
    DrawerLayout drawerLayout;
    ViewPager viewPager;
    SharedPreferences preferences;
    InterstitialAd interstitialAd;

    Intent intent;
    Bundle extras;

    /**
     * Last read value of the INTERSTITIALAD counter as decimal text, compared as a string against
     * the adtoshow entries.
     */
    String interstitialCount = "";
    /**
     * Decides whether the next leave shows the loaded ad. checkInterstitialAd sets it once at
     * setup, and incrementAdCounter recomputes it on each back or up press.
     */
    boolean showInterstitial = false;
    int counter = 0;
    private String category;
    private LocationListener locationListener;
    private LocationManager locationManager;
    /**
     * Written by the location listener and by the last-known lookup in setupLocation. It stays
     * null until one of them supplies a fix, and ad requests then go out without a location.
     */
    private Location lastLocation;

    /**
     * Reads lastLocation at call time, so a request made before any fix carries no position even
     * if one arrives later. Called once at setup and again after each ad close while the reload
     * listener is installed.
     */
    private void loadAdRequest() {
        if (lastLocation != null) {
            AdRequest adRequest = new AdRequest.Builder()
                    .setLocation(lastLocation)
                    .build();
            interstitialAd.loadAd(adRequest);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }


    /**
     * All category handlers share one pattern. They reuse the intent and bundle created at the end
     * of setupViewPager, so each click opens a new CategoryActivity whose only extra is CAT; like
     * MainActivity's handlers, they also save the category under CATEGORYNAME for its tabs.
     * Before setupViewPager runs, these fields still point at the incoming intent.
     */
    public void attcat(View view) {
        extras.putString("CAT", "attitude");
        preferences.edit().putString("CATEGORYNAME", "attitude").apply();
        intent.putExtras(extras);
        startActivity(intent);

    }

    public void birthdaycat(View view) {
        extras.putString("CAT", "birthday");
        preferences.edit().putString("CATEGORYNAME", "birthday").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void boyscat(View view) {
        extras.putString("CAT", "boys");
        preferences.edit().putString("CATEGORYNAME", "boys").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void breakupcat(View view) {
        extras.putString("CAT", "breakup");
        preferences.edit().putString("CATEGORYNAME", "breakup").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }


    public void couplescat(View view) {
        extras.putString("CAT", "couples");
        preferences.edit().putString("CATEGORYNAME", "couples").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void cutecat(View view) {
        extras.putString("CAT", "cute");
        preferences.edit().putString("CATEGORYNAME", "cute").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void emotionalcat(View view) {
        extras.putString("CAT", "emotional");
        preferences.edit().putString("CATEGORYNAME", "emotional").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void familycat(View view) {
        extras.putString("CAT", "family");
        preferences.edit().putString("CATEGORYNAME", "family").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void fathercat(View view) {
        extras.putString("CAT", "father");
        preferences.edit().putString("CATEGORYNAME", "father").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void festcat(View view) {
        extras.putString("CAT", "festival");
        preferences.edit().putString("CATEGORYNAME", "festival").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }


    public void friendshipcat(View view) {
        extras.putString("CAT", "friendship");
        preferences.edit().putString("CATEGORYNAME", "friendship").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void funnycat(View view) {
        extras.putString("CAT", "funny");
        preferences.edit().putString("CATEGORYNAME", "funny").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void girlscat(View view) {
        extras.putString("CAT", "girls");
        preferences.edit().putString("CATEGORYNAME", "girls").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void gmcat(View view) {
        extras.putString("CAT", "gm");
        preferences.edit().putString("CATEGORYNAME", "gm").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }


    public void gncat(View view) {
        extras.putString("CAT", "gn");
        preferences.edit().putString("CATEGORYNAME", "gn").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void setupLocation() {

        // Keeps only the newest fix; the status and provider callbacks do nothing.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {

                lastLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without coarse-location permission no updates are requested and no last-known location
        // is read, so lastLocation stays null for this activity's life. The permission is only
        // checked here, never requested.
        if (ActivityCompat.checkSelfPermission(CategoryActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Network-provider updates with a 500 ms minimum time and a 500 m minimum distance
            // between them.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500L, 500.0f, locationListener);
            if (locationManager != null) {
                // Seeds lastLocation at once, so the first ad request later in onCreate can carry
                // a position before any update arrives; getLastKnownLocation may still return
                // null.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

    }

    public void setupViewPager() {
        // Tab titles map in order to the list fragment and the grid fragment. No arguments are
        // passed to either fragment here.
        com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter adapter = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter(getSupportFragmentManager(),
                FragmentPagerItems.with(this)
                        .add("Text Status", TrendingListFragment.class)
                        .add("DP Status", TrendingGridFragment.class)
                        .create()
        );

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        viewPager.setAdapter(adapter);

        // With only two pages, a limit of 4 keeps both fragments alive while switching tabs.
        viewPager.setOffscreenPageLimit(4);

        // All three callbacks are empty, so this listener has no effect on paging.
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);

        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // Bound after setAdapter so the strip can build one tab per adapter page.
        viewPagerTab.setViewPager(viewPager);

        intent = new Intent(getApplicationContext(), CategoryActivity.class);
        extras = new Bundle();
    }


    public void lifecat(View view) {
        extras.putString("CAT", "life");
        preferences.edit().putString("CATEGORYNAME", "life").apply();
        intent.putExtras(extras);
        startActivity(intent);

    }


    public void lovecat(View view) {
        extras.putString("CAT", "love");
        preferences.edit().putString("CATEGORYNAME", "love").apply();
        intent.putExtras(extras);
        startActivity(intent);

    }


    public void setupInterstitialAd() {

        // Must run after preferences is assigned in onCreate. It sets the flag for the first leave
        // from the stored count.
        checkInterstitialAd();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.google_WDP_interstitial_activity_switch));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Failures are only passed to the superclass and there is no retry. An ad that
                // fails stays unloaded, and the leave path then finishes without showing anything.
                super.onAdFailedToLoad(errorCode);
            }

            // Whenever onAdClosed() runs on this listener, a new request is loaded so another ad is ready.
            // onBackPressed and the home button replace this listener, so that reload then stops.
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadAdRequest();
            }
        });

        // First load. Whether the ad is shown is decided later, at leave time, by isLoaded and
        // showInterstitial.
        loadAdRequest();

    }

    public void marathibanacat(View view) {
        extras.putString("CAT", "marathibana");
        preferences.edit().putString("CATEGORYNAME", "marathibana").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void mothercat(View view) {
        extras.putString("CAT", "mother");
        preferences.edit().putString("CATEGORYNAME", "mother").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void motivationalcat(View view) {
        extras.putString("CAT", "motivational");
        preferences.edit().putString("CATEGORYNAME", "motivational").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void checkInterstitialAd() {

        // Stored as an int but kept as text; the default is 0 when nothing has been saved yet.
        interstitialCount = String.valueOf(preferences.getInt("INTERSTITIALAD", 0));

        // Looks one step ahead, to count+1, the value incrementAdCounter will produce on the next
        // leave. For example, a stored 2 with "3" in adtoshow sets the flag. With no match the
        // flag keeps its value, which is false at activity start.
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(Integer.valueOf(interstitialCount) + 1))) {
                showInterstitial = true;
                break;
            }
        }
    }

    public void incrementAdCounter() {

        // apply updates the in-memory preferences at once, so the getInt just below already sees
        // the incremented value even though the disk write is asynchronous.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("INTERSTITIALAD", preferences.getInt("INTERSTITIALAD", 0) + 1);
        editor.apply();

        interstitialCount = String.valueOf(preferences.getInt("INTERSTITIALAD", 0));

        //Reset the ad counter to 0 once it reaches 50
        if (Integer.valueOf(interstitialCount) >= 50) {
            // interstitialCount still holds 50 for the check below, so 50 itself can match. For
            // example, stored 49 becomes 50, is reset to 0, and "50" is tested; the next leave
            // then stores 1.
            editor.putInt("INTERSTITIALAD", 0);
            editor.apply();
        }
        // Exact text match against the just-incremented count. Each non-matching entry sets false
        // and a match stops the loop at true, so the result only says whether the count is listed.
        // For example, stored 4 becomes 5, and adtoshow {"5","10"} shows the ad. An empty array
        // leaves the flag unchanged.
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(interstitialCount)) {
                showInterstitial = true;
                break;
            } else {
                showInterstitial = false;
            }
        }

    }

    @Override
    public void onBackPressed() {

        // The counter goes up on every back press, whether or not an ad ends up shown.
        incrementAdCounter();

        try{
            // When an ad is shown, finish is deferred to the new listener's onAdClosed(). Otherwise the
            // activity closes at once. Any exception is swallowed, and finish is then not reached.
            if (interstitialAd.isLoaded() && showInterstitial) {
                interstitialAd.show();

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
            } else {
                finish();
            }
        }catch (Exception ignored){}





    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setupLocation();

        // The launching intent must carry extras containing CAT. getExtras and the category are
        // used without null checks here and in updateToolbarTitle.
        intent = getIntent();
        extras = intent.getExtras();

        //Read the CAT value from the extras
        category = extras.getString("CAT");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Default title first; updateToolbarTitle then overrides it for known categories.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.app_label));
            updateToolbarTitle();
        }

        // Must be assigned before setupInterstitialAd and before any category click, since both
        // read or write it; updateToolbarTitle above does not use it.
        preferences = getSharedPreferences(getString(R.string.pref_label), MODE_PRIVATE);
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_drawer);

        // getActiveNetworkInfo returns null when no network is active, and in that case the drawer
        // opens on start.
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null) {
            drawerLayout.openDrawer(GravityCompat.START);
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Used only by the share branch.
                Intent i = null;
                switch (item.getItemId()) {
                    case R.id.nav_home:
                        drawerLayout.closeDrawer(GravityCompat.START);
                        break;

                    case R.id.nav_downloaded:
                        // Folder path built from the external storage root plus a fixed Download
                        // subfolder.
                        Uri selectedUri = Uri.parse(Environment.getExternalStorageDirectory() + "/Download/MarathiDPStatus/");
                        Intent localDir = new Intent(Intent.ACTION_VIEW);
                        localDir.setDataAndType(selectedUri, "resource/folder");

                        // Checking that some app handles the folder view first avoids the
                        // exception startActivity throws when nothing resolves; otherwise a toast
                        // gives the path.
                        if (localDir.resolveActivityInfo(getPackageManager(), 0) != null) {
                            startActivity(localDir);
                        } else {
                            Toast.makeText(CategoryActivity.this, "You don't have supported File Explorer\nOR\nNavigate to : InternalMemory/Download/MarathiDPStatus/", Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case R.id.nav_feedback:
                        // SENDTO with a mailto URI limits the chooser to email apps. The subject
                        // is the app label and the body is a fixed prefix.
                        Intent emailSupport = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "feedback@developer.example", null));
                        emailSupport.putExtra(Intent.EXTRA_SUBJECT,
                                getString(R.string.app_label));
                        emailSupport.putExtra(Intent.EXTRA_TEXT, "Feedback:\n\n");
                        startActivity(Intent.createChooser(emailSupport,
                                "Send email..."));
                        break;

                    case R.id.nav_share:
                        i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        // Appending an empty string turns the CharSequence from getText into a
                        // plain String.
                        i.putExtra(Intent.EXTRA_TEXT, getText(R.string.share_app) + "");
                        i.setType("text/plain");
                        startActivity(i);

                        break;
                }

                // Returning false leaves the tapped item unhighlighted in the drawer.
                return false;
            }
        });

        // Replaces intent and extras with fresh ones, so the launch values had to be read above
        // first.
        setupViewPager();

        // Runs last, because checkInterstitialAd needs preferences to be set.
        setupInterstitialAd();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow follows the same counter and show-then-finish path as onBackPressed,
            // and exceptions are likewise swallowed.
            case android.R.id.home:
                incrementAdCounter();

                try {
                    if (interstitialAd.isLoaded() && showInterstitial) {
                        interstitialAd.show();
                        interstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                finish();
                            }
                        });
                    } else {
                        finish();
                    }
                }catch (Exception e){}
                break;

        }
        // Reached for every item, the home case included after its break.
        return super.onOptionsItemSelected(item);
    }

    public void updateToolbarTitle() {
        // Re-finds the toolbar and installs it again as the action bar. The up arrow enabled here
        // is what sends android.R.id.home to onOptionsItemSelected.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (getSupportActionBar() != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The checks are independent, but their keys are distinct, so at most one sets the
            // title; a category not listed keeps the app label set in onCreate. The keys sports,
            // dialogs, disclaimer and favorite have titles but no click handler in this class.
            if (category.equals("love")) {
                getSupportActionBar().setTitle("प्रेम");
            }
            if (category.equals("attitude")) {
                getSupportActionBar().setTitle("दृष्टिकोन");
            }
            if (category.equals("friendship")) {
                getSupportActionBar().setTitle("दोस्ती");
            }
            if (category.equals("sad")) {
                getSupportActionBar().setTitle("दुखी");
            }
            if (category.equals("funny")) {
                getSupportActionBar().setTitle("विनोदी");
            }
            if (category.equals("emotional")) {
                getSupportActionBar().setTitle("भावुक");
            }
            if (category.equals("couples")) {
                getSupportActionBar().setTitle("जोडपी");
            }
            if (category.equals("breakup")) {
                getSupportActionBar().setTitle("प्रेम-भंग");
            }
            if (category.equals("motivational")) {
                getSupportActionBar().setTitle("प्रेरणा");
            }
            if (category.equals("sports")) {
                getSupportActionBar().setTitle("Sports");
            }
            if (category.equals("boys")) {
                getSupportActionBar().setTitle("मुले");
            }
            if (category.equals("girls")) {
                getSupportActionBar().setTitle("मुली");
            }
            if (category.equals("life")) {
                getSupportActionBar().setTitle("जीवन");
            }
            if (category.equals("father")) {
                getSupportActionBar().setTitle("पप्पा");
            }
            if (category.equals("mother")) {
                getSupportActionBar().setTitle("मम्मी");
            }
            if (category.equals("family")) {
                getSupportActionBar().setTitle("कुटुंब");
            }
            if (category.equals("cute")) {
                getSupportActionBar().setTitle("गोड");
            }
            if (category.equals("dialogs")) {
                getSupportActionBar().setTitle("Dialogs");
            }
            if (category.equals("gm")) {
                getSupportActionBar().setTitle("शुभ प्रभात");
            }
            if (category.equals("gn")) {
                getSupportActionBar().setTitle("शुभ-रात्रि");
            }
            if (category.equals("festival")) {
                getSupportActionBar().setTitle("सण");
            }
            if (category.equals("disclaimer")) {
                getSupportActionBar().setTitle("Disclaimer");
            }
            if (category.equals("favorite")) {
                getSupportActionBar().setTitle("Favorites");
            }
            if (category.equals("marathibana")) {
                getSupportActionBar().setTitle("मराठी बाणा");
            }
            if (category.equals("birthday")) {
                getSupportActionBar().setTitle("वाढदिवस");
            }
            if (category.equals("thoughts")) {
                getSupportActionBar().setTitle("सुविचार");
            }
        }

    }


    public void sadcat(View view) {
        // The same bundle is reused on every click, so putString overwrites CAT rather than adding
        // another key.
        extras.putString("CAT", "sad");
        preferences.edit().putString("CATEGORYNAME", "sad").apply();
        intent.putExtras(extras);
        startActivity(intent);

    }


    public void thoughtscat(View view) {
        extras.putString("CAT", "thoughts");
        preferences.edit().putString("CATEGORYNAME", "thoughts").apply();
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Location updates were asked for in onCreate.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }
}
