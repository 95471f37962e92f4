/*
 * Supplies the Google Play product IDs as a new single-item list on each call: one for the
 * one-time purchase, one for the subscription.
 */
package com.sky.personalweatherman;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GooglePlaySKUList implements Serializable {

    public static List<String> getSkuOnceOff()
    {
        List<String> skuList = new ArrayList<>();
        skuList.add("sky_purchase");
        return skuList;
    }

    public static List<String> getSkuSubscription()
    {
        List<String> skuList = new ArrayList<>();
        skuList.add("sky_subscription");
        return skuList;
    }


}
