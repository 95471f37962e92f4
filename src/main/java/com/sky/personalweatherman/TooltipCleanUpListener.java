/*
 * Click handler for the walkthrough overlay that clears the fragment's current TourGuide tooltip
 * when tapped.
 */
package com.sky.personalweatherman;

import android.view.View;

class TooltipCleanUpListener implements View.OnClickListener{
    final EventFragment fragment;
    TooltipCleanUpListener(EventFragment f){
        fragment = f;
    }
    @Override
    public void onClick(View v){
        fragment.mTourGuideHandler.cleanUp();
    }
}
