package com.sky.personalweatherman;

import static com.sky.personalweatherman.HomeTabTest.DUBLIN;
import static com.sky.personalweatherman.HomeTabTest.idle;
import static com.sky.personalweatherman.HomeTabTest.next;
import static com.sky.personalweatherman.HomeTabTest.open;
import static com.sky.personalweatherman.HomeTabTest.splash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** J25 the upgrade screen, J26 the radar map. */
@RunWith(RobolectricTestRunner.class)
public class ProPosterRadarTest {

    // J25: reached from the home tab's trial card; billing answers unpaid, so the user stays basic
    @Test
    public void upgradeScreenStaysBasicWhenBillingIsUnavailable() throws Exception {
        TestHost.start();
        Context context = RuntimeEnvironment.getApplication();
        HomeTabTest.savePlace(context, DUBLIN, "basic");
        MainActivity main = open(splash());
        main.findViewById(R.id.layoutTrial).performClick();
        Intent upgrade = next(main);
        assertEquals(ActivityProPoster.class.getName(), upgrade.getComponent().getClassName());

        ActivityProPoster poster = Robolectric.buildActivity(ActivityProPoster.class, upgrade).setup().get();
        poster.findViewById(R.id.btnBuyPro).performClick();
        poster.findViewById(R.id.btnSubscribePro).performClick();
        idle();
        assertFalse(poster.isFinishing());
        assertEquals("basic", PreferenceManager.getDefaultSharedPreferences(context).getString("Purchase_State", ""));
        assertFalse(MainActivity.checkIfPremiumVersion(context));
    }

    // J26: the radar screen starts (its map never becomes ready here) and the weather its markers are built from comes from the server
    @Test
    public void radarStartsAndItsMarkersCarryTheServersWeather() throws Exception {
        TestHost.start();
        Context context = RuntimeEnvironment.getApplication();
        HomeTabTest.savePlace(context, DUBLIN, "premium");
        MainActivity main = open(splash());
        HomeTabTest.tapNav(main, R.id.menu_radar_map);
        RadarFragment radar = Robolectric.buildActivity(RadarFragment.class, next(main)).setup().get();
        assertFalse(radar.isFinishing());

        // what onMapReady reads: the place's own marker and the surrounding points
        weatherHandler handler = new weatherHandler();
        String[] here = handler.getGoogleClickLocationWeather(currentLocation.lat, currentLocation.lng).split(";");
        assertEquals(MainActivity.roundDouble(Double.parseDouble(here[1])), MainActivity.getConvertedTemperature(here[1], context));
        ArrayList<LinkedHashMap<String, String>> around = handler.getGoogleMapSurroundingLocationWeather(currentLocation.lat, currentLocation.lng);
        assertEquals(16, around.size());
        for (LinkedHashMap<String, String> item : around) {
            String temperature = MainActivity.getConvertedTemperature(item.get("Temp"), context);
            MapClusterItem marker = new MapClusterItem(item.get("Name"), temperature, "none", item.get("Precipitation Intensity"),
                    item.get("Wind Speed"), new LatLng(Double.parseDouble(item.get("Lat")), Double.parseDouble(item.get("Lng"))));
            assertEquals(item.get("Name"), marker.getTitle());
            assertTrue(marker.getSnippet().startsWith("Temp " + temperature + "°"));
            assertEquals(!item.get("Precipitation Intensity").equals("-1"), marker.getSnippet().contains("\nPrecip "));
        }
    }
}
