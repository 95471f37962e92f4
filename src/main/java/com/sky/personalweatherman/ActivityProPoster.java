package com.sky.personalweatherman;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

/**
 * The upgrade screen: buys Pro once or as a subscription through Google Play billing. An
 * acknowledged purchase sets "Purchase_State" to "premium".
 */
public class ActivityProPoster extends AppCompatActivity {

    BillingClient billingClient;
    FirebaseAnalytics mFirebaseAnalytics;

    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i("Sky", "User cancelled purchase");
            } else {
                Log.i("Sky", "User did not complete purchase");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_poster);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Button btnBuyPro = findViewById(R.id.btnBuyPro);
        Button btnSubscribePro = findViewById(R.id.btnSubscribePro);

        btnBuyPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("ProPoster_Purchase_Click", new Bundle());
                buy(GooglePlaySKUList.getSkuOnceOff(), BillingClient.SkuType.INAPP);
            }
        });

        btnSubscribePro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseAnalytics.logEvent("ProPoster_Subscription_Click", new Bundle());
                buy(GooglePlaySKUList.getSkuSubscription(), BillingClient.SkuType.SUBS);
            }
        });
    }

    /**
     * Connects to billing, looks the product up and opens Play's purchase screen for it.
     */
    private void buy(final List<String> skuList, final String skuType) {
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.i("Sky", "Billing unavailable: " + billingResult.getDebugMessage());
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                        if (list == null || list.isEmpty()) {
                            Log.i("Sky", "No product " + skuList);
                            return;
                        }
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(list.get(0)).build();
                        Log.i("Sky", "Purchase screen " + billingClient.launchBillingFlow(ActivityProPoster.this, flowParams).getResponseCode());
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged()) {
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.i("Sky", "Purchase acknowledgement failed");
                    return;
                }
                Log.i("Sky", "Purchase successful!");
                mFirebaseAnalytics.logEvent("Purchase_Success", new Bundle());
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("Purchase_State", "premium").apply();
                finish();
            }
        });
        new SQLGooglePlayTokenHandler(getApplicationContext()).addPurchaseToken(purchase.getPurchaseToken());
    }
}
