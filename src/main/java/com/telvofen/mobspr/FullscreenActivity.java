/*
 * Hosts the game page full screen in a WebView and bridges it to native code. The page calls
 * purchaseProduct on the "Android" object, and the call is passed to a GoogleInAppHandler on the
 * UI thread. onCreate creates the WebView before the handler and the bridge, so hide and the other
 * helpers need onCreate to have run first. The static callHousekeeping blocks its caller while a
 * separate thread POSTs JSON under the game URL and reads the typed answer.
 */
package com.telvofen.mobspr;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvofen.mobspr.payments.inapp.GoogleInAppHandler;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.FutureTask;

public class FullscreenActivity extends Activity {

    public WebView webview;

    GoogleInAppHandler googleInAppHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        googleInAppHandler = new GoogleInAppHandler(this);
        // Registers this activity itself as window.Android; script can reach only methods marked
        // @JavascriptInterface, here purchaseProduct.
        webview.addJavascriptInterface(this, "Android");
        setContentView(webview);
        webview.loadUrl(getString(R.string.url));
        hide();
        // schedules the lotto job as a boot does
        new BootReceiver().onReceive(this, getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground; the lifecycle calls onCreate first, so the
        // handler already exists.
        googleInAppHandler.queryPurchases();
    }

    /**
     * Called by the page as Android.purchaseProduct(price, userId).
     */
    @JavascriptInterface
    public void purchaseProduct(long price, String userId) {
        // WebView calls interface methods on its own background thread, so the purchase is posted
        // to the UI thread. A NoSuchAlgorithmException is only logged, and the page gets no answer
        // from here.
        runOnUiThread(() -> {
            try {
                googleInAppHandler.purchaseProduct(price, userId);
            } catch (NoSuchAlgorithmException e) {
                Log.e("google:inapp", "Trying to purchase.", e);
            }
        });
    }

    /**
     * POSTs the request as JSON to the game's server and reads its answer, on a worker thread.
     */
    public static <T> T callHousekeeping(FullscreenActivity activity, String path, Object request, Class<T> responseType) throws Exception {
        URL url = new URL(activity.getString(R.string.url) + path);
        // The request runs on its own thread because Android throws NetworkOnMainThreadException
        // for network use on the main thread. task.get still blocks the caller until the answer is
        // parsed, and any failure inside surfaces from get as an ExecutionException.
        FutureTask<T> task = new FutureTask<>(() -> {
            ObjectMapper mapper = new ObjectMapper();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // The body is written before the response is read, and writing it sends the POST.
            // getInputStream throws an IOException on a 4xx or 5xx status.
            mapper.writeValue(connection.getOutputStream(), request);
            return mapper.readValue(connection.getInputStream(), responseType);
        });
        new Thread(task).start();
        return task.get();
    }

    public void rateApp() {
        // Opens the store page for this app's own package; startActivity throws
        // ActivityNotFoundException if no app handles the market scheme.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    public void hide() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The flags apply to the window through the WebView; IMMERSIVE_STICKY lets a swipe show
        // the bars briefly, and they hide again on their own.
        webview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void displayAlert(String title, String message) {
        // Posting to the UI thread lets any thread call this; the OK button has no listener and
        // only dismisses the dialog.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show());
    }
}
