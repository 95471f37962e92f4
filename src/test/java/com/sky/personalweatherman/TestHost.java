package com.sky.personalweatherman;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.net.InetSocketAddress;

import weatherserver.WeatherServer;

/**
 * What the host does for the app here: the stand-in weather server runs (once per test JVM, on a
 * free port that weatherHandler.SERVER, Holidays.HOST and Tides.HOST are pointed at), and FirebaseApp is initialised by its
 * provider, as Android does at process start.
 */
final class TestHost {

    static void start() throws java.io.IOException {
        String server = System.getProperty("weatherman.test.server");
        if (server == null) {
            InetSocketAddress address = WeatherServer.start(0).getAddress();
            server = "http://localhost:" + address.getPort();
            System.setProperty("weatherman.test.server", server);
        }
        weatherHandler.SERVER = server;
        Holidays.HOST = server + "/holidays";
        Tides.HOST = server + "/tides";
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.sky.personalweatherman.firebaseinitprovider");
    }
}
