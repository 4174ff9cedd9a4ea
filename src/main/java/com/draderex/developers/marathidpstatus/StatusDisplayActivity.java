/*
 * Shows a list of status items passed in the launching intent in a swipeable pager, starting at a
 * given position, and posts a view count to a server each time a page is selected. The activity
 * also shows a banner ad and an interstitial ad, both requested with the last known network
 * location when coarse-location permission is granted. A persistent counter in shared preferences
 * is advanced on every back or up action. An interstitial is shown instead of leaving only when
 * that count matches an entry in the adtoshow string array and an ad has loaded.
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
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.draderex.developers.marathidpstatus.adapter.StatusPagerAdapter;
import com.draderex.developers.marathidpstatus.model.StatusItem;
import com.draderex.developers.marathidpstatus.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//Shows the selected status in a swipeable pager, with banner and interstitial ads


public class StatusDisplayActivity extends AppCompatActivity {

    ViewPager viewPager;
    PagerAdapter pagerAdapter;
    ArrayList<StatusItem> statusList = new ArrayList<>();
    /**
     * Starting page taken from the POSITION extra, which defaults to 0.
     */
    Integer position;
    /**
     * Set once from the last known network location and then by each location update; it stays
     * null without permission, and ad requests are then built without a location.
     */
    private Location lastLocation;
    private LocationManager locationManager;
    private LocationListener locationListener;
    //Google Ads
    AdView adView;
    ImageView adCloseButton;
    RelativeLayout adContainer;
    AdRequest adRequest;
    AdSize adSize = AdSize.BANNER;
    InterstitialAd interstitialAd;
    //SharedPreferences for reading and Saving Show Ad Result
    SharedPreferences preferences;
    /**
     * Holds the stored back-press count as a decimal string so that it can be compared with the
     * adtoshow entries.
     */
    String adCountText = "";
    /**
     * Decides whether the next back or up action shows the interstitial; readAdCount and
     * incrementAdCount set it.
     */
    boolean showInterstitial = false;
    Toolbar toolbar;
    Intent intent;
    Bundle extras;


    private void loadInterstitialAd() {
        if (lastLocation != null) {
            AdRequest adRequest = new AdRequest.Builder().setLocation(lastLocation).build();
            interstitialAd.loadAd(adRequest);
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    public void sendViewCount(final Integer index) {
        // Sends a POST to the view-count URL and ignores both the reply and any error, so a failed
        // post has no visible effect.
        StringRequest viewCountRequest = new StringRequest(Request.Method.POST, getString(R.string.text_viewcount_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                //Parameters
                Map<String, String> params = new HashMap<String, String>();
                // The title is sent as the id. The index must be within statusList, or get()
                // throws inside getParams().
                params.put("id", statusList.get(index).getTitle());
                return params;
            }
        };
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(viewCountRequest);
    }

    //Location Starts Here. Used in ad requests.
    public void setupLocation() {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastLocation = location;
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Network-provider updates arrive at most every 500 ms or 500 m. The last known fix is
            // read right after so that the ad requests built in onCreate can use a location before
            // the first update arrives.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 500, locationListener);
            if (locationManager != null) {
                lastLocation = locationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER);
            }
        }
    }
    //Location Ends Here

    //Google Ads
    public void setupBannerAd() {
        adCloseButton = (ImageView) findViewById(R.id.adclose);
        com.google.android.gms.ads.MobileAds.initialize(getApplicationContext(), getString(R.string.google_id));
        adContainer = (RelativeLayout) findViewById(R.id.adViewdata);
        adView = new AdView(getApplicationContext());
        // lastLocation is only filled in if setupLocation has already run, which is why onCreate
        // calls it first.
        if (lastLocation != null) {
            adRequest = new AdRequest.Builder().setLocation(lastLocation).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        adView.setAdSize(adSize);
        adView.setAdUnitId(getString(R.string.google_WDP_grid_view_activity));
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Adds the banner to the container only after it has loaded, and only once,
                // because a view that already has a parent cannot be added again.
                if (adView.getParent() == null) {
                    adContainer.addView(adView);
                }
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });
        // onCreate later replaces this click listener, because a view holds only one, so it is
        // never the one that runs.
        adCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adCloseButton.setVisibility(View.GONE);
                if (adView.getParent() != null) {
                    adContainer.removeView(adView);
                }
            }
        });
    }
    //Google Ads Ends Here

    //Inerstitial Ads
    public void setupInterstitialAd() {
        //Reading if ads is to be shown or not
        readAdCount();
        //Reading ends
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.google_WDP_interstitial_swipe_view));
        // This listener stays in place until a back or up action that shows the ad replaces it
        // with one that finishes the activity.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Each onAdClosed() callback loads a fresh request.
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();
    }

    //Loading Ad Result by reading Shared Preferences
    public void readAdCount() {
        // Checks the count that the next press will produce. For example, a stored 4 sets the flag
        // when adtoshow contains "5". A value that is not found leaves the flag false.
        adCountText = String.valueOf(preferences.getInt("INTERSTITIALAD", 0));
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(Integer.valueOf(adCountText) + 1))) {
                showInterstitial = true;
                break;
            }
        }
    }

    //Storing Ad Result and Loading it for Next Reading
    public void incrementAdCount() {
        // apply() updates the in-memory preferences at once, so reading the count back right after
        // returns the new value.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("INTERSTITIALAD", (preferences.getInt("INTERSTITIALAD", 0)) + 1);
        editor.apply();
        adCountText = String.valueOf(preferences.getInt("INTERSTITIALAD", 0));
        // Wraps the stored count to 0 once it reaches 50, but adCountText keeps the value from
        // before the reset. For example, a stored 49 becomes 50, and 0 is written back while "50"
        // is still checked against the array.
        if (Integer.valueOf(adCountText) >= 50) {
            editor.putInt("INTERSTITIALAD", 0);
            editor.apply();
        }
        // The flag ends true only if some entry equals the new count. Each non-matching entry
        // before a match clears it, and an empty array leaves it as it was.
        for (int i = 0; i < getResources().getStringArray(R.array.adtoshow).length; i++) {
            if (getResources().getStringArray(R.array.adtoshow)[i].equals(adCountText)) {
                showInterstitial = true;
                break;
            }
            showInterstitial = false;
        }
    }

    //Handling Back Press Event to Show Interstitial Ad
    @Override
    public void onBackPressed() {
        //Ad Result Handling
        incrementAdCount();
        //Result Handling Ends here
        try {
            // The count rises on every back press, whether or not an ad is shown. When one is
            // shown, super.onBackPressed is skipped and the activity ends only from this
            // listener's onAdClosed().
            if (interstitialAd.isLoaded() && showInterstitial) {
                // The new listener replaces the one that reloads the ad after it closes, so
                // closing this ad finishes the activity rather than loading another one.
                interstitialAd.show();
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
            } else {
                // Any exception from this block is caught and dropped, and the activity then stays
                // open.
                super.onBackPressed();
            }
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_display);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //ShowAd SharedPref Init
        preferences = getSharedPreferences(getString(R.string.pref_label), Context.MODE_PRIVATE);
        //Gets Intent
        intent = getIntent();
        extras = intent.getExtras();
        // Expects a serializable ArrayList of StatusItem under STATUSARRAY, and the launching
        // intent must carry extras.
        statusList = (ArrayList<StatusItem>) extras.getSerializable("STATUSARRAY");
        position = extras.getInt("POSITION", 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("स्टेटस");
        }
        viewPager = (ViewPager) findViewById(R.id.textviewpager);
        pagerAdapter = new StatusPagerAdapter(this, statusList);
        viewPager.setAdapter(pagerAdapter);
        // The page listener is added only after the current item is set, so this jump fires no
        // callback and the first view is reported right below.
        viewPager.setCurrentItem(position);
        sendViewCount(position);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // Fires for each newly selected page, including the pages swiped back to, so a
                // page can be counted more than once.
                sendViewCount(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Location comes first so that the banner and interstitial requests can include it. The
        // interstitial comes last, after preferences has been set, because it reads the count.
        setupLocation();
        setupBannerAd();
        setupInterstitialAd();
        // Overrides the listener from setupBannerAd: the banner stays attached to its container
        // and is hidden along with it rather than removed.
        adCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adCloseButton.setVisibility(View.GONE);
                adContainer.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                //Ad Result Handling
                incrementAdCount();
                //Result Handling Ends here
                try {
                    // The up action counts and gates the ad just like onBackPressed, but it leaves
                    // through finish() rather than the default back handling.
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
                } catch (Exception ex) {

                }
                break;
        }
        // Runs for every item, including home after the break, so the parent handling still sees
        // the up action.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Location updates were asked for in onCreate, like the banner.
        locationManager.removeUpdates(locationListener);
        // Releases the banner created in setupBannerAd, whether or not it was ever added to the
        // container.
        adView.destroy();
        super.onDestroy();
    }
}
