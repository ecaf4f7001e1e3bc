/*
 * Launches AllActivity under Robolectric against the sightings server that AppDriver starts, and
 * stores sightings through that server first. It then drives the map screen with location fixes,
 * drags, taps and button clicks, and checks which marker titles are visible. Before each launch
 * setUp turns both location providers off; a test that needs a fix turns one back on before
 * launching.
 */
package com.dorbeza.pokemaps;

import static com.dorbeza.pokemaps.AppDriver.drag;
import static com.dorbeza.pokemaps.AppDriver.markers;
import static com.dorbeza.pokemaps.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The map screen (jobs 1 to 5 and 11), launched as the app launches it, against the server
 * stand-in. The map starts at (0, 0), zoom 2, where a pixel is 0.3515625 degrees; each test keeps
 * to its own place.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        AppDriver.startServer();
        // The flag is static, so a value left by an earlier test would stop camera moves from
        // reloading; it is cleared before each launch.
        AllActivity.mMapIsTouched = false;
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private AllActivity launch() throws Exception {
        AllActivity activity = Robolectric.buildActivity(AllActivity.class).setup().get();
        // A laid-out map has a non-zero width, and waitFor also holds out until the first map
        // requests are answered.
        waitFor(() -> map(activity).getWidth() > 0);
        return activity;
    }

    private static Fragment screen(AllActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    private static View map(AllActivity activity) {
        // The map is a child fragment of the screen, so it is found through the screen's child
        // fragment manager.
        return screen(activity).getChildFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** A location fix from the provider at (degrees, degrees). */
    private void fix(String provider, double degrees) {
        Location fix = new Location(provider);
        fix.setLatitude(degrees);
        fix.setLongitude(degrees);
        // simulateLocation hands the fix to the listeners of that provider. Both coordinates get
        // the same value, so 40 gives (40, 40).
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
    }

    @Test
    public void launchShowsTheMapScreenWithEveryKindAroundTheCameraTarget() throws Exception {
        AppDriver.store(0.1, 0.2, 0, 25);
        AppDriver.store(-0.2, 0.1, 1, 0);
        AppDriver.store(0.3, -0.4, 2, 0);

        AllActivity activity = launch();

        assertTrue(screen(activity) instanceof MapsActivity);
        for (int id : new int[] {R.id.info, R.id.addicon, R.id.pokemonButton, R.id.ongymButton, R.id.onpokestopButton}) {
            assertNotNull(activity.findViewById(id));
        }
        // All three sightings lie within half a degree of (0, 0). Each kind shows without a button
        // press, titled by name or kind and its age in hours.
        waitFor(() -> markers(activity).containsAll(java.util.Arrays.asList(
                "Pikachu found 0 hours ago", "GYM found 0 hours ago", "POKESPOT found 0 hours ago")));
    }

    @Test
    public void firstFixRecentresTheMapAndLoadsTheCurrentType() throws Exception {
        AppDriver.store(40.1, 40.1, 0, 1);
        AppDriver.store(40.2, 40.2, 1, 0);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AllActivity activity = launch();

        // The first fix moves the camera to (40, 40). The answer shows the pokemon at (40.1, 40.1)
        // with id 1, but not the gym stored beside it.
        fix(LocationManager.GPS_PROVIDER, 40);

        waitFor(() -> markers(activity).contains("Bulbasaur found 0 hours ago"));
        assertFalse(markers(activity).contains("GYM found 0 hours ago"));
    }

    @Test
    public void withOnlyTheNetworkProviderOnItsFirstFixLoadsToo() throws Exception {
        AppDriver.store(50.1, 50.1, 0, 4);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AllActivity activity = launch();

        fix(LocationManager.NETWORK_PROVIDER, 50);

        waitFor(() -> markers(activity).contains("Charmander found 0 hours ago"));
    }

    @Test
    public void leavingTheMapStopsItsUpdatesAndDropsTheAnswerStillOnItsWay() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AllActivity activity = launch();

        // The gym click sends a request that is still open when info replaces the screen. waitFor
        // also waits for that answer, so it arrives after the map screen is gone, and no GPS
        // request may remain.
        activity.findViewById(R.id.ongymButton).performClick();
        activity.findViewById(R.id.info).performClick();
        waitFor(() -> screen(activity) instanceof AboutFrament);

        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void withLocationSwitchedOffTheFirstLoadWaitsForNoFix() throws Exception {
        AppDriver.store(-0.3, -0.3, 0, 151);
        // With ischeck1 false in MyPrefs the map loads at once, although GPS is on and never sends
        // a fix.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("ischeck1", false).commit();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        AllActivity activity = launch();

        waitFor(() -> markers(activity).contains("Mew found 0 hours ago"));
    }

    @Test
    public void panReloadsAtTheNewCentreUntilAMarkerIsTapped() throws Exception {
        AppDriver.store(11.25, 0, 0, 7);
        AllActivity activity = launch();
        View map = map(activity);

        // Moving the finger 32 pixels down moves the camera 32 × 0.3515625 = 11.25 degrees north,
        // onto the Squirtle sighting.
        drag(map, 0, 32);
        waitFor(() -> markers(activity).contains("Squirtle found 0 hours ago"));
        // The drag's release has already cleared the flag, so the pan was free to reload.
        assertFalse(AllActivity.mMapIsTouched);

        float x = map.getWidth() / 2f;
        float y = map.getHeight() / 2f;
        // A tap at the centre hits the Squirtle marker at the camera target. After the release the
        // marker tap sets the flag again, and it stays set.
        AppDriver.touch(map, MotionEvent.ACTION_DOWN, x, y);
        AppDriver.touch(map, MotionEvent.ACTION_UP, x, y);
        waitFor(() -> AllActivity.mMapIsTouched);

        // A new press sets the flag and its release clears it, so the next touch of the map ends
        // the marker tap's hold.
        AppDriver.touch(map, MotionEvent.ACTION_DOWN, x, y);
        assertTrue(AllActivity.mMapIsTouched);
        AppDriver.touch(map, MotionEvent.ACTION_UP, x, y);
        assertFalse(AllActivity.mMapIsTouched);
    }

    @Test
    public void kindButtonsHideWhatTheAnswerLacksAndShowKnownMarkersAgain() throws Exception {
        AppDriver.store(0, -22.5, 0, 150);
        AppDriver.store(0.1, -22.5, 1, 0);
        AllActivity activity = launch();
        // Moving the finger 64 pixels right moves the camera 22.5 degrees west, onto both
        // sightings; at launch only the pokemon shows.
        drag(map(activity), 64, 0);
        waitFor(() -> markers(activity).contains("Mewtwo found 0 hours ago"));
        assertFalse(markers(activity).contains("GYM found 0 hours ago"));

        activity.findViewById(R.id.ongymButton).performClick();
        waitFor(() -> markers(activity).contains("GYM found 0 hours ago"));
        assertFalse(markers(activity).contains("Mewtwo found 0 hours ago"));

        activity.findViewById(R.id.pokemonButton).performClick();
        waitFor(() -> markers(activity).contains("Mewtwo found 0 hours ago"));
        assertFalse(markers(activity).contains("GYM found 0 hours ago"));
        // The known marker is shown again rather than added a second time.
        assertEquals(1, Collections.frequency(markers(activity), "Mewtwo found 0 hours ago"));
    }

    @Test
    public void aServerThatIsDownLeavesTheMarkersAsTheyAre() throws Exception {
        AppDriver.store(-11.25, 0, 0, 143);
        AllActivity activity = launch();
        drag(map(activity), 0, -32);
        // Moving the finger 32 pixels up puts the camera 11.25 degrees south, on the Snorlax
        // sighting.
        waitFor(() -> markers(activity).contains("Snorlax found 0 hours ago"));

        AppDriver.stopServer();
        try {
            // With the server stopped, the drag back to (0, 0) meets a refused connection, and the
            // marker already shown stays visible.
            drag(map(activity), 0, 32);
            assertTrue(markers(activity).contains("Snorlax found 0 hours ago"));
        } finally {
            // startServer starts a server only when none is held, so the following tests get one
            // again.
            AppDriver.startServer();
        }
    }

    @Test
    public void infoOpensTheAboutScreen() throws Exception {
        AllActivity activity = launch();

        activity.findViewById(R.id.info).performClick();
        // The fragment replacement runs on the main looper, so the looper is idled before the
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(screen(activity) instanceof AboutFrament);
    }
}
