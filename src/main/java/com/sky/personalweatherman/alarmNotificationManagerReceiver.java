/*
 * On each broadcast it creates a Play Billing client and starts an asynchronous purchase check,
 * then sets up event and special-event notifications straight away without waiting for billing.
 * The billing callbacks first query one-time purchases and, only when there are none,
 * subscriptions. They record "premium", "trial" or "basic" under "Purchase_State" in the default
 * shared preferences. handlePurchase acknowledges purchased items that are not yet acknowledged
 * and stores their token through SQLGooglePlayTokenHandler. The context and billingClient fields
 * set in onReceive are read later by those callbacks.
 */
package com.sky.personalweatherman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.Serializable;
import java.util.List;

public class alarmNotificationManagerReceiver extends BroadcastReceiver implements Serializable {

    Context context;
    BillingClient billingClient;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored because the billing callbacks run after onReceive and need it for preferences and
        // the token handler.
        this.context = context;

        // Initialise the billing client.
        billingClient = BillingClient
                .newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        Log.i("Sky", "Checking purchase status");
        try {
            // Only starts the billing connection; the purchase state is written later in the
            // callback, possibly after onReceive has returned.
            checkPurchases();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set up the event based notifications
        Log.d("SkyService", "Checking if notifications are are running.");
        AlarmNotificationManager aManager = new AlarmNotificationManager(context);
        // Notification setup runs on every broadcast, whatever the billing outcome.
        aManager.setupEventNotifications();
        aManager.setupSpecialEventNotifications();
    }

    /**
     * Same flow as checkPurchases but for subscriptions; it is reached only from checkPurchases
     * when no one-time purchase is found.
     */
    public void checkSubscription() {
        // Queries the subscriptions to see if the user has subscribed.
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // queryPurchases returns its result synchronously inside the setup callback;
                    // the setup billingResult itself is not checked.
                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if(queryPurchase.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        List<Purchase> list = queryPurchase.getPurchasesList();

                        if(list != null) {

                            Log.i("Sky", "Subscription Purchase result " + queryPurchase.getResponseCode());
                            if(list.size() > 0) {
                                for (Purchase purchase : list) {
                                    // Any entry in the PURCHASED state writes "premium"; other
                                    // entries go to handlePurchase, which acts only on PURCHASED,
                                    // so they change nothing.
                                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        Log.i("Sky", "Subscription Purchase - Premium user");
                                        Log.i("Sky", "Subscription Purchase order " + purchase.getOrderId());
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Purchase_State", "premium").apply();
                                    }
                                    else {
                                        handlePurchase(purchase);
                                    }
                                }
                            }
                            else {
                                Log.i("Sky", "Subscription Purchase - You are on the basic package");
                                // Check if we are on trial then
                                if(PreferenceManager.getDefaultSharedPreferences(context).getString("SkyTrial", "0").equals("trial")) {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Purchase_State", "trial").apply();
                                }
                                else {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Purchase_State", "basic").apply();
                                }
                            }

                            // Reached only for an OK response with a non-null list; otherwise the
                            // response code is logged and "Purchase_State" is left as it was.
                            return; // All correct
                        }
                    }

                    Log.i("Sky", "Billing Response code was " + queryPurchase.getResponseCode());

                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the one-time purchase query once the billing connection is set up and writes
     * "Purchase_State". When the list is empty it writes "trial" or "basic" and then chains to
     * checkSubscription.
     */
    public void checkPurchases() {
        // Queries the purchases to see if the user has bought the app.
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if(queryPurchase.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        List<Purchase> list = queryPurchase.getPurchasesList();

                        if(list != null) {

                            Log.i("Sky", "Purchase result " + queryPurchase.getResponseCode());
                            if(list.size() > 0) {
                                for (Purchase purchase : list) {
                                    // With several purchases each PURCHASED entry writes "premium"
                                    // again, so the outcome is the same however many there are.
                                    if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        Log.i("Sky", "Purchase - Premium user");
                                        Log.i("Sky", "Purchase order " + purchase.getOrderId());
                                        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Purchase_State", "premium").apply();
                                    }
                                    else {
                                        handlePurchase(purchase);
                                    }
                                }
                            }
                            else {
                                Log.i("Sky", "Purchase - You are on the basic package");
                                // Check if we are on trial then
                                if(PreferenceManager.getDefaultSharedPreferences(context).getString("SkyTrial", "0").equals("trial")) {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Purchase_State", "trial").apply();
                                }
                                else {
                                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Purchase_State", "basic").apply();
                                }

                                // We need to run checkSubscription because checkPurchase will poll one time purchases only
                                checkSubscription();
                            }

                            return; // All correct
                        }
                    }
                    Log.i("Sky", "Billing Response code was " + queryPurchase.getResponseCode());
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called for purchases made or updated through this client; on an OK result with a list, every
     * purchase goes through handlePurchase.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                // Initiate acknowledgement

                for(Purchase purchase : list) {
                    handlePurchase(purchase);
                }
            }
            else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.i("Sky", "User cancelled purchase");
            }
            else {
                Log.i("Sky", "User did not completed purchase");
            }
        }
    };

    /**
     * Acts only on a purchase that is PURCHASED and not yet acknowledged: it requests the
     * acknowledgement, then stores the token right away.
     */
    private void handlePurchase(Purchase purchase) {
        SQLGooglePlayTokenHandler sqlGooglePlayTokenHandler = new SQLGooglePlayTokenHandler(context);

        // Step 1: Acknowledge purchase. Done immediately
        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                Log.i("Sky", "Purchase successful!");

                Bundle bundle = new Bundle();

                // Writes "premium" whenever the acknowledgement callback fires; billingResult is
                // not inspected.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("Purchase_State", "premium").apply();
            }
        };

        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if(!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, acknowledgePurchaseResponseListener);

                // The token is saved right after the acknowledgement request is sent, without
                // waiting for its response; purchases that are already acknowledged save nothing.
                sqlGooglePlayTokenHandler.addPurchaseToken(purchase.getPurchaseToken());
            }
        }
    }

}
