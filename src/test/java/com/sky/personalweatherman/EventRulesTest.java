/*
 * Tests how stored day events behave under Robolectric. Expired rows are moved forward by their
 * recreate period or dropped, and an expired event's alarm is cancelled. A daily alert posts at
 * most once per day, a setting decides whether events far ahead are listed, and rebound cards show
 * their own event. Each test starts from setUp, which starts TestHost, calls
 * DayEventsTest.savedPlace with "premium" and builds a CSVhandler on the application. Rows are
 * written with row() and found by name with read(). The UI tests start MainActivity through
 * SplashScreenActivity and switch the ViewPager to page 3, the event list.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/** The rules day events rest on: expiry and recreation in readEventFile, alert repeats, the future-day filter. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {

    /**
     * Day, month and year with two-digit day and month. This is the form of the "Start Date" and
     * "End Date" values the assertions compare.
     */
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
    Context app;
    CSVhandler csv;

    /**
     * Runs before each test, so every test gets a fresh CSVhandler on the started application.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        DayEventsTest.savedPlace(app, "premium");
        csv = new CSVhandler(app);
    }

    /**
     * Writes one event from 10:00 to 12:00 at Dublin in zone Europe/Dublin, using the date as both
     * start and end date. interval and period are the alert's repeat and time, as in arm().
     * recreate is the period that moves the event on after it expires. "-1" means none throughout.
     */
    void row(String name, LocalDate date, String interval, String period, String id, String recreate) {
        csv.writeEventFile(name, date.format(DATE), "10:00", "12:00", "Dublin, IE", "53.3498", "-6.2603", interval, period,
                id, "Event", "-1", recreate, "Europe/Dublin", date.format(DATE));
    }

    /**
     * Returns the first event whose "Event" column equals name, or null. It goes through
     * readEventFile, so each lookup also applies the expiry rules to the file.
     */
    LinkedHashMap<String, String> read(String name) {
        for (LinkedHashMap<String, String> e : csv.readEventFile())
            if (e.get("Event").equals(name)) return e;
        return null;
    }

    /**
     * Five rows dated yesterday, one for each recreate value, show how each expired row is moved
     * forward or dropped.
     */
    @Test
    public void expiredEventsAreRecreatedByTheirIntervalOrDropped() {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        row("Run", yesterday, "-1", "-1", "1111", "day");
        row("Swim", yesterday, "-1", "-1", "2222", "week");
        row("Rent", yesterday, "-1", "-1", "3333", "month");
        row("Party", yesterday, "-1", "-1", "4444", "year");
        row("Once", yesterday, "-1", "-1", "5555", "-1");
        // This read applies expiry: the four rows with a period are moved forward and "Once" is
        // removed from evenfile.csv. The remaining rows keep the order they were written in.
        ArrayList<LinkedHashMap<String, String>> events = csv.readEventFile();
        System.out.println("Rules evenfile.csv after read:\n" + DayEventsTest.file(app, "evenfile.csv"));
        assertEquals(4, events.size());
        // "day" moves the row from yesterday to today, one day on.
        assertEquals(LocalDate.now().format(DATE), events.get(0).get("Start Date"));
        // "week" gives yesterday plus 7 days; "month" and "year" below add one month and one year.
        assertEquals(yesterday.plusWeeks(1).format(DATE), events.get(1).get("Start Date"));
        assertEquals(yesterday.plusMonths(1).format(DATE), events.get(2).get("Start Date"));
        assertEquals(yesterday.plusYears(1).format(DATE), events.get(3).get("Start Date"));
        assertFalse(DayEventsTest.file(app, "evenfile.csv").contains("Once"));
        // The end date moves together with the start date.
        assertEquals(yesterday.plusWeeks(1).format(DATE), events.get(1).get("End Date"));
        // The recreated event still processes against live weather at the same coordinates and
        // counts as active.
        eventHandler swim = new eventHandler(null, app, events.get(1), new weatherHandler().getWeatherData("53.3498", "-6.2603"));
        assertTrue(swim.processEvent());
        assertTrue(swim.isActive());
        assertNotNull(swim.getCloudCover());

        // With "SkyExpiredEvents" set to "1", an expired one-off row is no longer dropped.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SkyExpiredEvents", "1").apply();
        row("Kept", yesterday, "-1", "-1", "6666", "-1");
        assertNotNull(read("Kept"));
        // The row is kept with its old date, not moved.
        assertEquals(yesterday.format(DATE), read("Kept").get("Start Date"));
    }

    /** Arms a day event's alert as processEvent does and returns the alarm's PendingIntent. */
    PendingIntent arm(String name, String interval, String period, String id) {
        // The row is dated tomorrow so that the read in the next step does not expire it.
        row(name, LocalDate.now().plusDays(1), interval, period, id, "-1");
        eventHandler event = new eventHandler(null, app, read(name), new weatherHandler().getWeatherData("53.3498", "-6.2603"));
        assertTrue(event.processEvent());
        // Reflection reads the handler's private notificationManager and then its pendingIntent:
        // the intent AlarmManager would deliver.
        Notifications alert = ReflectionHelpers.getField(event, "notificationManager");
        return ReflectionHelpers.getField(alert, "pendingIntent");
    }

    @Test
    public void anExpiredEventsAlarmIsCancelled() {
        arm("Match", "day", "08:00", "7890");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm is pending after processEvent arms the alert.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        csv.deleteEvent("Match");
        // The row is written again under the same name and id as the armed event, now dated
        // yesterday with no recreate period.
        row("Match", LocalDate.now().minusDays(1), "day", "08:00", "7890", "-1");
        // Dropping the expired row on read also cancels the alarm armed for it, leaving none
        // scheduled.
        csv.readEventFile();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void dailyAlertsFireOncePerDay() throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The saved intent is the one the armed alarm would deliver, so each onReceive below acts
        // like the alarm firing.
        Intent daily = shadowOf(arm("Walk", "day", "08:00", "8123")).getSavedIntent();
        new NotificationReceiver().onReceive(app, daily);
        // The trigger time is stored as weekday, date and the alert time, for example today
        // followed by " 08:00".
        String first = LocalDate.now().format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)) + " 08:00";
        assertEquals(first, csv.readTriggerTimeEventFile("Walk"));
        // A second delivery on the same day posts nothing new; the count stays at one.
        new NotificationReceiver().onReceive(app, daily);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        String twoDaysAgo = LocalDate.now().minusDays(2).format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)) + " 08:00";
        // The stored trigger time is moved back two days so that the next delivery counts as due.
        csv.writeTriggerTimeEventFile("Walk", twoDaysAgo);
        Thread.sleep(5);// the app numbers each notification by the clock's millisecond
        new NotificationReceiver().onReceive(app, daily);
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // The stored trigger becomes yesterday at 08:00: one day after the old value, not today.
        assertEquals(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)) + " 08:00",
                csv.readTriggerTimeEventFile("Walk"));

    }

    @Test
    public void eventsMoreThanAWeekAheadShowOnlyWithFutureDayEvents() throws Exception {
        // "Soon" is two days ahead and "Later" ten days ahead.
        row("Soon", LocalDate.now().plusDays(2), "-1", "-1", "1212", "-1");
        row("Later", LocalDate.now().plusDays(10), "-1", "-1", "3434", "-1");
        csv.writeSettingsFile("ShowFutureDayEvents", "false");
        MainActivity main = DayEventsTest.startApp(new Intent(app, SplashScreenActivity.class));
        // Waits until weather.csv holds the Dublin entry, so the event list has cached weather to
        // show.
        DayEventsTest.settle(() -> DayEventsTest.file(app, "weather.csv").contains("Dublin, IE;"));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        DayEventsTest.idle();
        EventFragment events = DayEventsTest.fragment(main, EventFragment.class);
        RecyclerView list = events.getView().findViewById(R.id.listviewID);
        // Pull-to-refresh reads the events and the ShowFutureDayEvents setting again.
        DayEventsTest.pullToRefresh(events);
        // With the setting "false" only "Soon" is listed; "Later" is left out.
        assertEquals(1, list.getAdapter().getItemCount());
        DayEventsTest.row(list, "Soon");
        csv.writeSettingsFile("ShowFutureDayEvents", "true");
        DayEventsTest.pullToRefresh(events);
        // With the setting "true" both events are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        System.out.println("Rules future-day list: " + DayEventsTest.texts(DayEventsTest.row(list, "Later")));
    }

    /** An event at a place with no cached weather is listed once its weather comes. */
    @Test
    public void anEventAtAPlaceWithoutCachedWeatherShowsOnceFetched() throws Exception {
        MainActivity main = DayEventsTest.startApp(new Intent(app, SplashScreenActivity.class));
        DayEventsTest.settle(() -> DayEventsTest.file(app, "weather.csv").contains("Dublin, IE;"));
        String date = LocalDate.now().plusDays(2).format(DATE);
        // The Paris event is written after startup, so weather.csv has no entry for its place.
        csv.writeEventFile("Trip", date, "10:00", "12:00", "Paris, France", "48.8566", "2.3522", "-1", "-1", "1212", "Event", "-1", "-1", "Europe/Paris", date);
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        RecyclerView list = DayEventsTest.fragment(main, EventFragment.class).getView().findViewById(R.id.listviewID);
        // The list shows its one item only after the event's weather has been fetched; the adapter
        // may still be null while the wait runs.
        DayEventsTest.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        DayEventsTest.row(list, "Trip");
    }

    /** A stale cache that can't be refreshed (server gone) still leads to asking for the event's weather, whose failure opens NoConnection. */
    @Test
    public void aStaleCacheStillAsksForTheEventsWeather() throws Exception {
        MainActivity main = DayEventsTest.startApp(new Intent(app, SplashScreenActivity.class));
        DayEventsTest.settle(() -> DayEventsTest.file(app, "weather.csv").contains("Dublin, IE;"));
        row("Soon", LocalDate.now().plusDays(2), "-1", "-1", "1212", "-1");
        // The first line of weather.csv is overwritten with an old time so the cache counts as
        // stale.
        java.nio.file.Path weather = new java.io.File(app.getFilesDir(), "weather.csv").toPath();
        java.util.List<String> lines = java.nio.file.Files.readAllLines(weather);
        lines.set(0, "01/01/2020 00:00");
        java.nio.file.Files.write(weather, lines);
        // The weather server is pointed at an unreachable local port, so both the refresh and the
        // event's weather request fail.
        weatherHandler.SERVER = "http://localhost:1";
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        // getNextStartedActivityForResult removes each entry it returns, so each poll looks at the
        // next started activity until NoConnection appears.
        DayEventsTest.settle(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            return started != null && started.intent.getComponent().getClassName().equals(NoConnection.class.getName());
        });
    }

    /**
     * Builds an event handler on the given weather text and requires processEvent to succeed
     * before returning it.
     */
    eventHandler processed(MainActivity main, String name, String weather) {
        eventHandler event = new eventHandler(main, app, read(name), weather);
        assertTrue(event.processEvent());
        return event;
    }

    /** A holder bound again (as a scrolled list does) shows its new event: values, alert colours, details and tap. */
    @Test
    public void reboundCardsShowTheirOwnEvent() throws Exception {
        MainActivity main = DayEventsTest.startApp(new Intent(app, SplashScreenActivity.class));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        DayEventsTest.idle();
        EventFragment fragment = DayEventsTest.fragment(main, EventFragment.class);
        // The weather is fetched once and then edited per event.
        String weather = new weatherHandler().getWeatherData("53.3498", "-6.2603");
        row("Cold", LocalDate.now().plusDays(1), "-1", "-1", "1111", "-1");
        row("Mild", LocalDate.now().plusDays(2), "-1", "-1", "2222", "-1");
        row("Later", LocalDate.now().plusDays(10), "-1", "-1", "3333", "-1");
        // The regex sets every "temperature" value, up to the next comma, to 5 for Cold and 20 for
        // Mild. Cold should then show the alert colour and Mild should not.
        ArrayList<eventHandler> events = new ArrayList<>(java.util.List.of(processed(main, "Cold", weather.replaceAll("\"temperature\":[^,]+", "\"temperature\":5")),
                processed(main, "Mild", weather.replaceAll("\"temperature\":[^,]+", "\"temperature\":20")), processed(main, "Later", weather)));
        int alert = app.getColor(R.color.alert);

        // The layout_current RecyclerView serves only as the parent for creating holders.
        RecyclerView parent = fragment.getView().findViewById(R.id.layout_current);
        CustomCardCurrentWeatherAdaptor cards = new CustomCardCurrentWeatherAdaptor(main, fragment, app, events);
        CustomCardCurrentWeatherAdaptor.MyViewHolder cold = cards.createViewHolder(parent, 0), mild = cards.createViewHolder(parent, 0);
        cards.bindViewHolder(cold, 0);
        cards.bindViewHolder(mild, 1);
        // The card text is passed as the assertion message, so a failure shows what the card
        // actually holds.
        assertTrue(DayEventsTest.texts(cold.itemView), DayEventsTest.texts(cold.itemView).startsWith("Cold | "));
        assertEquals(alert, ((TextView) cold.itemView.findViewById(R.id.txtTempLow)).getCurrentTextColor());
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The Cold holder is rebound to Later, ten days ahead, whose tap starts no activity.
        cards.bindViewHolder(cold, 2);
        cold.itemView.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        cards.bindViewHolder(cold, 1);
        // Binding Mild again makes the weather elements visible, so the hidden state from Later
        // does not carry over.
        assertEquals(View.VISIBLE, cold.itemView.findViewById(R.id.layout_weatherElements).getVisibility());

        CustomCardEventAdaptor rows = new CustomCardEventAdaptor(main, fragment, app, events);
        CustomCardEventAdaptor.MyViewHolder row = rows.createViewHolder(parent, 0), other = rows.createViewHolder(parent, 0);
        rows.bindViewHolder(row, 2);
        // Later, ten days ahead, shows its weather elements as INVISIBLE in the event row.
        assertEquals(View.INVISIBLE, row.itemView.findViewById(R.id.layout_weatherElements).getVisibility());
        rows.bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.layout_weatherElements).getVisibility());
        assertEquals(alert, row.txtTempLow.getCurrentTextColor());
        rows.bindViewHolder(row, 1);
        // Rebinding to Mild at 20 resets the alert colour that Cold at 5 set.
        assertNotEquals(alert, row.txtTempLow.getCurrentTextColor());

        // Cold leaves the list after its card was bound to Mild: the tap still opens Mild.
        events.remove(0);
        // The list now holds Mild and Later, and the card was last bound to position 1 (Mild), so
        // the tap opens Mild.
        cold.itemView.performClick();
        assertEquals("Mild", ((eventHandler) shadowOf(main).getNextStartedActivity().getBundleExtra("imw.eventweather").getSerializable("event")).getTag());
    }
}
