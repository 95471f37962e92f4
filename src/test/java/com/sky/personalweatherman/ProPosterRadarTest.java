package com.sky.personalweatherman;

import static com.sky.personalweatherman.HomeTabTest.DUBLIN;
import static com.sky.personalweatherman.HomeTabTest.idle;
import static com.sky.personalweatherman.HomeTabTest.next;
import static com.sky.personalweatherman.HomeTabTest.open;
import static com.sky.personalweatherman.HomeTabTest.splash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The upgrade screen and the radar map. */
@RunWith(RobolectricTestRunner.class)
public class ProPosterRadarTest {

    // Billing answers unpaid, so the user stays basic (HomeTabTest reaches this screen from the home tab)
    @Test
    public void upgradeScreenStaysBasicWhenBillingIsUnavailable() throws Exception {
        TestHost.start();
        Context context = RuntimeEnvironment.getApplication();
        HomeTabTest.savePlace(context, DUBLIN, "basic");
        ActivityProPoster poster = Robolectric.buildActivity(ActivityProPoster.class).setup().get();
        poster.findViewById(R.id.btnBuyPro).performClick();
        poster.findViewById(R.id.btnSubscribePro).performClick();
        idle();
        assertFalse(poster.isFinishing());
        assertEquals("basic", PreferenceManager.getDefaultSharedPreferences(context).getString("Purchase_State", ""));
        assertFalse(MainActivity.checkIfPremiumVersion(context));
    }

    // the radar screen starts from the bottom navigation (its map never becomes ready here,
    // so its layers and remove-markers buttons wait for it)
    @Test
    public void radarStarts() throws Exception {
        TestHost.start();
        Context context = RuntimeEnvironment.getApplication();
        HomeTabTest.savePlace(context, DUBLIN, "premium");
        MainActivity main = open(splash());
        HomeTabTest.tapNav(main, R.id.menu_radar_map);
        RadarFragment radar = Robolectric.buildActivity(RadarFragment.class, next(main)).setup().get();
        radar.findViewById(R.id.btnLayers).performClick();
        radar.findViewById(R.id.btnMarkersRemove).performClick();
        assertFalse(radar.isFinishing());
    }
}
