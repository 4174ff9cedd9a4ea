/*
 * Shows trending text statuses for the saved category as a single-column list, with a banner ad
 * that can be closed. When the view is created it reads the category, registers for network
 * location, builds the ad and loads the first result. loadTrending posts the category and the
 * chosen sort order, fills the shared items list from the JSON array it gets back and puts a new
 * StatusAdapter on the RecyclerView. Menu choices switch the sort order, empty the list and load
 * again, and the label under the list names the order shown. The loading flag, retry counter and
 * pending request tie one load's steps together, and onDestroyView undoes the location and ad
 * setup.
 */
package com.draderex.developers.marathidpstatus;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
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
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.draderex.developers.marathidpstatus.adapter.StatusAdapter;
import com.draderex.developers.marathidpstatus.model.StatusItem;
import com.draderex.developers.marathidpstatus.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingListFragment extends Fragment {

    /**
     * Value of the "cat" parameter; taken from the CATEGORYNAME preference each time the view is
     * created, or "attitude" when that key is not set.
     */
    String categoryName;
    SharedPreferences prefs;
    /**
     * Shared between this fragment and the adapter it creates, so clearing it here empties the
     * adapter's data too; each response adds to the end.
     */
    ArrayList<StatusItem> items = new ArrayList<StatusItem>();
    /**
     * True while a request is outstanding or retrying; the reload item is ignored while it is set.
     */
    boolean loading = false;
    StatusAdapter adapter;
    View rootView;
    RecyclerView recyclerView;
    private LocationManager locationManager;
    /**
     * Most recent network fix; null without coarse location permission or without any known fix,
     * and the ad request then has no location.
     */
    private Location lastLocation;

    private LocationListener locationListener;
    AdView adView;
    AdRequest adRequest;
    ImageView adCloseButton;
    RelativeLayout adContainer;
    /**
     * Reset when a load ends, so each load has its own two retries.
     */
    int retryCount = 0;
    /**
     * Remembered so a newer load can cancel it and its response is not appended as well.
     */
    StringRequest pendingRequest;
    TextView categoryLabel;
    /**
     * Value of the "sort" parameter and the key showCategoryTitle turns into label text; kept
     * across view recreation because the fragment object remains.
     */
    private String sortOrder = "latest";
    AdSize adSize = AdSize.BANNER;

    public TrendingListFragment() {
        // Needed for the menu callbacks below to be called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_fragment_trending, container, false);
        prefs = getActivity().getSharedPreferences(getString(R.string.pref_label), Context.MODE_PRIVATE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        categoryLabel = (TextView)rootView.findViewById(R.id.trend_bottom_cat_name);
        // Because this runs per view, a category chosen elsewhere is used the next time this view
        // is created.
        categoryName = prefs.getString("CATEGORYNAME", "attitude");

        // Order matters: setupAds builds its ad request from lastLocation once, so it must run
        // after setupLocation has seeded it.
        setupLocation();
        setupAds();
        // The fragment outlives its view, so a recreated view starts from an empty list.
        items.clear();
        loadTrending();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the options menu from XML
        inflater.inflate(R.menu.cat_trending_sec_menu, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each sort item repeats one sequence with its own sortOrder: notify removal of the old
        // rows, empty the list, drop cached views, stop nested scrolling, then load. Example:
        // picking weekly_hit with 15 rows shown sends notifyItemRangeRemoved(0, 15), empties the
        // list and posts sort=weekly.
        switch (item.getItemId()) {
            case (R.id.most_download):
                // The range must be taken before clear so it still matches what the adapter shows;
                // an empty list has no rows to remove.
                if (!(items.size() == 0)) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "downloads";
                // Throws away item views cached from the previous result.
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrending();
                break;
            case (R.id.most_favorite):
                if (!(items.size() == 0)) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "favorites";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrending();
                break;
            case (R.id.most_viewed):
                if (!(items.size() == 0)) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "views";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrending();
                break;
            case (R.id.todays_hit):
                if (!(items.size() == 0)) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "todays";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrending();
                break;
            case (R.id.monthly_hit):
                if (!(items.size() == 0)) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "monthly";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrending();
                break;
            case (R.id.weekly_hit):
                if (!(items.size() == 0)) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "weekly";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrending();
                break;
            case (R.id.yearly_hit):
                if (!(items.size() == 0)) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "yearly";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrending();
                break;
            case (R.id.latest):
                if (!(items.size() == 0)) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "latest";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrending();
                break;
            case (R.id.random):
                if (!(items.size() == 0)) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "random";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrending();
                break;
            case (R.id.sixmonths_hit):
                if (!(items.size() == 0)) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "6months";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);
                loadTrending();
                break;

            // Reload reposts the current sort and is skipped while loading is set; sort items, by
            // contrast, cancel whatever is pending.
            case (R.id.options_reload):
                if (!loading) {
                    if (!(items.size() == 0)) {
                        adapter.notifyItemRangeRemoved(0, items.size());
                    }
                    items.clear();
                    loadTrending();
                }
                break;
        }

        // The superclass result is returned for handled items as well, not true.
        return super.onOptionsItemSelected(item);
    }


    /**
     * A fresh banner is made with each view; it joins adContainer only after an ad has loaded, so
     * a failed load shows nothing.
     */
    public void setupAds() {
        adCloseButton = (ImageView) rootView.findViewById(R.id.adclose);
        MobileAds.initialize(getActivity(),
                getString(R.string.google_id));

        adContainer = (RelativeLayout) rootView.findViewById(R.id.adViewdata);
        adView = new AdView(getActivity());

        // The request carries only the location known now; fixes the listener delivers later do
        // not reach it.
        if(lastLocation != null) {
            adRequest = new AdRequest.Builder().setLocation(lastLocation).build();
        }else {
            adRequest = new AdRequest.Builder().build();
        }

        adView.setAdSize(adSize);
        adView.setAdUnitId(getString(R.string.google_WDP_frag_trending));
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Checking the parent avoids adding the same banner twice when another ad loads,
                // because a view that already has a parent cannot be added again.
                if (adView.getParent() == null)
                    adContainer.addView(adView);
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });

        // The button hides itself and detaches the banner; a later onAdLoaded would find no parent
        // and attach the banner again.
        adCloseButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                adCloseButton.setVisibility(View.GONE);

                if (adView.getParent() != null)
                    adContainer.removeView(adView);
            }

        });
    }

    /**
     * Queues one POST per call with the current category and sort; results are appended to items,
     * so callers empty the list beforehand when they want only the new result. Network errors lead
     * back here for a retry.
     */
    public void loadTrending() {
        loading = true;
        // A newer load replaces one still pending, so no stale response is appended as well.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        // Hidden until a non-empty result gives it text.
        categoryLabel.setVisibility(View.GONE);

        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.text_serv_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A response that does not parse as an array is logged, adds nothing, and the
                    // flags are still reset below.
                    JSONArray result = new JSONArray(response);
                    for (int j = 0; j < result.length(); j++) {
                        try {
                            JSONObject ob = result.getJSONObject(j);
                            // Entries lacking "id" are skipped; a missing "_id" or "catname"
                            // becomes an empty string. Example: {"_id":"a1","id":"9"} yields
                            // StatusItem("a1", "9", ""). A bad element is logged and the rest are
                            // still read.
                            if (ob.has("id")) {
                                if (ob.has("catname")) {
                                    if (ob.has("_id")) {
                                        items.add(new StatusItem(ob.getString("_id"), ob.getString("id"), ob.getString("catname")));
                                    } else {
                                        items.add(new StatusItem("", ob.getString("id"), ob.getString("catname")));
                                    }
                                } else {

                                    if (ob.has("_id")) {
                                        items.add(new StatusItem(ob.getString("_id"), ob.getString("id"), ""));
                                    } else {
                                        items.add(new StatusItem("", ob.getString("id"), ""));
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
                loading = false;
                // A completed load clears the counter so later loads get their own retries.
                retryCount = 0;
                // Nothing is rebuilt for an empty result.
                if (!(items.size() == 0)) {
                    showCategoryTitle();
                    loading = false;
                    try {
                        // Replaces the layout manager with a vertical LinearLayoutManager and the
                        // adapter with a new one on every non-empty result; exceptions here are
                        // dropped without logging.
                        recyclerView.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(getActivity()));

                        adapter = new StatusAdapter(getActivity(), items, true);
                        adapter.notifyDataSetChanged();
                        recyclerView.setAdapter(adapter);
                    } catch (Exception e) {
                    }
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Retry up to two times before giving up
                if (retryCount == 0 || retryCount == 1) {
                    retryCount++;
                    try {
                        // Retrying through loadTrending reads the category and sort again and
                        // cancels whatever request is pending.
                        loadTrending();
                    } catch (Exception e) {
                    }
                } else {
                    loading = false;
                    retryCount = 0;
                }
            }
        }) {

            // Volley builds the body from these after queueing, so the field values at send time
            // are the ones posted.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("cat", categoryName);
                params.put("sort", sortOrder);
                return params;
            }
        };
        pendingRequest = request;
        NetworkManager.getInstance(getActivity()).addToRequestQueue( request);
    }

    /**
     * Runs only after a non-empty result; a sortOrder not listed makes the label visible with its
     * old text.
     */
    public void showCategoryTitle() {
        categoryLabel.setVisibility(View.VISIBLE);

        switch (sortOrder) {
            case "todays":
                categoryLabel.setText("Todays Hit");
                break;
            case "weekly":
                categoryLabel.setText("Weekly Hit");
                break;
            case "monthly":
                categoryLabel.setText("Monthly Hit");
                break;
            case "6months":
                categoryLabel.setText("Six Months Hit");
                break;
            case "yearly":
                categoryLabel.setText("Yearly Hit");
                break;
            case "views":
                categoryLabel.setText("Most Viewed");
                break;
            case "favorites":
                categoryLabel.setText("Most Favorited");
                break;
            case "downloads":
                categoryLabel.setText("Most Downloaded");
                break;
            case "latest":
                categoryLabel.setText("Latest");
                break;
            case "random":
                categoryLabel.setText("Random");
                break;
        }
    }

    /**
     * Asks for network-provider fixes no more than every 500 ms or 500 m, and only when coarse
     * location permission was already granted, since no permission is requested here.
     */
    public void setupLocation() {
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

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 500.0f, locationListener);
            if (locationManager != null) {
                // Gives lastLocation a starting value so the ad request made next can use it
                // before any update arrives.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The updates and the banner were set up with this view.
        locationManager.removeUpdates(locationListener);
        // A new banner is built by setupAds when the view comes back, so this one is released with
        // the old view.
        adView.destroy();
        super.onDestroyView();
    }
}
