/*
 * Tests the Filters tab's alerts under Robolectric. Setting an alert in SpecialFragment's dialog
 * writes a row to specialevents.csv and arms an AlarmManager alarm aimed at
 * specialEventNotificationReceiver. A test fires the alarm by passing the alarm's saved intent to
 * the receiver, then opens the app from the notification's content intent. alarms(), rows(), row()
 * and alarmOf() read that state back. Other tests call specialEventNotifications.setAlarm or
 * AlarmNotificationManager's re-arm directly and check trigger times, coordinates and zones.
 */
package com.sky.personalweatherman;

import static com.sky.personalweatherman.FiltersHost.app;
import static com.sky.personalweatherman.FiltersHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Alerts of the Filters tab, from the dialog to the fired notification and back to the tab. */
@RunWith(RobolectricTestRunner.class)
public class FilterAlertTest {

    /** The armed filter alerts (the app also arms its tips). */
    static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Only alarms whose intent targets specialEventNotificationReceiver are kept; alarms for
        // other receivers are skipped.
        List<ShadowAlarmManager.ScheduledAlarm> alerts = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(specialEventNotificationReceiver.class.getName()))
                alerts.add(alarm);
        return alerts;
    }

    /**
     * A new CSVhandler is built on each call, so every call reads specialevents.csv again.
     */
    static ArrayList<LinkedHashMap<String, String>> rows() throws Exception {
        return new CSVhandler(app()).readSpecialEventFile();
    }

    static Dialog openAlertDialog(SpecialFragment tab) throws InterruptedException {
        tab.getView().findViewById(R.id.btnNotification).performClick();
        // Idling lets the click's work finish so the dialog is showing before getLatestDialog is
        // called.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Fires the alarm as AlarmManager would, and returns the notification it posted. */
    static Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new specialEventNotificationReceiver().onReceive(app(), fired);
        List<Notification> posted = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Returns the most recently posted notification; this throws if none has been posted.
        return posted.get(posted.size() - 1);
    }

    /** Opens the app from the notification, as tapping it does. */
    static SpecialFragment open(Notification notification, String filter) throws Exception {
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification goes through SplashScreenActivity.
        assertEquals(SplashScreenActivity.class.getName(), tapped.getComponent().getClassName());
        MainActivity main = FiltersHost.start(tapped);
        // Page 1 of the ViewPager is the Filters tab, and it shows the alert's filter.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        SpecialFragment tab = FiltersHost.filters(main);
        assertEquals(filter, ((TextView) tab.getView().findViewById(R.id.txtSpecialEvent)).getText().toString());
        return tab;
    }

    @Test
    public void beforeAlertFiresAndOpensItsFilter() throws Exception {
        SpecialFragment tab = FiltersHost.filters(FiltersHost.start());
        Dialog dialog = openAlertDialog(tab);
        // The dialog opens on "Weekly Activities" when no filter has been chosen.
        assertEquals("Weekly Activities Alert", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spinner_notificationBefore)).setSelection(2);  // 3 hours before
        dialog.findViewById(R.id.btnConfirm).performClick();
        idle();

        LinkedHashMap<String, String> row = rows().get(0);
        System.out.println("specialevents.csv: " + row);
        assertEquals("Weekly Activities", row.get("Event"));
        assertEquals("Before", row.get("NotiType"));
        // Spinner position 2 is stored as a period of "3" with type "Before".
        assertEquals("3", row.get("Notification Period"));
        assertEquals(1, alarms().size());

        Notification notification = fire(alarms().get(0));
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Weekly Activities "));
        // Firing the alert records a "LastTrigger" value in place of "-1".
        assertTrue(!"-1".equals(rows().get(0).get("LastTrigger")));
        open(notification, "Weekly Activities");
    }

    /**
     * Returns the first row whose "Event" equals filter, or null.
     */
    static LinkedHashMap<String, String> row(String filter) throws Exception {
        for (LinkedHashMap<String, String> row : rows())
            if (row.get("Event").equals(filter)) return row;
        return null;
    }

    /** The armed alert of a specialevents.csv row (its id's first three digits are the alarm's request code). */
    static ShadowAlarmManager.ScheduledAlarm alarmOf(LinkedHashMap<String, String> row) {
        // Matches on the first three characters of the row's id, read as an int; for example
        // "5551" gives request code 555. An id shorter than three characters throws.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms())
            if (shadowOf(alarm.operation).getRequestCode() == Integer.parseInt(row.get("id").substring(0, 3))) return alarm;
        return null;
    }

    @Test
    public void timeAlertIsEditedUnderItsIdAndCancelledApartFromAFilterWhoseNameHoldsItsName() throws Exception {
        SpecialFragment tab = FiltersHost.filters(FiltersHost.start());
        // A day event, already told about, whose name holds the filter's.
        String told = "Thu 17/12/2026 09:00";
        // A day event whose name contains "Weekly" and whose alert time is already recorded. The
        // final check shows that cancelling the "Weekly" filter leaves this event's trigger
        // untouched.
        new CSVhandler(app()).writeEventFile("Weekly run 1", "Thu 24/12/2026", "09:00", "10:00", "Dublin", "53.3498", "-6.2603",
                "none", "1 hour", "501", "Event", told, "None", "Europe/Dublin", "Thu 24/12/2026");
        FiltersHost.choose(tab, "Weekly");
        Dialog dialog = openAlertDialog(tab);
        // Switches the dialog to a time alert before the time is typed.
        dialog.findViewById(R.id.btnNotificationTime).performClick();
        ((EditText) dialog.findViewById(R.id.txtNotificationTime)).setText("07:00");
        ((Spinner) dialog.findViewById(R.id.spinner_notificationRepeat)).setSelection(1);  // day
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals(1, alarms().size());
        // The daily repeat arms an alarm that recurs every AlarmManager.INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).getIntervalMs());
        // The id is kept to show that editing the alert reuses it.
        String id = rows().get(0).get("id");

        // Then a Before alert, as its dialog shows, on Weekly Activities (its id, the clock's
        // milliseconds, starts with other digits than Weekly's).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        FiltersHost.choose(tab, "Weekly Activities");
        dialog = openAlertDialog(tab);
        ((Spinner) dialog.findViewById(R.id.spinner_notificationBefore)).setSelection(2);  // 3 hours before
        dialog.findViewById(R.id.btnConfirm).performClick();
        LinkedHashMap<String, String> activities = row("Weekly Activities");
        assertEquals("Before", activities.get("NotiType"));
        // The Before alert adds a second alarm and does not replace the first.
        assertEquals(2, alarms().size());

        FiltersHost.choose(tab, "Weekly");
        // Moving the clock on 5 seconds means a newly built id would differ, so the check below
        // that the id is unchanged shows the row was edited.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        dialog = openAlertDialog(tab);
        // The dialog reopens with the saved time filled in.
        assertEquals("07:00", ((EditText) dialog.findViewById(R.id.txtNotificationTime)).getText().toString());
        ((Spinner) dialog.findViewById(R.id.spinner_notificationRepeat)).setSelection(0);  // hour
        dialog.findViewById(R.id.btnConfirm).performClick();
        // The edit leaves two rows: no duplicate for "Weekly", and "Weekly Activities" is
        // unchanged.
        assertEquals(2, rows().size());
        assertEquals(id, row("Weekly").get("id"));
        assertEquals(activities, row("Weekly Activities"));
        assertEquals(2, alarms().size());
        // The changed repeat rearms the alarm to recur hourly.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarmOf(row("Weekly")).getIntervalMs());

        Notification notification = fire(alarmOf(row("Weekly")));
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        // Firing stores a trigger that ends in the alert's time.
        assertTrue(row("Weekly").get("LastTrigger").endsWith(" 07:00"));

        dialog = openAlertDialog(tab);
        dialog.findViewById(R.id.btnNotificationCancel).performClick();
        // Cancelling removes only the "Weekly" row and its alarm, although "Weekly Activities"
        // begins with the same name.
        assertEquals(List.of(activities), rows());
        assertEquals(1, alarms().size());
        assertNotNull(alarmOf(activities));
        assertEquals(told, new CSVhandler(app()).readTriggerTimeEventFile("Weekly run 1"));
    }

    @Test
    public void beforeAlertTooFarAheadIsRefused() throws Exception {
        SpecialFragment tab = FiltersHost.filters(FiltersHost.start());
        Dialog dialog = openAlertDialog(tab);
        ((Spinner) dialog.findViewById(R.id.spinner_notificationBefore)).setSelection(7);  // 8
        ((Spinner) dialog.findViewById(R.id.spinner_notificationBeforeInterval)).setSelection(1);  // days
        dialog.findViewById(R.id.btnConfirm).performClick();
        // A refused alert shows a toast and writes neither a row nor an alarm.
        assertEquals("Your notification is too far ahead in time", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().size());
        assertEquals(0, alarms().size());
    }

    @Test
    public void airQualityAlertOfOneTypeFires() throws Exception {
        // Premium state is set before the app starts, so the air-quality data is loaded.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("Purchase_State", "premium").apply();
        SpecialFragment tab = FiltersHost.filters(FiltersHost.start());
        FiltersHost.choose(tab, "Air Quality");
        List<String> shown = BrowseFilterTest.shown(tab.getView());
        System.out.println("Air Quality at Dublin: " + shown);
        // The first word of the first shown entry is used as the air-quality type.
        String type = shown.get(0).split(" ")[0];

        Dialog dialog = openAlertDialog(tab);
        Spinner types = dialog.findViewById(R.id.spinner_AQIType);
        // Selects the spinner entry equal to that type; if none matches, the selection stays where
        // it was.
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i).toString().equals(type)) types.setSelection(i);
        }
        // Idling lets the selection settle before confirming.
        idle();
        dialog.findViewById(R.id.btnConfirm).performClick();
        // The stored event name is the type followed by " Air Quality".
        assertEquals(type + " Air Quality", rows().get(0).get("Event"));
        assertEquals(1, alarms().size());

        Notification notification = fire(alarms().get(0));
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith(type + " Air Quality "));
        open(notification, "Air Quality");
    }

    /** A Before alert for an entry in the next month rings on that entry's date, not this month's. */
    @Test
    public void beforeAlarmKeepsTheEntrysMonth() throws Exception {
        // The entry starts at 10:00 on the first day of next month. With a Before period of 2
        // hours, the alarm should ring at 08:00 on that day.
        java.time.LocalDateTime start = java.time.LocalDate.now().plusMonths(1).withDayOfMonth(1).atTime(10, 0);
        java.time.format.DateTimeFormatter entryTime = java.time.format.DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH:mm", java.util.Locale.ENGLISH);
        ArrayList<specialEvent> entries = new ArrayList<>();
        entries.add(new specialEvent("Rain", start.format(entryTime), start.plusHours(3).format(entryTime), new ArrayList<>()));
        // The system zone is used both for the handler and for the expected instant, so the two
        // agree.
        String zone = java.time.ZoneId.systemDefault().getId();
        specialEventHandler handler = new specialEventHandler("Rain", "Dublin", "53.3498", "-6.2603", "2", "hour", "777", "Before", zone, entries);
        new specialEventNotifications(handler, 777, null, app()).setAlarm(true);
        long expected = start.minusHours(2).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Times are compared in whole minutes, so seconds and milliseconds are ignored.
        assertEquals(expected / 60000, alarms().get(0).getTriggerAtMs() / 60000);
    }

    /**
     * The background re-arm: a row whose data is malformed (an empty Before period) is skipped, and
     * a "current" row moves to the device's last place with that place's coordinates.
     */
    @Test
    public void rearmSkipsAMalformedRowAndMovesACurrentRowWithItsCoordinates() throws Exception {
        TestHost.start();
        FiltersHost.knowPlace("Dublin");
        FiltersHost.knowPlace("Madrid");
        CSVhandler csv = new CSVhandler(app());
        LinkedHashMap<String, String> dublin = csv.getLocationDetails("Dublin"), madrid = csv.getLocationDetails("Madrid");
        // The default location is Dublin with the coordinates locations.csv holds for it.
        csv.writeSettingsFile("DefaultLocationDetails", "Dublin;" + dublin.get("Lat") + ";" + dublin.get("Lng"));
        // The "Weekend" row has an empty Before period, the malformed data the re-arm skips.
        csv.writeSpecialEventFile("Weekend", "Dublin", "", "hour", dublin.get("Lat"), dublin.get("Lng"), "4441", "Before", "-1", "Europe/Dublin", "other");
        // The "Weekly" row is saved at Madrid but marked "current", so the re-arm moves it to the
        // default location.
        csv.writeSpecialEventFile("Weekly", "Madrid", "3", "hour", madrid.get("Lat"), madrid.get("Lng"), "5551", "Before", "-1", "Europe/Madrid", "current");
        AlarmNotificationManager manager = new AlarmNotificationManager(app());
        manager.setupEventNotifications();
        manager.setupSpecialEventNotifications();
        // The "current" row now carries Dublin's name and Dublin's coordinates, not Madrid's.
        assertEquals(List.of("Dublin", dublin.get("Lat"), dublin.get("Lng")), List.of(row("Weekly").get("Location"), row("Weekly").get("Lat"), row("Weekly").get("Lng")));
        // Only "Weekly" is armed, because the malformed row is skipped.
        assertEquals(1, alarms().size());
    }

    /** A first run's default alert at the device's place, not in locations.csv, is armed in the place's zone. */
    @Test
    public void defaultAlertAtAnUnsavedDevicePlaceIsArmed() throws Exception {
        TestHost.start();
        // The static currentLocation fields act as the device's place, which locations.csv does
        // not hold.
        currentLocation.address = "Madrid";
        currentLocation.lat = "40.4168";
        currentLocation.lng = "-3.7038";
        assertTrue(new AlarmNotificationManager(app()).createSpecialAlarm("Weekly", "Madrid", "3", "hour", "Before", "current"));
        // The row takes the device's coordinates and the zone Europe/Madrid.
        assertEquals(List.of("40.4168", "-3.7038", "Europe/Madrid"), List.of(row("Weekly").get("Lat"), row("Weekly").get("Lng"), row("Weekly").get("Timezone")));
        assertEquals(1, alarms().size());
        // After idling, the device's place has been added to the saved locations.
        idle();
        assertTrue(new CSVhandler(app()).doesLocationExist("Madrid"));
    }

    /** A Time alert whose time has passed today first rings tomorrow at that time, once or daily. */
    @Test
    public void timeAlertAlreadyPastTodayRingsTomorrowAtItsTime() throws Exception {
        // One hour ago, cut to the whole minute, has already passed today.
        java.time.LocalDateTime past = java.time.LocalDateTime.now().minusHours(1).withSecond(0).withNano(0);
        long tomorrow = past.plusDays(1).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        // LocalTime.toString leaves out zero seconds, so this gives the alert time as hours and
        // minutes.
        String time = past.toLocalTime().toString();
        // Both a one-off alert ("-1") and a daily one are armed, under different ids.
        for (String interval : new String[]{"-1", "day"}) {
            specialEventHandler handler = new specialEventHandler("Weekly", "Dublin", "53.3498", "-6.2603", time, interval, interval.equals("day") ? "888" : "999", "Time", "Europe/Dublin", new ArrayList<>());
            new specialEventNotifications(handler, 0, null, app()).setAlarm(true);
        }
        assertEquals(2, alarms().size());
        // Both alarms ring tomorrow at the same time of day.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) assertEquals(tomorrow / 60000, alarm.getTriggerAtMs() / 60000);
    }

    /** An alert set in the tab at the device's place, not in locations.csv, is armed in the place's zone. */
    @Test
    public void alertAtAnUnsavedDevicePlaceIsArmed() throws Exception {
        MainActivity main = FiltersHost.start();
        SpecialFragment tab = FiltersHost.filters(main);
        currentLocation.address = "Madrid";
        currentLocation.lat = "40.4168";
        currentLocation.lng = "-3.7038";
        // A fragment result under "key" names the filter and the place, as choosing a card does,
        // and here the place is Madrid.
        android.os.Bundle card = new android.os.Bundle();
        card.putString("bundleKey", "Weekly Activities");
        card.putString("location", "Madrid");
        main.getSupportFragmentManager().setFragmentResult("key", card);
        idle();
        Dialog dialog = openAlertDialog(tab);
        ((Spinner) dialog.findViewById(R.id.spinner_notificationBefore)).setSelection(2);  // 3 hours before
        dialog.findViewById(R.id.btnConfirm).performClick();
        idle();
        // The alert is stored at Madrid with the device's latitude and the zone Europe/Madrid.
        assertEquals(List.of("Madrid", "40.4168", "Europe/Madrid"), List.of(row("Weekly Activities").get("Location"), row("Weekly Activities").get("Lat"), row("Weekly Activities").get("Timezone")));
        assertEquals(1, alarms().size());
    }

    /** The re-arm of a premium user's alerts at two places loads each place's air quality. */
    @Test
    public void rearmLoadsEachPlacesAirQuality() throws Exception {
        TestHost.start();
        // Premium state makes the re-arm load air-quality data for each row's place.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("Purchase_State", "premium").apply();
        FiltersHost.knowPlace("Dublin");
        FiltersHost.knowPlace("Madrid");
        CSVhandler csv = new CSVhandler(app());
        csv.writeSettingsFile("DefaultLocationDetails", "Dublin;53.3498;-6.2603");
        csv.writeSpecialEventFile("Weekly", "Dublin", "3", "hour", "53.3498", "-6.2603", "4441", "Before", "-1", "Europe/Dublin", "other");
        // The air-quality row is at Madrid, not at the default location.
        csv.writeSpecialEventFile("Poor Air Quality", "Madrid", "3", "hour", "40.4168", "-3.7038", "5551", "Before", "-1", "Europe/Madrid", "other");
        AlarmNotificationManager manager = new AlarmNotificationManager(app());
        manager.setupEventNotifications();
        manager.setupSpecialEventNotifications();
        // airpollutants.csv must hold a Madrid field, showing that the second place's air quality
        // was loaded.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(app().getFilesDir(), "airpollutants.csv").toPath())).contains(";Madrid;"));
    }
}
