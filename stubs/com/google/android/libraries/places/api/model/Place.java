/*
 * Stand-in for Google Places' Place (see Places.java for why): a place the stand-in autocomplete
 * screen found, with the fields that were asked for (the others are null).
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    public enum Field { ADDRESS, LAT_LNG, NAME }

    private final String address;
    private final LatLng latLng;

    public Place(String address, LatLng latLng) {
        this.address = address;
        this.latLng = latLng;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
