package com.sky.personalweatherman;

import static com.sky.personalweatherman.FiltersHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** J13: the filters whose results come from outside data (tides, holidays, air quality) or whole days. */
@RunWith(RobolectricTestRunner.class)
public class J13DataFiltersTest {

    @Test
    public void dataFiltersListTheirResultsAtAPlace() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("Purchase_State", "premium").apply();
        SpecialFragment tab = FiltersHost.filters(FiltersHost.start());
        for (String filter : new String[]{"Camping", "Cold Days", "Severe Weather", "Weekend", "Tomorrow", "Air Quality", "Tides"}) {
            FiltersHost.choose(tab, filter);
            System.out.println(filter + " at Dublin: " + J10BrowseFilterTest.shown(tab.getView()));
        }
        List<String> tides = J10BrowseFilterTest.shown(tab.getView());
        assertTrue(tides.size() >= 10);  // two highs and two lows a day for a week, less the past hours
        assertTrue(tides.get(0).contains(" tide | "));
        FiltersHost.choose(tab, "Tomorrow");
        assertEquals(1, J10BrowseFilterTest.shown(tab.getView()).size());
        assertTrue(J10BrowseFilterTest.shown(tab.getView()).get(0).contains("| Tomorrow "));
    }

    @Test
    public void holidaysAreTheCountrysUpcomingOnes() throws Exception {
        TestHost.start();
        FiltersHost.knowPlace("Reykjavik");
        ArrayList<specialEvent> holidays = new specialEventManager(app(), "Reykjavik").getSpecialEntries("Holidays", "Reykjavik", "", "");
        List<String> names = new ArrayList<>();
        for (specialEvent h : holidays) names.add(h.getEvent_name() + " " + h.getFromTime());
        System.out.println("Holidays at Reykjavik: " + names);
        // Iceland's year ends with New Year's Eve, so some holiday is always still to come.
        String last = names.get(names.size() - 1);
        assertEquals("New Year's Eve " + LocalDate.now().withMonth(12).withDayOfMonth(31).format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH)) + " 00:00", last);
        for (specialEvent h : holidays) assertFalse(h.getldtFromTime().toLocalDate().isBefore(LocalDate.now()));
    }

    /**
     * On the device's place (no saved place, so the background update has nothing to fetch) a
     * weather file older than the update interval is fetched again, not left empty.
     */
    @Test
    public void staleWeatherFileIsFetchedAgain() throws Exception {
        TestHost.start();
        CSVhandler csv = new CSVhandler(app());
        csv.writeSettingsFile("DefaultLocationType", "current");
        currentLocation.address = "Dublin";
        currentLocation.lat = "53.3498";
        currentLocation.lng = "-6.2603";
        try (FileWriter old = new FileWriter(csv.weatherFile)) {
            old.write(LocalDateTime.now().minusDays(2).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ENGLISH)) + "\n");
        }
        specialEventManager manager = new specialEventManager(app(), "Dublin");
        assertEquals(7, manager.getSpecialEntries("Weekly", "Dublin", "", "").size());
    }
}
