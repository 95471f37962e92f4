/*
 * Broadcast receiver that starts MyService with the action ".SKYSERVICE" for every broadcast it
 * receives, whatever the intent holds.
 */
package com.sky.personalweatherman;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class StartupReceiver extends BroadcastReceiver implements Serializable {
    private LinkedHashMap<String,String> weatherData;
    private ArrayList<eventHandler> eventList;
    private Context context;
    private Activity activity;

    public StartupReceiver(){

    }
    @Override
    public void onReceive(final Context context, Intent intent) {
            Log.d("SkyService", "SKY service starting");
            Intent intentService = new Intent(context, MyService.class);
            intentService.setAction(".SKYSERVICE");
            // From API 26, a service launched from the background must be started with
            // startForegroundService, which obliges it to go foreground soon after; older versions
            // use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService);
            }else {
                context.startService(intentService);
            }
    }
}
