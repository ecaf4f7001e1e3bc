/*
 * Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), whose map is
 * drawn by Google Play services on a device and never answers under Robolectric. Only what PokeMaps
 * calls, written from its callers.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Where the camera goes: a new target and zoom. */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
