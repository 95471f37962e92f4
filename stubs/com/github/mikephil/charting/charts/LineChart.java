/*
 * Stand-in for MPAndroidChart's LineChart, because the registry here does not serve
 * MPAndroidChart. The app only declares a field of this type (TidesFragment), so it is a plain
 * View that a layout can inflate.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class LineChart extends View {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
