/*
 * A broadcast receiver that, when the "ischeck" preference is on (the default), checks whether the
 * package named in the code is in the foreground and posts or cancels a notification. Below
 * Lollipop it checks the top running task; from Lollipop on it scans the foreground app list from
 * the AndroidProcesses library. The notification always uses startupID, so a new post replaces the
 * old one and cancelNotification removes it. Tapping it opens SubmitActivity.
 */
package com.dorbeza.pokemaps;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.List;

public class MyAlarmService extends BroadcastReceiver {
    public final String TAG = "CRAR";
    /**
     * The one id the notification is posted and cancelled under.
     */
    final int startupID = 1211;
    public static final String MyPREFERENCES = "MyPrefs";

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences sharedpreferences = context.getApplicationContext().getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
        // This key is separate from "ischeck1", which the map screen reads; a missing key counts
        // as enabled.
        boolean isCheck = sharedpreferences.getBoolean("ischeck", true);

        try {
            if (isCheck) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    // Only the first task is compared. An empty list throws, and the catch below
                    // absorbs it.
                    List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(5);
                    if (taskInfo.get(0).topActivity.getPackageName().equalsIgnoreCase("com.nianticlabs.pokemongo")) {
                        sendNotification("Add a Pokemon", "Click here to add a pokemon directly", context);
                    } else {
                        cancelNotification(context, startupID);
                    }


                } else {
                    System.out.println("DoomP");
                    List<AndroidAppProcess> processes = AndroidProcesses.getRunningForegroundApps(context);
                    // A non-matching process cancels, and the search stops once the notification
                    // is posted. An empty list changes nothing.
                    for (int i = 0; i <= processes.size() - 1; i++) {
                        // For the list [other, match], other cancels and match then posts, so the
                        // notification shows. For [match, other], it posts and stops.
                        if (processes.get(i).name.equalsIgnoreCase("com.nianticlabs.pokemongo")) {
                            sendNotification("Add a Pokemon", "Click here to add a pokemon directly", context);
                            break;
                        } else {
                            cancelNotification(context, startupID);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, such as a missing permission or service, is printed, and the receiver
            // returns normally.
            t.printStackTrace();

        }
    }

    /**
     * The callers pass startupID, the id that sendNotification posts under.
     */
    public static void cancelNotification(Context ctx, int notifyId) {
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }

    private boolean isNotificationVisible(Context context) {
        Intent notificationIntent = new Intent(context, SubmitActivity.class);
        return PendingIntent.getActivity(context, startupID, notificationIntent, 0) != null;
    }

    private void sendNotification(String title, String messageBody, Context context) {
        // The millisecond time is truncated to an int so that each send gets a fresh request code
        // for its PendingIntent.
        int requestID = (int) System.currentTimeMillis();
        Intent intent = new Intent(context.getApplicationContext(), SubmitActivity.class);
        // If SubmitActivity is already on top, it is reused instead of a second copy being
        // started.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), requestID, intent, 0);
        System.out.println("DoomPd");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context.getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under the fixed startupID replaces any notification already shown.
        notificationManager.notify(startupID, notificationBuilder.build());
    }
}
