/*
 * Supplies the event-list widget's adapter by returning a new WidgetEventListRemoteViewsFactory,
 * built with the application context and the binding intent that carries the widget id.
 */
package com.sky.personalweatherman;

import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViewsService;

public class WidgetEventListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.d("Widget", "Service starting");
        return new WidgetEventListRemoteViewsFactory(this.getApplicationContext(),
                intent);

    }
}
