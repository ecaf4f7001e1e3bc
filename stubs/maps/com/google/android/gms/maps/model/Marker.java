/*
 * Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), whose map is
 * drawn by Google Play services on a device and never answers under Robolectric. Only what PokeMaps
 * calls, written from its callers.
 */
package com.google.android.gms.maps.model;

import android.view.View;

/** A marker on the map, shown by its view. */
public final class Marker {
    private final View view;
    private final LatLng position;

    public Marker(View view, LatLng position) {
        this.view = view;
        this.position = position;
    }

    public View getView() {
        return view;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setVisible(boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
