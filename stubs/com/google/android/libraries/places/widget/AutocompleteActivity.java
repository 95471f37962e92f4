/*
 * Stand-in for Google Places' autocomplete screen (see Places.java for why). The user types a
 * place name and taps "Search"; the device's Geocoder resolves it. The first match comes back as
 * RESULT_OK with the asked-for address and coordinates (read by Autocomplete.getPlaceFromIntent);
 * no match, or a Geocoder error, comes back as RESULT_ERROR with a Status
 * (Autocomplete.getStatusFromIntent). Back cancels. Declared in the app's manifest.
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = RESULT_FIRST_USER + 1;

    static final String EXTRA_FIELDS = "places.fields";
    static final String EXTRA_ADDRESS = "places.address";
    static final String EXTRA_LAT_LNG = "places.lat_lng";
    static final String EXTRA_STATUS = "places.status";

    private EditText txtPlace;
    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        txtPlace = new EditText(this);
        txtPlace.setHint("Search for a place");
        txtPlace.setSingleLine();
        Button btnSearch = new Button(this);
        btnSearch.setText("Search");
        btnSearch.setOnClickListener(v -> search(txtPlace.getText().toString().trim()));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(txtPlace);
        layout.addView(btnSearch);
        setContentView(layout);
    }

    private void search(String name) {
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    runOnUiThread(() -> finishWith(name, addresses, null));
                }

                @Override
                public void onError(String message) {
                    runOnUiThread(() -> finishWith(name, null, message));
                }
            });
        } else {
            try {
                finishWith(name, geocoder.getFromLocationName(name, 1), null);
            } catch (IOException e) {
                finishWith(name, null, e.getMessage());
            }
        }
    }

    private void finishWith(String name, List<Address> addresses, String error) {
        if (addresses == null || addresses.isEmpty() || !addresses.get(0).hasLatitude()) {
            setResult(RESULT_ERROR, new Intent().putExtra(EXTRA_STATUS, new Status(CommonStatusCodes.ERROR,
                    error != null ? error : "No place found for \"" + name + "\"")));
        } else {
            Address a = addresses.get(0);
            ArrayList<String> fields = getIntent().getStringArrayListExtra(EXTRA_FIELDS);
            Intent data = new Intent();
            // Only ADDRESS and LAT_LNG are filled in, so a NAME request adds nothing, whereas
            // Places returns the place's name when NAME is asked for.
            if (fields.contains("ADDRESS")) {
                data.putExtra(EXTRA_ADDRESS, a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0)
                        : a.getLocality() != null ? a.getLocality() + ", " + a.getCountryName() : name);
            }
            if (fields.contains("LAT_LNG")) {
                data.putExtra(EXTRA_LAT_LNG, new LatLng(a.getLatitude(), a.getLongitude()));
            }
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
