/*
 * Opens MainActivity with the extras the splash screen passes: a Paris forecast under
 * "currentWeather" and the startup location, inside the imw.eventweather bundle. It then checks
 * the tab titles and that moveToEventFragment resumes an EventFragment. It also checks which
 * fragment-result keys page changes are sent under, that a TipsReceiver alarm is scheduled at
 * start, and that the settings menu item opens ActivitySettings. SplashScreenStartTest.idle
 * follows each step that posts work to the main looper.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The main screen's tabs, the page changes it tells its fragments, its way to the settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void tabsAreNamedAfterTheirPagesAndPageChangesAreTold() throws Exception {
        TestHost.start();
        currentLocation.address = "Paris, FR";
        currentLocation.lat = "48.8566";
        currentLocation.lng = "2.3522";
        Bundle bundle = new Bundle();
        // The forecast is fetched for the same coordinates set on currentLocation, so the activity
        // starts with data for that place.
        bundle.putSerializable("currentWeather", new weatherHandler().getWeatherData("48.8566", "2.3522"));
        bundle.putSerializable("startupLocation", "Paris, FR");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("imw.eventweather", bundle);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        SplashScreenStartTest.idle();

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(tabs.getTabAt(i).getText().toString());
        // Titles in pager order, so index 2 is Notifications and 3 is Day Events.
        assertEquals(List.of("Activities", "Special Events", "Notifications", "Day Events"), titles);

        main.moveToEventFragment();
        SplashScreenStartTest.idle();
        FragmentManager fragments = main.getSupportFragmentManager();
        assertTrue(fragments.getFragments().stream().anyMatch(f -> f instanceof EventFragment && f.isResumed()));

        // Listening in the place of the pages 2 and 3, which the pager now keeps.
        List<String> told = new ArrayList<>();
        // A FragmentManager holds one listener per key, so these replace the pages' own listeners
        // and record each key with its "position" string.
        for (String key : new String[]{"home", "filters", "notifications", "events"})
            fragments.setFragmentResultListener(key, main, (k, result) -> told.add(k + " " + result.getString("position")));
        tabs.getTabAt(2).select();
        main.moveToEventFragment();
        SplashScreenStartTest.idle();
        // Selecting tab 2, then moving to the event page, tells exactly notifications 2 then
        // events 3; home and filters are not told.
        assertEquals(List.of("notifications 2", "events 3"), told);

        // the first tip is armed when the app opens
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // Alarms are matched by the receiver class in their PendingIntent's saved intent.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(alarm ->
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(TipsReceiver.class.getName())));

        shadowOf(main).clickMenuItem(R.id.menu_settings);
        assertEquals(ActivitySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
