/*
 * Stand-in for Google Play services' LocationCallback (see LocationServices.java for why).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
