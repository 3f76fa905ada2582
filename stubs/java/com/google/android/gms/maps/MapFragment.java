// Stand-in for Google Maps Android API v2: the map fragment. It renders no map (an empty view);
// getMap() gives the GoogleMap that keeps the markers and camera the app sets.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public GoogleMap getMap() {
        // Never null, unlike the real getMap before its view exists.
        return map;
    }
}
