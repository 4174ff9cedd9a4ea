/*
 * Shows a swipeable pager of status images passed in the launching intent, starting at a given
 * index, and posts each page that is selected to a view-count URL. A banner ad and an interstitial
 * ad are set up after the pager, and both requests carry the last network location when
 * coarse-location permission has provided one. A counter kept in shared preferences decides
 * whether leaving through back or the toolbar's up button shows the interstitial first, and
 * closing that ad then finishes the activity. The options menu can also rebuild the pager or open
 * a dialog that posts an issue report for the current image.
 */
package com.draderex.developers.marathidpstatus;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.draderex.developers.marathidpstatus.Hacky.HackyViewPager;
import com.draderex.developers.marathidpstatus.adapter.ImagePagerAdapter;
import com.draderex.developers.marathidpstatus.model.StatusItem;
import com.draderex.developers.marathidpstatus.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageDisplayActivity extends AppCompatActivity {

    /**
     * Images shown by the pager, replaced in onCreate by the list from the intent's "ARRAY" extra;
     * view counts and issue reports read names and categories from it by index.
     */
    ArrayList<StatusItem> imageList = new ArrayList<>();
    Integer imageNum;
    HackyViewPager viewPager;
    ProgressBar saveProgressBar;
    ImagePagerAdapter adapter;
    Toolbar toolbar;
    SharedPreferences prefs;
    AdView adView;
    RelativeLayout adContainer;
    AdRequest adRequest;
    ImageView adCloseButton;
    /**
     * Page index used by the reload and issue-report actions, set from the start index and then
     * from every scroll callback.
     */
    int currentPosition;
    boolean networkAvailable = true;
    AdSize adSize = AdSize.BANNER;
    InterstitialAd interstitialAd;
    /**
     * Stored counter as text, because it is matched against the string entries of the adtoshow
     * array resource.
     */
    String adCountString = "";
    /**
     * Whether the next exit should show the interstitial; only the two counter methods change it.
     */
    boolean showInterstitial=false;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Last network location, or null until one arrives or when permission is missing; ad requests
     * add it only when it is not null.
     */
    private Location lastLocation;

    /**
     * Builds a fresh request each time, so a location that arrived after setup is used when the ad
     * is reloaded after closing.
     */
    private void loadInterstitialAd(){
        if(lastLocation!=null){
            AdRequest adRequest = new AdRequest.Builder()
                    .setLocation(lastLocation)
                    .build();
            interstitialAd.loadAd(adRequest);
        }else{
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Sends the image's text as "imagename" in a POST through the shared request queue; success
     * and error responses are both ignored.
     */
    public void sendViewCount(final int position) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.viewcount_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parmas = new HashMap<>();
                parmas.put("imagename",imageList.get(position).getText());
                return parmas;
            }
        };
        NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Keeps lastLocation current so later ad requests can attach it.
     */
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
        // Without coarse-location permission nothing is registered and lastLocation stays null, so
        // all ad requests go out without a location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 500, locationListener);
            if (locationManager != null)
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * Must run after setupLocation, because the location is read once here when the single banner
     * request is built.
     */
    public void setupBannerAd(){
        adCloseButton = (ImageView) findViewById(R.id.adclose);
        MobileAds.initialize(getApplicationContext(), getString(R.string.google_id));
        adContainer = (RelativeLayout) findViewById(R.id.adViewdata);
        adView = new AdView(getApplicationContext());
        if(lastLocation!=null){
            adRequest = new AdRequest.Builder()
                    .setLocation(lastLocation)
                    .build();
        }else{
            adRequest = new AdRequest.Builder()
                    .build();
        }
        adView.setAdSize(adSize);
        adView.setAdUnitId(getString(R.string.google_WDP_image_view_activity));
        adView.loadAd(adRequest);
        // The banner is put into the container only after it loads, and the parent check keeps a
        // later load from adding the same view twice.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adView.getParent() == null) {
                    adContainer.addView(adView);
                }
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

        });
        // Closing hides the button for good and detaches the banner, which is destroyed in
        // onDestroy.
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

    /**
     * Reads the counter before creating the ad, so prefs must already be set; the reload on close
     * keeps an ad ready for the next exit.
     */
    public void setupInterstitialAd(){
        updateAdCounter();
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.google_WDP_interstitial_swipe_view));
        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loadInterstitialAd();
            }

        });
        loadInterstitialAd();
    }

    // Checks whether the next counter value is one at which an interstitial is shown
    public void updateAdCounter(){
        // Looks one step ahead because incrementAdCounter runs before the ad is shown: if the
        // array held "3" and the stored counter were 2, this sets showInterstitial true. It never
        // sets the flag to false.
        adCountString = String.valueOf(prefs.getInt("INTERSTITIALAD",0));
           for(int i=0;i<getResources().getStringArray(R.array.adtoshow).length;i++){
                if(getResources().getStringArray(R.array.adtoshow)[i].equals(String.valueOf(Integer.valueOf(adCountString)+1))){
                    showInterstitial=true;
                    break;
                }
        }
    }

    // Increments the stored counter (wrapping at 50) and checks whether the current value shows an interstitial
    public void incrementAdCounter(){
        // apply writes the new value into the in-memory preferences at once, so the read that
        // follows already sees it.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("INTERSTITIALAD",prefs.getInt("INTERSTITIALAD",0)+1);
        editor.apply();
        adCountString = String.valueOf(prefs.getInt("INTERSTITIALAD",0));
        // Trace with a stored 49: 50 is written, adCountString becomes "50", the stored value is
        // reset to 0, but matching below still uses "50".
        if(Integer.valueOf(adCountString)>=50) {
            editor.putInt("INTERSTITIALAD", 0);
            editor.apply();
        }
        // Each non-matching entry sets the flag false until a match breaks the loop; with an empty
        // array the flag keeps its earlier value.
        for(int i=0;i<getResources().getStringArray(R.array.adtoshow).length;i++){
            if(getResources().getStringArray(R.array.adtoshow)[i].equals(adCountString)){
                showInterstitial=true;
                break;
            }else{
                 showInterstitial=false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Counts every back press, whether or not an ad is shown.
        incrementAdCounter();
        try{
        if(interstitialAd.isLoaded() && showInterstitial) {
                interstitialAd.show();
                // Replaces the listener that reloads the ad on close, so closing this ad finishes
                // the activity.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
        }else if(isTaskRoot()) {
                Intent i = new Intent(getApplicationContext(),MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("EXIT",true);
                startActivity(i);
                finish();
        }else{
               super.onBackPressed();
        }
        }catch(Exception e){

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_display);
        // Portrait is fixed because the pager layout is only built for that orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setupLocation();
        // prefs must be assigned before setupInterstitialAd, whose counter read uses it.
        prefs = getSharedPreferences(getString(R.string.pref_label),MODE_PRIVATE);

        Bundle extras = getIntent().getExtras();
        saveProgressBar = (ProgressBar) findViewById(R.id.image_save_progress_bar);
        saveProgressBar.setVisibility(View.GONE);

        // The intent must carry the "ARRAY", "IMAGENUM" and "NETWORKAVAILABLE" extras; network
        // availability is handed to the adapter.
        imageList = (ArrayList<StatusItem>) extras.getSerializable("ARRAY");
        imageNum = extras.getInt("IMAGENUM");
        networkAvailable = extras.getBoolean("NETWORKAVAILABLE");
        currentPosition = imageNum;
        try {
            viewPager = (HackyViewPager) findViewById(R.id.image_viewpager);
            adapter = new ImagePagerAdapter(imageList, this, networkAvailable);
            viewPager.setAdapter(adapter);
        }catch (Exception e){

        }
        // Keeps five pages on each side of the current one alive, so nearby images need not be
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(5);

        viewPager.setCurrentItem(imageNum,true);
        // Counts the first image here, because onPageSelected is not relied on for the page set
        // before the listener is added.
        sendViewCount(imageNum);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                sendViewCount(position);
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires often during a drag with the leftmost visible page, so currentPosition
                // follows the swipe before it settles.
                currentPosition = position;
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Both ad setups come last so that the location and prefs set above are ready.
        setupBannerAd();
        setupInterstitialAd();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Mirrors onBackPressed, except that a non-root activity simply finishes.
                incrementAdCounter();
                try{
                    if(interstitialAd.isLoaded() && showInterstitial) {
                            interstitialAd.show();
                            interstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    finish();
                                }
                            });
                    }else if(isTaskRoot()) {
                            Intent i = new Intent(getApplicationContext(),MainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("EXIT",true);
                            startActivity(i);
                            finish();
                    }else{
                            finish();
                    }
                }catch(Exception e){

                }
            break;
            case R.id.options_issue:
                showIssueDialog();
                break;
            case R.id.options_reload:
                // Setting the same adapter again rebuilds every page; the pager is then moved back
                // to the page that was showing.
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(currentPosition,true);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog shows the name of the image at currentPosition, and submitting sends a POST with
     * that name, the typed comment and the image category.
     */
    public void showIssueDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.custom_image_issue_dialog_view);
        dialog.setTitle("Image Issue");
        TextView dialog_image_name = (TextView) dialog.findViewById(R.id.dialog_image_name);
        dialog_image_name.setText(imageList.get(currentPosition).getText());
        final EditText dialog_comment = (EditText) dialog.findViewById(R.id.dialog_comment);
        Button dialog_cancel_btn = (Button) dialog.findViewById(R.id.dialog_cancel_btn);
        dialog_cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button dialog_submit_btn = (Button) dialog.findViewById(R.id.dialog_submit_btn);
        dialog_submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The thanks toast appears before the request is queued, and success and error
                // responses are both ignored.
                Toast.makeText(ImageDisplayActivity.this, "Thanks for submitting issue with this image. We'll correct the problem regarfing this image ASAP!", Toast.LENGTH_SHORT).show();
                StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.image_issue_url),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> parmas = new HashMap<>();
                        // Reads currentPosition when the body is built, so a swipe before sending
                        // would report a different image.
                        parmas.put("imagename", imageList.get(currentPosition).getText());
                        parmas.put("comment", dialog_comment.getText().toString());
                        parmas.put("cat",imageList.get(currentPosition).getCategory());
                        return parmas;
                    }
                };
                NetworkManager.getInstance(getApplicationContext()).addToRequestQueue(stringRequest);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Location updates were asked for in onCreate, like the banner.
        locationManager.removeUpdates(locationListener);
        // Destroys the banner that was created in setupBannerAd.
        adView.destroy();
        super.onDestroy();
    }

}
