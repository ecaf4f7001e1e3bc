/*
 * Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), whose map is
 * drawn by Google Play services on a device and never answers under Robolectric. Only what PokeMaps
 * calls, written from its callers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}
