/*
 * Stand-in for the TourGuide library's Pointer (see TourGuide.java: the registry here does not
 * serve the library). Holds the colour of the dot TourGuide.playOn draws on the target.
 */
package tourguide.tourguide;

import android.graphics.Color;

public class Pointer {

    int color = Color.WHITE;

    public Pointer setColor(int color) {
        this.color = color;
        return this;
    }
}
