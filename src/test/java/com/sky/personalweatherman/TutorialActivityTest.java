/*
 * Drives the app's first run under Robolectric, from the splash screen through the six tutorial
 * pages. setUp points the app at the local weather server and registers two places with
 * FedGeocoder. It then builds the splash screen, takes the intent the splash started for a result,
 * and builds TutorialActivity from that intent. page() brings a tutorial page to the front so a
 * test can click its button. The first test walks all six pages in order, checking what each click
 * writes or starts, then hands the tutorial's result back to the splash and checks MainActivity.
 * The second test follows the "find me" path through a permission grant and a simulated GPS fix.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The first run goes through the tutorial's pages and then reaches the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class TutorialActivityTest {

    /**
     * Set in setUp and shared by page() and both tests; toTutorial is kept so the same request can
     * be answered at the end of the first run.
     */
    Context app;
    Activity splash;
    Intent toTutorial;
    TutorialActivity tutorial;
    ViewPager pager;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, so that the fetches the screens start go to the
        // local server.
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // The geocoder is shadowed by FedGeocoder through @Config, so only these two entries can
        // be resolved: Berlin for the place picker and Dublin for the simulated fix near 53.35,
        // -6.26.
        FedGeocoder.add("Berlin", "Germany", 52.52, 13.405);
        FedGeocoder.add("Dublin", "Ireland", 53.3498, -6.2603);
        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash starts the tutorial with startActivityForResult, so the intent is taken from
        // the for-result record rather than from the plain started-activity queue.
        toTutorial = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(TutorialActivity.class.getName(), toTutorial.getComponent().getClassName());
        tutorial = Robolectric.buildActivity(TutorialActivity.class, toTutorial).setup().get();
        pager = tutorial.findViewById(R.id.view_pager);
    }

    /** The shown page whose own part (layoutTutorialOne..Six) is visible. */
    View page(int position, int part) {
        // After the switch, idling lets the pager lay out and attach the page before its children
        // are searched.
        pager.setCurrentItem(position);
        DayEventsTest.idle();
        // The ViewPager keeps neighbouring pages as children too, and child order need not match
        // position. Each child is searched for the requested part, so every page must hold all six
        // parts with only its own visible; otherwise findViewById returns null here.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(part).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        throw new AssertionError("page " + position + " not shown");
    }

    @Test
    public void firstRunThroughEveryPageReachesTheMainScreen() throws Exception {
        // Choosing another location and picking Berlin saves the place as "name;lat;lng", for
        // example "Berlin, Germany;52.52;13.405".
        page(0, R.id.layoutTutorialOne).findViewById(R.id.btnOtherLocation).performClick();
        DayEventsTest.pickPlace(tutorial, "Berlin");
        CSVhandler csv = new CSVhandler(app);
        assertEquals("Other", csv.readSettingsFile("DefaultLocationType"));
        assertEquals("Berlin, Germany;52.52;13.405", csv.readSettingsFile("DefaultLocationDetails"));

        page(1, R.id.layoutTutorialTwo).findViewById(R.id.btnTriggerAlert).performClick();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, so the alert button must be the first thing to post
        // one in this run.
        Notification alert = shadowOf(nm).getAllNotifications().get(0);
        System.out.println("Tutorial test alert: " + alert.extras.getString(Notification.EXTRA_TITLE) + " / " + alert.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(alert.extras.getString(Notification.EXTRA_TITLE).startsWith("Rain"));

        page(2, R.id.layoutTutorialThree).findViewById(R.id.btnSetAlerts).performClick();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        System.out.println("Tutorial alert choices: " + prefs.getAll());
        // The preferences use keys of the form "Sky:<event>:<setting>", so one button sets both
        // the Rain and the Weekend alerts.
        assertEquals("5", prefs.getString("Sky:Rain:AlertBefore", null));
        assertEquals("hour", prefs.getString("Sky:Rain:AlertInterval", null));
        assertEquals("day", prefs.getString("Sky:Weekend:AlertInterval", null));

        page(3, R.id.layoutTutorialFour).findViewById(R.id.btnCustomizeFilters).performClick();
        // The button starts the filter screen without waiting for a result, so the plain
        // started-activity queue holds its intent.
        Intent customize = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(SpecialEventConfigActivity.class.getName(), customize.getComponent().getClassName());
        assertEquals("Rain", customize.getStringExtra("SelectedEvent"));

        page(4, R.id.layoutTutorialFive).findViewById(R.id.btnBePro).performClick();
        // The purchase state is written after the click has been handled, so the looper is idled
        // before "trial" is read.
        DayEventsTest.idle();
        assertEquals("trial", prefs.getString("Purchase_State", null));

        View last = page(5, R.id.layoutTutorialSix);
        ((ToggleButton) last.findViewById(R.id.toggleTempUnits)).setChecked(true);
        last.findViewById(R.id.btnClose).performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals("F", csv.readSettingsFile("Units"));

        // Answers the splash's original request with the tutorial's own result code and data, as
        // the framework would on return.
        shadowOf(splash).receiveResult(toTutorial, shadowOf(tutorial).getResultCode(), shadowOf(tutorial).getResultIntent());
        // A one-element array, so the lambda can store the intent it finds as well as report
        // whether one was found.
        Intent[] main = new Intent[1];
        DayEventsTest.settle(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        DayEventsTest.idle();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(3);
        DayEventsTest.idle();
        String cards = DayEventsTest.texts(DayEventsTest.fragment(activity, EventFragment.class).getView().findViewById(R.id.layout_current));
        System.out.println("Tutorial main screen cards: " + cards);
        assertTrue(cards, cards.startsWith("Now | Berlin | Germany"));
    }

    @Test
    public void findMeAsksForTheLocationAndUsesTheDevicesPlace() throws Exception {
        // Find-me must ask only for fine location before it reads any position.
        page(0, R.id.layoutTutorialOne).findViewById(R.id.btnFindMe).performClick();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(tutorial).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Robolectric records the request but does not answer it, so the test grants the
        // permission on the application first and then calls the callback itself with the granted
        // result.
        tutorial.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.35);
        here.setLongitude(-6.26);
        // The fix is stamped with the current time so it counts as the newest last known location.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        DayEventsTest.idle();
        CSVhandler csv = new CSVhandler(app);
        System.out.println("Tutorial find me: " + csv.readSettingsFile("DefaultLocationType") + " " + csv.readSettingsFile("DefaultLocationDetails"));
        assertEquals("current", csv.readSettingsFile("DefaultLocationType"));
        // The name comes from geocoding the fix to the Dublin entry, while the coordinates stay
        // those of the fix, not the registered 53.3498, -6.2603.
        assertEquals("Dublin, Ireland;53.35;-6.26", csv.readSettingsFile("DefaultLocationDetails"));
        assertEquals(1, pager.getCurrentItem());
        // locations.csv is written after the settings, so the test waits until the file holds the
        // place rather than reading it once.
        DayEventsTest.settle(() -> DayEventsTest.file(app, "locations.csv").contains("Dublin, Ireland"));
        System.out.println("Tutorial locations.csv: " + DayEventsTest.file(app, "locations.csv"));
    }
}
