/*
 * Stand-in for Google Places' Autocomplete (see Places.java for why): builds the intent that
 * starts the stand-in AutocompleteActivity and reads its result.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {

    public static class IntentBuilder {
        private final List<Place.Field> fields;

        /**
         * The mode argument is ignored, so every mode opens the same screen, whereas Places uses
         * it to choose an overlay or a full-screen widget.
         */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.fields = fields;
        }

        public Intent build(Context context) {
            ArrayList<String> names = new ArrayList<>();
            for (Place.Field field : fields) {
                names.add(field.name());
            }
            return new Intent(context, AutocompleteActivity.class)
                    .putStringArrayListExtra(AutocompleteActivity.EXTRA_FIELDS, names);
        }
    }

    public static Place getPlaceFromIntent(Intent data) {
        return new Place(data.getStringExtra(AutocompleteActivity.EXTRA_ADDRESS),
                data.getParcelableExtra(AutocompleteActivity.EXTRA_LAT_LNG));
    }

    public static Status getStatusFromIntent(Intent data) {
        return data.getParcelableExtra(AutocompleteActivity.EXTRA_STATUS);
    }
}
