/*
 * Wraps the map view in a FrameLayout that sees every touch before the map does. A press raises
 * AllActivity.mMapIsTouched and a release lowers it, so camera moves can tell a finger from other
 * causes.
 */
package com.dorbeza.pokemaps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The map of the map screen, wrapped so that pressing it sets AllActivity.mMapIsTouched and
 * releasing it clears the flag again.
 */
public class MySupportMapFragment extends SupportMapFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout wrapper = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AllActivity.mMapIsTouched = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    AllActivity.mMapIsTouched = false;
                }
                // The event always goes on to the map, so the flag never changes how the map
                // reacts. Moves leave the flag as it is.
                return super.dispatchTouchEvent(event);
            }
        };
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
        return wrapper;
    }
}
