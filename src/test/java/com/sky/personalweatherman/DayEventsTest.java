/*
 * End-to-end Robolectric tests that launch the app through SplashScreenActivity and work the
 * events tab like a user. FedGeocoder answers address lookups for London, Paris and Dublin. The
 * static helpers chain together: startApp waits for the splash to start MainActivity, and
 * fillEvent walks the add screen through pickPlace, autocomplete, pickDate, pickTime and select,
 * with save delivering the result back. row and rowMenu find list rows by their text, and settle,
 * file and dayAlarms read state that other threads, files and the AlarmManager produce. The tests
 * cover the Now card detail and its share text, and adding, editing, deleting and alerting day
 * events. They also cover date validation and splitting over several days, a missing weather
 * server, and the upgrade screen for basic users.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Now / Tomorrow cards and their detail, and day events, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FedGeocoder.class)
public class DayEventsTest {

    /**
     * Application context set in setUp; the instance helpers (fillEvent, save, dayAlarms) use it.
     */
    Context app;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        savedPlace(app, "premium");
        FedGeocoder.add("London", "UK", 51.5074, -0.1278);
        FedGeocoder.add("Paris", "France", 48.8566, 2.3522);
        FedGeocoder.add("Dublin", "Ireland", 53.3498, -6.2603);
    }

    /** Not the first run, Dublin saved as the place, the given purchase state (set by the test). */
    static void savedPlace(Context app, String purchaseState) throws Exception {
        // SkyVersion marks the app as already set up; Purchase_State decides between the Pro
        // features and the upgrade screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SkyVersion", "2.90149")
                .putString("Purchase_State", purchaseState).apply();
        CSVhandler csv = new CSVhandler(app);
        csv.writeSettingsFile("DefaultLocationType", "Other");
        // The saved place is stored as "address;latitude;longitude", which later shows as "Dublin
        // | IE" on the cards.
        csv.writeSettingsFile("DefaultLocationDetails", "Dublin, IE;53.3498;-6.2603");
    }

    static void idle() {
        // Runs everything queued on the main looper, including work posted there by background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds (the weather server answers on other threads). */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // Up to 60 rounds with a 100 ms sleep, about 6 seconds, before failing. The looper is
        // idled before each check so results that background threads posted to the main thread are
        // applied first.
        for (int i = 0; i < 60; i++) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(100);
        }
        fail("timed out");
    }

    static String file(Context app, String name) {
        File f = new File(app.getFilesDir(), name);
        try {
            // An absent file reads as "", so callers can use contains and matches without null
            // checks; read errors fail the test.
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Launches the app as the launcher (or a notification) does and returns its main screen. */
    static MainActivity startApp(Intent splashIntent) throws Exception {
        // The splash is built with the caller's intent, so a notification's extras reach it.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();
        Intent[] main = new Intent[1];
        // Waits until the splash starts its next activity; the intent it started is then used to
        // build MainActivity, so the extras pass through.
        settle(() -> (main[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
        idle();
        return activity;
    }

    /**
     * Returns the first fragment of the given type among the activity's fragments, failing if none
     * is attached.
     */
    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next plain-started intent, so a start done for a result is not seen here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Depth-first walk that joins every visible non-empty TextView's text, each followed by " | ",
     * for example "Now | Dublin | IE | ". A view that is not VISIBLE contributes nothing, and
     * neither do its children.
     */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** LocationActivity, its autocomplete screen with the place typed, back to the caller. */
    static Intent pickPlace(Activity caller, String typed) throws Exception {
        // The caller must just have started LocationActivity for a result; that request intent is
        // reused to deliver the reply.
        Intent toLocation = shadowOf(caller).getNextStartedActivityForResult().intent;
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class, toLocation).setup().get();
        autocomplete(location, typed);
        // LocationActivity has to finish on its own once the autocomplete answer arrives.
        assertTrue("LocationActivity kept open", location.isFinishing());
        Intent picked = shadowOf(location).getResultIntent();
        // Copies LocationActivity's result code and data back to the caller under the original
        // request.
        shadowOf(caller).receiveResult(toLocation, shadowOf(location).getResultCode(), picked);
        return picked;
    }

    /** Taps the place field, types the place in the autocomplete screen and hands back its answer. */
    static void autocomplete(LocationActivity location, String typed) {
        // Tapping the place field starts AutocompleteActivity for a result.
        location.findViewById(R.id.txtOtherLocation).performClick();
        Intent toAutocomplete = shadowOf(location).getNextStartedActivityForResult().intent;
        AutocompleteActivity autocomplete = Robolectric.buildActivity(AutocompleteActivity.class, toAutocomplete).setup().get();
        // The text field is reached by reflection, and its parent's second child is the button
        // that submits the typed place.
        EditText field = ReflectionHelpers.getField(autocomplete, "txtPlace");
        field.setText(typed);
        ((android.view.ViewGroup) field.getParent()).getChildAt(1).performClick();
        // Lets the submit finish before checking that AutocompleteActivity closed.
        idle();
        assertTrue(autocomplete.isFinishing());
        shadowOf(location).receiveResult(toAutocomplete, shadowOf(autocomplete).getResultCode(), shadowOf(autocomplete).getResultIntent());
    }

    static void pickDate(View field, LocalDate date) {
        field.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so June (6) is passed as 5.
        d.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void pickTime(View field, int hour) {
        field.performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always 0, so times come out on the hour, for example 14:00.
        d.updateTime(hour, 0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void select(Spinner spinner, String label) {
        // Selects the entry whose text equals label; the assertion fails when no entry matches.
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(label)) spinner.setSelection(i);
        assertEquals(label, spinner.getSelectedItem().toString());
    }

    /** Fills the add screen as a user does: name, place from the picker, dates, hours, alert. */
    AddEditEventActivity fillEvent(MainActivity main, String name, String place, String repeat, String recreate) throws Exception {
        // Opens the add screen from the events tab; its request intent is later reused by save.
        fragment(main, EventFragment.class).getView().findViewById(R.id.btnAddEvent).performClick();
        Intent toAdd = shadowOf(main).getNextStartedActivityForResult().intent;
        AddEditEventActivity add = Robolectric.buildActivity(AddEditEventActivity.class, toAdd).setup().get();
        ((EditText) add.findViewById(R.id.txtEventName)).setText(name);
        add.findViewById(R.id.txtLocationEvent).performClick();
        Intent picked = pickPlace(add, place);
        // The picked place is looked up and written to locations.csv off the main thread, so this
        // waits for the address to appear before going on.
        settle(() -> file(app, "locations.csv").contains(picked.getStringExtra("Address")));
        // Every event filled here runs tomorrow from 10:00 to 14:00.
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        pickDate(add.findViewById(R.id.txtStartDate), tomorrow);
        pickDate(add.findViewById(R.id.txtEndDate), tomorrow);
        pickTime(add.findViewById(R.id.txtStartTime), 10);
        pickTime(add.findViewById(R.id.txtEndTime), 14);
        select(add.findViewById(R.id.repeat_interval), repeat);
        // The alert row's visibility follows the repeat choice, so the looper is idled before it
        // is checked.
        idle();
        if (add.findViewById(R.id.layoutNotification).getVisibility() == View.VISIBLE)
            pickTime(add.findViewById(R.id.notification_period), 8);
        select(add.findViewById(R.id.recreate_interval), recreate);
        return add;
    }

    void save(MainActivity main, AddEditEventActivity add) throws Exception {
        // The intent is kept before the click because receiveResult needs the original request;
        // the result data is passed as null.
        Intent toAdd = add.getIntent();
        add.findViewById(R.id.btnAddEvent).performClick();
        idle();
        // The latest toast is shown in the failure message to explain why the screen stayed open.
        assertTrue("add screen still open: " + ShadowToast.getTextOfLatestToast(), add.isFinishing());
        shadowOf(main).receiveResult(toAdd, shadowOf(add).getResultCode(), null);
        idle();
    }

    static void pullToRefresh(Fragment f) throws Exception {
        SwipeRefreshLayout swipe = f.getView().findViewById(R.id.swipeRefresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idle();
    }

    /** The list's row showing name, laid out as on screen. */
    static View row(RecyclerView list, String name) {
        // Exact 1080×4000 specs and a layout make the list bind its rows before they are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // Matches on a substring of the row's text and returns the first hit.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        throw new AssertionError("no row " + name + " in " + texts(list));
    }

    static void rowMenu(RecyclerView list, String name, int item) {
        // The row's more button opens a PopupMenu; the chosen item is fed straight to its click
        // listener.
        row(list, name).findViewById(R.id.btnMore).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    @Test
    public void nowCardOpensTheHourlyWeatherAndItsShareText() throws Exception {
        MainActivity main = startApp(new Intent(app, SplashScreenActivity.class));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        idle();
        RecyclerView cards = fragment(main, EventFragment.class).getView().findViewById(R.id.layout_current);
        String shown = texts(cards);
        System.out.println("cards: " + shown);
        // The first card is the Now card for the saved place, followed by the Tomorrow card.
        assertTrue(shown, shown.startsWith("Now | Dublin | IE"));
        assertTrue(shown, shown.contains("Tomorrow | Dublin | IE"));

        cards.getChildAt(0).performClick();
        EventWeatherActivity detail = next(main, EventWeatherActivity.class);
        idle();
        RecyclerView hours = detail.findViewById(R.id.listviewID);
        System.out.println("detail: " + texts(detail.getWindow().getDecorView()));
        assertTrue(hours.getAdapter().getItemCount() > 0);

        detail.findViewById(R.id.btnShareEvent).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        // The share may be wrapped in a chooser; if so, the real ACTION_SEND intent is taken from
        // EXTRA_INTENT.
        Intent sent = share.getAction().equals(Intent.ACTION_CHOOSER) ? share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        System.out.println("share: " + sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Dublin"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("The Air Quality will be "));
    }

    @Test
    public void dayEventsAreAddedAtPickedPlacesEditedDeletedAndAlert() throws Exception {
        MainActivity main = startApp(new Intent(app, SplashScreenActivity.class));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        idle();
        EventFragment events = fragment(main, EventFragment.class);

        // Match repeats its alert daily and is recreated weekly; Picnic alerts hourly.
        save(main, fillEvent(main, "Match", "London", "Daily", "Weekly"));
        save(main, fillEvent(main, "Picnic", "Paris", "Hourly", "Weekly"));
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH));
        String rows = file(app, "evenfile.csv");
        System.out.println("evenfile.csv:\n" + rows);
        // Each row is name;date;start;end;address;lat;lng;repeat;alert
        // time;number;Event;-1;recreate;time zone;date. Here "Daily" is stored as day, "Weekly" as
        // week, and the hourly alert may sit at any hour.
        assertTrue(rows, rows.matches("(?s)Match;" + tomorrow + ";10:00;14:00;London, UK;51.5074;-0.1278;day;08:00;\\d+;Event;-1;week;Europe/London;" + tomorrow + ";\\s+"
                + "Picnic;" + tomorrow + ";10:00;14:00;Paris, France;48.8566;2.3522;hour;\\d\\d:00;\\d+;Event;-1;week;Europe/Paris;" + tomorrow + ";\\s+"));

        // A second "Match" is refused and the screen stays open.
        AddEditEventActivity duplicate = fillEvent(main, "Match", "Paris", "None", "None");
        duplicate.findViewById(R.id.btnAddEvent).performClick();
        assertEquals("Match already exists.", ShadowToast.getTextOfLatestToast());
        assertFalse(duplicate.isFinishing());

        // The list shows both once their weather is in; pulling refreshes it.
        settle(() -> file(app, "weather.csv").contains("Paris, France"));
        pullToRefresh(events);
        RecyclerView list = events.getView().findViewById(R.id.listviewID);
        System.out.println("list: " + texts(row(list, "Match")) + " // " + texts(row(list, "Picnic")));
        assertEquals(2, list.getAdapter().getItemCount());

        // Edit: Picnic moves its alert to a daily one at 09:00 and is no longer recreated.
        rowMenu(list, "Picnic", R.id.edit_event);
        // The Edit menu item starts the add screen for a result with Picnic's data.
        Intent toEdit = shadowOf(main).getNextStartedActivityForResult().intent;
        AddEditEventActivity edit = Robolectric.buildActivity(AddEditEventActivity.class, toEdit).setup().get();
        assertEquals("Picnic", ((EditText) edit.findViewById(R.id.txtEventName)).getText().toString());
        select(edit.findViewById(R.id.repeat_interval), "Daily");
        idle();
        pickTime(edit.findViewById(R.id.notification_period), 9);
        // The edit screen shows the recreate choice saved earlier.
        assertEquals("Weekly", ((Spinner) edit.findViewById(R.id.recreate_interval)).getSelectedItem().toString());
        select(edit.findViewById(R.id.recreate_interval), "None");
        save(main, edit);
        rows = file(app, "evenfile.csv");
        // After the edit, Picnic alerts daily at 09:00 and its recreate field is -1.
        assertTrue(rows, rows.matches("(?s).*Picnic;" + tomorrow + ";10:00;14:00;Paris, France;48.8566;2.3522;day;09:00;\\d+;Event;-1;-1;Europe/Paris;.*"));

        // Both alarms fire into NotificationReceiver; each notification shares and opens its own event.
        pullToRefresh(events);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each armed alert's saved intent goes straight into a new NotificationReceiver, as
        // AlarmManager would deliver it.
        for (PendingIntent operation : dayAlarms()) {
            new NotificationReceiver().onReceive(app, shadowOf(operation).getSavedIntent());
            Thread.sleep(5);
        }
        // After the alerts fire, the file holds today's date in "EEE dd/MM/yyyy" form followed by
        // 09:00.
        assertTrue(file(app, "evenfile.csv").contains(";" + LocalDate.now().format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)) + " 09:00;"));
        Notification picnic = null;
        // One notification per alarm fired.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            // The notification's tap intent carries the event as the serializable "event" in the
            // "sky.message" bundle; its tag must begin the title.
            eventHandler opened = (eventHandler) shadowOf(n.contentIntent).getSavedIntent().getBundleExtra("sky.message").getSerializable("event");
            assertTrue(title + " opens " + opened.getTag(), title.startsWith(opened.getTag() + " "));
            assertEquals("Share Weather", n.actions[0].title.toString());
            Intent share = shadowOf(n.actions[0].actionIntent).getSavedIntent();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            System.out.println("notification: " + title + " / share: " + share.getStringExtra(Intent.EXTRA_TEXT));
            // The share text rounds the temperatures and turns the precipitation probability into
            // a percentage; for example, 0.35 becomes "35%".
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("range from "
                    + Math.round(Double.parseDouble(opened.getTemp_low())) + "° to " + Math.round(Double.parseDouble(opened.getTemp_high()))
                    + "°.\nPrecipitation expectation is " + Math.round(Double.parseDouble(opened.getPrecipProb()) * 100) + "%"));
            if (title.startsWith("Picnic ")) picnic = n;
        }

        // Delete: Match goes from the file, and its alarm with it.
        pullToRefresh(events);
        // Deleting from the row menu rewrites evenfile.csv and the list at once.
        rowMenu(list, "Match", R.id.delete_event);
        rows = file(app, "evenfile.csv");
        System.out.println("after edit and delete:\n" + rows);
        assertFalse(rows, rows.contains("Match"));
        assertEquals(1, list.getAdapter().getItemCount());
        // Only Picnic's alert is still armed after Match is deleted.
        assertEquals(1, dayAlarms().size());

        // Tapping Picnic's notification opens the app on its weather.
        Intent tap = shadowOf(picnic.contentIntent).getSavedIntent();
        // The notification reopens the app through the splash screen, not straight into the detail
        // screen.
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity reopened = startApp(tap);
        // MainActivity, started from the notification's extras, opens EventWeatherActivity for
        // that event.
        EventWeatherActivity detail = next(reopened, EventWeatherActivity.class);
        System.out.println("opened: " + texts(detail.getWindow().getDecorView()));
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Picnic"));
    }

    /** A new event saved as soon as its place is picked, before the place is in locations.csv: refused while it ends before it starts, then kept over three days. */
    @Test
    public void newEventSavedAtOnceIsLookedUpCheckedAndSplit() throws Exception {
        MainActivity main = startApp(new Intent(app, SplashScreenActivity.class));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        idle();
        fragment(main, EventFragment.class).getView().findViewById(R.id.btnAddEvent).performClick();
        AddEditEventActivity add = Robolectric.buildActivity(AddEditEventActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) add.findViewById(R.id.txtEventName)).setText("Trip");
        // An end date of yesterday makes the event end before it starts.
        pickDate(add.findViewById(R.id.txtEndDate), LocalDate.now().minusDays(1));
        add.findViewById(R.id.txtLocationEvent).performClick();
        pickPlace(add, "Paris");
        // The event is saved before the place reaches locations.csv, so the save itself must do
        // the lookup.
        assertFalse(file(app, "locations.csv").contains("Paris"));
        add.findViewById(R.id.btnAddEvent).performClick();
        // The refusal toast can arrive after a background step, so the test polls for it.
        settle(() -> "Looks like your dates don't add up".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());

        // Ends at midnight two days on, an hour already past today.
        pickDate(add.findViewById(R.id.txtEndDate), LocalDate.now().plusDays(2));
        // Ending at 00:00 two days on splits the event into Trip 1 (start hour to 23:00), Trip 2,
        // and Trip 3 (00:00 to 00:00).
        pickTime(add.findViewById(R.id.txtEndTime), 0);
        idle();
        add.findViewById(R.id.btnAddEvent).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), add.isFinishing());
        String rows = file(app, "evenfile.csv");
        assertTrue(rows, rows.matches("(?s)Trip 1;[^;]*;\\d\\d:00;23:00;Paris, France;48[.\\d]*;2[.\\d]*;.*Europe/Paris;.*Trip 2;.*Trip 3;[^;]*;00:00;00:00;.*"));
    }

    /** Launched while the weather server can't be reached, the events tab leaves NoConnection up and restarts nothing. */
    @Test
    public void eventsTabWithoutWeatherLeavesNoConnectionUp() throws Exception {
        // Port 1 on localhost refuses connections, so every weather request fails.
        weatherHandler.SERVER = "http://localhost:1";
        MainActivity main = startApp(new Intent(app, SplashScreenActivity.class));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        idle();
        // NoConnection is started for a result from MainActivity.
        assertEquals(NoConnection.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Drains every plain start and checks that none of them relaunches the splash.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; )
            assertNotEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(main.isFinishing());
    }

    /** The armed alarms that fire into NotificationReceiver (the day events' alerts). */
    java.util.List<PendingIntent> dayAlarms() {
        java.util.List<PendingIntent> found = new java.util.ArrayList<>();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(NotificationReceiver.class.getName()))
                found.add(a.operation);
        return found;
    }

    @Test
    public void basicUserIsShownTheUpgradeScreen() throws Exception {
        // Overrides the premium state that setUp saved.
        savedPlace(app, "basic");
        MainActivity main = startApp(new Intent(app, SplashScreenActivity.class));
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3);
        idle();
        fragment(main, EventFragment.class).getView().findViewById(R.id.btnAddEvent).performClick();
        // For a basic user, the add button starts the upgrade screen instead of the add screen.
        assertEquals(ActivityProPoster.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
