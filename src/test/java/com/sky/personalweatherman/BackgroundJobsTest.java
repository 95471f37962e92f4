/*
 * Runs each background entry point of the app (boot receiver, service, alarm receivers, push and
 * activity-recognition services, purchase-token store) the way Android would start it. Before each
 * test a London default place is saved and weatherUpdate must write its forecast, so weather.csv
 * already has that row. Alarms are found through the AlarmManager shadow by their receiver class,
 * and each one is fired with its saved intent, as the system would deliver it. Results are read
 * back from posted notifications, the settings and event CSV files, and scheduled alarms.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.location.DetectedActivity;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.List;

/**
 * Each background entry run as Android starts it, with the stand-in server and a
 * saved place whose weather weatherUpdate has written.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;
    private CSVhandler csv;

    /**
     * Runs before every test, so each one starts with Celsius units and London as the saved
     * default place.
     */
    @Before
    public void savedPlace() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        csv = new CSVhandler(app);
        csv.writeSettingsFile("Units", "C");
        csv.writeSettingsFile("DefaultLocationType", "other");
        csv.writeSettingsFile("DefaultLocationDetails", "London, United Kingdom;51.5074;-0.1278");
        // processWeather returns false when no forecast arrives, so this fails early if the
        // weather server did not answer for London.
        assertTrue(new weatherUpdate(app).processWeather());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets the given receiver class, or
     * null when none does. Alarms whose intent has no component are skipped.
     */
    private ScheduledAlarm alarmTo(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName()))
                return alarm;
        }
        return null;
    }

    @Test
    public void bootStartsTheServiceWhoseAlarmsKeepTheWeatherAndAlertsCurrent() {
        // The boot receiver is called directly. The service it requests is then read from the
        // started-services queue.
        new StartupReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);

        // Notification id 1 is the service's ongoing weather notification.
        Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        String title = ongoing.extras.getString(Notification.EXTRA_TITLE);
        System.out.println("MyService notification: " + title + " / " + ongoing.extras.getString(Notification.EXTRA_TEXT));
        // For example, "12° in London" or "-3° in London": the title shows only the part of
        // "London, United Kingdom" before the comma.
        assertTrue(title, title.matches("-?\\d+° in London"));
        assertTrue(ongoing.extras.getString(Notification.EXTRA_TEXT).matches("Expect .+ weather ahead"));

        ScheduledAlarm monitor = alarmTo(MyWeatherMonitorReceiver.class);
        ScheduledAlarm manager = alarmTo(alarmNotificationManagerReceiver.class);
        // The monitor alarm repeats every hour and the manager alarm every five hours.
        assertEquals(AlarmManager.INTERVAL_HOUR, monitor.interval);
        assertEquals(5 * AlarmManager.INTERVAL_HOUR, manager.interval);

        // The hourly alarm fires after the place changed: the notification follows it.
        csv.writeSettingsFile("DefaultLocationDetails", "Paris, France;48.8566;2.3522");
        // processWeather rewrites weather.csv without appending, so after this the file has a
        // Paris row and no London row.
        assertTrue(new weatherUpdate(app).processWeather());
        // The saved intent of the scheduled alarm is what the system would deliver when that alarm
        // fires.
        new MyWeatherMonitorReceiver().onReceive(app, shadowOf(monitor.operation).getSavedIntent());
        ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println("Monitor notification: " + ongoing.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ongoing.extras.getString(Notification.EXTRA_TITLE).endsWith("° in Paris"));

        // The 5-hourly alarm: billing answers unpaid, then a day event's and a filter's alarms are armed again.
        String tomorrow = java.time.LocalDate.now().plusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // The day event's fields: notify interval "day" at "18:00" for a picnic tomorrow. The
        // filter below has interval "day" at "07:00".
        csv.writeEventFile("Picnic", tomorrow, "10:00", "16:00", "Paris, France", "48.8566", "2.3522", "day", "18:00", "4321", "Event", "-1", "false", "Europe/Paris", tomorrow);
        csv.writeSpecialEventFile("Weekly", "Paris, France", "07:00", "day", "48.8566", "2.3522", "8765", "Time", "-1", "Europe/Paris", "other");
        new alarmNotificationManagerReceiver().onReceive(app, shadowOf(manager.operation).getSavedIntent());
        // The billing answer arrives on the main looper, so it has to be idled before the premium
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.checkIfPremiumVersion(app));
        assertNotNull(alarmTo(NotificationReceiver.class));
        assertNotNull(alarmTo(specialEventNotificationReceiver.class));
    }

    /** The device's geocoder, which the service makes for itself: here it knows Paris. */
    @Implements(Geocoder.class)
    public static class ParisGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address paris = new Address(Locale.ENGLISH);
            paris.setLocality("Paris");
            paris.setCountryName("France");
            return Collections.singletonList(paris);
        }
    }

    @Test
    @Config(shadows = ParisGeocoder.class)
    public void serviceFollowsTheDeviceWhenThePlaceIsCurrent() throws Exception {
        // With the type "current", the service listens for location fixes and rewrites
        // DefaultLocationDetails from them.
        csv.writeSettingsFile("DefaultLocationType", "current");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Only onCreate runs here. Registering for location updates must happen there for the
        // fixes below to reach the service.
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The saved details join the geocoder's "Paris, France" with the fix's latitude and
        // longitude.
        assertEquals("Paris, France;48.8566;2.3522", csv.readSettingsFile("DefaultLocationDetails"));
        System.out.println("MyService after the fix: " + title());

        // The new place's weather arrives in the background; the next fix shows it.
        for (int i = 0; i < 50 && !csv.readWeatherData().containsKey("Paris, France"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first fix came before Paris had weather. The second one finds the row and puts Paris
        // in the title.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MyService after the next fix: " + title());
        assertTrue(title().endsWith("° in Paris"));

        // Once destroyed, the service no longer follows the device.
        service.destroy();
        // London is written back before the fix. If the destroyed service were still listening,
        // the fix would overwrite it with Paris.
        csv.writeSettingsFile("DefaultLocationDetails", "London, United Kingdom;51.5074;-0.1278");
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("London, United Kingdom;51.5074;-0.1278", csv.readSettingsFile("DefaultLocationDetails"));
    }

    @Test
    public void monitorSaysItIsWatchingWithoutASavedPlace() {
        // An empty DefaultLocationDetails leaves the monitor no place to report, so it shows its
        // fallback title.
        csv.writeSettingsFile("DefaultLocationDetails", "");
        new MyWeatherMonitorReceiver().onReceive(app, new Intent(app, MyWeatherMonitorReceiver.class));
        assertEquals("Monitoring the Sky", title());
    }

    @Test
    public void dayAlertsRingAtTheirNextTimeAndAOnceOffOneOnce() {
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // The notify interval "-1" and time "0:00" are what the Notifications calls below
        // override.
        csv.writeEventFile("Picnic", tomorrow, "10:00", "16:00", "London, United Kingdom", "51.5074", "-0.1278", "-1", "0:00", "4321", "Event", "-1", "false", "Europe/London", tomorrow);
        eventHandler picnic = new eventHandler(null, app, csv.readEventFile().get(0), csv.readWeatherData().get("London, United Kingdom"));
        // Without a notification nothing is armed.
        assertTrue(new Notifications(picnic, 0, "-1", "-1", null, app).setAlarm(true));
        assertNull(alarmTo(NotificationReceiver.class));
        assertTrue(picnic.processEvent());
        // A time already passed today rings tomorrow at that time, daily or once.
        for (String interval : new String[]{"day", "-1"}) {
            new Notifications(picnic, 0, "0:00", interval, null, app).setAlarm(true);
            LocalDateTime at = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(alarmTo(NotificationReceiver.class).triggerAtTime), ZoneId.systemDefault());
            assertEquals(interval, LocalDate.now().plusDays(1).atStartOfDay(), at.truncatedTo(ChronoUnit.MINUTES));
        }
        // The once-off alert rang today at "0:00": ringing again turns it off.
        csv.writeTriggerTimeEventFile("Picnic", LocalDate.now().format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)) + " 0:00");
        new NotificationReceiver().onReceive(app, shadowOf(alarmTo(NotificationReceiver.class).operation).getSavedIntent());
        // When the once-off alarm fires again, its trigger time is reset to "-1" and nothing is
        // posted.
        assertEquals("-1", csv.readTriggerTimeEventFile("Picnic"));
        assertTrue(notifications().isEmpty());
    }

    private String title() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void tipIsPostedAndTheNextOneArmed() {
        // A tip is posted, the next tip alarm is scheduled, and NextTip is saved.
        new TipsReceiver().onReceive(app, new Intent(app, TipsReceiver.class));
        Notification tip = notifications().get(0);
        System.out.println("Tip: " + tip.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Tips", tip.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(alarmTo(TipsReceiver.class));
        assertFalse(csv.readSettingsFile("NextTip").isEmpty());
    }

    @Test
    public void pushMessageIsPosted() throws InterruptedException {
        MyFirebaseMessageService service = Robolectric.buildService(MyFirebaseMessageService.class).create().get();
        Bundle message = new Bundle();
        // These bundle keys fill the message's notification part, and the service turns its title
        // and body into a notification.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.title", "Storm ahead");
        message.putString("gcm.notification.body", "Gales tonight");
        service.onMessageReceived(new RemoteMessage(message));
        Notification posted = notifications().get(0);
        assertEquals("Storm ahead", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gales tonight", posted.extras.getString(Notification.EXTRA_TEXT));
        // A tap opens the app, by an intent that others cannot fill in.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // The PendingIntent is immutable, so other apps cannot add to its intent.
        assertTrue(shadowOf(posted.contentIntent).isImmutable());

        // The app numbers each notification by the clock's millisecond: the next message comes later.
        Thread.sleep(5);
        // The second message has no title but is still posted, which brings the count to two.
        message.remove("gcm.notification.title");
        message.putString("gcm.notification.body", "Sun all week");
        service.onMessageReceived(new RemoteMessage(message));
        for (Notification n : notifications())
            System.out.println("Push: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT) + " channel " + n.getChannelId());
        assertEquals(2, notifications().size());
    }

    @Test
    public void activityChangesArePostedAsMoving() throws Exception {
        DayEventsTest.savedPlace(app, "premium");
        DayEventsTest.startApp(new Intent(app, SplashScreenActivity.class));
        Intent started;
        // Started services are read in order until the awareness watcher appears. Other services
        // started by the splash screen are skipped.
        do started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(backgroundAwarenessService.class.getName()));
        backgroundAwarenessService watcher = Robolectric.buildService(backgroundAwarenessService.class, started).create().get();
        // the activity results arrive by the PendingIntent that the service gave activity recognition
        Intent result = shadowOf((PendingIntent) ReflectionHelpers.getField(watcher, "mPendingIntent")).getSavedIntent();
        awarenessService recognition = Robolectric.buildService(awarenessService.class).create().get();
        // The still period starts 90,000 ms (90 s) before the walk begins.
        long start = System.currentTimeMillis() - 90000;
        recognition.onHandleIntent(new Intent(result).putExtra("activity_type", DetectedActivity.STILL).putExtra("activity_time", start));
        recognition.onHandleIntent(new Intent(result).putExtra("activity_type", DetectedActivity.WALKING).putExtra("activity_time", start + 90000));
        List<Notification> posted = notifications();
        // Only the change from still to walking is posted. The first STILL result posts nothing.
        assertEquals(1, posted.size());
        System.out.println("Activity: " + posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(posted.get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("Now you're moving. You were still for"));

        // A walk of a day and a minute is told in full; once destroyed, the service tells no more.
        Thread.sleep(5);
        // Stillness arrives 86,460,000 ms after the walk began, which is 24 h plus 60 s, so the
        // walk is reported as "24:01:00".
        recognition.onHandleIntent(new Intent(result).putExtra("activity_type", DetectedActivity.STILL).putExtra("activity_time", start + 90000 + 86460000));
        assertTrue(notifications().stream().anyMatch(n -> n.extras.getString(Notification.EXTRA_TEXT).endsWith("walk for 24:01:00 minutes")));
        watcher.onDestroy();
        Thread.sleep(5);
        // After onDestroy this walking result posts nothing, so the count stays at two.
        recognition.onHandleIntent(new Intent(result).putExtra("activity_type", DetectedActivity.WALKING).putExtra("activity_time", start + 90000 + 86520000));
        assertEquals(2, notifications().size());
    }

    @Test
    public void purchaseTokenIsStoredAndLookedUp() {
        SQLGooglePlayTokenHandler tokens = new SQLGooglePlayTokenHandler(app);
        // addPurchaseToken writes the token to the local PurchaseTokens table, where the query
        // below reads it back.
        assertTrue(tokens.addPurchaseToken("tok-1"));
        Cursor rows = tokens.getReadableDatabase().rawQuery("SELECT token FROM PurchaseTokens", null);
        assertTrue(rows.moveToFirst());
        assertEquals("tok-1", rows.getString(0));
        rows.close();

        final List<Boolean> answers = new ArrayList<>();
        // The callback is delivered on the main looper, so it only runs at the idle below.
        tokens.doesPurchaseTokenExist("tok-2", answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, answers.get(0));

        // The listener stays: once the token is in the Realtime Database, it answers again.
        FirebaseDatabase.getInstance().getReference().child("PurchaseTokens").child("p1").setValue(Collections.singletonMap("token", "tok-2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), answers);
    }
}
