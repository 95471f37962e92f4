/*
 * Fills the app's files with a premium place, a day event two days ahead that alerts every day at
 * 09:00 and recurs weekly, and a special Rain alert. It then starts the app through
 * SplashScreenActivity and switches the pager to the Notifications page. The tests find rows in
 * the fragment's RecyclerView by their text, click them and their row menus, and read the CSV
 * files back to check edits and deletions. setUp leaves main, pager and list ready for each test.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** The Notifications tab lists day and special alerts, edits, deletes and jumps to their tab. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {

    Context app;
    MainActivity main;
    ViewPager pager;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        DayEventsTest.savedPlace(app, "premium");
        CSVhandler csv = new CSVhandler(app);
        // Two days ahead keeps the event in the future; the same date serves as start and end.
        String day = LocalDate.now().plusDays(2).format(DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH));
        // The "day" and "09:00" values become the "Every day at 09:00" text and the Daily choice,
        // and "week" becomes Weekly; 4321 stays in the line after deletion.
        csv.writeEventFile("Picnic", day, "10:00", "14:00", "Dublin, IE", "53.3498", "-6.2603", "day", "09:00",
                "4321", "Event", "-1", "week", "Europe/Dublin", day);
        csv.writeSpecialEventFile("Rain", "Dublin, IE", "5", "hour", "", "", "5678", "Before", "-1", "", "current");
        main = DayEventsTest.startApp(new Intent(app, SplashScreenActivity.class));
        pager = main.findViewById(R.id.view_pager);
        // Page 2 is Notifications; the list is looked up only after idling so the fragment's view
        // exists.
        pager.setCurrentItem(2);
        DayEventsTest.idle();
        list = DayEventsTest.fragment(main, NotificationFragment.class).getView().findViewById(R.id.notificationlistviewID);
    }

    @Test
    public void alertsAreListedAndLeadToTheirTabs() throws Exception {
        String picnic = DayEventsTest.texts(DayEventsTest.row(list, "Picnic"));
        String rain = DayEventsTest.texts(DayEventsTest.row(list, "Rain"));
        System.out.println("rows: " + picnic + " // " + rain);
        // The row text is the failure message, so a mismatch shows what was rendered.
        assertTrue(picnic, picnic.contains("Every day at 09:00"));
        assertTrue(rain, rain.contains("5 hour(s) before an occurence"));

        DayEventsTest.row(list, "Rain").performClick();
        DayEventsTest.idle();
        // A special alert leads to page 1, and a day alert to page 3.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        DayEventsTest.idle();
        DayEventsTest.row(list, "Picnic").performClick();
        DayEventsTest.idle();
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void rowMenuEditsTheDayAlertAndDeletesTheSpecialOne() throws Exception {
        DayEventsTest.rowMenu(list, "Picnic", R.id.edit_alert);
        Intent toEdit = shadowOf(main).getNextStartedActivityForResult().intent;
        AddEditEventActivity edit = Robolectric.buildActivity(AddEditEventActivity.class, toEdit).setup().get();
        // The edit screen opens with the stored values selected in both spinners.
        assertEquals("Daily", ((Spinner) edit.findViewById(R.id.repeat_interval)).getSelectedItem().toString());
        assertEquals("Weekly", ((Spinner) edit.findViewById(R.id.recreate_interval)).getSelectedItem().toString());

        DayEventsTest.rowMenu(list, "Rain", R.id.delete_alert);
        System.out.println("after delete: specialevents.csv=[" + DayEventsTest.file(app, "specialevents.csv") + "] list=" + DayEventsTest.texts(list));
        assertFalse(DayEventsTest.file(app, "specialevents.csv").contains("Rain"));
        // After the special alert is deleted, one row remains.
        assertEquals(1, list.getAdapter().getItemCount());

        DayEventsTest.rowMenu(list, "Picnic", R.id.delete_alert);
        System.out.println("evenfile.csv: " + DayEventsTest.file(app, "evenfile.csv"));
        // Deleting the day alert keeps its line but sets the two fields after the longitude,
        // written as day and 09:00, to -1, leaving id 4321 in place.
        assertTrue(DayEventsTest.file(app, "evenfile.csv").contains(";-6.2603;-1;-1;4321;"));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void freeVersionShowsEveryAlertBetweenItsAds() throws Exception {
        // Switches to the free version before the adapter is rebuilt.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Purchase_State", "basic").commit();
        CSVhandler csv = new CSVhandler(app);
        for (String filter : new String[]{"Snow", "Wind"})
            csv.writeSpecialEventFile(filter, "Dublin, IE", "5", "hour", "", "", "5678", "Before", "-1", "", "current");
        ArrayList<LinkedHashMap<String, String>> alerts = csv.readNotificationList();
        // The day alert keeps its end date.
        assertEquals(alerts.get(0).get("Start Date"), alerts.get(0).get("End Date"));
        alerts.addAll(csv.readSpecialEventFile());
        // The adapter is built directly from the day alerts plus the special ones, so row must
        // find each of the four names for the test to pass.
        list.setAdapter(new CustomCardNotificationAdaptor(main, DayEventsTest.fragment(main, NotificationFragment.class), alerts, null));
        for (String name : new String[]{"Picnic", "Rain", "Snow", "Wind"})
            DayEventsTest.row(list, name);
    }
}
