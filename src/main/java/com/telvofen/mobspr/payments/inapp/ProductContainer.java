/*
 * Pairs a Play SKU with the price label purchaseProduct uses to find it.
 */
package com.telvofen.mobspr.payments.inapp;

import com.android.billingclient.api.SkuDetails;

class ProductContainer {
    SkuDetails skuDetails;
    long price;

    public ProductContainer(SkuDetails skuDetails, long price) {
        this.skuDetails = skuDetails;
        this.price = price;
    }
}
