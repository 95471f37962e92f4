package com.sky.personalweatherman;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Filter picker. Tapping a filter returns RESULT_OK with its name in the extra "Filter" (see
 * FilterAdapter); back returns nothing.
 */
public class ActivityFilters extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filters);

        ArrayList<String> filters = new ArrayList<>(new specialEventConditions().getEventList());
        ListView listFilters = findViewById(R.id.listFilters);
        listFilters.setAdapter(new FilterAdapter(this, R.layout.filter_card, filters, true));
    }
}
