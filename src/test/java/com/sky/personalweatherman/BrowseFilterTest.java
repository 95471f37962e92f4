/*
 * Robolectric test that drives the Filters tab of the main screen from outside, the way a user
 * would. It opens ActivityFilters from the tab's label and picks "Weekly". It then feeds
 * ActivityFilters' result back to MainActivity and checks the seven listed days against the Dublin
 * forecast. Next it swaps the place by answering the LocationActivity request directly and checks
 * that the rows change. Finally it checks that a basic user's Customize button and a Pro filter
 * lead to ActivityProPoster, while a free filter sent as a fragment result shows without starting
 * anything. The static shown helper is reused by the other filter tests.
 */
package com.sky.personalweatherman;

import static com.sky.personalweatherman.FiltersHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/** The Filters tab at a place, another filter picked in ActivityFilters, another place. */
@RunWith(RobolectricTestRunner.class)
public class BrowseFilterTest {

    /**
     * Reads the result list as one string per visible row, "current | date toTime | summary". Only
     * children created by this layout pass are read, so rows below the 20000-pixel height would be
     * missed.
     */
    static List<String> shown(View root) {
        RecyclerView list = root.findViewById(R.id.listviewID);
        // A measure spec of 0 is UNSPECIFIED with size 0, so the list sizes itself freely.
        list.measure(0, 0);
        // The layout pass makes RecyclerView create and bind its row views; without it
        // getChildCount stays 0 and no rows are read.
        list.layout(0, 0, 1080, 20000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.txtCurrent)).getText() + " | " + ((TextView) row.findViewById(R.id.txtDate)).getText()
                    + " " + ((TextView) row.findViewById(R.id.txtToTime)).getText() + " | " + ((TextView) row.findViewById(R.id.txtSummary)).getText());
        }
        return rows;
    }

    @Test
    public void browsesFiltersAndPlaces() throws Exception {
        MainActivity main = FiltersHost.start();
        SpecialFragment tab = FiltersHost.filters(main);
        View root = tab.getView();
        TextView label = root.findViewById(R.id.txtSpecialEvent);
        TextView place = root.findViewById(R.id.txtLocationSpecialEvent);
        // Expected state before any choice: the "Weekly Activities" filter at Dublin.
        assertEquals("Weekly Activities", label.getText().toString());
        assertEquals("Dublin", place.getText().toString());

        // The label opens the filter list; "Weekly" is picked there.
        label.performClick();
        ShadowActivity shadow = shadowOf(main);
        // Consumes the for-result intent the label click started; the same intent object is reused
        // below to deliver the reply.
        Intent filtersIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ActivityFilters.class.getName(), filtersIntent.getComponent().getClassName());
        // ActivityFilters is built from the intent the tab sent, so it sees whatever extras the
        // tab put there.
        ActivityFilters filters = Robolectric.buildActivity(ActivityFilters.class, filtersIntent).setup().get();
        ListView listFilters = filters.findViewById(R.id.listFilters);
        FiltersHost.pick(listFilters, "Weekly");
        assertTrue(filters.isFinishing());
        // Hands the picked filter back to MainActivity under the original request, as the system
        // would after ActivityFilters finishes.
        shadow.receiveResult(filtersIntent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        // Runs the main looper so the tab finishes handling the result before the label and rows
        // are read.
        idle();
        assertEquals("Weekly", label.getText().toString());
        List<String> days = shown(root);
        System.out.println("Weekly at Dublin: " + days);
        // One row per forecast day.
        assertEquals(7, ((RecyclerView) root.findViewById(R.id.listviewID)).getAdapter().getItemCount());
        // each row is a day of the place's forecast, with that day's summary
        List<LinkedHashMap<String, String>> forecast = new hourlyWeather(MainActivity.getRawWeather(main, "Dublin", "")).getDailyWeather().getWeeklyWeather();
        for (int i = 0; i < 7; i++) {
            // Each forecast "Date" has the form "EEE dd/MM/yyyy", with an English short day name.
            LocalDate day = LocalDate.parse(forecast.get(i).get("Date"), DateTimeFormatter.ofPattern("EEE dd/MM/yyyy", Locale.ENGLISH));
            // A row starts with the full English day name, for example "Monday | ", and ends with
            // that day's summary.
            assertTrue(days.get(i), days.get(i).startsWith(day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " | "));
            assertTrue(days.get(i), days.get(i).endsWith(" | " + forecast.get(i).get("Summary")));
        }

        // Another place, as LocationActivity returns it.
        FiltersHost.knowPlace("Madrid");
        // The test never runs LocationActivity; it answers the request with RESULT_OK and an
        // "Address" extra.
        place.performClick();
        Intent locationIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(LocationActivity.class.getName(), locationIntent.getComponent().getClassName());
        shadow.receiveResult(locationIntent, Activity.RESULT_OK, new Intent().putExtra("Address", "Madrid"));
        idle();
        assertEquals("Madrid", place.getText().toString());
        List<String> madrid = shown(root);
        System.out.println("Weekly at Madrid: " + madrid);
        assertEquals(7, madrid.size());
        // Madrid's week must differ from Dublin's, which shows the rows were reloaded for the new
        // place.
        assertTrue(!madrid.equals(days));

        // A basic user is sent to the upgrade screen by Customize and by a Pro filter.
        root.findViewById(R.id.btnEdit).performClick();
        // Customize opens the upgrade screen with a plain startActivity, not one for a result.
        assertEquals(ActivityProPoster.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        FiltersHost.choose(tab, "Camping");
        assertEquals(ActivityProPoster.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The refused Pro filter leaves the label on the last free filter.
        assertEquals("Weekly", label.getText().toString());
        // A free filter then sent by the Home tab's activity card is shown.
        android.os.Bundle card = new android.os.Bundle();
        card.putString("bundleKey", "Weekly Activities");
        // Clears earlier starts so the null check below only sees what this fragment result
        // triggers.
        shadow.clearNextStartedActivities();
        // The tab listens on the activity's fragment manager under "key" and reads the filter name
        // from "bundleKey".
        main.getSupportFragmentManager().setFragmentResult("key", card);
        idle();
        assertEquals(null, shadow.getNextStartedActivity());
        assertEquals("Weekly Activities", label.getText().toString());
    }
}
