/*
 * Exercises LocationActivity under Robolectric, with FedGeocoder installed as the geocoder shadow
 * and seeded in setUp with one Berlin entry. Each test builds the activity and drives a pick:
 * typed autocomplete text, a Places result after the geocoder is reset, or the device's own
 * position once permission is granted. It then checks the result intent's Type, Address, Lat and
 * Lng extras, the txtOtherLocation field and the line written to locations.csv.
 * DayEventsTest.settle polls until a condition holds, so file writes that land after the activity
 * finishes are waited for.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** A place typed in the autocomplete screen comes back to the caller and into locations.csv. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class LocationActivityTest {

    /**
     * Application context, used to read the app's files after each pick.
     */
    Context app;

    @Before
    public void setUp() throws Exception {
        // Runs before the context is taken and the geocoder is seeded, in every test.
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // Seeds the geocoder shadow so "Berlin" names Berlin, Germany at 52.52, 13.405, the values
        // the assertions below expect back.
        FedGeocoder.add("Berlin", "Germany", 52.52, 13.405);
    }

    @Test
    public void typedPlaceIsReturnedAndSaved() throws Exception {
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        DayEventsTest.autocomplete(location, "Berlin");
        // A successful pick finishes the activity with RESULT_OK.
        assertTrue(location.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        Intent result = shadowOf(location).getResultIntent();
        System.out.println("result: " + result.getExtras() + " field: " + ((TextView) location.findViewById(R.id.txtOtherLocation)).getText());
        assertEquals("Other", result.getStringExtra("Type"));
        assertEquals("Berlin, Germany", result.getStringExtra("Address"));
        // Coordinates come back as strings, so 52.52 and 13.405 are compared in their plain
        // decimal form.
        assertEquals("52.52", result.getStringExtra("Lat"));
        assertEquals("13.405", result.getStringExtra("Lng"));
        assertEquals("Berlin, Germany", ((TextView) location.findViewById(R.id.txtOtherLocation)).getText().toString());
        DayEventsTest.settle(() -> DayEventsTest.file(app, "locations.csv").contains("Berlin"));
        System.out.println("locations.csv: " + DayEventsTest.file(app, "locations.csv"));
        // The saved line is semicolon separated: address, latitude, longitude, time zone
        // Europe/Berlin, then country code DE.
        assertTrue(DayEventsTest.file(app, "locations.csv").startsWith("Berlin, Germany;52.52;13.405;Europe/Berlin;DE"));
    }

    @Test
    public void unknownPlaceIsReportedAndNothingReturned() throws Exception {
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        DayEventsTest.autocomplete(location, "Atlantis");
        // Atlantis has no geocoder entry, so the activity stays open and nothing is written to
        // locations.csv.
        assertFalse(location.isFinishing());
        assertEquals("", DayEventsTest.file(app, "locations.csv"));
    }

    // a pick the device's geocoder can't name still comes back, labelled with the Places address
    @Test
    public void pickTheGeocoderCannotNameIsReturned() throws Exception {
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // Clicking the field starts the autocomplete screen for a result; that screen is driven
        // here by hand so the geocoder can be reset between the pick and its delivery.
        location.findViewById(R.id.txtOtherLocation).performClick();
        Intent toAutocomplete = shadowOf(location).getNextStartedActivityForResult().intent;
        AutocompleteActivity autocomplete = Robolectric.buildActivity(AutocompleteActivity.class, toAutocomplete).setup().get();
        // The text field is read by reflection from the field txtPlace, and the button pressed is
        // its parent's child at index 1.
        EditText field = ReflectionHelpers.getField(autocomplete, "txtPlace");
        field.setText("Berlin");
        ((ViewGroup) field.getParent()).getChildAt(1).performClick();
        // From here the geocoder no longer names Berlin, so the address checked below can only
        // come from the autocomplete result.
        FedGeocoder.reset();
        // Hands the autocomplete screen's code and intent to LocationActivity, as the system would
        // on return.
        shadowOf(location).receiveResult(toAutocomplete, shadowOf(autocomplete).getResultCode(), shadowOf(autocomplete).getResultIntent());
        assertTrue(location.isFinishing());
        assertEquals("Berlin, Germany", shadowOf(location).getResultIntent().getStringExtra("Address"));
        assertEquals("Berlin, Germany", ((TextView) location.findViewById(R.id.txtOtherLocation)).getText().toString());
    }

    // the device's location: asked for, then its geocoded place (not the one shown before) is saved and returned
    @Test
    public void deviceLocationIsAskedForSavedAndReturned() throws Exception {
        // A Dublin address is shown first, so the assertions prove the geocoded Berlin replaces
        // it.
        currentLocation.address = HomeTabTest.DUBLIN[0];
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class).setup().get();
        location.findViewById(R.id.btnCurrentLocation).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(location).getLastRequestedPermission().requestedPermissions[0]);
        // Granting takes two steps: the shadow grants the permission, then the callback is called
        // by hand with request code 1 and GRANTED.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        // A GPS position at Berlin's coordinates, stamped with the current time, is pushed to the
        // location manager; the seeded geocoder names it Berlin, Germany.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        DayEventsTest.settle(() -> DayEventsTest.file(app, "locations.csv").contains(";"));
        assertTrue(DayEventsTest.file(app, "locations.csv").startsWith("Berlin, Germany;52.52;13.405;Europe/Berlin;DE"));
        // The result is returned only on confirm, with Type "current".
        location.findViewById(R.id.btnConfirm).performClick();
        assertEquals("current", shadowOf(location).getResultIntent().getStringExtra("Type"));
        assertEquals("Berlin, Germany", shadowOf(location).getResultIntent().getStringExtra("Address"));
    }
}
