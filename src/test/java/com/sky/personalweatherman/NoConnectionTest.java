package com.sky.personalweatherman;

import static org.junit.Assert.assertEquals;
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

/** J3: without a connection the start shows NoConnection, whose refresh relaunches the app once online. */
@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

    @Test
    public void refreshRelaunchesOnlyOnceConnected() throws Exception {
        TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        ShadowActivity.IntentForResult started = SplashScreenStartTest.startedForResult(splash);
        assertEquals(NoConnection.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(100, started.requestCode);

        NoConnection screen = Robolectric.buildActivity(NoConnection.class, started.intent).setup().get();
        screen.findViewById(R.id.btnRefresh).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        screen.findViewById(R.id.btnRefresh).performClick();
        Intent relaunch = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
