package com.sky.personalweatherman;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

/**
 * The place the app shows: address ("Locality, Country"), lat and lng, shared by every screen.
 */
public class currentLocation {
    public static String address;
    public static String lat;
    public static String lng;

    /**
     * Tells the events tab's "eventList" listener the place, for its label. When the place follows
     * the device (type "current" or none saved) and location is permitted, the place is first
     * refreshed from the device's last known location.
     */
    public currentLocation(final Context context, EventFragment fragment) {
        final FragmentManager fragmentManager = fragment.getActivity().getSupportFragmentManager();
        String locationType = "";
        try {
            locationType = new CSVhandler(context).readSettingsFile("DefaultLocationType");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!(locationType.equals("current") || locationType.equals(""))
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            postLocation(fragmentManager);
            return;
        }

        LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Without a fix, or when the geocoder finds nothing, the place stays as it was.
                if (location != null) {
                    try {
                        List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        address = addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
                        lat = String.valueOf(location.getLatitude());
                        lng = String.valueOf(location.getLongitude());
                        Log.d("CurrentLocation", address);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                postLocation(fragmentManager);
            }
        });
    }

    private static void postLocation(FragmentManager fragmentManager) {
        Bundle result = new Bundle();
        result.putString("location", address);
        fragmentManager.setFragmentResult("eventList", result);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
