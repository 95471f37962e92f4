/*
 * Drives SplashScreenActivity from the launcher intent through each start-up path. A first run
 * stores a one-day trial and opens the tutorial for result 200. A saved place's forecast reaches
 * Home and Day Events, and a weather cache without its time stamp is fetched again. A "current"
 * place waits for the location permission and a device position. Places are written to the
 * settings file through CSVhandler before launch, and idle runs the main looper with real pauses
 * so background fetches can post back. mainBundle reads the imw.eventweather bundle the splash
 * passes to MainActivity; idle and startedForResult are also used by other tests here.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** SplashScreenActivity, started as the launcher starts it, reaches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenStartTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** What the tutorial or LocationActivity saves for a place (the server's "Paris"). */
    private void savePlace(String type) throws Exception {
        CSVhandler csv = new CSVhandler(app);
        // The type selects how the place is resolved, and the details hold address;lat;lng.
        csv.writeSettingsFile("DefaultLocationType", type);
        csv.writeSettingsFile("DefaultLocationDetails", "Paris, FR;48.8566;2.3522");
    }

    private SplashScreenActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    /**
     * Ten rounds of idling with 50 ms sleeps, about half a second, let work from other threads
     * post back to the main looper.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs whatever arrived during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started for a result (Robolectric lists it in both its lists). */
    static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        // A start for result is listed in both lists, so the plain entry is popped first and a
        // later getNextStartedActivity won't return it again.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The MainActivity start, with the place and its forecast in imw.eventweather. */
    private static Bundle mainBundle(Activity splash, String place) throws Exception {
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Bundle bundle = main.getBundleExtra("imw.eventweather");
        // A null place skips the startupLocation check, for the current-place case whose address
        // comes from the device.
        if (place != null)
            assertEquals(place, bundle.getString("startupLocation"));
        // The splash finishes once it has started MainActivity.
        assertTrue(splash.isFinishing());
        return bundle;
    }

    @Test
    public void firstRunStoresTheTrialShowsTheTutorialThenStartsMain() throws Exception {
        SplashScreenActivity splash = launch();
        assertEquals("trial", prefs.getString("Purchase_State", ""));
        // The trial ends tomorrow, stored as an ISO date such as today plus one day.
        assertEquals(LocalDate.now().plusDays(1).toString(), prefs.getString("SkyTrial", ""));
        ShadowActivity.IntentForResult tutorial = startedForResult(splash);
        assertEquals(TutorialActivity.class.getName(), tutorial.intent.getComponent().getClassName());
        // The tutorial uses request 200, while NoConnection uses 100.
        assertEquals(200, tutorial.requestCode);

        // Saved before the result is delivered, as the tutorial would have done.
        savePlace("Other"); // the place picked in the tutorial
        shadowOf(splash).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
        idle();
        JSONObject forecast = new JSONObject(mainBundle(splash, "Paris, FR").getString("currentWeather"));
        assertEquals("Europe/Paris", forecast.getString("timezone"));
    }

    @Test
    public void savedPlaceShowsItsForecastOnHomeAndDayEvents() throws Exception {
        prefs.edit().putString("SkyVersion", "2.90149").apply();
        savePlace("Other");
        SplashScreenActivity splash = launch();
        idle();
        Bundle bundle = mainBundle(splash, "Paris, FR");
        // The first hourly temperature, rounded, is what the screens show; for example 17.6
        // becomes 18, giving "Sky (18° Paris)" with the part of the address before the comma.
        long now = Math.round(new JSONObject(bundle.getString("currentWeather"))
                .getJSONObject("hourly").getJSONArray("data").getJSONObject(0).getDouble("temperature"));

        Intent intent = new Intent(app, MainActivity.class).putExtra("imw.eventweather", bundle);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        assertEquals("Sky (" + now + "° Paris)", main.getSupportActionBar().getTitle().toString());
        assertEquals(now + "° right now", ((TextView) main.findViewById(R.id.txtTempCurrent)).getText().toString());

        main.moveToEventFragment();
        idle();
        EventFragment events = (EventFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EventFragment).findFirst().get();
        assertEquals("Paris, FR", ((TextView) events.getView().findViewById(R.id.txtLocationEvent)).getText().toString());
        // Day Events shows the same rounded number without the degree sign.
        assertEquals(String.valueOf(now), ((TextView) events.getView().findViewById(R.id.txtCurrentTemp)).getText().toString());
    }

    /** A day event at the given place, tomorrow 10:00 to 14:00. */
    private void saveEvent(String place, String lat, String lng) throws Exception {
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        new CSVhandler(app).writeEventFile("Picnic", tomorrow, "10:00", "14:00", place, lat, lng, "-1", "-1",
                "4321", "Event", "-1", "false", "Europe/Dublin", tomorrow);
    }

    /** A weather cache that isn't valid (here without its time stamp, as an event's fetch appends to an
     *  empty file): the place's and the event's forecasts are fetched. */
    @Test
    public void invalidWeatherCacheIsFetchedForThePlaceAndTheEvents() throws Exception {
        prefs.edit().putString("SkyVersion", "2.90149").apply();
        savePlace("Other");
        saveEvent("Dublin, IE", "53.3498", "-6.2603");
        // One cached line with no time stamp, so the cache counts as not valid.
        Files.write(new File(app.getFilesDir(), "weather.csv").toPath(), List.of("London, UK;{}"));
        SplashScreenActivity splash = launch();
        idle();
        JSONObject forecast = new JSONObject(mainBundle(splash, "Paris, FR").getString("currentWeather"));
        assertEquals("Europe/Paris", forecast.getString("timezone"));
        // The event's forecast is appended after the existing line, hence the leading newline in
        // the match.
        DayEventsTest.settle(() -> DayEventsTest.file(app, "weather.csv").contains("\nDublin, IE;{"));
    }

    /** Type "current": the permission is asked for without blocking the start; then the device's place. */
    @Test(timeout = 120000)
    public void currentPlaceWaitsForThePermissionThenUsesTheDevice() throws Exception {
        HomeTabTest.savePlace(app, HomeTabTest.DUBLIN, "basic"); // the event's forecast is cached
        saveEvent(HomeTabTest.DUBLIN[0], HomeTabTest.DUBLIN[1], HomeTabTest.DUBLIN[2]);
        savePlace("current");
        SplashScreenActivity splash = launch();
        // Permission is asked for at launch, and the start goes on without waiting for it.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // The host's part: the user grants, the device has a fix (its geocoder here names none).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so the simulated position reaches the listener.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6762);
        fix.setLongitude(139.6503);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        idle();

        // The device's place is not known here, so startupLocation is not checked; the one saved
        // event is carried in eventList.
        ArrayList<?> events = (ArrayList<?>) mainBundle(splash, null).getSerializable("eventList");
        assertEquals(1, events.size());
        // The saved details now end with the device's coordinates, 35.6762 and 139.6503, in place
        // of a named address.
        assertTrue(new CSVhandler(app).readSettingsFile("DefaultLocationDetails").endsWith(";35.6762;139.6503"));
    }
}
