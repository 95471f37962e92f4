/*
 * Starts the app the way the launcher does for one place given on the command line, and dumps what
 * it shows. The place's details come from weatherHandler, then go into locations.csv and the
 * settings file, like the records an earlier run leaves. SplashScreenActivity is started from the
 * launch intent, and the intent it fires opens MainActivity. Then the Home page and the fourth
 * tab's EventFragment views are printed and saved as PNG screenshots. Because background threads
 * post results to the main looper, every step is followed by idle rounds that let those posts run.
 */
package com.sky.personalweatherman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command, not a test (pom.xml keeps it out of `mvn test`):
 *   mvn -q test -Dtest=AppStart -Dplace=Paris
 * The host's part: the stand-in weather server runs, FirebaseApp is initialised, and the place is
 * saved as an earlier run leaves it (LocationActivity's locations.csv row, TutorialActivity's
 * DefaultLocationType "Other" and DefaultLocationDetails). Then SplashScreenActivity starts as the
 * launcher starts it, and what MainActivity shows is printed and drawn to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // The place is taken from -Dplace and defaults to Paris.
        String place = System.getProperty("place", "Paris");
        TestHost.start();
        // With -Dlog=true, the Android log output is printed to standard output.
        if (Boolean.getBoolean("log"))
            org.robolectric.shadows.ShadowLog.stream = System.out;
        // This activity is never set up. It only serves as a Context for preferences, the CSV
        // files and the package manager.
        Activity app = Robolectric.buildActivity(Activity.class).get();

        // An earlier run: the version the start checks, and the place picked in LocationActivity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SkyVersion", "2.90149").apply();
        // A one-element array lets the callback lambda store its result, since a local variable it
        // captures must be effectively final.
        final String[] details = new String[1];
        new weatherHandler().getLocationDetails(place, output -> details[0] = output);
        // Polls for at most 50 × 100 ms, about five seconds, idling the main looper each time so a
        // posted callback can run.
        for (int i = 0; i < 50 && details[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A null after the wait means no answer came within five seconds.
        if (details[0] == null)
            throw new IllegalArgumentException("The weather server does not know " + place);
        // The answer is semicolon-separated with at least five fields. Its first three (address,
        // lat, lng) are saved in the "address;lat;lng" form that weatherUpdate splits.
        String[] fields = details[0].split(";");
        CSVhandler csv = new CSVhandler(app);
        csv.writeLocationFile(fields[0], fields[1], fields[2], fields[3], fields[4]);
        csv.writeSettingsFile("DefaultLocationType", "Other");
        csv.writeSettingsFile("DefaultLocationDetails", fields[0] + ";" + fields[1] + ";" + fields[2]);

        // This is the same launch intent the launcher sends, so the splash screen sees a normal
        // start.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        idle();
        // Continues with the intent that the splash screen actually started, so MainActivity gets
        // its extras.
        Intent main = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash started: " + main);
        // visible() attaches the window so the views are laid out with a size and can be drawn
        // into the screenshot.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().visible().get();
        idle();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        StringBuilder titles = new StringBuilder();
        // Joins the tab titles with " | ", for example "Home | … | …".
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.append(i > 0 ? " | " : "").append(tabs.getTabAt(i).getText());
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Tabs: " + titles);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        System.out.println("== Home ==");
        print(pager.getChildAt(0), "");
        save(activity, "target/main-screen.png");

        // Index 3 is the fourth tab. Its views are found through the fragment manager's
        // EventFragment instances, not through the pager's children.
        pager.setCurrentItem(3);
        idle();
        System.out.println("== " + tabs.getTabAt(3).getText() + " ==");
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment instanceof EventFragment)
                print(fragment.getView(), "");
        save(activity, "target/day-events-screen.png");
    }

    /**
     * Twenty rounds of idling and sleeping give background threads about two seconds to post
     * results. The final idle runs whatever they posted last.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible views, in screen order. */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped as well.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        // Newlines become " / " so that each text view prints on one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
    }

    private static void save(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws if either size is zero, which is why the activity must be
        // visible and laid out first.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
