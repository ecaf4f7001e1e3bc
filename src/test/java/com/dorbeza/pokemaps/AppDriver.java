package com.dorbeza.pokemaps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person and its server would: the sightings server stand-in on the port of
 * Constant.url, the main looper run until an answer shows, touches on a view, markers read off the
 * Maps stand-in's views.
 */
final class AppDriver {
    private static HttpServer server;

    private AppDriver() {
    }

    static void startServer() throws Exception {
        if (server == null) {
            server = (HttpServer) Class.forName("SightingsServer").getMethod("start", int.class).invoke(null, 8765);
        }
    }

    static void stopServer() {
        server.stop(0);
        server = null;
    }

    /** Stores a sighting through the server's own set call, as the submit screens do. */
    static void store(double lat, double lon, int type, int pokId) throws IOException {
        try (InputStream in = new URL(com.dorbeza.pokemaps.util.Constant.url + "id=set&lat=" + lat + "&lang=" + lon
                + "&pok_id=" + pokId + "&type=" + type).openStream()) {
            new Scanner(in).next();
        }
    }

    /**
     * Runs the main looper until every map request has been answered and the condition holds, for
     * at most ten seconds. Each answer hides what it lacks, so only the last one's markers count.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (answered() && condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Whether the app's Volley queue, if it has one, holds no request that is still to be answered. */
    private static boolean answered() throws Exception {
        Field queueField = MyApp.class.getDeclaredField("mRequestQueue");
        queueField.setAccessible(true);
        RequestQueue queue = (RequestQueue) queueField.get(MyApp.getInstance());
        if (queue == null) {
            return true;
        }
        Field requestsField = RequestQueue.class.getDeclaredField("mCurrentRequests");
        requestsField.setAccessible(true);
        Set<?> requests = (Set<?>) requestsField.get(queue);
        synchronized (requests) {
            return requests.isEmpty();
        }
    }

    /** Runs the main looper for half a second, long enough for a refused connection to answer. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Titles of the visible markers: the views with a content description. */
    static List<String> markers(Activity activity) {
        List<String> titles = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getContentDescription() != null) {
            titles.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    /** A finger put down at the view's centre, moved by (dx, dy) pixels and lifted; then the reload is answered. */
    static void drag(View view, float dx, float dy) throws Exception {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
        waitFor(() -> true);
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
