/*
 * STAND-IN for Google Play services (not served by the registry here): only the members that the
 * app calls. A map is a renderer, so nothing is drawn; the values are kept and computed.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment with a plain grey view in place of the map, handing out one GoogleMap. */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFCFD8DC);
        return (view);
    }

    /**
     * Never null, unlike the library's getMap before the map is ready.
     */
    public GoogleMap getMap() {
        return (map);
    }
}
