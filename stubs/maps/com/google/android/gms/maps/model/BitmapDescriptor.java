/*
 * Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), whose map is
 * drawn by Google Play services on a device and never answers under Robolectric. Only what PokeMaps
 * calls, written from its callers.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
