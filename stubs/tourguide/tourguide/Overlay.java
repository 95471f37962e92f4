/*
 * Stand-in for the TourGuide library's Overlay (see TourGuide.java: the registry here does not
 * serve the library). Holds the style (kept, the stand-in draws one plain dimmed overlay) and the
 * listener TourGuide.playOn gives the overlay.
 */
package tourguide.tourguide;

import android.view.View;

public class Overlay {

    public enum Style { CIRCLE }

    Style style;
    View.OnClickListener onClickListener;

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
        return this;
    }
}
