package com.dorbeza.pokemaps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: Robolectric is the device. With location off, it launches AllActivity as
 * the launcher would, runs the main looper for five seconds while the map screen loads from the
 * server stand-in (started first), and prints what the map screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenExample {
    @Test
    public void launch() throws InterruptedException {
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AllActivity activity = Robolectric.buildActivity(AllActivity.class).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("Screen: " + activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container).getClass().getSimpleName());
        for (String marker : AppDriver.markers(activity)) {
            System.out.println("Marker: " + marker);
        }
    }
}
