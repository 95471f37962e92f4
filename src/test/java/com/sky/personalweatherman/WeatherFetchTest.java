/*
 * Checks the weather fetch everything else uses: weatherHandler asks the local server and hands
 * the body to a callback. hourlyWeather then parses that body into hourly and daily lists. setUp
 * calls TestHost.start before each test. Because weatherHandler.SERVER is static, this also
 * restores the server address after the second test points it at a closed port.
 */
package com.sky.personalweatherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The weather everything rests on: weatherHandler asks the stand-in server, the app's parsers read it. */
@RunWith(RobolectricTestRunner.class)
public class WeatherFetchTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    /**
     * The callback may run on another thread or be posted to the main looper, so the loop sleeps
     * and idles the main looper. It tries at most 100 times, 50 ms apart, about 5 seconds in all,
     * and then requires exactly one answer.
     */
    private static String fetch(String lat, String lng) throws InterruptedException {
        final List<String> answer = new ArrayList<>();
        new weatherHandler().processWeatherAPI(lat, lng, answer::add);
        for (int i = 0; i < 100 && answer.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, answer.size());
        return answer.get(0);
    }

    @Test
    public void forecastsAreFetchedAndParsedPerPlace() throws Exception {
        String osloWeather = fetch("59.9139", "10.7522");
        String sydneyWeather = fetch("-33.8688", "151.2093");

        hourlyWeather osloHours = new hourlyWeather(osloWeather);
        hourlyWeather sydneyHours = new hourlyWeather(sydneyWeather);
        assertTrue(osloHours.bProcessingComplete && sydneyHours.bProcessingComplete);
        // A week of hours means at least 24 * 7 = 168 entries, and the daily view holds 8 days.
        assertTrue(osloHours.getHourlyWeatherList().size() >= 24 * 7);
        ArrayList<LinkedHashMap<String, String>> osloDays = osloHours.getDailyWeather().getWeeklyWeather();
        assertEquals(8, osloDays.size());
        // Different highs for Oslo and Sydney show that the server answers per coordinate rather
        // than with one fixed forecast.
        assertNotEquals(osloDays.get(0).get("Temperature High"),
                sydneyHours.getDailyWeather().getWeeklyWeather().get(0).get("Temperature High"));
    }

    @Test
    public void aServerThatIsDownGivesInternetError() throws Exception {
        int closed;
        // The port of a socket that has just been closed, so a connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        weatherHandler.SERVER = "http://localhost:" + closed;
        assertEquals("internet_error", fetch("48.8566", "2.3522"));
        // getRawWeather is given the same Paris place through currentLocation's static fields, and
        // the refused connection also reaches it as "internet_error".
        currentLocation.address = "Paris, FR";
        currentLocation.lat = "48.8566";
        currentLocation.lng = "2.3522";
        assertEquals("internet_error", MainActivity.getRawWeather(RuntimeEnvironment.getApplication(), "Paris, FR", ""));
    }
}
