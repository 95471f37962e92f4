package com.sky.personalweatherman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J6: a place typed in the autocomplete screen comes back to the caller and into locations.csv. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class LocationActivityTest {

    Context app;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        FedGeocoder.add("Berlin", "Germany", 52.52, 13.405);
    }

    @Test
    public void typedPlaceIsReturnedAndSaved() throws Exception {
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        DayEventsTest.autocomplete(location, "Berlin");
        assertTrue(location.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        Intent result = shadowOf(location).getResultIntent();
        System.out.println("J6 result: " + result.getExtras() + " field: " + ((TextView) location.findViewById(R.id.txtOtherLocation)).getText());
        assertEquals("Other", result.getStringExtra("Type"));
        assertEquals("Berlin, Germany", result.getStringExtra("Address"));
        assertEquals("52.52", result.getStringExtra("Lat"));
        assertEquals("13.405", result.getStringExtra("Lng"));
        assertEquals("Berlin, Germany", ((TextView) location.findViewById(R.id.txtOtherLocation)).getText().toString());
        DayEventsTest.settle(() -> DayEventsTest.file(app, "locations.csv").contains("Berlin"));
        System.out.println("J6 locations.csv: " + DayEventsTest.file(app, "locations.csv"));
        assertTrue(DayEventsTest.file(app, "locations.csv").startsWith("Berlin, Germany;52.52;13.405;Europe/Berlin;DE"));
    }

    @Test
    public void unknownPlaceIsReportedAndNothingReturned() throws Exception {
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        DayEventsTest.autocomplete(location, "Atlantis");
        assertFalse(location.isFinishing());
        assertEquals("", DayEventsTest.file(app, "locations.csv"));
    }
}
