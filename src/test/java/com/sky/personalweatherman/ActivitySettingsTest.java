/*
 * Drives ActivitySettings through its buttons and checks where each choice ends up. The confirm
 * helper clicks save under a JVM security manager, so the process exit that saving causes becomes
 * an exception instead of ending the test run. One test saves units, weekend start, expired-event
 * and future-day choices, then reads the weekend back from specialEventManager. Another fixes the
 * device clock at ten o'clock to test the three-hour refresh limit. The last one confirms the
 * reset dialog, then checks that the event file is gone and the app restarts.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    /** Saving restarts the app and ends its process, as on a phone: here that exit is caught. */
    static void confirm(ActivitySettings activity) {
        // The manager in place beforehand is kept so that the finally block can put it back, and
        // later tests get normal exit behaviour.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every permission check is allowed, so installing this manager blocks nothing else,
            // including the setSecurityManager call in the finally block.
            @Override public void checkPermission(Permission perm) { }
            // System.exit asks checkExit first, so throwing here unwinds the click handler before
            // the JVM can stop.
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            activity.findViewById(R.id.btnConfirm).performClick();
        } catch (SecurityException expected) {
            // Any SecurityException not raised by checkExit fails here. If the click returns
            // without exiting, nothing fails.
            assertTrue(expected.getMessage().startsWith("exit"));
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void confirmStoresUnitsWeekendExpiredAndFutureDayChoicesAndTheWeekendFilterFollows() throws Exception {
        TestHost.start();
        DayEventsTest.savedPlace(RuntimeEnvironment.getApplication(), "premium");
        // With Units at "C" the toggle starts unchecked, and checking it is what turns the saved
        // unit into "F".
        new CSVhandler(RuntimeEnvironment.getApplication()).writeSettingsFile("Units", "C");
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        ToggleButton units = activity.findViewById(R.id.toggleTempUnits);
        assertFalse(units.isChecked());
        units.setChecked(true);
        CheckBox future = activity.findViewById(R.id.checkFutureEvents);
        assertTrue(future.isChecked());
        DayEventsTest.select(activity.findViewById(R.id.spinner_weekend), "Friday");
        ((CheckBox) activity.findViewById(R.id.checkKeepExpiredEvents)).setChecked(true);
        future.setChecked(false);
        confirm(activity);
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Friday", prefs.getString(MainActivity.WEEKEND_START_DAY, null));
        // The expired-events choice goes into the default SharedPreferences as the string "1". The
        // future-day choice goes into the CSV settings file as "false", so the two are read from
        // different stores.
        assertEquals("1", prefs.getString("SkyExpiredEvents", null));
        assertEquals("false", new CSVhandler(activity).readSettingsFile("ShowFutureDayEvents"));
        assertEquals("F", MainActivity.getUnits(activity));

        // The place given to specialEventManager below is also set on currentLocation's static
        // fields first.
        currentLocation.address = "Dublin, IE";
        currentLocation.lat = "53.3498";
        currentLocation.lng = "-6.2603";
        ArrayList<specialEvent> weekend = new specialEventManager(activity, "Dublin, IE").getSpecialEntries("Weekend", "Dublin, IE", "", "");
        System.out.println("Settings: weekend from Friday: " + weekend.get(0).getFromTime() + " .. " + weekend.get(weekend.size() - 1).getToTime());
        // The first weekend entry must begin on a Friday, following the WEEKEND_START_DAY saved
        // above.
        assertTrue(weekend.get(0).getFromTime().startsWith("Fri"));
    }

    @Test
    public void manualRefreshIsRefusedWithinThreeHoursThenAllowedAfterNineteen() throws Exception {
        TestHost.start();
        DayEventsTest.savedPlace(RuntimeEnvironment.getApplication(), "premium");
        CSVhandler csv = new CSVhandler(RuntimeEnvironment.getApplication());
        // The device's clock reads 10:xx, so 19 hours back is yesterday at 15:00.
        TimeZone device = TimeZone.getDefault();
        // The offset is 10 minus the UTC hour. At 14:xx UTC this formats as "GMT-04:00", and at
        // 03:xx UTC as "GMT+07:00", so the local clock reads 10:xx either way.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 10 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        try {
            SimpleDateFormat hour = new SimpleDateFormat("EEE dd/MM/yyyy HH", Locale.ENGLISH);
            // A stamp of the current hour is within UPDATE_INTERVAL, so the first click must be
            // refused.
            csv.writeSettingsFile("LastWeatherUpdate", hour.format(Calendar.getInstance().getTime()));
            ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
            activity.findViewById(R.id.btnUpdateWeather).performClick();
            assertEquals("You can manually refresh the weather every 3 hours.", ShadowToast.getTextOfLatestToast());
            // A refused refresh fetches nothing, so weather.csv stays empty.
            assertEquals("", DayEventsTest.file(activity, "weather.csv"));

            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.HOUR_OF_DAY, -19);
            csv.writeSettingsFile("LastWeatherUpdate", hour.format(yesterday.getTime()));
            activity.findViewById(R.id.btnUpdateWeather).performClick();
            assertEquals("Busy updating the weather.", ShadowToast.getTextOfLatestToast());
            // The allowed refresh saves LastWeatherUpdate in the same hour-level format as the
            // stamp written above.
            assertEquals(hour.format(Calendar.getInstance().getTime()), csv.readSettingsFile("LastWeatherUpdate"));
            // Each weather.csv row is the place name, a semicolon, then the forecast text, which
            // begins with "{".
            assertTrue(DayEventsTest.file(activity, "weather.csv").contains("\nDublin, IE;{"));
            // After a refresh the settings screen restarts the app at SplashScreenActivity.
            Intent restart = shadowOf(activity).getNextStartedActivity();
            assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        } finally {
            // The default time zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void resetDeletesTheEventsAndRestarts() throws Exception {
        CSVhandler csv = new CSVhandler(RuntimeEnvironment.getApplication());
        csv.writeEventFile("Picnic", "01/01/2030", "10:00", "14:00", "Dublin, IE", "53.3498", "-6.2603", "-1", "-1",
                "4321", "Event", "-1", "-1", "Europe/Dublin", "01/01/2030");
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        activity.findViewById(R.id.btnReset).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any pending main-looper work, so the reset's effects are done before the file
        // check.
        DayEventsTest.idle();
        assertFalse(new java.io.File(activity.getFilesDir(), "evenfile.csv").exists());
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
