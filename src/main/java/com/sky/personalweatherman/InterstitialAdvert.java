/*
 * Screen that shows the interstitial advert layout and initialises the mobile ads SDK, using the
 * app ID from the string resources, each time it is created.
 */
package com.sky.personalweatherman;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

public class InterstitialAdvert extends AppCompatActivity {
    InterstitialAdvert interstitialAdvert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial_advert);

        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.admob_app_id));

        interstitialAdvert = new InterstitialAdvert();
    }
}
