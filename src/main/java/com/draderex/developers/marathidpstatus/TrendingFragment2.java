/*
 * Shows a two-column grid of trending status images loaded from the server, ordered by a sort key
 * sent as the POST parameter "sort". onCreateView picks a random starting key, sets up location
 * and the banner ad, then starts a load; the options menu changes the key or reloads. Every load
 * goes through loadTrendingItems, which cancels the pending request, appends parsed entries to the
 * shared items list and rebuilds the adapter over that list, retrying a failed request up to
 * twice. onDestroyView stops location updates and destroys the banner created with the view.
 */
package com.draderex.developers.marathidpstatus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.draderex.developers.marathidpstatus.adapter.GridImageAdapter;
import com.draderex.developers.marathidpstatus.model.StatusItem;
import com.draderex.developers.marathidpstatus.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFragment2 extends android.support.v4.app.Fragment {

    View rootView;
    RecyclerView recyclerView;
    GridImageAdapter adapter;
    /**
     * Shared with the adapter, which is built over this same list, so clearing the list and
     * telling the adapter of the removal go together.
     */
    ArrayList<StatusItem> items = new ArrayList<>();
    /**
     * True from the start of a load until its reply is handled or its retries run out; only the
     * reload item checks it.
     */
    boolean loading = false;
    /**
     * Counts failed attempts within the current load, from 0 to 2.
     */
    int retryCount = 0;
    /**
     * The request most recently queued, kept so the next load can cancel it.
     */
    com.android.volley.toolbox.StringRequest pendingRequest;
    TextView categoryTitle;
    /**
     * The value sent as "sort"; onCreateView overwrites it with a random key before the first
     * load.
     */
    private String sortKey = "downloads";
    /**
     * Written by the location listener and by the last-known lookup, and read once in setupAds for
     * ad targeting.
     */
    private Location lastLocation;

    private LocationManager locationManager;
    private LocationListener locationListener;

    //AD related User Interface variables and AD Objects
    RelativeLayout adRootLayout;
    AdView adView;
    ImageView adCloseButton;
    com.google.android.gms.ads.AdRequest adRequest;
    AdSize adSize = AdSize.BANNER;

    public TrendingFragment2() {
        // Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.trending_sec_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item follows the same order: report the old range as removed while items still
        // has its old size, clear the list, set the new key, drop recycled views and start a load.
        // Unlike reload, these items do not check loading; the new load cancels any pending one.
        switch (item.getItemId()) {

            case R.id.todays_hit:
                // The size check leaves adapter untouched while the list is empty.
                if (items.size() != 0) { adapter.notifyItemRangeRemoved(0, items.size()); }
                items.clear();
                sortKey = "todays";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrendingItems();
                break;

            case R.id.random:
                if (items.size() != 0) { adapter.notifyItemRangeRemoved(0, items.size()); }
                items.clear();
                sortKey = "random";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrendingItems();
                break;

            case R.id.weekly_hit:
                if (items.size() != 0) { adapter.notifyItemRangeRemoved(0, items.size()); }
                items.clear();
                sortKey = "weekly";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrendingItems();
                break;

            case R.id.monthly_hit:
                if (items.size() != 0) { adapter.notifyItemRangeRemoved(0, items.size()); }
                items.clear();
                sortKey = "monthly";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrendingItems();
                break;

            case R.id.sixmonths_hit:
                if (items.size() != 0) { adapter.notifyItemRangeRemoved(0, items.size()); }
                items.clear();
                sortKey = "6months";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrendingItems();
                break;

            case R.id.yearly_hit:
                if (items.size() != 0) { adapter.notifyItemRangeRemoved(0, items.size()); }
                items.clear();
                sortKey = "yearly";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrendingItems();
                break;

            case R.id.most_download:
                if (items.size() != 0) { adapter.notifyItemRangeRemoved(0, items.size()); }
                items.clear();
                sortKey = "downloads";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrendingItems();
                break;

            case R.id.most_viewed:
                if (items.size() != 0) { adapter.notifyItemRangeRemoved(0, items.size()); }
                items.clear();
                sortKey = "views";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrendingItems();
                break;

            case R.id.most_favorite:
                if (items.size() != 0) { adapter.notifyItemRangeRemoved(0, items.size()); }
                items.clear();
                sortKey = "favorites";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrendingItems();
                break;

            case R.id.options_reload:
                // Reload is skipped while loading is true, from the start of a load to its end.
                if (loading == false) {
                    if (items.size() != 0) { adapter.notifyItemRangeRemoved(0, items.size()); }
                    items.clear();
                    loadTrendingItems();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the view for this Fragment
        rootView =  inflater.inflate(R.layout.fragment_fragment_trending, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        categoryTitle = (TextView) rootView.findViewById(R.id.trend_bottom_cat_name);

        //Select one random sort
        String[] sortkeys = new String[]{"downloads","todays","weekly","monthly","views","favorites"};
        // nextInt(6) gives 0 to 5, so 3 picks "monthly"; "6months", "yearly" and "random" can only
        // be reached through the menu.
        sortKey = sortkeys[new Random().nextInt(sortkeys.length)];

        //Setup location tracker and Ads
        setupLocation();
        // setupLocation has just run, so a last-known location can already target the ad request
        // built here.
        setupAds();

        // The fragment outlives its view, so a recreated view starts from an empty list.
        items.clear();

        //Start Loading
        loadTrendingItems();
        return rootView;
    }

    public void setupAds() {
        //Setup close button of Ads RelativeLayout and initialize the Ad
        adCloseButton = (ImageView) rootView.findViewById(R.id.adclose);
        com.google.android.gms.ads.MobileAds.initialize(getActivity(), getString(R.string.google_id));

        //Setup the ADs on the Fragment
        adRootLayout = (RelativeLayout) rootView.findViewById(R.id.adViewdata);
        // A new AdView is made for each view; onDestroyView destroys it.
        adView = new AdView(getActivity());

        //GEO Location based AD Params
        if(lastLocation != null) {
            // Location targeting applies only when a location is already known here; later updates
            // never reach this request.
            adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .setLocation(lastLocation).build();
        } else {
            adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        }
        adView.setAdSize(adSize);
        adView.setAdUnitId(getString(R.string.google_WDP_frag_trending));
        adView.loadAd(adRequest);

        //Listener for the AD, adds the AD view to its layout
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner is attached only once it has loaded. The parent check keeps it from
                // being added twice, since a view that already has a parent cannot be added again.
                if (adView.getParent() == null) { adRootLayout.addView(adView); };
                super.onAdLoaded();
            }
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }
        });

        //OnClick for adCloseButton to hide ADs RelativeLayout
        adCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adCloseButton.setVisibility(View.GONE);
                // Closing hides the button and detaches the banner; the AdView itself stays alive
                // until onDestroyView.
                if (adView.getParent() != null) { adRootLayout.removeView(adView); };
            }
        });
    }

    public void loadTrendingItems() {
        // Set before anything else, so reload taps are ignored for the rest of this load, retries
        // included.
        loading = true;
        // A newer load replaces one still pending, so no stale response is appended as well.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        // Hidden until a reply brings items, when updateCategoryTitle shows it with the new label.
        categoryTitle.setVisibility(View.GONE);
        com.android.volley.toolbox.StringRequest trendingRequest = new com.android.volley.toolbox.StringRequest(Request.Method.POST, getString(R.string.trending_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    // Non-objects and elements without "id" are skipped, and a missing "_id" or
                    // "catname" becomes an empty string. Entries are appended, which is why every
                    // caller clears items first.
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject item = array.getJSONObject(i);
                            if (item.has("id")) {
                                if (item.has("catname")) {
                                    if (item.has("_id")) {
                                        items.add(new StatusItem(item.getString("_id"), item.getString("id"), item.getString("catname")));
                                    } else {
                                        items.add(new StatusItem("", item.getString("id"), item.getString("catname")));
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
                    e.printStackTrace();
                }
                // The load ends here even when nothing was parsed, so the reload item works again.
                loading = false;
                retryCount = 0;
                // With no parsed items the grid and title are left as they were.
                if (items.size() != 0) {
                    updateCategoryTitle();
                    loading = false;
                    try {
                        // A new layout manager and adapter are made on every load. Exceptions are
                        // swallowed, for example if the fragment is detached and getActivity() can no longer
                        // supply a context.
                        recyclerView.setLayoutManager(new GridLayoutManager((getActivity()), 2));
                        adapter = new GridImageAdapter(getActivity(), items, true);
                        adapter.notifyDataSetChanged();
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Retries at most twice per load; retryCount is reset when the load ends.
                if (retryCount == 0 || retryCount == 1) {
                    // Trace: the first failure takes retryCount from 0 to 1 and reloads, the
                    // second from 1 to 2 and reloads, and a third failure lands in the else
                    // branch. So one load makes at most three attempts.
                    retryCount = retryCount + 1;
                    try {
                        // The reload cancels the failed request, which has already finished, and
                        // keeps loading true.
                        loadTrendingItems();
                    } catch (Exception e) {
                    }
                } else {
                    // Giving up leaves the grid as it was and resets the counter, so the next load
                    // starts with a full retry budget.
                    loading = false;
                    retryCount = 0;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                // sortKey is read when Volley builds the request body, not when the request object
                // is created.
                param.put("sort", sortKey);
                return param;
            }
        };

        // Stored so that the next call to this method can cancel it.
        pendingRequest = trendingRequest;
        NetworkManager.getInstance(getActivity()).addToRequestQueue(trendingRequest);
    }

    public void updateCategoryTitle() {
        // A key not listed keeps the previous text. Nothing in this class sets "latest", though it
        // has a label.
        categoryTitle.setVisibility(View.VISIBLE);
        switch (sortKey) {
            case "downloads":
                categoryTitle.setText("Most Downloaded");
                break;
            case "todays":
                categoryTitle.setText("Todays Hit");
                break;
            case "weekly":
                categoryTitle.setText("Weekly Hit");
                break;
            case "monthly":
                categoryTitle.setText("Monthly Hit");
                break;
            case "6months":
                categoryTitle.setText("Six Months Hit");
                break;
            case "yearly":
                categoryTitle.setText("Yearly Hit");
                break;
            case "views":
                categoryTitle.setText("Most Viewed");
                break;
            case "favorites":
                categoryTitle.setText("Most Favorited");
                break;
            case "latest":
                categoryTitle.setText("Latest");
                break;
            case "random":
                categoryTitle.setText("Random");
                break;
        }
    }

    public void setupLocation() {
        // The listener only records the newest location; its other callbacks do nothing.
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
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Without coarse location permission nothing is requested and lastLocation stays null, so
        // ads are requested without a location.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {
            // Network-provider updates arrive at most every 500 ms and after 500 m of movement.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 500, locationListener);
            if (locationManager != null) {
                // This may return null when the provider has no location yet; setupAds handles
                // that case.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The updates and the banner were set up with this view.
        locationManager.removeUpdates(locationListener);
        // Releases the AdView that setupAds created for this view.
        adView.destroy();
        super.onDestroyView();
    }
}
