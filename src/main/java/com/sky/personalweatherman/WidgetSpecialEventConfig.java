/*
 * Configuration screen that lets the user pick which special event a WidgetSpecialEventCustom
 * instance shows. onCreate fills a spinner with the event list from specialEventConditions, reads
 * the widget id from the launching intent and preselects the event stored under
 * "WidgetSpecialEvent:<id>". A user choice is saved to the default SharedPreferences and sent as
 * an APPWIDGET_UPDATE broadcast to WidgetSpecialEventCustom, and then the task's activities are
 * closed.
 */
package com.sky.personalweatherman;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class WidgetSpecialEventConfig extends AppCompatActivity implements Serializable {

    private Spinner spinner;
    private FirebaseAnalytics mFirebaseAnalytics;
    private int widgetID;
    /**
     * Holds the stored event at start and is replaced by the user's pick before it is saved.
     */
    private String mySpecialEvent;

    private specialEventConditions specialEventConditions;

    /**
     * Counts the ignored selection callback; any callback after the first is treated as a user
     * choice.
     */
    private int spinnerCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);

        setContentView(R.layout.widget_specialevent_config);

        Locale.setDefault(new Locale("en", "US"));

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        spinner = findViewById(R.id.specialevents);

        specialEventConditions = new specialEventConditions();
        specialEventConditions.setContext(getApplicationContext());
        List<String> list = specialEventConditions.getEventList();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter(getApplicationContext(),
                R.layout.spinner_daysofweek_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        Intent intent = getIntent();
        Bundle extras = null;

        if (getIntent().getExtras() != null) {

            extras = intent.getExtras();
            // widgetID stays 0 when the intent has no extras or lacks this key, because getInt
            // defaults to 0.
            widgetID = extras.getInt("com.sky.personalweatherman.SPECIALEVENT_WIDGETID");

        }

        Log.i("WidgetID", String.valueOf(widgetID));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to "Rain" when nothing is stored for this widget id.
        mySpecialEvent = prefs.getString("WidgetSpecialEvent:" + widgetID, "Rain");

        Log.i("WidgetID", "Event " + mySpecialEvent);

        // Index 0 is used when the stored name is not in the list.
        int id_value = getSpinnerId(spinner, mySpecialEvent);

        spinner.setSelection(id_value);

        // Reset just before the listener is attached so the callback that follows the initial
        // selection is the one swallowed.
        spinnerCount = 0;

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // The first call comes from the initial selection, not from the user
                if (spinnerCount > 0)
                {
                    mySpecialEvent = adapterView.getItemAtPosition(position).toString();

                    Log.d("WidgetSpecialEvent", "Item selected " + String.valueOf(position) + " " + mySpecialEvent);
                    processWidgetSpecialEvent();

                } else {

                    Log.d("WidgetSpecialEvent", "First trigger " + mySpecialEvent);
                    spinnerCount++;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    public void processWidgetSpecialEvent()
    {
        Trace myTrace2 = FirebasePerformance.startTrace("ProcessWidgetSpecialEvent");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the broadcast that follows can already read the new value.
        prefs.edit().putString("WidgetSpecialEvent:"+ widgetID, mySpecialEvent).apply();

        Intent intent = new Intent(this, WidgetSpecialEventCustom.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Sends the ids of all WidgetSpecialEventCustom instances as well as the chosen one, so
        // the provider's update covers every instance.
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), WidgetSpecialEventCustom.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        sendBroadcast(intent);

        // Closes this activity and the activities below it in the task that share its affinity.
        finishAffinity();
        myTrace2.stop();
    }

    /**
     * Linear scan comparing each item's toString with myString; returns the first matching index,
     * or 0 when nothing matches or the adapter is empty.
     */
    public int getSpinnerId(Spinner spinner, String myString)
    {
        SpinnerAdapter customAdapter = spinner.getAdapter();

        int id = 0;

        for (int i=0;i<customAdapter.getCount();i++)
            if (customAdapter.getItem(i).toString().equals(myString))
            {
                return i;
            }

        return id;
    }
}
