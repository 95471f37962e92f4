/*
 * Exercises the app's four home-screen widget providers the way a launcher would. Before each
 * test, savedPlace writes Celsius units, a default London place and a Picnic event in Paris for
 * tomorrow, then runs weatherUpdate so cached weather exists. Robolectric's createWidgets builds
 * two widgets of one kind and runs the provider's update. The helpers read each widget through the
 * views applied from its latest RemoteViews. A click on those views sends the widget's
 * PendingIntent broadcast, which the test passes to a fresh provider's onReceive. The activity
 * that provider then starts is read for the "sky.message" bundle it carries.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Two widgets of each kind updated as the launcher does, read through their applied
 * RemoteViews, and their taps, refresh and edit broadcasts delivered to the provider.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Application app;
    /**
     * Shadow of the application's AppWidgetManager; it keeps the RemoteViews each widget id was
     * last updated with.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void savedPlace() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        CSVhandler csv = new CSVhandler(app);
        csv.writeSettingsFile("Units", "C");
        csv.writeSettingsFile("DefaultLocationType", "other");
        csv.writeSettingsFile("DefaultLocationDetails", "London, United Kingdom;51.5074;-0.1278");
        // The event date uses the dd/MM/yyyy form the event file is read with, for example
        // 05/06/2025.
        String tomorrow = LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        csv.writeEventFile("Picnic", tomorrow, "10:00", "16:00", "Paris, France", "48.8566", "2.3522", "-1", "-1", "4321", "Event", "-1", "false", "Europe/Paris", tomorrow);
        // The widgets read weather saved by this update, so a false result stops the test here
        // rather than showing empty widgets later.
        assertTrue(new weatherUpdate(app).processWeather());
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private boolean shown(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** A click on a widget's view sends its PendingIntent's broadcast, returned here. */
    private Intent click(int widgetId, int viewId) {
        // Relies on the click being the latest broadcast, so the last recorded intent is taken as
        // the click's.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private Bundle skyMessage() {
        return shadowOf(app).getNextStartedActivity().getBundleExtra("sky.message");
    }

    @Test
    public void currentWidgetsShowTheSavedPlaceAndTheTapOpensItsWeather() {
        int[] ids = widgets.createWidgets(WidgetCurrentProvider.class, R.layout.widget_current, 2);
        for (int id : ids) {
            System.out.println("Current widget " + id + ": " + text(id, R.id.tempCurrent) + " " + text(id, R.id.txtWeatherAhead)
                    + ", rain " + text(id, R.id.txtRainProbability) + ", wind " + text(id, R.id.txtWind) + ", " + text(id, R.id.txtDay1) + " " + text(id, R.id.txtDay1Temp));
            // A whole number of degrees, optionally negative, such as "17°" or "-3°".
            assertTrue(text(id, R.id.tempCurrent).matches("-?\\d+°"));
        }
        // The second widget is clicked so that the tap intent is checked on a widget other than
        // the first.
        new WidgetCurrentProvider().onReceive(app, click(ids[1], R.id.idCurrentWeather));
        Intent tap = shadowOf(app).getNextStartedActivity();
        eventHandler today = (eventHandler) tap.getBundleExtra("sky.message").getSerializable("CurrentWeather");
        assertEquals("London, United Kingdom", today.getLocation());
    }

    @Test
    public void rainWidgetsShowTheNextRainAndTheTapOpensTheRainFilter() {
        int[] ids = widgets.createWidgets(WidgetRainProvider.class, R.layout.widget_rain_2, 2);
        for (int id : ids) {
            System.out.println("Rain widget " + id + ": " + (shown(id, R.id.layoutEmpty) ? "no rain"
                    : text(id, R.id.txtDay) + " " + text(id, R.id.txtTime) + " " + text(id, R.id.txtRainProbability)));
            // Either no rain is ahead and the empty layout shows, or the probability reads like
            // "40% …".
            assertTrue(shown(id, R.id.layoutEmpty) || text(id, R.id.txtRainProbability).matches("\\d+% .*"));
        }
        new WidgetRainProvider().onReceive(app, click(ids[0], R.id.idCurrentWeather));
        specialEventHandler rain = (specialEventHandler) skyMessage().getSerializable("specialevent");
        assertEquals("Rain", rain.getEvent_type());
        assertEquals("London, United Kingdom", rain.getLocation());
    }

    @Test
    public void eventWidgetsListTheDayEventsAndTheTapOpensTheEventsTab() {
        int[] ids = widgets.createWidgets(WidgetEventProvider.class, R.layout.widget_event_listview, 2);
        // With a network present, neither event widget shows the connection notice.
        assertTrue(!shown(ids[0], R.id.layout_connection) && !shown(ids[1], R.id.layout_connection));

        // The factory is made for the first widget's id and then driven in launcher order:
        // onCreate first, then onDataSetChanged to load the rows before counting.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetEventListWidgetService.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        // Applying into a FrameLayout parent inflates the row so that its texts can be read.
        View row = factory.getViewAt(0).apply(app, new FrameLayout(app));
        String rowText = ((TextView) row.findViewById(R.id.txtCurrent)).getText() + ", " + ((TextView) row.findViewById(R.id.txtLocationEvent)).getText()
                + ", " + ((TextView) row.findViewById(R.id.txtTime)).getText() + ", " + ((TextView) row.findViewById(R.id.txtSummary)).getText();
        System.out.println("Event widget row: " + rowText);
        // Only the Picnic was saved, so its single row shows the city without the country, and its
        // times as "10:00 to 16:00".
        assertTrue(rowText.startsWith("Picnic, Paris, 10:00 to 16:00"));

        // The launcher fills the rows' template with the row's position.
        new WidgetEventProvider().onReceive(app, new Intent(app, WidgetEventProvider.class).setAction("ACTION_CLICK")
                .putExtra(WidgetEventProvider.EXTRA_ITEM, 0));
        assertEquals("openDayEvents", skyMessage().getSerializable("event"));
    }

    @Test
    public void filterWidgetIsEditedToAnotherFilter() {
        int[] ids = widgets.createWidgets(WidgetSpecialEventCustom.class, R.layout.widget__specialevent_custom, 2);
        for (int id : ids) {
            // Either nothing is ahead, or the day reads as a three-letter weekday and day/month,
            // such as "Mon 05/06".
            assertTrue(shown(id, R.id.layoutEmpty) || text(id, R.id.txtDay).matches("\\w{3} \\d\\d/\\d\\d"));
        }
        new WidgetSpecialEventCustom().onReceive(app, click(ids[1], R.id.btnEditSpecialEvent));
        Intent edit = shadowOf(app).getNextStartedActivity();
        // The edit intent carries the id of the widget that was tapped, so only that widget is
        // reconfigured.
        assertEquals(ids[1], edit.getIntExtra(WidgetSpecialEventCustom.SPECIALEVENTWIDGET_ID, -1));

        WidgetSpecialEventConfig config = Robolectric.buildActivity(WidgetSpecialEventConfig.class, edit).setup().get();
        Spinner filters = config.findViewById(R.id.specialevents);
        // Selecting Camping fires the spinner's listener once the looper is idled, which stores
        // the filter under "WidgetSpecialEvent:<id>".
        filters.setSelection(config.getSpinnerId(filters, "Camping"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Camping", PreferenceManager.getDefaultSharedPreferences(app).getString("WidgetSpecialEvent:" + ids[1], null));
        // The configuration screen's latest broadcast is taken as the update for that widget and
        // delivered to the provider so it redraws with Camping.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        new WidgetSpecialEventCustom().onReceive(app, sent.get(sent.size() - 1));
        System.out.println("Filter widget " + ids[1] + " (Camping): " + (shown(ids[1], R.id.layoutEmpty) ? "nothing ahead" : text(ids[1], R.id.txtDay) + " " + text(ids[1], R.id.txtTime)));

        new WidgetSpecialEventCustom().onReceive(app, click(ids[1], R.id.idCurrentWeather));
        specialEventHandler camping = (specialEventHandler) skyMessage().getSerializable("specialevent");
        assertEquals("Camping", camping.getEvent_type());
    }

    @Test
    public void everyWidgetSaysWhenNoPlaceIsSavedOrThereIsNoConnection() throws Exception {
        // Emptying the saved place makes the current, rain and filter widgets show the first-run
        // layout.
        new CSVhandler(app).writeSettingsFile("DefaultLocationDetails", "");
        int[] current = widgets.createWidgets(WidgetCurrentProvider.class, R.layout.widget_current, 2);
        int[] rain = widgets.createWidgets(WidgetRainProvider.class, R.layout.widget_rain_2, 2);
        int[] filter = widgets.createWidgets(WidgetSpecialEventCustom.class, R.layout.widget__specialevent_custom, 2);
        for (int i = 0; i < 2; i++) {
            assertTrue("current " + i, shown(current[i], R.id.layout_firstrun));
            assertTrue("rain " + i, shown(rain[i], R.id.layout_firstrun));
            assertTrue("filter " + i, shown(filter[i], R.id.layout_firstrun));
        }

        // With no active network, updating the same ids again switches those three kinds to their
        // empty layout. The event widgets are created only now, so they are checked just for the
        // connection notice.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        new WidgetCurrentProvider().onUpdate(app, manager, current);
        new WidgetRainProvider().onUpdate(app, manager, rain);
        new WidgetSpecialEventCustom().onUpdate(app, manager, filter);
        int[] events = widgets.createWidgets(WidgetEventProvider.class, R.layout.widget_event_listview, 2);
        for (int i = 0; i < 2; i++) {
            assertTrue("current " + i, shown(current[i], R.id.layout_empty));
            assertTrue("rain " + i, shown(rain[i], R.id.layout_empty));
            assertTrue("events " + i, shown(events[i], R.id.layout_connection));
            assertTrue("filter " + i, shown(filter[i], R.id.layout_empty));
        }
    }
}
