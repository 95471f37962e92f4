/*
 * Robolectric tests of the threshold editor SpecialEventConfigActivity with the units set to
 * Fahrenheit. The first test runs as a Pro user: it records Jogging's rows and opens the editor
 * from Customize. It then moves the sliders, confirms, and checks the Celsius values in default
 * SharedPreferences under "Sky:Jogging:…" keys. After that it refreshes the tab to see the rows
 * change, reopens the editor to see the saved value, and resets it to bring the original rows
 * back. The second test opens the editor directly and checks that a converted minimum survives a
 * save-and-reopen round trip, and that Moonlit's clouds label reads " or less".
 */
package com.sky.personalweatherman;

import static com.sky.personalweatherman.FiltersHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A Pro user widens Jogging's thresholds (units °F) and resets them; the tab follows. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeFilterTest {

    @Test
    public void thresholdsAreSavedInCelsiusAndChangeTheResults() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Premium must be set before start so Customize opens the editor instead of the upgrade
        // screen.
        prefs.edit().putString("Purchase_State", "premium").apply();
        // The units setting lives in the app's settings file, not in SharedPreferences; both are
        // read when the screens start.
        new CSVhandler(app()).writeSettingsFile("Units", "F");
        MainActivity main = FiltersHost.start();
        SpecialFragment tab = FiltersHost.filters(main);
        FiltersHost.choose(tab, "Jogging");
        // Rows with the default Jogging thresholds, compared against after widening and after the
        // reset.
        List<String> before = BrowseFilterTest.shown(tab.getView());
        System.out.println("Jogging at Dublin: " + before);

        tab.getView().findViewById(R.id.btnEdit).performClick();
        Intent config = shadowOf(main).getNextStartedActivity();
        // The editor learns which filter to edit from the "SelectedEvent" extra.
        assertEquals("Jogging", config.getStringExtra("SelectedEvent"));
        SpecialEventConfigActivity screen = Robolectric.buildActivity(SpecialEventConfigActivity.class, config).setup().get();
        SeekBar tempMin = screen.findViewById(R.id.seekbarTempMin);
        // Default 9 °C converted to Fahrenheit: 9 × 9/5 + 32 = 48.2, shown as 48.
        assertEquals(48, tempMin.getProgress());  // 9 °C shown in °F
        assertEquals("48", ((TextView) screen.findViewById(R.id.txtTempMin)).getText().toString());
        assertFalse(((SeekBar) screen.findViewById(R.id.seekbarUV)).isEnabled());  // Jogging has no UV criterion

        // 32 °F is (32 − 32) × 5/9 = 0 °C, which is why the saved minimum is "0".
        tempMin.setProgress(32);
        // Every other criterion is pushed to its bar's maximum to widen the filter as far as it
        // goes.
        for (int id : new int[]{R.id.seekbarTempMax, R.id.seekbarPrecipProb, R.id.seekbarPrecipInt, R.id.seekbarWind, R.id.seekbarHumidity}) {
            SeekBar bar = screen.findViewById(id);
            bar.setProgress(bar.getMax());
        }
        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals("0", prefs.getString("Sky:Jogging:Temperature", null));
        // The maximum is likewise stored in Celsius, not in the °F shown on the bar.
        assertEquals("49", prefs.getString("Sky:Jogging:Temperature Max", null));
        // The humidity bar at its maximum is saved as "1.0".
        assertEquals("1.0", prefs.getString("Sky:Jogging:Humidity", null));

        // Refreshes the tab so it re-reads the saved thresholds.
        FiltersHost.swipe(tab);
        List<String> widened = BrowseFilterTest.shown(tab.getView());
        System.out.println("Jogging widened: " + widened);
        assertNotEquals(before, widened);

        // Rebuilding from the same intent shows the stored 0 °C converted back to 32 °F.
        screen = Robolectric.buildActivity(SpecialEventConfigActivity.class, config).setup().get();
        assertEquals(32, ((SeekBar) screen.findViewById(R.id.seekbarTempMin)).getProgress());
        // Reset removes the stored key, so the default 9 °C (48 °F) applies again.
        screen.findViewById(R.id.btnReset).performClick();
        assertEquals(null, prefs.getString("Sky:Jogging:Temperature", null));
        assertEquals(48, ((SeekBar) screen.findViewById(R.id.seekbarTempMin)).getProgress());
        FiltersHost.swipe(tab);
        // With the defaults back, the rows match the first reading exactly.
        assertEquals(before, BrowseFilterTest.shown(tab.getView()));
    }

    /** 30 °F, saved as -1 °C, stays Jogging's minimum when the screen opens again; Moonlit wants clouds at most its limit. */
    @Test
    public void aMinimumOf30FahrenheitStaysACriterion() throws Exception {
        // No premium is set here; the editor is built directly from an intent, skipping the tab.
        new CSVhandler(app()).writeSettingsFile("Units", "F");
        Intent config = new Intent(app(), SpecialEventConfigActivity.class).putExtra("SelectedEvent", "Jogging");
        SpecialEventConfigActivity screen = Robolectric.buildActivity(SpecialEventConfigActivity.class, config).setup().get();
        ((SeekBar) screen.findViewById(R.id.seekbarTempMin)).setProgress(30);
        screen.findViewById(R.id.btnConfirm).performClick();
        screen = Robolectric.buildActivity(SpecialEventConfigActivity.class, config).setup().get();
        // An enabled bar means the minimum is still an active criterion after the round trip.
        assertTrue(screen.findViewById(R.id.seekbarTempMin).isEnabled());
        assertEquals(30, ((SeekBar) screen.findViewById(R.id.seekbarTempMin)).getProgress());
        // putExtra changes the shared intent in place, so this build opens the editor for Moonlit.
        screen = Robolectric.buildActivity(SpecialEventConfigActivity.class, config.putExtra("SelectedEvent", "Moonlit")).setup().get();
        assertEquals(" or less", ((TextView) screen.findViewById(R.id.txtCloudsParam)).getText().toString());
    }
}
