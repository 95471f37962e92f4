/*
 * Robolectric tests that drive MainActivity's home tab through the same screens and files the app
 * uses. Before each test, savedPlace() stores Dublin as the default place and runs weatherUpdate
 * so a forecast is already saved. Most tests then call splash() and open(): these build
 * SplashScreenActivity, take the MainActivity intent it started and build that activity. Some
 * tests bind adapters directly into view holders to check what a reused row shows. Others read the
 * app's CSV caches back from the files directory to compare stored values with the text on screen.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Week strip and day detail, cards and bottom navigation, first run and deep links. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * The fields are address, latitude, longitude, zone id and country code. savePlace writes the
     * first three to settings and the whole array as a locations.csv row, and tests use index 3 to
     * find the place's local day.
     */
    static final String[] DUBLIN = {"Dublin, Ireland", "53.3498", "-6.2603", "Europe/Dublin", "IE"};
    /**
     * Weekday abbreviation followed by dd/MM/yyyy, the prefix of forecast "Date" values and of
     * astronomy cache rows.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH);

    Context context;

    @Before
    public void savedPlace() throws Exception {
        // Runs before every test, so each one starts from a saved Dublin place on a basic purchase
        // state.
        TestHost.start();
        context = RuntimeEnvironment.getApplication();
        savePlace(context, DUBLIN, "basic");
    }

    /** A place chosen earlier (settings and locations.csv as LocationActivity leaves them), not a first run. */
    static void savePlace(Context context, String[] place, String purchaseState) throws Exception {
        // commit() writes synchronously, so the version and the purchase state are stored before
        // the CSV files and the forecast are made.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SkyVersion", "2.90149")
                .putString("Purchase_State", purchaseState).commit();
        CSVhandler csv = new CSVhandler(context);
        csv.writeSettingsFile("DefaultLocationType", "Other");
        // DefaultLocationDetails holds "address;lat;lng".
        csv.writeSettingsFile("DefaultLocationDetails", place[0] + ";" + place[1] + ";" + place[2]);
        csv.writeLocationFile(place);
        // processWeather reads the place from the static currentLocation fields, so they are set
        // just for that call. The address is reset to null afterwards, which leaves no current
        // place for the activities started later.
        currentLocation.address = place[0];
        currentLocation.lat = place[1];
        currentLocation.lng = place[2];
        new weatherUpdate(context).processWeather();
        currentLocation.address = null;
    }

    static void idle() throws InterruptedException {
        // Eight rounds of a 100 ms sleep and a main-looper drain, about 0.8 s, let background
        // fetch results post and run.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The launcher's start; returns the MainActivity intent it hands on. */
    static Intent splash() throws InterruptedException {
        return splash(new Intent());
    }

    static Intent splash(Intent launch) throws InterruptedException {
        // The launch intent may carry a deep link (see withLink). The assertion fails if the
        // splash started anything other than MainActivity, for example the tutorial.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        idle();
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    static MainActivity open(Intent main) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        return activity;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The filter the Filters tab shows. */
    static String filterShown(MainActivity main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Reads the label of the first attached SpecialFragment, or returns null if none is
            // attached.
            if (f instanceof SpecialFragment) return ((TextView) f.getView().findViewById(R.id.txtSpecialEvent)).getText().toString();
        }
        return null;
    }

    static Intent next(Activity activity) {
        // Robolectric removes the intent it returns from the queue, so each call consumes one
        // started activity; the result is null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void premium(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Purchase_State", "premium").commit();
    }

    @Test
    public void dayStripSelectsADayAndOpensItsHours() throws Exception {
        premium(context);
        MainActivity main = open(splash());
        RecyclerView days = main.findViewById(R.id.layout_days);
        // Eight day cards, positions 0 to 7; position 7 is later checked as seven days after
        // today.
        assertEquals(8, days.getAdapter().getItemCount());

        LocalDate third = LocalDate.now().plusDays(2);
        // A first tap on an unselected day only selects it: the header date changes and no
        // activity is started.
        days.getChildAt(2).performClick();
        idle();
        assertEquals(third.format(DateTimeFormatter.ofPattern("EEEE, dd MMM", Locale.ENGLISH)), text(main, R.id.txtCurrentDayDate));
        assertNull(next(main));
        // The selected card is drawn with stroke width 5 and the others with 0.
        assertEquals(0, ((MaterialCardView) days.getChildAt(0)).getStrokeWidth());
        assertEquals(5, ((MaterialCardView) days.getChildAt(2)).getStrokeWidth());
        RecyclerView hours = main.findViewById(R.id.layout_hours);
        assertEquals(48, hours.getAdapter().getItemCount());

        // A second tap on the already selected day opens its detail, passing a specialEvent whose
        // 24 hours all start with that day's DAY prefix.
        days.getChildAt(2).performClick();
        idle();
        Intent detail = next(main);
        specialEvent day = (specialEvent) detail.getSerializableExtra(SpecialEventActivitiesFragmentNew.EXTRA_MESSAGE);
        assertEquals(24, day.getHourlyWeather().size());
        for (LinkedHashMap<String, String> hour : day.getHourlyWeather()) {
            assertTrue(hour.get("Date").startsWith(third.format(DAY)));
        }
        // astronomy from AstronomyInfo, cached in sky_astronomy.csv
        String[] fields = String.join("", Files.readAllLines(new File(context.getFilesDir(), "sky_astronomy.csv").toPath())).split(";");
        String[] astronomy = null;
        // Steps one record of 15 fields at a time, keeping the record for the selected day at
        // Dublin.
        for (int i = 0; i < fields.length; i += 15) {
            if (fields[i].equals(third.format(DAY)) && fields[i + 1].equals(DUBLIN[0])) astronomy = java.util.Arrays.copyOfRange(fields, i, i + 15);
        }
        assertEquals(astronomy[4], text(main, R.id.txtNoon));
        SpecialEventWeatherActivity screen = Robolectric.buildActivity(SpecialEventWeatherActivity.class, detail).setup().get();
        idle();
        assertEquals(astronomy[9], text(screen, R.id.txtMoonrise));
        assertEquals(astronomy[10], text(screen, R.id.txtMoonset));
        assertEquals(astronomy[4], text(screen, R.id.txtNoon));

        // an hour in the strip shows and opens its own day's hours, also after a later hour was bound
        RecyclerView.Adapter strip = hours.getAdapter();
        // Index 47 is the last of the 48 hours and must show 23:00. It is bound in a separate
        // holder before and after row 0 is rebound, so the later binding cannot change what row 0
        // opens.
        RecyclerView.ViewHolder later = strip.createViewHolder(hours, strip.getItemViewType(47));
        strip.bindViewHolder(later, 47);
        strip.bindViewHolder(hours.getChildViewHolder(hours.getChildAt(0)), 0);
        assertEquals("23:00", text(later.itemView, R.id.txtTime));
        strip.bindViewHolder(later, 47);
        // Row 0's click must still open hours that start on the selected day.
        hours.getChildAt(0).performClick();
        idle();
        specialEvent hour = (specialEvent) next(main).getSerializableExtra(SpecialEventActivitiesFragmentNew.EXTRA_MESSAGE);
        assertTrue(hour.getHourlyWeather().get(0).get("Date").startsWith(third.format(DAY)));

        // the last day shares its weekday with today: tapping it twice opens its own hours
        days.scrollToPosition(7);
        idle();
        for (int tap = 0; tap < 2; tap++) {
            days.findViewHolderForAdapterPosition(7).itemView.performClick();
            idle();
        }
        hour = (specialEvent) next(main).getSerializableExtra(SpecialEventActivitiesFragmentNew.EXTRA_MESSAGE);
        assertTrue(hour.getHourlyWeather().get(0).get("Date").startsWith(LocalDate.now().plusDays(7).format(DAY)));

        // a likely rain shows in the alert colour even when little of it falls
        LinkedHashMap<String, String> rainy = new LinkedHashMap<>(java.util.Map.of("Date", third.format(DAY), "Icon", String.valueOf(R.drawable.ic_launcher),
                "Precipitation Probability", "0.9", "Precipitation Intensity", "0", "Temperature High", "20", "Temperature Low", "15"));
        // Probability 0.9 with intensity 0: the precipitation text must take R.color.alert from
        // the probability alone.
        RecyclerView.Adapter rainStrip = new CustomCardDayElementAdaptor(main, null, new ArrayList<>(List.of(rainy)));
        RecyclerView.ViewHolder rainRow = rainStrip.createViewHolder(days, 0);
        rainStrip.bindViewHolder(rainRow, 0);
        assertEquals(main.getResources().getColor(R.color.alert), ((TextView) rainRow.itemView.findViewById(R.id.txtPrecip)).getCurrentTextColor());
    }

    /**
     * Creates and binds a holder for row 0 directly instead of reading a laid-out child, then
     * returns its txtAQI view. The caller checks the visibility of that view's grandparent.
     */
    static TextView aqiOfFirstRow(SpecialEventWeatherActivity screen) {
        RecyclerView list = screen.findViewById(R.id.listviewID);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        return row.itemView.findViewById(R.id.txtAQI);
    }

    // air quality: a day-old cache is fetched again and the AQI shows on a premium user's hourly rows
    @Test
    public void airQualityShowsOnTheHoursAfterAStaleCacheIsRenewed() throws Exception {
        premium(context);
        // Writes airpollutants.csv; its first line begins with the date five days ahead, then the
        // address.
        new AirPollutants(context, DUBLIN[0], DUBLIN[1], DUBLIN[2]).loadAQIData();
        File cache = new File(context.getFilesDir(), "airpollutants.csv");
        DateTimeFormatter lrd = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
        String written = Files.readAllLines(cache.toPath()).get(0);
        assertTrue(written.startsWith(LocalDate.now().plusDays(5).format(lrd) + ";Dublin, Ireland;"));
        // The regex ^[^;]* matches the first field, which is changed to four days ahead so the
        // cache looks a day short. Opening the app must fetch again and write the five-day date
        // back.
        Files.write(cache.toPath(), List.of(written.replaceFirst("^[^;]*", LocalDate.now().plusDays(4).format(lrd))));

        MainActivity main = open(splash());
        assertTrue(Files.readAllLines(cache.toPath()).get(0).startsWith(LocalDate.now().plusDays(5).format(lrd) + ";"));
        // Tapping today's details starts SpecialEventWeatherActivity, which is built here from
        // that intent.
        main.findViewById(R.id.layoutCurrentDayDetails).performClick();
        idle();
        SpecialEventWeatherActivity screen = Robolectric.buildActivity(SpecialEventWeatherActivity.class, next(main)).setup().get();
        TextView aqi = aqiOfFirstRow(screen);
        assertEquals(View.VISIBLE, ((View) aqi.getParent().getParent()).getVisibility());
        // The shown text is passed as the message, so a failure reports it; "N/A" is among the
        // accepted values.
        assertTrue(aqi.getText().toString(), List.of("Good", "Moderate", "Fair", "Poor", "N/A").contains(aqi.getText().toString()));
    }

    // air quality: without a cache file the hours are fetched; an hour is looked up among its own place's
    @Test
    public void airQualityIsFetchedWithoutACacheFileAndLookedUpPerPlace() throws Exception {
        // With the cache file gone, loadAQIData must fetch and still report true.
        new File(context.getFilesDir(), "airpollutants.csv").delete();
        assertTrue(new AirPollutants(context, DUBLIN[0], DUBLIN[1], DUBLIN[2]).loadAQIData());
        // A second place is loaded into the same cache, and the lookup by Paris's first date and
        // time must return a row whose Address is Paris.
        AirPollutants paris = new AirPollutants(context, "Paris, France", "48.8566", "2.3522");
        assertTrue(paris.loadAQIData());
        // The first Paris "Date" is split on spaces, and parts 1 and 2 are passed as the date and
        // the time.
        String[] first = paris.getAirPollutantData("Paris, France").get(0).get("Date").split(" ");
        assertEquals("Paris, France", paris.getAQIbyDateTime("Paris, France", first[1], first[2]).get("Address"));
    }

    // astronomy: each day's sun and moon times keep their own row in the cache
    @Test
    public void astronomyCacheKeepsARowPerDay() throws Exception {
        // Each constructor call writes its day's row to the cache: today, tomorrow and the day
        // after.
        for (int day = 0; day < 3; day++) new AstronomyInfo(context, LocalDate.now().plusDays(day).format(DAY), DUBLIN[0], DUBLIN[1], DUBLIN[2]);
        List<String> rows = Files.readAllLines(new File(context.getFilesDir(), "sky_astronomy.csv").toPath());
        // Exactly three rows in call order, each starting with "day;address;", so no day replaced
        // another.
        assertEquals(3, rows.size());
        for (int day = 0; day < 3; day++) assertTrue(rows.get(day).startsWith(LocalDate.now().plusDays(day).format(DAY) + ";" + DUBLIN[0] + ";"));
    }

    static void tapNav(MainActivity main, int item) throws InterruptedException {
        BottomNavigationView nav = main.findViewById(R.id.bottomNav_view);
        // Clicks the menu item's own view, as a tap would, rather than setting the selected item.
        nav.findViewById(item).performClick();
        idle();
    }

    static String proPoster() {
        return ActivityProPoster.class.getName();
    }

    // basic users get the trial card; its taps, next rain and radar lead to the upgrade screen
    @Test
    public void basicUserIsOfferedTheUpgradeScreen() throws Exception {
        MainActivity main = open(splash());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTrial).getVisibility());
        // Without premium, the next-rain text is the unlock prompt, and the trial card, the
        // next-rain card and the radar item each start ActivityProPoster.
        assertEquals("Click here to unlock this feature.", text(main, R.id.txtNextRainDate));
        main.findViewById(R.id.layoutTrial).performClick();
        assertEquals(proPoster(), next(main).getComponent().getClassName());
        main.findViewById(R.id.layoutNextRain).performClick();
        assertEquals(proPoster(), next(main).getComponent().getClassName());
        tapNav(main, R.id.menu_radar_map);
        assertEquals(proPoster(), next(main).getComponent().getClassName());
    }

    // premium users see the next rain, radar, and the weekend / tomorrow filters
    @Test
    public void premiumUserSeesNextRainAndNavigates() throws Exception {
        premium(context);
        MainActivity main = open(splash());
        assertEquals(View.GONE, main.findViewById(R.id.layoutTrial).getVisibility());
        // The expected text comes from the first "Rain" entry. It is "Today HH:mm" or "Tomorrow
        // HH:mm", otherwise weekday, date and time, where HH:mm is the last five characters of
        // getFromTime. For example, a rain from tomorrow at 14:00 reads "Tomorrow 14:00".
        specialEvent rain = new specialEventManager(context, DUBLIN[0]).getSpecialEntries("Rain", DUBLIN[0], "", "").get(0);
        LocalDate rainDay = rain.getldtFromTime().toLocalDate();
        String time = rain.getFromTime().substring(rain.getFromTime().length() - 5);
        String expected = rainDay.equals(LocalDate.now()) ? "Today " + time : rainDay.equals(LocalDate.now().plusDays(1)) ? "Tomorrow " + time
                : rain.getldtFromTime().format(DateTimeFormatter.ofPattern("EEE, dd MMM HH:mm", Locale.ENGLISH));
        assertEquals(expected, text(main, R.id.txtNextRainDate));

        ViewPager pager = main.findViewById(R.id.view_pager);
        // Each shortcut is tapped from page 0 and must move the pager to page 1 showing that
        // filter's label.
        for (String filter : new String[]{"Weekend Activities", "Tomorrow Activities"}) {
            pager.setCurrentItem(0);
            idle();
            tapNav(main, filter.startsWith("Weekend") ? R.id.menu_weekend : R.id.menu_tomorrow);
            assertEquals(1, pager.getCurrentItem());
            assertEquals(filter, filterShown(main));
        }
        pager.setCurrentItem(0);
        idle();
        tapNav(main, R.id.menu_radar_map);
        // The radar item starts RadarFragment as the component of the started intent.
        assertEquals(RadarFragment.class.getName(), next(main).getComponent().getClassName());
    }

    // the first run (after the tutorial) creates the default alerts and favourites once; runs 2 and 5 ask for a rating
    @Test
    public void firstRunDefaultsAndRatingPrompt() throws Exception {
        // Without SkyVersion the splash treats this run as the first one and starts
        // TutorialActivity.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("SkyVersion").commit();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent tutorial = next(splash);
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // Returning RESULT_OK for the tutorial lets the splash go on to start MainActivity.
        shadowOf(splash).receiveResult(tutorial, Activity.RESULT_OK, new Intent());
        idle();
        open(next(splash));
        List<String> alerts = new ArrayList<>();
        for (LinkedHashMap<String, String> row : new CSVhandler(context).readSpecialEventFile()) alerts.add(row.get("Event"));
        // The first run writes these ten default alerts in this order.
        assertEquals(List.of("Rain", "Tomorrow", "Weekend", "Windy", "Severe Weather", "Poor Air Quality", "New Moon",
                "Sunscreen", "Temperature Extremes", "Stargazing"), alerts);
        assertEquals("true", PreferenceManager.getDefaultSharedPreferences(context).getString("Sky:Rain:Favourite", ""));
        // No rating dialog appears on the first run.
        assertNull(ShadowDialog.getLatestDialog());

        // Runs 2 to 6 reopen the app, and reset() clears the previous run's dialog so each run is
        // judged alone. A dialog with btnRate must appear only on runs 2 and 5.
        for (int run = 2; run <= 6; run++) {
            ShadowDialog.reset();
            open(splash());
            Dialog rating = ShadowDialog.getLatestDialog();
            assertEquals("run " + run, run == 2 || run == 5, rating != null && rating.findViewById(R.id.btnRate) != null);
        }
        // After six runs there are still exactly ten alerts, so the defaults were not added again.
        assertEquals(10, new CSVhandler(context).readSpecialEventFile().size());
    }

    /** The launch intent carrying a link the way Dynamic Links hands one to the app. */
    static Intent withLink(String link) {
        // Serializes a DynamicLinkData carrying the link into the extra named for Firebase Dynamic
        // Links data.
        Intent launch = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, link, 0, 0L, null, null), launch,
                "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return launch;
    }

    // a shared filter link opens that filter; a shared event link creates the event
    @Test
    public void deepLinksOpenAFilterAndCreateAnEvent() throws Exception {
        // The query holds an encoded "special=Rain" (%3D is '='), which opens page 1 with the Rain
        // filter.
        MainActivity main = open(splash(withLink("https://sky.example/?special%3DRain&utm=share")));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Rain", filterShown(main));

        // the event link reaches a user whose place is the device's location
        new CSVhandler(context).writeSettingsFile("DefaultLocationType", "current");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String date = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("ddMMyyyy"));
        // The text after "event=" is ';'-separated: the name with '-' for a space, tomorrow as
        // ddMMyyyy, three number fields and the place.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, withLink("https://sky.example/?event%3DBeach-Walk;" + date + ";10;14;08;Dublin&utm=share")).setup().get();
        // A GPS fix near Dublin is simulated after the splash is set up, with the fine-location
        // permission granted above.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.35);
        here.setLongitude(-6.26);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        // Handling the link leaves the location type as "current".
        assertEquals("current", new CSVhandler(context).readSettingsFile("DefaultLocationType"));
        main = open(next(splash));
        // The event link opens page 3, shows a dialog naming the event and stores exactly one
        // event, "Beach Walk".
        assertEquals(3, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("The Beach Walk event has been created.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtEventDetails)).getText().toString());
        ArrayList<LinkedHashMap<String, String>> events = new CSVhandler(context).readEventFile();
        assertEquals(1, events.size());
        assertEquals("Beach Walk", events.get(0).get("Event"));
    }

    // the home tab's today is the place's own, here always a day ahead of the device's
    @Test
    public void homeTabShowsTodayOfAPlaceAheadOfTheDevicesDate() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // Etc/GMT+12 is UTC−12, because the sign is inverted in these zone ids, so Auckland's date
        // runs ahead of the device's.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        try {
            savePlace(context, new String[]{"Auckland, New Zealand", "-36.8485", "174.7633", "Pacific/Auckland", "NZ"}, "basic");
            MainActivity main = open(splash());
            assertTrue(text(main, R.id.txtTempCurrent), text(main, R.id.txtTempCurrent).endsWith("° right now"));
            assertEquals(LocalDate.now(ZoneId.of("Pacific/Auckland")).format(DateTimeFormatter.ofPattern("EEEE, dd MMM", Locale.ENGLISH)),
                    text(main, R.id.txtCurrentDayDate));
        } finally {
            // Restored in finally so later tests run in the device's own zone even if an assertion
            // fails.
            TimeZone.setDefault(device);
        }
    }

    // the hourly rows: basic users get ads between the hours, not in place of one; a reused row shows only its new hour
    @Test
    public void hourlyRowsShowEveryHourAndOnlyTheirOwnValues() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.widget.FrameLayout parent = new android.widget.FrameLayout(activity);
        // Uses a real forecast fetched from the weather server for Dublin.
        ArrayList<LinkedHashMap<String, String>> hours = new hourlyWeather(new weatherHandler().getWeatherData(DUBLIN[1], DUBLIN[2])).getHourlyWeatherList();
        java.time.LocalDateTime from = java.time.LocalDateTime.now().minusDays(1), to = from.plusDays(5);
        // Eight hours in a window from a day ago to four days ahead.
        CustomListAdaptor list = new CustomListAdaptor(activity, new ArrayList<>(hours.subList(0, 8)), from, to);
        // For a basic user, 8 hours and 2 ad rows make 10. The last position, 9, must show the
        // eighth hour, index 7, so the ads are inserted between hours rather than replacing one.
        // substring(17) skips "EEE dd/MM/yyyy - " (4+10+3 characters) to leave HH:mm.
        assertEquals(10, list.getItemCount());
        RecyclerView.ViewHolder row = list.createViewHolder(parent, list.getItemViewType(9));
        list.bindViewHolder(row, 9);
        assertEquals(hours.get(7).get("Date").substring(17), text(row.itemView, R.id.txtCurrent));

        premium(context);
        // Copies, so the edits do not touch the fetched list.
        LinkedHashMap<String, String> hot = new LinkedHashMap<>(hours.get(0)), mild = new LinkedHashMap<>(hours.get(1));
        hot.put("Temperature", "35");
        mild.put("Temperature", "20");
        // Only the mild hour has pollutant values, so its row shows the AQI block.
        for (String key : new String[]{"aqi", "pm2_5", "pm10", "co", "no", "no2", "o3", "so2", "nh3"}) mild.put(key, "1");
        list = new CustomListAdaptor(activity, new ArrayList<>(List.of(hot, mild)), from, to);
        row = list.createViewHolder(parent, 0);
        list.bindViewHolder(row, 0);
        int alert = ((TextView) row.itemView.findViewById(R.id.txtTemp)).getCurrentTextColor();
        // The holder that showed the 35° hour is rebound to the 20° hour, and its temperature
        // colour must change from the hot colour.
        list.bindViewHolder(row, 1);
        list.bindViewHolder(row, 1);
        assertTrue(alert != ((TextView) row.itemView.findViewById(R.id.txtTemp)).getCurrentTextColor());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.layoutAQIInner).getVisibility());
        assertEquals("PM2.5: 1", text(row.itemView, R.id.txtAQIPM2_5));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // a forecast can travel as a serializable extra; an event from yesterday evening to tonight has its hours from now on
    @Test
    public void forecastSerializesAndAWindowFromYesterdayStartsNow() throws Exception {
        hourlyWeather forecast = new hourlyWeather(new weatherHandler().getWeatherData(DUBLIN[1], DUBLIN[2]));
        // writeObject throws NotSerializableException if any part of the forecast is not
        // Serializable; the bytes are discarded.
        new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(forecast);
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(ZoneId.of(DUBLIN[3]));
        // The window runs from yesterday 20:00 to today 23:00 in Dublin time, and its first hour
        // must be the current Dublin hour written as "... - HH:00".
        List<LinkedHashMap<String, String>> hours = forecast.getHourlyWeatherFromDate(now.minusDays(1).format(DAY), now.format(DAY), "20:00", "23:00");
        assertEquals(now.format(DateTimeFormatter.ofPattern("EEE dd/MM/yyyy - HH", Locale.ENGLISH)) + ":00", hours.get(0).get("Date"));
    }

    // the hourly rows' wind direction: bearings just short of 360 are north
    @Test
    public void windBearingsNearNorthReadNorth() {
        // Each text is an arrow and then a compass point: 350° reads N and 315° reads NW.
        assertEquals("\u2193 N", hourlyWeather.convertWindDirectionText("350"));
        assertEquals("\u2198 NW", hourlyWeather.convertWindDirectionText("315"));
    }

    /** MainActivity brought back with no place at all (none saved, none current) opens without crashing. */
    @Test
    public void homeTabWithoutAnyPlaceOpens() throws Exception {
        // With no settings file there is no saved place. MainActivity is built without a splash
        // intent and must still inflate its tabs.
        new File(context.getFilesDir(), "pwsettings.csv").delete();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertNotNull(main.findViewById(R.id.tab_layout));
    }

    /** A day's activity row bound again after later rows were made shows its own entry in its own views. */
    @Test
    public void activityRowBoundAgainShowsItsEntry() throws Exception {
        premium(context);
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        String day = LocalDate.now().plusDays(1).format(DAY);
        ArrayList<specialEvent> entries = new ArrayList<>();
        // Two entries, each tomorrow from 10:00 to 12:00.
        for (String name : new String[]{"Beach", "Jogging"}) entries.add(new specialEvent(name, day + " - 10:00", day + " - 12:00", new ArrayList<>()));
        CustomCardSpecialEventActivityAdaptor rows = new CustomCardSpecialEventActivityAdaptor(activity, null, null, entries);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        // The holders are created with view types 0 and 1 and bound out of order, so each must
        // show its own entry in its own views.
        CustomCardSpecialEventActivityAdaptor.MyViewHolder first = rows.onCreateViewHolder(list, 0), second = rows.onCreateViewHolder(list, 1);
        rows.onBindViewHolder(second, 1);
        rows.onBindViewHolder(first, 0);
        assertEquals("Beach", ((TextView) first.itemView.findViewById(R.id.txtSpecialEvent)).getText().toString());
        assertEquals("Jogging", ((TextView) second.itemView.findViewById(R.id.txtSpecialEvent)).getText().toString());
    }
}
