/*
 * Replaces Android's Geocoder in Robolectric with a static list of Address objects that tests fill
 * through add(). Name lookups match the locality after trimming, ignoring case. Coordinate lookups
 * return only the place nearest in plain degree distance. The listener forms call the plain
 * lookups and pass the result to the listener at once, and reset() empties the list between tests.
 */
package com.sky.personalweatherman;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder for these runs: every Geocoder the app or the autocomplete stand-in makes
 * knows the places a test adds: names resolve to them, coordinates to the nearest one.
 */
@Implements(Geocoder.class)
public class FedGeocoder {

    /**
     * Static, so every Geocoder instance sees the same places until reset() clears them.
     */
    static final List<Address> places = new ArrayList<>();

    static void add(String locality, String country, double lat, double lng) {
        Address a = new Address(Locale.ENGLISH);
        a.setLocality(locality);
        a.setCountryName(country);
        // The address line reads "locality, country".
        a.setAddressLine(0, locality + ", " + country);
        a.setLatitude(lat);
        a.setLongitude(lng);
        places.add(a);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        // Keeps a one-item list holding the closest place so far; a tie keeps the earlier place.
        // With no places, the result is an empty list.
        List<Address> found = new ArrayList<>();
        for (Address a : places)
            if (found.isEmpty() || Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)
                    < Math.hypot(found.get(0).getLatitude() - lat, found.get(0).getLongitude() - lng))
                found = new ArrayList<>(List.of(a));
        return found;
    }

    @Implementation
    protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocation(lat, lng, max));
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> found = new ArrayList<>();
        for (Address a : places)
            if (a.getLocality().equalsIgnoreCase(name.trim())) found.add(a);
        return found;
    }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(getFromLocationName(name, max));
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
