/*
 * Handles the event widget's broadcasts and layout updates. onUpdate gives every widget of this
 * provider a refresh button, a row-click template and an empty-view click. It then shows either a
 * connection-error panel or a list backed by WidgetEventListWidgetService. onReceive sends
 * REFRESH_ACTION back into onUpdate. It turns ACTION_CLICK and ADD_CLICK broadcasts into
 * SplashScreenActivity launches whose "sky.message" bundle says what to open.
 */
package com.sky.personalweatherman;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class WidgetEventProvider extends AppWidgetProvider {

    public static final String REFRESH_ACTION = "com.sky.personalweatherman.REFRESH_ACTION";
    public static final String EXTRA_ITEM = "com.sky.personalweatherman.stackwidget.EXTRA_ITEM";
    private static final String ACTION_CLICK = "ACTION_CLICK";
    private static final String ADDEVENT_CLICK = "ADD_CLICK";
    AlarmNotificationManager alarmNotificationManager;
    FirebaseAnalytics mFirebaseAnalytics;



    @Override
    public void onReceive(Context context, Intent intent) {


        // The base class first dispatches the standard widget broadcasts, such as update, to
        // onUpdate, before the custom actions below are checked.
        super.onReceive(context, intent);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Sets the whole process's default locale to en_US each time a broadcast arrives.
        Locale.setDefault(new Locale("en", "US"));

        if (intent.getAction().equals(REFRESH_ACTION)) {
            Bundle extras = intent.getExtras();
            if(extras!=null) {
                int[] appWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // These ids come from the refresh button's intent, which onUpdate fills with the
                // ids it was given.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    this.onUpdate(context, AppWidgetManager.getInstance(context), appWidgetIds);
                }
            }
        }

        if (intent.getAction().equals(ACTION_CLICK)) {
            // Retrieve the widget ID and the item position clicked,
            // from the intent
            int appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            int viewIndex = intent.getIntExtra(EXTRA_ITEM, 0);

            Intent openSplash = new Intent(context, SplashScreenActivity.class);


            Bundle openEvents = new Bundle();
            // The splash screen reads this bundle under "sky.message" to open the day's events.
            openEvents.putSerializable("event", "openDayEvents");
            openSplash.putExtra("sky.message", openEvents);

            mFirebaseAnalytics.logEvent("WidgetEventClick", new Bundle());

            // NEW_TASK is needed to start an activity from a receiver context, which has no
            // activity task.
            openSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            openSplash.setData(Uri.parse(
                    openSplash.toUri(Intent.URI_INTENT_SCHEME)));

            context.startActivity(openSplash);

        }

        if (intent.getAction().equals(ADDEVENT_CLICK)) {

            mFirebaseAnalytics.logEvent("WidgetAddEvent", new Bundle());

            Intent openSplash = new Intent(context, SplashScreenActivity.class);

            Bundle openAddEvent = new Bundle();
            // The splash screen reads this bundle under "sky.message" to open the add-event
            // screen.
            openAddEvent.putSerializable("AddEvent", "Open");

            openSplash.putExtra("sky.message", openAddEvent);

            openSplash.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            openSplash.setData(Uri.parse(
                    openSplash.toUri(Intent.URI_INTENT_SCHEME)));

            context.startActivity(openSplash);

        }


    }

    @Override
        public void onUpdate (Context context, AppWidgetManager appWidgetManager,
        int[]appWidgetIds){
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Update each of the widgets with the remote adapter
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetEventProvider.class));
        alarmNotificationManager = new AlarmNotificationManager(context);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        for (int i : ids){
            Intent intent = new Intent(context, WidgetEventListWidgetService.class);
            // Every widget's adapter intent carries the first passed id.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[0]);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_event_listview);


            Intent pendingIntent = new Intent(context, WidgetEventProvider.class);

            pendingIntent.setAction(ACTION_CLICK);
            pendingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            // Each intent's own URI is stored as its data. PendingIntents with request code 0 are
            // told apart by action, data and component, and FLAG_UPDATE_CURRENT replaces the
            // extras of a matching one.
            pendingIntent.setData(Uri.parse(pendingIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent pendingIntentTemplate = PendingIntent.getBroadcast(
                    context, 0, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent addEvents = new Intent(context, WidgetEventProvider.class);

            addEvents.setAction(ADDEVENT_CLICK);
            addEvents.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            addEvents.setData(Uri.parse(pendingIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent addEventTemplate = PendingIntent.getBroadcast(
                    context, 0, addEvents, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent onClickIntent = new Intent(context, WidgetEventProvider.class);

            onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            onClickIntent.setData(Uri.parse(onClickIntent .toUri(Intent.URI_INTENT_SCHEME)));

            Intent updateIntent = new Intent(context, WidgetEventProvider.class);
            updateIntent.setAction(REFRESH_ACTION);
            // The refresh button re-sends the ids given to this call, and onReceive hands them
            // back to onUpdate.
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            remoteViews.setOnClickPendingIntent(R.id.btnRefreshConnection, PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            // Tapping a row merges that row's fill-in intent, which holds the position, into this
            // ACTION_CLICK broadcast.
            remoteViews.setPendingIntentTemplate(R.id.list_view, pendingIntentTemplate);
            // The empty view shows when the list has no rows, and tapping it sends ADD_CLICK.
            remoteViews.setOnClickPendingIntent(R.id.empty_view, addEventTemplate);


        // When offline, the list is hidden and the connection panel with the refresh button is
        // shown. No adapter is bound, and continue skips the online steps.
        if (!CheckConnection.checkConnection(context)) {
            Log.d("SkyWidget", "Connection ERROR");

            remoteViews.setViewVisibility(R.id.list_view, View.GONE);
            remoteViews.setViewVisibility(R.id.layout_connection, View.VISIBLE);

            appWidgetManager.updateAppWidget(i, remoteViews);
            continue;


        } else {
            Log.d("SkyWidget", "Connection OK");

            // Event notifications are scheduled only when connected, and again for each widget in
            // the loop.
            alarmNotificationManager.setupEventNotifications();
            alarmNotificationManager.setupSpecialEventNotifications();

            remoteViews.setViewVisibility(R.id.list_view, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.layout_connection, View.GONE);
            // Binds the list to WidgetEventListWidgetService, whose factory builds the rows, and
            // uses empty_view when the factory reports no rows.
            remoteViews.setRemoteAdapter(R.id.list_view, intent);
            remoteViews.setEmptyView(R.id.list_view, R.id.empty_view);
            appWidgetManager.updateAppWidget(i, remoteViews);
        }

        }





    }
}
