/*
 * Checks the one-minute alarm that AllActivity sets, what MyAlarmService does with the
 * notification on each broadcast, and the boot receiver. AndroidProcesses is replaced by a shadow
 * whose foreground list each test fills. Notification 1211 is expected only while the package
 * named in the tests is in that list and ischeck in MyPrefs is not false; otherwise none remains.
 */
package com.dorbeza.pokemaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The alarm, the "Add a Pokemon" notification and the boot receiver (jobs 1's alarm, 9 and 10). Only
 * the device's process table is stood in for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationTest.ShadowAndroidProcesses.class)
public class NotificationTest {
    /** The foreground apps that the device's process table would list. */
    @Implements(AndroidProcesses.class)
    public static class ShadowAndroidProcesses {
        /**
         * The list is static, so it outlives each test's instance; setUp clears it so one test's
         * packages never reach the next.
         */
        static final List<AndroidAppProcess> foreground = new ArrayList<>();

        @Implementation
        protected static List<AndroidAppProcess> getRunningForegroundApps(Context context) {
            // The same list object is returned on every call, so a change made by foreground()
            // shows on the next alarm.
            return foreground;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        ShadowAndroidProcesses.foreground.clear();
    }

    private static void foreground(String... packages) {
        ShadowAndroidProcesses.foreground.clear();
        for (String name : packages) {
            // Each process is built by writing the package name and fixed numbers into a parcel
            // and rewinding it. AndroidAppProcess.CREATOR then reads it back, and the parcel is
            // recycled once it has been read.
            Parcel parcel = Parcel.obtain();
            parcel.writeString(name);
            parcel.writeInt(1000);
            parcel.writeByte((byte) 1);
            parcel.writeInt(10000);
            parcel.setDataPosition(0);
            ShadowAndroidProcesses.foreground.add(AndroidAppProcess.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
    }

    private void alarm() {
        // Sends the broadcast straight to MyAlarmService, as the alarm would. The main looper is
        // idled so the receiver has run before any check.
        app.sendBroadcast(new Intent(app, MyAlarmService.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchSetsTheAlarmWhoseBroadcastPostsTheNotification() throws Exception {
        foreground("com.nianticlabs.pokemongo", "com.android.systemui");
        Robolectric.buildActivity(AllActivity.class).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        // The interval set at launch is one minute, 60 × 1000 ms.
        assertEquals(60 * 1000, scheduled.getIntervalMs());
        alarms.fireAlarm(scheduled);
        shadowOf(Looper.getMainLooper()).idle();

        Notification notification = shadowOf(notifications).getNotification(1211);
        assertEquals("Add a Pokemon", shadowOf(notification).getContentTitle().toString());
        assertEquals("Click here to add a pokemon directly", shadowOf(notification).getContentText().toString());
        // Tapping the notification opens SubmitActivity.
        assertEquals(SubmitActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withoutPokemongoInTheForegroundTheNotificationIsCancelled() {
        // The order of the packages does not matter: the package counts wherever it stands in the
        // list.
        foreground("com.android.systemui", "com.nianticlabs.pokemongo");
        alarm();
        assertEquals(1, shadowOf(notifications).size());

        foreground("com.android.systemui");
        alarm();
        // Once the package is gone, the next alarm cancels the notification it posted earlier.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withIscheckFalseNothingIsPosted() {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putBoolean("ischeck", false).commit();
        foreground("com.nianticlabs.pokemongo");
        alarm();
        // ischeck false stops the notification even with the package in the foreground.
        assertNull(shadowOf(notifications).getNotification(1211));
    }

    @Test
    public void bootReceiverPrintsTheFlag() {
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putBoolean("ischeck", false).commit();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to catch what the receiver prints. The finally block
        // restores it even if the broadcast throws.
        System.setOut(new PrintStream(printed, true));
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        // The receiver prints the flag followed by a dash, so false shows as "false-"; a boot
        // posts no notification.
        assertTrue(printed.toString().contains("false-"));
        assertEquals(0, shadowOf(notifications).size());
    }
}
