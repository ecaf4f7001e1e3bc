/*
 * Fills in both submit screens under Robolectric: the SubmitPoke fragment opened from the map
 * screen, and SubmitActivity. Each test picks a kind or a pokemon, taps the map, presses create
 * and waits for the toast that reports the server's answer. A successful send is then checked by
 * panning a map screen onto the tapped spot. Taps are measured in pixels from the map's centre, so
 * the same offset reversed in the map screen's drag brings the camera onto the stored point.
 */
package com.dorbeza.pokemaps;

import static com.dorbeza.pokemaps.AppDriver.drag;
import static com.dorbeza.pokemaps.AppDriver.markers;
import static com.dorbeza.pokemaps.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Both submit screens (jobs 6 to 8): what they send reaches the server stand-in, and the map screen
 * shows it. The submit map starts at (0, 0), zoom 2, where 100 pixels are 35.15625 degrees.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {
    @Before
    public void setUp() throws Exception {
        // startServer does nothing when the server is already up, so it can run before every test.
        AppDriver.startServer();
    }

    private static ViewGroup submitMap(FragmentActivity activity) throws Exception {
        // Both screens give their map the id map, so the same lookup works for the fragment inside
        // AllActivity and for SubmitActivity.
        View map = activity.findViewById(R.id.map);
        waitFor(() -> map.getWidth() > 0);
        return (ViewGroup) map;
    }

    private static void tap(View map, float dx, float dy) {
        float x = map.getWidth() / 2f + dx;
        float y = map.getHeight() / 2f + dy;
        AppDriver.touch(map, MotionEvent.ACTION_DOWN, x, y);
        // A press and a release at the same point count as a tap on the map.
        AppDriver.touch(map, MotionEvent.ACTION_UP, x, y);
    }

    /** Opens the list with the pokemon button and picks the row at the position. */
    private static void pick(Activity activity, int position) throws Exception {
        activity.findViewById(R.id.pokemon).performClick();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(151, list.getAdapter().getItemCount());
        // Rows are bound during the RecyclerView's layout pass on the main looper, so the test
        // waits until the row at that position exists before clicking it.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Picking a row closes the list and shows the create button.
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.create).getVisibility());
    }

    private static boolean bold(Activity activity, int button) {
        Typeface typeface = ((Button) activity.findViewById(button)).getTypeface();
        // A button with no typeface set counts as not bold.
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    private static void create(Activity activity, String toast) throws Exception {
        activity.findViewById(R.id.create).performClick();
        // The toast follows the server's answer, so the main looper runs until the expected text
        // is the latest toast.
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The map screen, panned by (dx, dy) and showing the kind of the button, shows the marker. */
    private static void mapShows(AllActivity activity, float dx, float dy, int kind, String title)
            throws Exception {
        View map = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container)
                .getChildFragmentManager().findFragmentById(R.id.map).getView();
        waitFor(() -> map.getWidth() > 0);
        // The drag's reload is answered before the kind button is pressed, so the marker comes
        // from the request that button sends.
        drag(map, dx, dy);
        activity.findViewById(kind).performClick();
        waitFor(() -> markers(activity).contains(title));
    }

    @Test
    public void submitScreenSendsThePickedPokemonAndTheMapScreenShowsIt() throws Exception {
        AllActivity activity = Robolectric.buildActivity(AllActivity.class).setup().get();
        activity.findViewById(R.id.addicon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SubmitPoke);
        ViewGroup map = submitMap(activity);

        pick(activity, 3);
        assertTrue(bold(activity, R.id.pokemon));
        // The second tap, 100 pixels right of centre, replaces the first: the map keeps a single
        // child. The sighting goes to 35.15625 degrees east of (0, 0).
        tap(map, -50, 0);
        tap(map, 100, 0);
        assertEquals(1, map.getChildCount());
        create(activity, "Sucessfully addded!");

        activity.findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof MapsActivity);
        // Row 3 is sent as Charmander. Moving the finger 100 pixels left moves the map screen's
        // camera 35.15625 degrees east, onto it.
        mapShows(activity, -100, 0, R.id.pokemonButton, "Charmander found 0 hours ago");
    }

    @Test
    public void submitActivityDoesTheSameAndItsBackButtonFirstClosesTheList() throws Exception {
        SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class).setup().get();
        ViewGroup map = submitMap(submit);
        submit.findViewById(R.id.pokemon).performClick();
        // While the list is open, the back button only closes it and shows the gym button again;
        // no activity is started.
        submit.findViewById(R.id.imageButton).performClick();
        assertEquals(View.INVISIBLE, submit.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.VISIBLE, submit.findViewById(R.id.gym).getVisibility());
        assertNull(shadowOf(submit).getNextStartedActivity());

        pick(submit, 5);
        // Row 5 is Charizard, tapped 100 pixels left of centre, so the map screen drags 100 pixels
        // right to reach it.
        tap(map, -100, 0);
        create(submit, "Sucessfully addded!");

        submit.findViewById(R.id.imageButton).performClick();
        // With the list closed, back starts AllActivity, and that same intent launches the map
        // screen here.
        Intent started = shadowOf(submit).getNextStartedActivity();
        assertEquals(AllActivity.class.getName(), started.getComponent().getClassName());
        AllActivity activity = Robolectric.buildActivity(AllActivity.class, started).setup().get();
        mapShows(activity, 100, 0, R.id.pokemonButton, "Charizard found 0 hours ago");
    }

    @Test
    public void gymButtonSendsAGym() throws Exception {
        SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class).setup().get();
        ViewGroup map = submitMap(submit);
        submit.findViewById(R.id.gym).performClick();
        assertTrue(bold(submit, R.id.gym));
        assertFalse(bold(submit, R.id.pokemon));
        // The gym goes 100 pixels below centre; the map screen reaches it by moving the finger 100
        // pixels up.
        tap(map, 0, 100);
        create(submit, "Sucessfully addded!");

        AllActivity activity = Robolectric.buildActivity(AllActivity.class).setup().get();
        mapShows(activity, 0, -100, R.id.ongymButton, "GYM found 0 hours ago");
    }

    @Test
    public void leavingASubmitScreenBeforeAFixStopsItsUpdates() throws Exception {
        LocationManager locationManager =
                (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        ActivityController<SubmitActivity> submit = Robolectric.buildActivity(SubmitActivity.class).setup();
        submitMap(submit.get());
        // Destroying the activity before any fix, with both providers off, must leave no GPS
        // request. The same is checked after leaving the fragment with back.
        submit.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        AllActivity activity = Robolectric.buildActivity(AllActivity.class).setup().get();
        activity.findViewById(R.id.addicon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        submitMap(activity);
        activity.findViewById(R.id.imageButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void withoutATapNothingIsSent() throws Exception {
        SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class).setup().get();
        submitMap(submit);

        submit.findViewById(R.id.create).performClick();
        // Half a second is enough for an answer to arrive, yet no toast shows, so create sends
        // nothing before a tap.
        AppDriver.settle();

        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aServerThatIsDownIsToldAsTheConnectionError() throws Exception {
        SubmitActivity submit = Robolectric.buildActivity(SubmitActivity.class).setup().get();
        tap(submitMap(submit), 0, -100);
        // The tap comes first, while the server still runs, so only the send meets the stopped
        // server. The server is restarted even if the toast never shows.
        AppDriver.stopServer();
        try {
            create(submit, "Unable to retrieve data. URL may be invalid.");
        } finally {
            AppDriver.startServer();
        }
    }
}
