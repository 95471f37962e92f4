/*
 * Covers two start-up paths that end on NoConnection. In the first, the active network is removed
 * and SplashScreenActivity is launched as the launcher does; it starts NoConnection for result
 * 100. That screen's refresh starts nothing while offline and, once the saved network is restored,
 * relaunches SplashScreenActivity with FLAG_ACTIVITY_CLEAR_TASK. In the second, the device stays
 * online but weatherHandler.SERVER points at a local port. The splash then hands MainActivity
 * "internet_error" as its weather, and the Home tab opens NoConnection while MainActivity keeps
 * running.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Without a connection the start shows NoConnection, whose refresh relaunches the app once online. */
@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

    @Test
    public void refreshRelaunchesOnlyOnceConnected() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is kept before it is cleared so it can be put back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult started = SplashScreenStartTest.startedForResult(splash);
        assertEquals(NoConnection.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(100, started.requestCode);

        NoConnection screen = Robolectric.buildActivity(NoConnection.class, started.intent).setup().get();
        screen.findViewById(R.id.btnRefresh).performClick();
        // Still offline, refresh starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        screen.findViewById(R.id.btnRefresh).performClick();
        Intent relaunch = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), relaunch.getComponent().getClassName());
        // Only the CLEAR_TASK bit is tested, so other flags may be set alongside it.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Online but the weather server unreachable: the Home tab stays on NoConnection, no restart loop. */
    @Test
    public void unreachableServerOpensNoConnectionWithoutARestart() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // Every weather fetch goes to port 1 on localhost, which is what yields the internet_error
        // checked below.
        weatherHandler.SERVER = "http://localhost:1";
        HomeTabTest.savePlace(app, HomeTabTest.DUBLIN, "basic");
        Intent main = HomeTabTest.splash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // In place of forecast JSON, the string "internet_error" is passed under currentWeather.
        assertEquals("internet_error", main.getBundleExtra("imw.eventweather").getString("currentWeather"));

        MainActivity activity = HomeTabTest.open(main);
        // Robolectric hands the latest start first; the Home tab's request 100 reaches the activity as
        // the fragment result registry's own code, so the start is checked as one made for a result.
        ShadowActivity.IntentForResult latest = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NoConnection.class.getName(), latest.intent.getComponent().getClassName());
        // The activity does not finish, so no restart was started from it.
        assertFalse(activity.isFinishing());
    }
}
