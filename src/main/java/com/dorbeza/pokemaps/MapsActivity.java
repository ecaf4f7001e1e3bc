/*
 * Shows a Google map of nearby points fetched from a server as JSON, with a type filter chosen by
 * three buttons. onCreateView inflates the layout and asks the map fragment for the map.
 * onMapReady then stores the map, installs the marker and camera listeners, and either downloads
 * points around the camera target or registers for location updates. Location fixes, camera moves
 * and button presses all build a getAround URL from the shared latLng and currentButton and pass
 * it to doDownload. doDownload's response handler hides every marker, then re-shows or creates one
 * per returned id through addMarker, which keeps the two marker lists aligned. mMap must be set by
 * onMapReady before any location fix or response reaches the map.
 */
package com.dorbeza.pokemaps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.dorbeza.pokemaps.util.Constant;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends Fragment implements OnMapReadyCallback, LocationListener {
    /**
     * Null until onMapReady runs; onLocationChanged and addMarker dereference it, so they rely on
     * the map being ready first.
     */
    private GoogleMap mMap;
    /**
     * Passed to requestLocationUpdates as the minimum distance in meters, with MIN_TIME as the
     * minimum interval in milliseconds between updates.
     */
    private static final float MIN_DISTANCE = 1000;
    private static final long MIN_TIME = 400;
    LocationManager locationManager;
    SharedPreferences sharedpreferences;
    /**
     * The preferences file read for "ischeck1"; a missing key counts as true. When it is false, no
     * provider is queried, so every download uses latLng as it stands.
     */
    final String MyPREFERENCES = "MyPrefs";
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    /**
     * Parallel lists: index i in mMarkerIdArray holds the server id of the marker at index i in
     * mMarkerArray. addMarker appends to both together, so indexOf on ids finds the matching
     * marker.
     */
    private ArrayList<Integer> mMarkerIdArray = new ArrayList<>();
    private ArrayList<Marker> mMarkerArray = new ArrayList<>();
    @Override
    public void onProviderEnabled(String provider) {
    }
    /**
     * The point that requests are built around. It starts as the camera target in onMapReady, and
     * later location fixes and untouched camera moves replace it; the button handlers read it
     * without a null check.
     */
    LatLng latLng = null;
    @Override
    public void onProviderDisabled(String provider) {
    }
    /**
     * Sent as the type parameter: the pokemon button sets 0, the gym button 1 and the stop button
     * 2, and the stop button may set -1.
     */
    int currentButton = 0;

    @Override
    public void onLocationChanged(Location location) {
        latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Centers the map on the fix at zoom level 10, then fetches points around it for the
        // current type.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 10);
        mMap.animateCamera(cameraUpdate);
        doDownload(Constant.url + "id=getAround&lat=" + latLng.latitude + "&lang=" + latLng.longitude + "&type=" + currentButton);
    }

    public static MapsActivity newInstance() {
        return new MapsActivity();
    }

    public void doDownload(String url) {
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The screen may have been left while the request was on its way.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            String result = "";
                            if (result != "error") {
                                // Name table loaded from the host activity, keyed by pok_id as a
                                // string, so pok_id 25 is looked up under "25".
                                JSONObject jsonObject = new JSONObject(((AllActivity) getActivity()).loadJSONFromAsset());
                                ArrayList<Integer> allIds = new ArrayList<>();
                                // allIds is still empty at this point, so every marker already on
                                // the map is hidden. Only those listed in this response are shown
                                // again below.
                                for (int g = 0; g < mMarkerIdArray.size(); g++) {
                                    if (!allIds.contains(mMarkerIdArray.get(g))) {
                                        mMarkerArray.get(g).setVisible(false);
                                    }
                                }
                                // Every entry needs id, lat, lon, date and pok_type; pok_id is
                                // read only for type 0.
                                for (int i = 0; i < response.length(); i++) {
                                    JSONObject objectJs = response.getJSONObject(i);
                                    allIds.add(objectJs.getInt("id"));
                                    LatLng point = new LatLng(objectJs.getDouble("lat"), objectJs.getDouble("lon"));
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date startDate = formatter.parse(objectJs.getString("date"));

                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date today = Calendar.getInstance().getTime();

                                    // The current time is formatted and parsed back with the same
                                    // pattern, so both dates lose their milliseconds and are read
                                    // in the same time zone.
                                    Date endDate = formatter.parse(df.format(today));

                                    long duration = endDate.getTime() - startDate.getTime();


                                    // Truncates toward zero: a start of 10:00:00 and a now of
                                    // 13:45:00 give 13,500,000 ms, which is 3 hours.
                                    long diffInHours = TimeUnit.MILLISECONDS.toHours(duration);
                                    // A marker is created only once per id; an id seen before only
                                    // has its existing marker shown again. A pok_type other than
                                    // 0, 1 or 2 adds nothing.
                                    if (!mMarkerIdArray.contains(objectJs.getInt("id"))) {
                                        if (objectJs.getInt("pok_type") == 0) {
                                            // The icon is the asset "<pok_id>.png", and the title
                                            // is the name from the table plus the age in hours.
                                            addMarker(objectJs.getInt("id"), point, objectJs.getString("pok_id") + ".png", jsonObject.getString("" + objectJs.getInt("pok_id")) + " found " +
                                                    diffInHours + " hours ago");

                                        } else if (objectJs.getInt("pok_type") == 1) {
                                            addMarker(objectJs.getInt("id"), point, "ongym.png", "GYM found " +
                                                    diffInHours + " hours ago");
                                        } else if (objectJs.getInt("pok_type") == 2) {
                                            addMarker(objectJs.getInt("id"), point, "pokegol.png", "POKESPOT found " +
                                                    diffInHours + " hours ago");
                                        }
                                    } else {
                                        mMarkerArray.get(mMarkerIdArray.indexOf(objectJs.getInt("id"))).setVisible(true);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A bad entry ends the loop, so later entries stay hidden even though
                            // they were returned.
                            e.printStackTrace();

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // A failed request is ignored, so the markers keep the visibility they had.
            @Override
            public void onErrorResponse(VolleyError error) {
            }

        });
        MyApp.getInstance().addToRequestQueue(req);
    }


    /**
     * Decodes the stream as UTF-8 and returns at most length chars, fewer if the stream ends
     * first. Closing the reader also closes the stream.
     */
    public String convertInputStreamToString(InputStream stream, int length) throws IOException,
            UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[length];
        // One read may return fewer chars, so this reads until length chars or the end.
        int count = 0;
        int read;
        while (count < length && (read = reader.read(buffer, count, length - count)) != -1) {
            count += read;
        }
        reader.close();
        return new String(buffer, 0, count);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The updates asked for in onMapReady and by the buttons end with the view.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        // Any failure while removing the map fragment is printed and ignored, so the teardown
        // still completes.
        try {
            System.out.println("Dep");
            Fragment f = getChildFragmentManager().findFragmentById(R.id.map);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(f);
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_maps, container, false);
        sharedpreferences = getActivity().getApplicationContext().getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
        // The layout's map fragment must be a MySupportMapFragment; getMapAsync calls onMapReady
        // later, once the map exists.
        final MySupportMapFragment mapFragment = (MySupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        ImageButton info = (ImageButton) view.findViewById(R.id.info);
        ImageButton imgIcon = (ImageButton) view.findViewById(R.id.addicon);
        // Swaps the container's content for the SubmitPoke screen.
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Fragment f = new SubmitPoke();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, f).commit();
            }
        });
        final ImageButton onGymButton = (ImageButton) view.findViewById(R.id.ongymButton);
        final ImageButton onPokeMonStopButton = (ImageButton) view.findViewById(R.id.onpokestopButton);
        // The stop button follows the same provider check as the other two buttons, with extra
        // handling when stops are already selected.
        onPokeMonStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                boolean gps_enabled = false;
                boolean network_enabled = false;
                if (sharedpreferences.getBoolean("ischeck1", true)) {
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                    try {
                        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                    }
                    try {
                        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }
                }
                // A second press while stops are selected sets -1. If no provider is on, this
                // request still asks for type=2, but later camera moves and fixes send type=-1. If
                // a provider is on, the value goes back to 2.
                if (currentButton == 2) {
                    currentButton = -1;
                }
                // With neither provider on, points are fetched for this type around latLng without
                // registering for updates.
                if (!gps_enabled && !network_enabled) {
                    doDownload(Constant.url + "id=getAround&lat=" + latLng.latitude + "&lang=" + latLng.longitude + "&type=2");
                } else {
                    // Updates come from GPS when it is on, else from the network provider.
                    locationManager.requestLocationUpdates(gps_enabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                            MIN_TIME, MIN_DISTANCE, MapsActivity.this);
                    // Set before the download, so the request and later fixes use this type.
                    currentButton = 2;
                    doDownload(Constant.url + "id=getAround&lat=" + latLng.latitude + "&lang=" + latLng.longitude + "&type=" + currentButton);
                }
            }
        });
        ImageButton onPokemon = (ImageButton) view.findViewById(R.id.pokemonButton);
        onPokemon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                boolean gps_enabled = false;
                boolean network_enabled = false;
                if (sharedpreferences.getBoolean("ischeck1", true)) {
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                    try {
                        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {

                    }
                    try {
                        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }
                }
                // With no provider, currentButton stays unchanged; only this one request asks for
                // type 0.
                if (!gps_enabled && !network_enabled) {
                    doDownload(Constant.url + "id=getAround&lat=" + latLng.latitude + "&lang=" + latLng.longitude + "&type=0");
                } else {
                    locationManager.requestLocationUpdates(gps_enabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                            MIN_TIME, MIN_DISTANCE, MapsActivity.this);
                    currentButton = 0;
                    doDownload(Constant.url + "id=getAround&lat=" + latLng.latitude + "&lang=" + latLng.longitude + "&type=" + currentButton);
                }
            }
        });
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                Fragment f = new AboutFrament();
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, f).commit();
            }
        });
        onGymButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                boolean gps_enabled = false;
                boolean network_enabled = false;
                if (sharedpreferences.getBoolean("ischeck1", true)) {
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

                    try {
                        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {

                    }
                    try {
                        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }
                }
                // With no provider, currentButton stays unchanged; only this one request asks for
                // type 1.
                if (!gps_enabled && !network_enabled) {
                    doDownload(Constant.url + "id=getAround&lat=" + latLng.latitude + "&lang=" + latLng.longitude + "&type=1");
                } else {
                    locationManager.requestLocationUpdates(gps_enabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                            MIN_TIME, MIN_DISTANCE, MapsActivity.this);
                    currentButton = 1;
                    doDownload(Constant.url + "id=getAround&lat=" + latLng.latitude + "&lang=" + latLng.longitude + "&type=" + currentButton);
                }
            }
        });
        return view;
    }

    /**
     * Scales the asset bitmap to twice its size without filtering (32x32 becomes 64x64). It
     * appends the id and the marker together so that index i matches in both lists. Callers check
     * the id first, so no id is added twice.
     */
    private void addMarker(int id, LatLng position, String assetPath, String title) {
        MarkerOptions opts = new MarkerOptions();

        Bitmap orig = MyApp.getInstance().getBitmapFromAsset(assetPath);
        Bitmap scaled = Bitmap.createScaledBitmap(orig, orig.getWidth() * 2, orig.getHeight() * 2, false);

        opts.icon(BitmapDescriptorFactory.fromBitmap(scaled));
        opts.title(title);
        opts.position(position);

        Marker marker = mMap.addMarker(opts);
        mMarkerIdArray.add(id);
        mMarkerArray.add(marker);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Gives latLng a value before any location fix, because the buttons build URLs from it.
        latLng = mMap.getCameraPosition().target;
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Sets the shared flag so the camera move caused by the tap does not trigger a
                // download. Returning false keeps the map's default tap behavior.
                AllActivity.mMapIsTouched = true;
                return false;
            }
        });


        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {

                // Camera moves refetch around the new center only while the shared flag is unset.
                if (!AllActivity.mMapIsTouched) {
                    latLng = position.target;

                    try {
                        doDownload(Constant.url + "id=getAround&lat=" + position.target.latitude + "&lang=" + position.target.longitude + "&type=" + currentButton);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        boolean gps_enabled = false;
        boolean network_enabled = false;
        if (sharedpreferences.getBoolean("ischeck1", true)) {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }
            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }
        }
        // Without a provider, the first download has no type parameter. With one, the first
        // download waits for onLocationChanged.
        if (!gps_enabled && !network_enabled) {
            doDownload(Constant.url + "id=getAround&lat=" + latLng.latitude + "&lang=" + latLng.longitude);
        } else {
            locationManager.requestLocationUpdates(gps_enabled ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                    MIN_TIME, MIN_DISTANCE, this);
        }
    }
}
