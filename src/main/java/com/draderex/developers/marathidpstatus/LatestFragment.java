/*
 * Fetches the newest pictures from the service and shows them in a two-column grid, with a banner
 * above that the user can close. onCreateView inflates the view, sets up the banner and calls
 * loadLatest on an emptied list, and the Reload menu item clears the grid and calls loadLatest
 * again. loadLatest posts through NetworkManager. Its success handler fills items and, if any
 * arrived, builds a new adapter, while its error handler re-sends the request a limited number of
 * times. The loading flag spans the whole request, retries included, and keeps Reload from
 * stacking a second request.
 */
package com.draderex.developers.marathidpstatus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.draderex.developers.marathidpstatus.adapter.GridImageAdapter;
import com.draderex.developers.marathidpstatus.model.StatusItem;
import com.draderex.developers.marathidpstatus.network.NetworkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest pictures as a two-column grid under a banner ad that can be closed: to
 * LatestFragment2 what TrendingFragment2 is to TrendingFragment.
 */
public class LatestFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    GridImageAdapter adapter;
    ArrayList<StatusItem> items = new ArrayList<>();
    /**
     * True from the first send until success or the final failure; retries leave it set.
     */
    boolean loading = false;
    /**
     * Counts failed attempts of the current load and is reset to 0 whenever a load ends either
     * way.
     */
    int retryCount = 0;
    AdView adView;
    RelativeLayout adLayout;
    ImageView adCloseButton;

    /**
     * Needed so onCreateOptionsMenu is called and the Reload item appears.
     */
    public LatestFragment() {
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares the trending screen's layout, which supplies recycler_view and the banner views
        // used below.
        rootView = inflater.inflate(R.layout.fragment_fragment_trending, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        setupAds();
        // The fragment outlives its view, so a recreated view starts from an empty list.
        items.clear();
        loadLatest();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.latest_sec_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reload is ignored while loading is set.
        if (item.getItemId() == R.id.options_reload && !loading) {
            // items only becomes non-empty in onResponse, which also sets an adapter, so adapter
            // is not null here.
            if (items.size() != 0) {
                adapter.notifyItemRangeRemoved(0, items.size());
            }
            items.clear();
            loadLatest();
        }
        return super.onOptionsItemSelected(item);
    }

    public void setupAds() {
        adCloseButton = (ImageView) rootView.findViewById(R.id.adclose);
        // Runs each time a view is made, not once per app.
        MobileAds.initialize(getActivity(), getString(R.string.google_id));
        adLayout = (RelativeLayout) rootView.findViewById(R.id.adViewdata);
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getString(R.string.google_WDP_frag_trending));
        // The request starts now, but the view joins the layout only in onAdLoaded.
        adView.loadAd(new AdRequest.Builder().build());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // addView throws if the view already has a parent, so a later onAdLoaded must not
                // add it a second time.
                if (adView.getParent() == null) {
                    adLayout.addView(adView);
                }
                super.onAdLoaded();
            }
        });
        adCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides and detaches; the banner itself is destroyed in
                // onDestroyView.
                adCloseButton.setVisibility(View.GONE);
                if (adView.getParent() != null) {
                    adLayout.removeView(adView);
                }
            }
        });
    }

    /**
     * Asks the picture service for its newest entries. Parsed items are appended, so callers
     * clear items first.
     */
    public void loadLatest() {
        loading = true;
        // POST, so Volley sends what getParams returns as a form body, here sort=latest.
        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.trending_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // Same rule as the other lists: no "id", no entry.
                        if (object.has("id")) {
                            // optString gives "" for a missing _id or catname, e.g. {"id":"2"}
                            // becomes ("", "2", "").
                            items.add(new StatusItem(object.optString("_id"), object.getString("id"), object.optString("catname")));
                        }
                    }
                } catch (JSONException e) {
                    // Entries parsed before a malformed one stay in items, and the steps below
                    // still run.
                    e.printStackTrace();
                }
                // Reached even when parsing failed, so Reload works again.
                loading = false;
                retryCount = 0;
                if (items.size() != 0) {
                    // Each successful load gets a new layout manager and adapter; with no items
                    // the previous adapter is left in place.
                    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
                    adapter = new GridImageAdapter(getActivity(), items, true);
                    recyclerView.setAdapter(adapter);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Retry up to two times before giving up
                if (retryCount == 0 || retryCount == 1) {
                    retryCount++;
                    // Re-sends the same request: the count goes 0 to 1, then 1 to 2, and the third
                    // failure ends it, so at most three requests go out per load.
                    loadLatest();
                } else {
                    loading = false;
                    retryCount = 0;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("sort", "latest");
                return params;
            }
        };
        // NetworkManager is where the tests swap in a recorder that can hold, forward or answer
        // this request.
        NetworkManager.getInstance(getActivity()).addToRequestQueue(request);
    }

    @Override
    public void onDestroyView() {
        // The banner was set up with this view.
        adView.destroy();
        super.onDestroyView();
    }
}
