package com.dorbeza.pokemaps.util;

import android.graphics.Bitmap;

/**
 * One entry of the submit screens' pokemon list: the name from poke.json and the asset image.
 */
public class Pokemon {
    public String title;
    public Bitmap image;
}
