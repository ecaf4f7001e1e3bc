/*
 * Lets the user tap a spot on a Google map and send it to a server by HTTP GET, tagged with a kind
 * (pokemon, gym or pokestop) and a pokemon number. onCreate wires the kind buttons that set
 * current_id, a list of 151 names from poke.json whose tapped row sets currentPokemonID, and a
 * create button that builds the request from those fields and position. onMapReady arrives later
 * through getMapAsync, stores the map and installs the tap handler that draws one marker and
 * records position. DownloadTask runs the request off the main thread and toasts the reply. When
 * the ischeck1 preference allows it, the camera is centred once on the first GPS fix.
 */
package com.dorbeza.pokemaps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorbeza.pokemaps.util.Constant;
import com.dorbeza.pokemaps.util.Pokemon;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitActivity extends FragmentActivity implements
        OnMapReadyCallback, LocationListener {

    /**
     * Zero-based row of the chosen list entry. The image file and pok_id are this plus one, so the
     * default 0 gives 1.png and pok_id=1.
     */
    int currentPokemonID = 0;
    /**
     * Last tapped map point, set by addMarker. It stays null until the first tap, and the create
     * button sends nothing while it is null.
     */
    LatLng position = null;

    @Override
    public void onLocationChanged(Location location) {
        // Builds a camera move to the fix at zoom level 10. It relies on mMap, which is set in
        // onMapReady before this listener is registered.
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                location.getLongitude()), 10);
        mMap.animateCamera(center);
        // Unregistering after the first fix means the camera is moved only once, so later movement
        // does not drag the view away from where the user is tapping.
        locationManager.removeUpdates(this);

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the first fix would otherwise keep the updates running.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Does a blocking GET and returns at most the first 500 characters of the body, decoded as
     * UTF-8. It must run off the main thread, which is why DownloadTask calls it. IOExceptions
     * reach the caller, and the finally block still closes the stream.
     */
    private String downloadContent(String myurl) throws IOException {

        InputStream is = null;
        // Only display the first 500 characters of the retrieved
        // web page content.
        int len = 500;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A stalled connect fails after 15 s and a stalled read after 10 s. Both surface as
            // IOException, which DownloadTask turns into its error text.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();

            // The status code is not checked here. For an error status, getInputStream throws an
            // IOException, which ends in DownloadTask's error message.
            conn.getResponseCode();

            is = conn.getInputStream();

            // Convert the InputStream into a string
            String contentAsString = convertInputStreamToString(is, len);

            return contentAsString;

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    // Reads an InputStream and converts it to a String.
    public String convertInputStreamToString(InputStream stream, int len)
            throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        // One read may return fewer chars, so this reads until len chars or the end of the body.
        int count = 0;
        int read;
        // With len 500 and a 120-char body, the first read returns 120 and the next returns -1,
        // giving a 120-char string. With an 800-char body, the loop stops once count reaches 500.
        while (count < len && (read = reader.read(buffer, count, len - count)) != -1) {
            count += read;
        }
        return new String(buffer, 0, count);
    }


    /**
     * Runs downloadContent on a background thread and passes the resulting string to onPostExecute
     * on the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            // urls comes from the execute() call: urls[0] is the url.
            try {
                return downloadContent(urls[0]);
            } catch (IOException e) {
                // A fixed message is used for failures, so they reach the user as a toast like any
                // other reply.
                return "Unable to retrieve data. URL may be invalid.";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Only a reply exactly equal to "success" gets the fixed toast. A trailing newline or
            // space would fail equals. Any other reply, including server error text cut at 500
            // characters, is shown as it is.
            if (result.equals("success"))
                Toast.makeText(SubmitActivity.this, "Sucessfully addded!", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(SubmitActivity.this, result, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Loads the asset image, scales it four times with filtering off, so a 32x32 icon becomes
     * 128x128, and places it as the only marker. Callers clear the map first. It also stores the
     * point in position, which the create button reads.
     */
    private void addMarker(LatLng position, String filename) {
        MarkerOptions opts = new MarkerOptions();
        Bitmap orig = MyApp.getInstance().getBitmapFromAsset(filename);
        Bitmap scaled = Bitmap.createScaledBitmap(orig, orig.getWidth()*4, orig.getHeight()*4, false);
        BitmapDescriptor bitmapDescriptor
                = BitmapDescriptorFactory.fromBitmap(scaled);
        opts.icon(bitmapDescriptor);
        this.position = position;
        opts.position(position);
        mMap.addMarker(opts);
    }
    public static SubmitPoke newInstance() {
        return new SubmitPoke();
    }

    SharedPreferences sharedpreferences;
    final String MyPREFERENCES = "MyPrefs" ;
    /**
     * Minimum distance between location updates, in metres. It is passed to requestLocationUpdates
     * with MIN_TIME.
     */
    private static final float MIN_DISTANCE = 1000;
    /**
     * Minimum time between location updates, in milliseconds.
     */
    private static final long MIN_TIME = 400;
    private GoogleMap mMap;
    private LocationManager locationManager;
    /**
     * Kind of point being placed and the value sent as type: 0 for pokemon, 1 for gym, 2 for
     * pokestop. The default 0 means pokemon.
     */
    int current_id = 0;
    /**
     * The raw tapped point handed to addMarker.
     */
    LatLng current_Lat = null;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap is set only here. The tap handler and onLocationChanged use it, so neither can run
        // before this callback.
        mMap = googleMap;
        sharedpreferences = getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // A missing ischeck1 entry reads as true, so centring on the user is on unless it was
        // stored as false.
        if (sharedpreferences.getBoolean("ischeck1", true)) {

            this.locationManager
                    = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Asks the GPS provider for fixes at most every 400 ms and 1000 m apart. In practice
            // only the first fix is used, because onLocationChanged unregisters.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_TIME, MIN_DISTANCE, this);
            try {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            catch (Exception ex) {}
            try {
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception ex) {}
        }
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            /**
             * Called when the map is touched.
             * @param point A coordinate pair describing the map position that
             *              was pressed.
             */
            @Override
            public void onMapClick(LatLng point) {
                current_Lat = point;
                // Clearing first keeps only the latest tap's marker. The icon reflects the kind
                // chosen at tap time, so switching kind afterwards does not redraw the existing
                // marker.
                mMap.clear();
                if (current_id == 1)
                    addMarker(current_Lat, "gym.png");
                else if (current_id == 0 )
                    addMarker(current_Lat, (currentPokemonID+1)+".png");
                else if (current_id == 2 )
                    addMarker(current_Lat, "pokestop.png");

            }
        });


    }
    private List<Pokemon> pokemonList = new ArrayList<>();
    private PokemonAdapter mAdapter;
    private RecyclerView recyclerView;
/**
 * Scales to exactly width by height with filtering off. The aspect ratio is not preserved.
 */
public Bitmap resizeMapIcons(Bitmap bMap, int width, int height){
    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bMap, width, height, false);
    return resizedBitmap;
}
    Button pokemon;
    Button gym;
    Button pokestop;
    Button createPokemon;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_map_activity);
        final LinearLayout lLayout =
                (LinearLayout) findViewById(R.id.linLayout);
        pokemon = (Button) findViewById(R.id.pokemon);
        pokestop = (Button) findViewById(R.id.pokestop);
        gym = (Button) findViewById(R.id.gym);
        createPokemon = (Button) findViewById(R.id.create);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady. Until then no tap handler exists, so position stays
        // null.
        mapFragment.getMapAsync(this);
        pokemon.setTypeface(null, Typeface.NORMAL);
        gym.setTypeface(null, Typeface.NORMAL);
        pokestop.setTypeface(null, Typeface.NORMAL);
        createPokemon.setTypeface(null, Typeface.NORMAL);
        gym.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_id = 1;
                pokemon.setTypeface(null, Typeface.NORMAL);
                gym.setTypeface(null, Typeface.BOLD);
                pokestop.setTypeface(null, Typeface.NORMAL);
            }
        });

        pokemon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_id = 0;
                pokemon.setTypeface(null, Typeface.BOLD);
                gym.setTypeface(null, Typeface.NORMAL);
                pokestop.setTypeface(null, Typeface.NORMAL);
                // This button both selects the pokemon kind and opens the list. While the list is
                // open, the layout and all four buttons are hidden, so the list is left by picking
                // a row or pressing the image button.
                if (recyclerView.getVisibility() == View.INVISIBLE) {
                    lLayout.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    createPokemon.setVisibility(View.INVISIBLE);
                    gym.setVisibility(View.INVISIBLE);
                    pokestop.setVisibility(View.INVISIBLE);
                    pokemon.setVisibility(View.INVISIBLE);
                }
            }
        });
        pokestop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_id = 2;
                pokemon.setTypeface(null, Typeface.NORMAL);
                gym.setTypeface(null, Typeface.NORMAL);
                pokestop.setTypeface(null, Typeface.BOLD);
            }
        });
        // Capture button clicks
        ImageButton imageButton = (ImageButton) findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // While the list is open this button only closes it. With the list hidden it
                // starts AllActivity, which hosts the map screen.
                if (recyclerView.getVisibility() == View.VISIBLE) {
                    lLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    createPokemon.setVisibility(View.VISIBLE);
                    gym.setVisibility(View.VISIBLE);
                    pokestop.setVisibility(View.VISIBLE);
                    pokemon.setVisibility(View.VISIBLE);
                }

                else {
                    // Go back to the map screen
                    startActivity(new Intent(SubmitActivity.this, AllActivity.class));

                }
            }
        });
        createPokemon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the map has been tapped. With the defaults and a pokestop
                // tapped at (48.1, 11.5) the query ends
                // "lat=48.1&lang=11.5&id=set&pok_id=1&type=2". pok_id is the poke.json key and
                // image number, the list position plus one.
                if (position != null)
                new DownloadTask().execute(Constant.url + "lat=" + position.latitude +
                        "&lang=" + position.longitude +
                        "&id=set&pok_id=" + (currentPokemonID + 1) + "&type=" + current_id);
            }
        });
        try {
            // poke.json must hold the keys "1" to "151". A missing key throws JSONException at
            // getString, which ends the loop and leaves the list partly filled.
            JSONObject obj = new JSONObject(loadJSONFromAsset());
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            // The list starts hidden. Its visibility is the state that the pokemon button and the
            // image button read to decide whether the list is open.
            recyclerView.setVisibility(View.INVISIBLE);

            mAdapter = new PokemonAdapter(pokemonList);
            mAdapter.SetOnItemClickListener(new PokemonAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The row position is zero-based, so row n stands for key n+1.
                    currentPokemonID = position;
                    lLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    createPokemon.setVisibility(View.VISIBLE);
                    gym.setVisibility(View.VISIBLE);
                    pokestop.setVisibility(View.VISIBLE);
                    pokemon.setVisibility(View.VISIBLE);

                }
            });
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this,
                    LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);


            // Row i-1 gets name key i and image i.png. This matches the +1 used for the marker
            // image and for pok_id.
            for (int i=1; i<=151; i++) {
                String name = obj.getString("" + i);
                Pokemon entry = new Pokemon();
                entry.title =name;
                entry.image =  MyApp.getInstance().getBitmapFromAsset(i+".png");
                pokemonList.add(entry);
            }
            // The adapter was attached before the rows were added, so it must be told the data
            // changed.
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
                e.printStackTrace();
        }

    }
    /**
     * Reads the whole poke.json asset into a UTF-8 string and returns null on IOException. The
     * buffer is sized from available() and filled by a single read call.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {

            InputStream is = getAssets().open("poke.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }


}
