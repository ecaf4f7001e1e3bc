package com.dorbeza.pokemaps.util;

/**
 * The sightings server. Each request appends its query to this address, so it ends with "?". It
 * points at this machine, where the server stand-in under stubs/server listens.
 */
public class Constant {
    public static final String url = "http://localhost:8765/pokemaps?";
}
