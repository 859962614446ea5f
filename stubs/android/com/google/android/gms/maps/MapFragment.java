/**
 * Stand-in for Google Maps' MapFragment (the Maps SDK needs Google Play services and never reports
 * a map ready without them): a platform Fragment whose view is a plain view coloured by the map
 * type, and whose GoogleMap reaches getMapAsync callers on the main thread once that view exists.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("deprecation")
public class MapFragment extends Fragment {

    private final MapHost host = new MapHost();

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return host.createView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        host.destroyView();
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        host.getMapAsync(callback);
    }
}
