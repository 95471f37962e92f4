package com.sky.personalweatherman;

import static com.sky.personalweatherman.FiltersHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The filters whose results come from outside data (tides, holidays, air quality) or whole days. */
@RunWith(RobolectricTestRunner.class)
public class DataFiltersTest {

    @Test
    public void dataFiltersListTheirResultsAtAPlace() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("Purchase_State", "premium").apply();
        SpecialFragment tab = FiltersHost.filters(FiltersHost.start());
        FiltersHost.choose(tab, "Tides");
        List<String> tides = BrowseFilterTest.shown(tab.getView());
        assertTrue(tides.size() >= 10);  // two highs and two lows a day for a week, less the past hours
        assertTrue(tides.get(0).contains(" tide | "));
        FiltersHost.choose(tab, "Tomorrow");
        assertEquals(1, BrowseFilterTest.shown(tab.getView()).size());
        assertTrue(BrowseFilterTest.shown(tab.getView()).get(0).contains("| Tomorrow "));
    }

    /** A place picked in the tab, as LocationActivity returns it. */
    static void pickPlace(MainActivity main, SpecialFragment tab, String place) throws Exception {
        FiltersHost.knowPlace(place);
        tab.getView().findViewById(R.id.txtLocationSpecialEvent).performClick();
        Intent toLocation = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(toLocation, Activity.RESULT_OK, new Intent().putExtra("Address", place));
        FiltersHost.idle();
    }

    static List<String> entries(List<specialEvent> events) {
        List<String> entries = new ArrayList<>();
        for (specialEvent e : events) entries.add(e.getEvent_name() + " " + e.getFromTime());
        java.util.Collections.sort(entries);
        return entries;
    }

    @Test
    public void tidesAirQualityAndHolidaysFollowAPlacePickedInTheTab() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("Purchase_State", "premium").apply();
        MainActivity main = FiltersHost.start();
        SpecialFragment tab = FiltersHost.filters(main);
        for (String place : new String[]{"Sydney", "Reykjavik"}) {
            pickPlace(main, tab, place);
            for (String filter : new String[]{"Tides", "Air Quality", "Holidays"}) {
                FiltersHost.choose(tab, filter);
                // what the tab lists when the app opens at that place
                List<String> atPlace = entries(new specialEventManager(app(), place).getSpecialEntries(filter, place, "", ""));
                System.out.println(filter + " at " + place + ": " + atPlace);
                assertFalse(atPlace.isEmpty());
                assertEquals(filter + " at " + place, atPlace, entries(ReflectionHelpers.getField(tab, "eventEntries")));
            }
        }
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

    /** A place the manager is built for, not in locations.csv, is looked up and saved under its own name. */
    @Test
    public void managerSavesAnUnknownPlaceUnderItsName() throws Exception {
        TestHost.start();
        currentLocation.address = "Dublin";
        currentLocation.lat = "53.3498";
        currentLocation.lng = "-6.2603";
        new specialEventManager(app(), "Madrid");
        FiltersHost.idle();
        assertTrue(new CSVhandler(app()).doesLocationExist("Madrid"));
    }

    /** A holiday beyond the forecast has no weather of its own, whatever the holiday before it had. */
    @Test
    public void holidayBeyondTheForecastHasNoWeather() throws Exception {
        TestHost.start();
        Holidays holidays = new Holidays("IE", new hourlyWeather(new weatherHandler().getWeatherData("53.3498", "-6.2603")));
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.ENGLISH);
        holidays.setRaw_HolidayResult("[{\"name\":\"Near\",\"date\":\"" + LocalDate.now().plusDays(1).format(md)
                + "\"},{\"name\":\"Far\",\"date\":\"" + LocalDate.now().plusDays(30).format(md) + "\"}]");
        List<specialEvent> days = holidays.processHolidayInfo();
        assertFalse(days.get(0).getDay_summary().isEmpty());
        assertEquals(List.of("", ""), List.of(days.get(1).getDay_summary(), days.get(1).getSunriseTime()));
    }

    /** An event's rows for a date whose end time is not forecast stop at that date's last row. */
    @Test
    public void rowsOfADateStopAtItsLastRow() {
        DateTimeFormatter day = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);
        String first = LocalDate.now().plusDays(1).format(day), next = LocalDate.now().plusDays(2).format(day);
        ArrayList<java.util.LinkedHashMap<String, String>> rows = new ArrayList<>();
        for (String hour : new String[]{first + " 10:00", first + " 11:00", next + " 10:00"}) {
            rows.add(new java.util.LinkedHashMap<>(java.util.Map.of("Date", hour)));
        }
        specialEvent event = new specialEvent("Holiday", first + " - 00:00", first + " - 23:00", rows);
        event.setTimeZone("UTC");
        assertEquals(rows.subList(0, 2), event.getHourlyWeatherFromDate(first, "10:00", "23:00"));
    }
}
