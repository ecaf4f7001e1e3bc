package com.dorbeza.pokemaps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The launcher: shows the map screen in frame_container and sets the alarm that runs
 * MyAlarmService every minute.
 */
public class AllActivity extends FragmentActivity {
    /**
     * True while the map is pressed (MySupportMapFragment) and after a marker tap (MapsActivity);
     * camera moves reload the map only while it is false.
     */
    public static boolean mMapIsTouched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, MapsActivity.newInstance()).commit();

        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, MyAlarmService.class), 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000, alarmIntent);
    }

    /**
     * The poke.json asset as text, or null when it cannot be read.
     */
    public String loadJSONFromAsset() {
        try {
            InputStream is = getAssets().open("poke.json");
            try {
                return new Scanner(is, "UTF-8").useDelimiter("\\A").next();
            } finally {
                is.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
