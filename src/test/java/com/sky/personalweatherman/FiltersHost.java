/*
 * Test helpers that open the Filters tab the way a returning user reaches it. start() puts a saved
 * Dublin place into preferences and the CSV settings, runs SplashScreenActivity and builds
 * MainActivity from the intent the splash started. If locations.csv has no Dublin row, start()
 * first fetches one from the weather server. filters() then finds the tab's SpecialFragment, and
 * pick, choose and swipe drive it as a user would. Each step ends in idle(), which lets background
 * fetch callbacks reach the main looper and run.
 */
package com.sky.personalweatherman;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The Filters tab's tests start as a user does on a later run: a saved place (Dublin, picked
 * earlier through LocationActivity, so locations.csv knows it), then SplashScreenActivity, which
 * starts MainActivity.
 */
final class FiltersHost {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A place as LocationActivity stores it: its locations.csv row from the weather server. */
    static void knowPlace(String address) throws Exception {
        // One-element array so the callback lambda can store its reply; it stays null until the
        // callback fires.
        String[][] details = new String[1][];
        new weatherHandler().getLocationDetails(address, output -> details[0] = output.split(";"));
        // Polls up to 100 times at 20 ms, about 2 s, draining the main looper each round so a
        // callback posted there can run.
        for (int i = 0; i < 100 && details[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fields 1 to 4 of the semicolon-split reply become the locations.csv row for the address;
        // field 0 is not stored.
        new CSVhandler(app()).writeLocationFile(address, details[0][1], details[0][2], details[0][3], details[0][4]);
    }

    static MainActivity start(Intent splash) throws Exception {
        TestHost.start();
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("SkyVersion", "2.90149").apply();
        CSVhandler csv = new CSVhandler(app());
        // The fetch is skipped when locations.csv already holds Dublin, and the stored row is
        // reused.
        if (!csv.doesLocationExist("Dublin")) knowPlace("Dublin");
        // Builds "Dublin;lat;lng" from the stored row, the form DefaultLocationDetails is written
        // in below.
        String[] dublin = {"Dublin", csv.getLocationDetails("Dublin").get("Lat"), csv.getLocationDetails("Dublin").get("Lng")};
        csv.writeSettingsFile("DefaultLocationType", "other");
        csv.writeSettingsFile("DefaultLocationDetails", String.join(";", dublin));
        // The splash's started MainActivity intent is read back rather than launched, then built
        // with setup() so MainActivity gets the same extras.
        SplashScreenActivity splashActivity = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
        Intent main = shadowOf(splashActivity).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        return activity;
    }

    static MainActivity start() throws Exception {
        return start(new Intent(app(), SplashScreenActivity.class));
    }

    /**
     * Returns the first attached SpecialFragment and fails the test when MainActivity has none.
     */
    static SpecialFragment filters(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SpecialFragment) return (SpecialFragment) f;
        }
        throw new AssertionError("no Filters tab");
    }

    /** Taps the filter's row in ActivityFilters' list. */
    static void pick(android.widget.ListView list, String filter) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh from the adapter, with no recycled view, and matched on
            // its txtSpecialEvent label; only the first match is clicked.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (filter.equals(((android.widget.TextView) row.findViewById(R.id.txtSpecialEvent)).getText().toString())) {
                row.findViewById(R.id.layoutFilterDetails).performClick();
                return;
            }
        }
        throw new AssertionError(filter + " not listed");
    }

    /** Shows a filter as ActivityFilters returns it. */
    static void choose(SpecialFragment tab, String filter) throws InterruptedException {
        // Delivers the request code, RESULT_OK and a "Filter" extra straight to onActivityResult,
        // without opening the ActivityFilters screen.
        tab.onActivityResult(SpecialFragment.GET_FILTER_REQUEST_CODE, android.app.Activity.RESULT_OK, new Intent().putExtra("Filter", filter));
        idle();
    }

    /** Pulls the list down, as a user refreshes it. */
    static void swipe(SpecialFragment tab) throws Exception {
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout = tab.getView().findViewById(R.id.swipeRefresh);
        // The private mListener field is read by reflection and invoked directly, which runs the
        // same refresh a pull-down would start, with no touch gesture.
        java.lang.reflect.Field listener = layout.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle();
    }

    /** Lets posted work and the background fetches' callbacks run. */
    static void idle() throws InterruptedException {
        // Ten rounds of draining and then sleeping 50 ms, about 0.5 s, give worker threads time to
        // post results. The final idle runs whatever they posted during the last sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
