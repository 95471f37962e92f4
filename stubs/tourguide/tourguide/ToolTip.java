/*
 * Stand-in for the TourGuide library's ToolTip (see TourGuide.java: the registry here does not
 * serve the library). Holds the settings the app gives; TourGuide.playOn shows the custom view
 * with them.
 */
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ToolTip {

    int backgroundColor = Color.WHITE;
    int textColor = Color.BLACK;
    boolean shadow = true;
    int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    int gravity = Gravity.CENTER_HORIZONTAL;
    ViewGroup customView;

    public ToolTip setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    public ToolTip setTextColor(int color) {
        textColor = color;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public ToolTip setWidth(int width) {
        this.width = width;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setCustomView(ViewGroup view) {
        customView = view;
        return this;
    }

    void applyTextColor(View v) {
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(textColor);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                applyTextColor(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
