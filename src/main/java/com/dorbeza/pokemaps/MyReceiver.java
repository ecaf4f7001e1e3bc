/*
 * Reads the "ischeck" flag (default true) from the shared "MyPrefs" store and prints it followed
 * by a dash; nothing else changes.
 */
package com.dorbeza.pokemaps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MyReceiver extends BroadcastReceiver {
    static final String TAG = "SR";
    final int startupID = 1211;
    /**
     * Same store name as MyAlarmService and the map fragment, so all three read one preferences
     * file.
     */
    public static final String MyPREFERENCES = "MyPrefs";

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedpreferences = context.getApplicationContext().getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
        System.out.println(sharedpreferences.getBoolean("ischeck", true) + "-");
        if (sharedpreferences.getBoolean("ischeck", true)) {
        }
    }
}
