/*
 * Shows a static screen by inflating fragment_fragment_more_apps, with no data loading, menu or
 * listeners.
 */
package com.draderex.developers.marathidpstatus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MoreAppsFragment extends Fragment {

    /**
     * Android recreates fragments through this public no-argument constructor.
     */
    public MoreAppsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fragment_more_apps, container, false);
        return rootView;
    }


}
