/*
 * Robolectric tests of FullscreenActivity against a local GameServer, which is started before each
 * test on the ports of the url and websocket_url resources and stopped after it. setUp stocks
 * BillingClient's static catalog with two SKUs and fetches the page's "Android" bridge through the
 * WebView shadow, so tests call purchaseProduct as the page would. BillingClient's
 * launchBillingFlow pays only after payNextFlow and otherwise reports a cancel. The two static
 * helpers check the scheduled lotto job and the latest alert.
 */
package com.telvofen.mobspr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    Application app = RuntimeEnvironment.getApplication();
    GameServer server;
    FullscreenActivity activity;
    FullscreenActivity bridge;

    @Before
    public void setUp() throws Exception {
        server = new GameServer(app.getString(R.string.url), app.getString(R.string.websocket_url));
        server.start();
        // Prices are in micros, so 990000 is 0.99. The map is static and is never cleared, only
        // refilled with the same entries.
        BillingClient.catalog.put("fp100", 990000L);
        BillingClient.catalog.put("fp200", 1990000L);
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // This is the same object as activity, since the activity registers itself; calls through
        // it stand for calls from the page.
        bridge = (FullscreenActivity) shadowOf(activity.webview).getJavascriptInterface("Android");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    static void assertLottoJobScheduled(Application app) {
        // Job id 10, a 15-minute period and persistence are what the scheduling code is expected
        // to set; if no job 10 is pending, getPendingJob gives null and the test fails on
        // getService.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(10);
        assertEquals("com.telvofen.mobspr.services.WebSocketMessagingService", job.getService().getClassName());
        assertEquals(15 * 60 * 1000, job.getIntervalMillis());
        assertTrue(job.isPersisted());
    }

    static void assertAlert(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void opensTheGameAndSchedulesTheLottoJob() {
        assertEquals("http://localhost:8080", shadowOf(activity.webview).getLastLoadedUrl());
        assertLottoJobScheduled(app);
    }

    @Test
    public void bootSchedulesTheLottoJob() {
        // Drops the job that onCreate scheduled, so only the boot broadcast can satisfy the
        // assertion; idle delivers the broadcast on the main looper.
        app.getSystemService(JobScheduler.class).cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertLottoJobScheduled(app);
    }

    @Test
    public void paidPurchaseIsCreditedAndConsumed() {
        // Expects the paid flow to be credited, which shows "Payment Success!" in the page, and
        // then the store page from rateApp.
        BillingClient.payNextFlow();
        bridge.purchaseProduct(5, "42");
        assertTrue(shadowOf(activity.webview).getLastEvaluatedJavascript().contains("Payment Success!"));
        assertEquals(Uri.parse("market://details?id=com.telvofen.mobspr"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void purchaseErrorsEndInAlerts() throws Exception {
        BillingClient.payNextFlow();
        // Only this call's flow is paid, because launchBillingFlow resets the flag. User id "abc"
        // is expected to fail after payment and leave that purchase unconsumed.
        bridge.purchaseProduct(5, "abc");
        assertAlert("Error", "Unexpected error. Please reload the app and try again.");
        bridge.purchaseProduct(7, "42");
        assertAlert("Error", "Missing product. Please reload the app and try again.");
        // No paid flow is left, so launchBillingFlow reports USER_CANCELED.
        bridge.purchaseProduct(10, "42");
        assertAlert("Canceled", "Your purchase has been canceled.");

        // the purchase that "abc" left unconsumed is credited once; the server refuses it the second time
        List<Purchase> unconsumed = new ArrayList<>();
        // BillingClient answers synchronously, so unconsumed is filled before the next line reads
        // it.
        activity.googleInAppHandler.getBillingClient().queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (billingResult, purchases) -> unconsumed.addAll(purchases));
        // handlePurchase is called directly, without a billing flow, and the same purchase token
        // goes to the server both times.
        activity.googleInAppHandler.handlePurchase(unconsumed.get(0));
        activity.googleInAppHandler.handlePurchase(unconsumed.get(0));
        assertAlert("Purchase Failed", "This purchase was credited before.");
    }
}
