/*
 * Stand-in for the Google Maps Android API (com.google.android.gms:play-services-maps), whose map is
 * drawn by Google Play services on a device and never answers under Robolectric. Only what PokeMaps
 * calls, written from its callers.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A flat map: the camera target is the centre of the view, and one pixel spans
 * 360 / (256 * 2^zoom) degrees. Each marker is an ImageView of its icon, centred on its position,
 * whose content description is its title. A tap on a marker calls onMarkerClick, a tap elsewhere
 * onMapClick with the point under the finger; a drag moves the camera, and every camera move
 * (drag end, animateCamera) calls onCameraChange.
 */
public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    final FrameLayout view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(Context context) {
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        view = new FrameLayout(context) {
            private float downX, downY, lastX, lastY;
            private boolean dragged;

            /** Follows the finger; once it has moved past the touch slop, the camera moves with it. */
            private void track(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    dragged = false;
                    return;
                }
                dragged |= Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop;
                if (dragged) {
                    double degrees = degreesPerPixel();
                    moveCamera(new CameraPosition(new LatLng(
                            camera.target.latitude + (event.getY() - lastY) * degrees,
                            camera.target.longitude - (event.getX() - lastX) * degrees), camera.zoom));
                    lastX = event.getX();
                    lastY = event.getY();
                }
            }

            /** A drag that starts on a marker moves the map, as it does on a device. */
            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                        || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    track(event);
                }
                return dragged;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    track(event);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    track(event);
                    if (dragged) {
                        cameraChanged();
                    } else if (mapClickListener != null) {
                        mapClickListener.onMapClick(pointAt(event.getX(), event.getY()));
                    }
                }
                return true;
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                placeMarkers();
            }
        };
    }

    private double degreesPerPixel() {
        return 360 / (256 * Math.pow(2, camera.zoom));
    }

    private LatLng pointAt(float x, float y) {
        double degrees = degreesPerPixel();
        return new LatLng(camera.target.latitude - (y - view.getHeight() / 2f) * degrees,
                camera.target.longitude + (x - view.getWidth() / 2f) * degrees);
    }

    private void place(Marker marker) {
        View icon = marker.getView();
        double degrees = degreesPerPixel();
        icon.setTranslationX((float) (view.getWidth() / 2f
                + (marker.getPosition().longitude - camera.target.longitude) / degrees - icon.getWidth() / 2f));
        icon.setTranslationY((float) (view.getHeight() / 2f
                - (marker.getPosition().latitude - camera.target.latitude) / degrees - icon.getHeight() / 2f));
    }

    private void placeMarkers() {
        for (Marker marker : markers) {
            place(marker);
        }
    }

    private void moveCamera(CameraPosition position) {
        camera = position;
        placeMarkers();
    }

    private void cameraChanged() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update.position);
        cameraChanged();
    }

    public Marker addMarker(MarkerOptions options) {
        ImageView icon = new ImageView(view.getContext());
        if (options.getIcon() != null) {
            icon.setImageBitmap(options.getIcon().getBitmap());
        }
        icon.setContentDescription(options.getTitle());
        final Marker marker = new Marker(icon, options.getPosition());
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (markerClickListener != null) {
                    markerClickListener.onMarkerClick(marker);
                }
            }
        });
        markers.add(marker);
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        place(marker);
        return marker;
    }

    public void clear() {
        for (Marker marker : markers) {
            view.removeView(marker.getView());
        }
        markers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }
}
