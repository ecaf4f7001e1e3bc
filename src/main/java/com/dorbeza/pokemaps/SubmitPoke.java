/*
 * Fragment form of the submit screen: the user taps a map point and sends it to a server by HTTP
 * GET, tagged with a kind (pokemon, gym or pokestop) and a pokemon number. onCreateView inflates
 * the layout, wires the kind buttons that set current_id, fills a 151-name list from poke.json
 * through the host AllActivity, and makes the create button build the request from those fields
 * and position. onMapReady comes later through getMapAsync, stores the map and installs the tap
 * handler that draws one marker and records position. DownloadTask runs the request off the main
 * thread and toasts the reply. Location fixes only recentre the camera once.
 */
package com.dorbeza.pokemaps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SubmitPoke extends Fragment implements
        OnMapReadyCallback, LocationListener {
    /**
     * Minimum spacing between location updates in metres, paired with MIN_TIME in milliseconds
     * below.
     */
    private static final float MIN_DISTANCE = 1000;
    private static final long MIN_TIME = 400;
    /**
     * Zero-based list row chosen by the user. The image name and pok_id both add one to it.
     */
    int currentPokemonID = 0;
    /**
     * Set by addMarker on each tap. While it is null, the create button sends nothing.
     */
    LatLng position = null;

    @Override
    public void onLocationChanged(Location location) {
        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),
                location.getLongitude()), 10);
        // Centres on the fix at zoom 10. mMap is already set, because this listener is registered
        // only inside onMapReady.
        mMap.animateCamera(center);
        // Unregistering here makes the camera jump only on the first fix.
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
    public void onDestroyView() {
        // Updates are removed when the view goes, since this fragment is the registered listener.
        super.onDestroyView();
        // Leaving before the first fix would otherwise keep the updates running.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Blocking GET that returns at most the first 500 characters of the UTF-8 body. Only
     * DownloadTask calls it, off the main thread. The stream is closed in finally on both success
     * and failure.
     */
    private String downloadContent(String myurl) throws IOException {

        InputStream is = null;
        // Only display the first 500 characters of the retrieved
        // web page content.
        int len = 500;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();

            // The status is not inspected. For an error status, getInputStream throws an
            // IOException that DownloadTask reports.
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
        // Example: a 700-char body fills the buffer to 500 and stops, and a 40-char body ends when
        // read returns -1, giving 40 chars.
        while (count < len && (read = reader.read(buffer, count, len - count)) != -1) {
            count += read;
        }
        return new String(buffer, 0, count);
    }


    /**
     * Moves the network call off the UI thread. Its result string comes back to onPostExecute on
     * the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            // urls comes from the execute() call: urls[0] is the url.
            try {
                return downloadContent(urls[0]);
            } catch (IOException e) {
                return "Unable to retrieve data. URL may be invalid.";
            }
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Only the exact reply "success" gives the fixed toast. Any other text, such as a
            // server message or the error string, is toasted unchanged using the host activity as
            // context.
            if (result.equals("success"))
                Toast.makeText(getActivity(), "Sucessfully addded!", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(getActivity(), result, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Draws the asset icon scaled four times, filtering off, so 16x16 becomes 64x64, at the tapped
     * point. It also records that point in position for the create button.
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

    private GoogleMap mMap;
    private LocationManager locationManager;
    /**
     * Selected kind, sent as type: 0 for pokemon, 1 for gym, 2 for pokestop.
     */
    int current_id = 0;
    LatLng current_Lat = null;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The preferences are read through the host activity, so the fragment must be attached
        // when the map is ready.
        sharedpreferences = getActivity().getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // An absent ischeck1 reads as true, so centring is on by default.
        if (sharedpreferences.getBoolean("ischeck1", true)) {

            this.locationManager
                    = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // GPS fixes are requested at most every 400 ms and 1000 m apart. Only the first is
            // acted on.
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
                // Clearing before adding leaves a single marker for the latest tap. Its icon
                // follows the kind selected at that moment.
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
     * Scales to exactly the given size with filtering off. The proportions are not kept.
     */
    public Bitmap resizeMapIcons(Bitmap bMap, int width, int height){
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bMap, width, height, false);
        return resizedBitmap;
    }
    Button pokemon;
    Button gym;
    Button pokestop;
    Button createPokemon;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container's layout parameters are not applied to the
        // root.
        View view = inflater.inflate(R.layout.submit_map, null, false);
        final LinearLayout lLayout =
                (LinearLayout) view.findViewById(R.id.linLayout);
        pokemon = (Button) view.findViewById(R.id.pokemon);
        pokestop = (Button) view.findViewById(R.id.pokestop);
        gym = (Button) view.findViewById(R.id.gym);
        createPokemon = (Button) view.findViewById(R.id.create);

        // The map fragment is nested inside this fragment's layout, so it is looked up through the
        // child fragment manager rather than the activity's.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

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
                // Opens the list only when it is hidden, hiding the layout and the four buttons.
                // Picking a row or pressing the image button restores them.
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
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // If the list is open, this button only closes it. Otherwise it swaps this
                // fragment out of frame_container for a MapsActivity fragment.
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
                    Fragment f = new MapsActivity();

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.frame_container, f)
                            .commit();

                }
            }
        });
        createPokemon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only after a map tap. The type is current_id and pok_id is the poke.json
                // key, the list position plus one.
                if (position != null)
                new DownloadTask().execute(Constant.url + "lat=" + position.latitude +
                        "&lang=" + position.longitude +
                        "&id=set&pok_id=" + (currentPokemonID + 1) + "&type=" + current_id);
            }
        });
        try {


            // The cast requires the host to be AllActivity, whose loadJSONFromAsset supplies the
            // poke.json text.
            JSONObject obj = new JSONObject(((AllActivity)getActivity()).loadJSONFromAsset());
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            // Starts hidden. The two buttons above read this visibility to tell whether the list
            // is open.
            recyclerView.setVisibility(View.INVISIBLE);

            mAdapter = new PokemonAdapter(pokemonList);
            mAdapter.SetOnItemClickListener(new PokemonAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Row position n stands for poke.json key n+1.
                    currentPokemonID = position;
                    lLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    createPokemon.setVisibility(View.VISIBLE);
                    gym.setVisibility(View.VISIBLE);
                    pokestop.setVisibility(View.VISIBLE);
                    pokemon.setVisibility(View.VISIBLE);

                }
            });
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(),
                    LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);


            // Row i-1 holds name key i and image i.png. A missing key throws JSONException and
            // leaves the list partly filled.
            for (int i=1; i<=151; i++) {
                String name = obj.getString("" + i);
                Pokemon entry = new Pokemon();
                entry.title =name;
                entry.image =  MyApp.getInstance().getBitmapFromAsset(i+".png");
                pokemonList.add(entry);
            }
            // The adapter was attached before the rows were added, so it has to be notified.
            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return view;
    }

}
