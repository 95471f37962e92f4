/*
 * Stand-in for Google Places' Places, because the registry here serves Places only as 6.x, which
 * lacks this API (and whose resources aapt v1 can't read). The stand-in's autocomplete screen
 * resolves names with the device's Geocoder, so there is no key to set up.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    public static void initialize(Context context, String apiKey) {
    }
}
