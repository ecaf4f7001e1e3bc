package com.dorbeza.pokemaps;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;

/**
 * The application: holds the one Volley queue and decodes the asset images.
 */
public class MyApp extends Application {
    private static MyApp mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static MyApp getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(req);
    }

    /**
     * Decodes an image from the assets folder; null when it cannot be read.
     */
    public Bitmap getBitmapFromAsset(String filePath) {
        try {
            InputStream stream = getAssets().open(filePath);
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
