/*
 * Runs consumable in-app purchases through the Play Billing client for a WebView-based activity.
 * The constructor builds the listeners and then connects. Once setup reports OK, the SKU details
 * for the fixed product ids are fetched, sorted by price and paired with the prices table, and
 * only then is the handler marked connected. purchaseProduct blocks until that list exists, stores
 * the caller's user id, finds the SKU by its price label and launches the billing flow. Completed
 * purchases come back through the purchases-updated listener to handlePurchase, which reports them
 * to the backend with the stored user id and consumes them only on a successful reply.
 */
package com.telvofen.mobspr.payments.inapp;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.telvofen.mobspr.FullscreenActivity;
import com.telvofen.mobspr.R;
import com.telvofen.mobspr.payments.dto.MobilePurchaseResponseDto;
import com.telvofen.mobspr.payments.inapp.dto.InAppPaymentRequestDto;
import com.telvofen.mobspr.services.websocket.RGHashUtil;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleInAppHandler {

    /**
     * Product ids requested from Play; the list goes to the SKU details query as it is, so its
     * order does not decide which price label each SKU gets.
     */
    static List<String> productNameList = new ArrayList<String>();
    static {
        productNameList.add("fp100");
        productNameList.add("fp200");
        productNameList.add("fp400");
        productNameList.add("fp1000");
        productNameList.add("fp2000");
        productNameList.add("fp3000");
        productNameList.add("fp8000");
        productNameList.add("fp17000");
    }

    /**
     * Price labels matched against the price argument of purchaseProduct; after sorting, the nth
     * cheapest SKU gets entry n, so the eight values line up with the eight product ids above.
     */
    static final long prices[] = new long[] {
            5, 10, 20, 50, 75, 100, 200, 400
    };

    /**
     * Starts empty and is replaced in the constructor; the activity is held weakly so the handler
     * does not keep it alive.
     */
    WeakReference<FullscreenActivity> activityWeakReference = new WeakReference<>(null);

    BillingClient billingClient;
    /**
     * Set true only once SKU details have loaded, not when setup finishes; getBillingClient starts
     * the connection again while it is false.
     */
    boolean billingClientConnected = false;

    BillingClientStateListener billingClientStateListener = null;

    PurchasesUpdatedListener purchasesUpdatedListener;

    /**
     * Null until the first successful SKU load; purchaseProduct waits on skuDetailsLock for it to
     * become non-null.
     */
    List<ProductContainer> skuDetailsList;

    /**
     * Static, so every handler instance shares it; it guards the SKU load and the wait in
     * purchaseProduct.
     */
    static final Object skuDetailsLock = new Object();

    public GoogleInAppHandler(FullscreenActivity activity) {
        activityWeakReference = new WeakReference<>(activity);

        loadBillingClientStateListener();

        // Must be assigned before getBillingClient runs at the end of the constructor, because the
        // client is built with this listener.
        purchasesUpdatedListener = new

                PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult,
                                                   List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchases != null) {
                            for (Purchase purchase : purchases) {
                                // Pending and other states are skipped; only completed purchases
                                // are reported to the backend and consumed.
                                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    try {
                                        handlePurchase(purchase);
                                    } catch (NoSuchAlgorithmException e) {
                                        Log.e("google:inapp", "Trying to handle purchase.", e);
                                    }
                                }
                            }
                        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            activityWeakReference.get().displayAlert("Canceled", "Your purchase has been canceled.");
                        } else {
                            activityWeakReference.get().displayAlert("Error", "An unexpected error has occurred. Please try again. Error " + billingResult.getResponseCode() + ".");

                        }
                    }
                };


        getBillingClient();
    }

    /**
     * Replaces the listener field only; it takes effect the next time getBillingClient passes it
     * to startConnection.
     */
    public void loadBillingClientStateListener() {
        billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                handleBillingResult(billingResult);
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClientConnected = false;
                // Try to restart the connection on the next request to
                // Google Play by calling the startConnection() method.
            }
        };
    }

    /**
     * Called on setup and from queryPurchases; any code other than OK leaves the SKU list and the
     * connected flag as they were.
     */
    protected void handleBillingResult(BillingResult billingResult) {
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            // The billing client is ready; load the product details sorted by price.

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(productNameList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),
                    (billingResult2, skuDetailsList) -> {

                        synchronized (skuDetailsLock) {
                            try {
                                List<ProductContainer> productList = new ArrayList<>();
                                // Ascending by price in micros, so the cheapest SKU pairs with
                                // prices[0]; SKUs priced 2.99, 0.99 and 1.99 end up ordered 0.99,
                                // 1.99, 2.99 and get the labels 5, 10 and 20.
                                Collections.sort(skuDetailsList, (o1, o2) -> (int) (o1.getPriceAmountMicros() - o2.getPriceAmountMicros()));
                                int counter = 0;
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    productList.add(new ProductContainer(skuDetails, prices[counter]));
                                    counter++;
                                }

                                // The list is published inside the lock, and notifyAll then wakes
                                // any purchaseProduct call waiting for it.
                                this.skuDetailsList = productList;

                                billingClientConnected = true;

                                skuDetailsLock.notifyAll();
                            } catch (Exception e) {
                                // On any failure the list goes back to null, so waiting purchases
                                // keep waiting until a later load succeeds.
                                this.skuDetailsList = null;
                                Log.d("google:inapp", "Failed to load skus.", e);
                                billingClientConnected = false;
                            }
                        }
                    });
        }
    }

    /**
     * Only the response code is forwarded, so an OK reply triggers a fresh SKU details load.
     */
    public void queryPurchases() {
        PurchasesResponseListener listener = new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                handleBillingResult(billingResult);
            }

        };
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, listener);
    }

    /**
     * Synchronized on the handler, so purchases delivered together are reported one at a time. It
     * reads the userIdString stored by the last purchaseProduct call. A purchase that arrives
     * before any such call has no id, and it stops at the parse step with an alert.
     */
    public synchronized void handlePurchase(Purchase purchase) throws NoSuchAlgorithmException {
        List<String> products = purchase.getProducts();
        String product = "UNKNONW";
        // Only the first product id is used; with none, the placeholder name is kept.
        if (products != null && products.size() > 0) {
            product = products.get(0);
        }

        // close any open fancyboxes
        activityWeakReference.get().webview.evaluateJavascript("$.fancybox.close();", null);

        activityWeakReference.get().getString(R.string.url);

        Log.d("google:inapp", "Handle purchase called for " + product + ".");


        long id;
        try {
            // A null, blank or non-numeric id stops here with an alert, before anything is sent or
            // consumed.
            id = Long.parseLong(userIdString);
        } catch (Exception e) {
            Log.e("google:inapp", "Failed parsing id " + userIdString + ".", e);
            activityWeakReference.get().displayAlert("Error", "Unexpected error. Please reload the app and try again.");
            return;
        }

        // The product token is a digest of type MD5 over a dash-joined string; for user 42 buying
        // fp100 it covers productToken-42-FP100-<purchase token>-purchased. The product name is
        // sent upper-cased.
        InAppPaymentRequestDto requestDto = new InAppPaymentRequestDto(
                RGHashUtil.hash(RGHashUtil.DigestType.MD5, "productToken" + "-" + id + "-" + product.toUpperCase() + "-" + purchase.getPurchaseToken() + "-purchased"),
                id, product.toUpperCase(), purchase.getPurchaseToken());

        try {
            // Sends the request to the /android/inAppPayment path through the activity and reads
            // the reply back as a MobilePurchaseResponseDto.
            MobilePurchaseResponseDto responseDto = FullscreenActivity.callHousekeeping(
                    activityWeakReference.get(),
                    "/android/inAppPayment",
                    requestDto,
                    MobilePurchaseResponseDto.class);

            // The purchase is consumed only after the backend accepts it; a refused purchase stays
            // unconsumed and shows the backend's message.
            if (responseDto.getSucceded()) {

                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                ConsumeResponseListener consumeResponseListener =
                        new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    activityWeakReference.get().webview.evaluateJavascript("$.fancybox.close();" +
                                            "GetPage(5);" +
                                            "$('html, body').animate({ scrollTop: 0 }, 'slow');" +
                                            "setTimeout(function(){$.fancybox('Payment Success!')},700);", null);

                                    activityWeakReference.get().rateApp();

                                    activityWeakReference.get().hide();
                                } else {
                                    activityWeakReference.get().displayAlert("Error", "An unexpected error occurred. Please try again. Error " + billingResult.getResponseCode() + ".");
                                }
                            }
                        };
                // Consuming lets the same product be bought again; the page update, the rating
                // prompt and hide run only when consumption returns OK.
                billingClient.consumeAsync(consumeParams, consumeResponseListener);


            } else {
                activityWeakReference.get().displayAlert("Purchase Failed", responseDto.getMessage());
            }

        } catch (Exception e) {
            // Any failure from the backend call, including a null response, ends here and skips
            // consumption.
            Log.e("google:inapp", "Purchase for " + requestDto.getUserId() + " for " + requestDto.getProductName() + ".", e);
            activityWeakReference.get().displayAlert("Purchase Failed", "Unknown error. Please contact support.");
        }

    }

    /**
     * Builds the client once with the purchases listener and pending purchases enabled, then
     * connects. Later calls start the connection again whenever billingClientConnected is false,
     * which stays so until SKU details have loaded.
     */
    public synchronized BillingClient getBillingClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activityWeakReference.get())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            billingClient.startConnection(billingClientStateListener);
        } else if (!billingClientConnected) {
            billingClient.startConnection(billingClientStateListener);
        }

        return billingClient;
    }

    /**
     * Set by purchaseProduct and read by handlePurchase when the purchase result arrives; each
     * later purchaseProduct call overwrites it.
     */
    String userIdString;
    /**
     * Blocks the calling thread until SKU details exist, then looks the product up by its price
     * label rather than its product id.
     */
    public void purchaseProduct(long price, String userIdString) throws NoSuchAlgorithmException {
        // close the u.i. so they can interact with the google inapp ui
        activityWeakReference.get().webview.evaluateJavascript("$.fancybox.close();", null);

        this.userIdString = userIdString;

        // wait for billing client to connect
        if (skuDetailsList == null) {
            synchronized (skuDetailsLock) {
                // Wakes on notifyAll from the SKU load or after 100 ms, and loops until the list
                // is non-null; interruptions are swallowed and the loop goes on.
                while (skuDetailsList == null) {
                    try {
                        skuDetailsLock.wait(100);

                        if (!billingClientConnected) {
                            // Rebuilds the state listener only; a new connection attempt still
                            // goes through getBillingClient.
                            loadBillingClientStateListener();

                        }
                    } catch (InterruptedException e) {
                        // check again
                    }
                }
            }
        }

        // find sku
        SkuDetails skuDetails = null;
        // Matches the exact label from the prices table; for example, 20 selects the third
        // cheapest SKU.
        for (ProductContainer productContainer : skuDetailsList) {
            if (productContainer.price == price) {
                skuDetails = productContainer.skuDetails;
                break;
            }
        }

        // check if there was a sku
        if (skuDetails == null) {
            Log.e("google:inapp", "Could not find sku for " + price + ".");
            activityWeakReference.get().displayAlert("Error", "Missing product. Please reload the app and try again.");
            return;
        }

        // hash user id
        String hashUserId = null;
        // A null or blank id leaves the hash null, so the flow is launched without an account id.
        if (userIdString != null &&
                userIdString.trim().length() > 0) {
            hashUserId = RGHashUtil.hash(RGHashUtil.DigestType.MD5, userIdString);
        }

        // create user id if it is valid
        BillingFlowParams billingFlowParams = null;
        if (hashUserId == null) {
            billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                    .build();
        } else {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
            // The account id sent to Play is the digest of type MD5 of the user id string.
            builder.setObfuscatedAccountId(RGHashUtil.hash(RGHashUtil.DigestType.MD5, "" + userIdString));
            billingFlowParams = builder.build();
        }

        // purchase
        BillingResult billingResult = getBillingClient().launchBillingFlow(
                activityWeakReference.get(), billingFlowParams);

        // handle response
        switch (billingResult.getResponseCode()) {
            // OK only means the flow opened; the outcome arrives later through
            // purchasesUpdatedListener.
            case BillingClient.BillingResponseCode.OK:

                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                activityWeakReference.get().displayAlert("Canceled", "Your purchase has been cancelled.");
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                activityWeakReference.get().displayAlert("Service Unavailable", "Some services were unavailable. Please try again later. Error " + billingResult.getResponseCode() + ".");
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                activityWeakReference.get().displayAlert("Unavailable", "The item is unavailable. Please try again later. Error " + billingResult.getResponseCode() + ".");
                break;
            default:
                activityWeakReference.get().displayAlert("Error", "There was an unexpected error. Please try again later. Error " + billingResult.getResponseCode() + ".");
        }
    }


}
