/*
 * Holds the app's own permission name as a constant string for code to reference.
 */
package com.dorbeza.pokemaps;

public final class Manifest 
{
  public static final class permission 
  {
    public static final String C2D_MESSAGE = "com.dorbeza.pokemaps.permission.C2D_MESSAGE";
  }
}
