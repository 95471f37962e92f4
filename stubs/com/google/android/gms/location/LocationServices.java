/*
 * Stand-in for Google Play services location (com.google.android.gms.location), because without
 * Play services on the device the served artifact never gives a location. The stand-in hands on
 * to android.location.LocationManager (see FusedLocationProviderClient).
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
