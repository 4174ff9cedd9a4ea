/*
 * Shows status items from the trending endpoint, sorted by a key the user picks from the options
 * menu, with a label naming the sort and a banner ad. Creating the view picks a random sort key
 * and runs setupLocation, so that setupAds can attach the last known location to its ad request;
 * it then calls loadTrending. Every sort item clears items, sets sortOrder and reloads.
 * loadTrending cancels the previous pending request and posts sortOrder as the "sort" parameter;
 * on a non-empty response it shows the label through updateCategoryLabel and attaches a new
 * StatusAdapter. Failed requests are retried through retryCount, and onDestroyView stops location
 * updates and destroys the banner.
 */
package com.draderex.developers.marathidpstatus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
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
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingFragment extends Fragment {
    View rootView;
    TextView catNameView;
    RecyclerView recyclerView;
    StatusAdapter adapter;
    /**
     * Filled by appending in the response parser and passed to each new StatusAdapter, so a fresh
     * load clears it first.
     */
    ArrayList<StatusItem> items = new ArrayList<>();
    /**
     * Checked only by the reload item; the sort items start a load even while one is running, and
     * for those loadTrending cancels the pending request instead.
     */
    boolean loading = false;
    /**
     * Counts failures of the current load; it is reset to 0 both on a response and on giving up.
     */
    int retryCount = 0;
    private Location lastLocation;
    AdView adView;
    RelativeLayout adLayout;
    ImageView adCloseButton;
    AdRequest adRequest;
    private LocationListener locationListener;
    private LocationManager locationManager;
    /**
     * The last request queued by loadTrending, kept so that the next call can cancel it; it is not
     * cleared when that request finishes.
     */
    com.android.volley.toolbox.StringRequest pendingRequest;
    /**
     * Sent as the "sort" parameter and turned into the visible label by updateCategoryLabel.
     */
    private String sortOrder = "downloads";
    AdSize adSize = AdSize.BANNER;

    /**
     * Registers the fragment for options-menu callbacks, so the sort menu is created and its
     * selections arrive in onOptionsItemSelected.
     */
    public TrendingFragment() {
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fragment_trending, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        catNameView = (TextView) rootView.findViewById(R.id.trend_bottom_cat_name);
        String[] sorters = new String[]{"downloads", "todays", "weekly", "monthly", "views", "favorites", "latest", "random"};

        // nextInt(8) gives 0 to 7, so the first load uses one of these eight keys; for example, 3
        // picks "monthly", which is labelled "Monthly Hit". "6months" and "yearly" can be reached
        // only from the menu.
        sortOrder = sorters[new Random().nextInt(sorters.length)];
        // setupLocation has to run before setupAds, because setupAds reads lastLocation when it
        // builds the ad request.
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
        inflater.inflate(R.menu.trending_text_sec_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            // Each sort item runs the same steps with its own key: announce removal of the old
            // rows, clear items, set sortOrder, empty the recycled view pool so no holder from the
            // previous list is reused, turn off nested scrolling, then load. Here the key is
            // "downloads", labelled "Most Downloaded".
            case R.id.most_download:
                if (items.size() != 0) {
                    // The removal is announced with the current size, so it has to come before
                    // items is cleared.
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "downloads";
                recyclerView.getRecycledViewPool().clear();
                // With nested scrolling off, the list does not pass its scroll to an enclosing
                // scrolling parent.
                recyclerView.setNestedScrollingEnabled(false);

                loadTrending();
                break;

            // Key "monthly", labelled "Monthly Hit".
            case R.id.monthly_hit:
                if (items.size() != 0) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "monthly";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);

                loadTrending();
                break;

            // Key "weekly", labelled "Weekly Hit".
            case R.id.weekly_hit:
                if (items.size() != 0) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "weekly";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);

                loadTrending();
                break;

            // Key "todays", labelled "Todays Hit".
            case R.id.todays_hit:
                if (items.size() != 0) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "todays";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);

                loadTrending();
                break;


            // Key "6months", labelled "Six Months Hit"; the random start never picks it.
            case R.id.sixmonths_hit:
                if (items.size() != 0) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "6months";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);

                loadTrending();
                break;

            // Key "yearly", labelled "Yearly Hit"; the random start never picks it either.
            case R.id.yearly_hit:
                if (items.size() != 0) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "yearly";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);

                loadTrending();
                break;


            // Key "views", labelled "Most Viewed".
            case R.id.most_viewed:
                if (items.size() != 0) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "views";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);

                loadTrending();
                break;


            // Key "favorites", labelled "Most Favorited".
            case R.id.most_favorite:
                if (items.size() != 0) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "favorites";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);

                loadTrending();
                break;

            // Key "random" is sent to the server like the others and labelled "Random".
            case R.id.random:
                if (items.size() != 0) {
                    adapter.notifyItemRangeRemoved(0, items.size());
                }
                items.clear();
                sortOrder = "random";
                recyclerView.getRecycledViewPool().clear();
                recyclerView.setNestedScrollingEnabled(false);

                loadTrending();
                break;

            // Reload keeps the current sortOrder and, unlike the sort items, is ignored while
            // loading is true.
            case R.id.options_reload:
                if (!loading) {
                    if (items.size() != 0) {
                        adapter.notifyItemRangeRemoved(0, items.size());
                    }
                    items.clear();
                    loadTrending();
                }
                break;


        }
        return super.onOptionsItemSelected(item);
    }

    public void setupAds() {
        adCloseButton = (ImageView) rootView.findViewById(R.id.adclose);
        // Initialises the ads SDK with the app id resource before the AdView below is created and
        // loaded.
        MobileAds.initialize(getActivity(), getString(R.string.google_id));
        adLayout = (RelativeLayout) rootView.findViewById(R.id.adViewdata);
        adView = new AdView(getActivity());
        // lastLocation is non-null only when setupLocation had coarse-location permission and the
        // network provider had a cached fix.
        if (lastLocation != null) {
            adRequest = new AdRequest.Builder()
                    .setLocation(lastLocation)
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .build();
        }
        adView.setAdSize(adSize);
        adView.setAdUnitId(getString(R.string.google_WDP_frag_trending));

        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The banner enters the layout only once an ad has loaded; the parent check stops
                // a second addView, which Android rejects for a view that already has a parent.
                if (adView.getParent() == null) {
                    adLayout.addView(adView);
                }

                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);

            }
        });
        adCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing hides the button for the rest of this view's life and takes the banner
                // out if it is showing; onDestroyView still destroys the AdView.
                adCloseButton.setVisibility(View.GONE);
                if (adView.getParent() != null) {

                    adLayout.removeView(adView);
                }
            }
        });
    }

    public void loadTrending() {
        loading = true;
        // A newer load replaces one still pending, so no stale response is appended as well.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        // The label is hidden during a load and shown again only by a non-empty response, so an
        // empty or failed load leaves it hidden.
        catNameView.setVisibility(View.GONE);
        // Posts to the text_trending_url resource; the callbacks below run when the request
        // completes and write into items, loading, retryCount and the label.
        com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(Request.Method.POST, getString(R.string.text_trending_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            JSONObject object = array.getJSONObject(i);
                            // Only entries with an "id" become items; a missing "_id" or "catname"
                            // is stored as an empty string, so {"id":"7","catname":"x"} gives
                            // StatusItem("", "7", "x").
                            if (object.has("id")) {
                                if (object.has("catname")) {
                                    if (object.has("_id")) {
                                        items.add(new StatusItem(object.getString("_id"), object.getString("id"), object.getString("catname")));

                                    } else {
                                        items.add(new StatusItem("", object.getString("id"), object.getString("catname")));
                                    }
                                } else {
                                    if (object.has("_id")) {
                                        items.add(new StatusItem(object.getString("_id"), object.getString("id"), ""));

                                    } else {
                                        items.add(new StatusItem("", object.getString("id"), ""));
                                    }

                                }
                            }
                        } catch (JSONException e) {
                            // A bad element is skipped and the rest of the array is still read.
                            e.printStackTrace();
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON array adds nothing, so the list stays as it was
                    // and the label stays hidden.
                    e.printStackTrace();
                }

                loading = false;
                retryCount = 0;
                if (items.size() != 0) {
                    // The label is chosen from sortOrder as it is when the response arrives.
                    updateCategoryLabel();

                    loading = false;
                    try {
                        // Each non-empty response gets a fresh layout manager and adapter; any
                        // exception from this block is swallowed.
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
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
                    // retryCount is reset when a load ends, so each load gets two retries. Allowing
                    // 0 and 1 gives a request at most three attempts.
                    retryCount++;
                    try {
                        // The retry reuses the current sortOrder; its call to loadTrending cancels
                        // pendingRequest, which here is the request that just failed.
                        loadTrending();
                    } catch (Exception e) {

                    }
                } else {
                    // Reached on the third failure in a row, when retryCount is 2; the reset gives
                    // the next load its own two retries.
                    loading = false;
                    retryCount = 0;
                }

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // sortOrder is read when Volley asks for the body, not when the request object is
                // built.
                params.put("sort", sortOrder);
                return params;
            }
        };

        // Stored before queueing so that a later loadTrending, from the menu or from a retry, can
        // cancel it.
        pendingRequest = request;
        NetworkManager.getInstance(getActivity()).addToRequestQueue(request);

    }

    /**
     * Shows the label and sets its text from sortOrder; for example, "6months" becomes "Six Months
     * Hit", and a key outside these cases would keep the previous text.
     */
    public void updateCategoryLabel() {
        catNameView.setVisibility(View.VISIBLE);
        switch (sortOrder) {

            case "downloads":
                catNameView.setText("Most Downloaded");
                break;
            case "monthly":
                catNameView.setText("Monthly Hit");
                break;
            case "6months":
                catNameView.setText("Six Months Hit");
                break;
            case "yearly":
                catNameView.setText("Yearly Hit");
                break;
            case "todays":
                catNameView.setText("Todays Hit");
                break;
            case "weekly":
                catNameView.setText("Weekly Hit");
                break;
            case "views":
                catNameView.setText("Most Viewed");
                break;
            case "favorites":
                catNameView.setText("Most Favorited");
                break;
            case "latest":
                catNameView.setText("Latest");
                break;
            case "random":
                catNameView.setText("Random");
                break;
        }
    }

    public void setupLocation() {
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Only the newest fix is kept; an ad request already sent by setupAds does not
                // change.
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
        locationManager = (LocationManager) getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Runs only with coarse-location permission; network-provider updates are requested
            // with a 500 ms minimum interval and a 500 m minimum distance, and each one replaces
            // lastLocation.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 500, locationListener);
            if (locationManager != null) {
                // Seeds lastLocation from the cached fix, which may be null, so setupAds can use
                // it at once.
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The updates and the banner were set up with this view.
        locationManager.removeUpdates(locationListener);
        adView.destroy();
        super.onDestroyView();
    }
}
