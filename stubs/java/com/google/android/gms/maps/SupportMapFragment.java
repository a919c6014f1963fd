/* Stand-in for Google Maps' SupportMapFragment (a host library): a fragment showing a MapView of its map. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    private GoogleMap map() {
        if (map == null) {
            map = new GoogleMap(requireContext());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext(), map());
        view.onCreate(savedInstanceState);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getView() instanceof MapView) {
            ((MapView) getView()).onSaveInstanceState(outState);
        }
    }

    /**
     * Calls back at once, even before onCreateView; Google Maps calls back only once its map is
     * ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map());
    }
}
