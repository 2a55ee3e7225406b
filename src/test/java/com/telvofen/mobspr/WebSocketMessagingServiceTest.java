/*
 * Tests the lotto job against a local GameServer that is started before and stopped after each
 * test. Each test sets the server's lotto text, runs the job through runLottoJob and checks the
 * notifications posted. Within one test, the token that Init stores in the "websocket" preferences
 * carries over between runs, and the last test overwrites it to force a rejection.
 */
package com.telvofen.mobspr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;

import com.telvofen.mobspr.services.WebSocketMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketMessagingServiceTest {

    Application app = RuntimeEnvironment.getApplication();
    GameServer server;

    @Before
    public void setUp() throws Exception {
        server = new GameServer(app.getString(R.string.url), app.getString(R.string.websocket_url));
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Runs job 10 as the JobScheduler would and waits until it finishes; gives the notifications posted. */
    List<Notification> runLottoJob() throws Exception {
        WebSocketMessagingService service = Robolectric.setupService(WebSocketMessagingService.class);
        // onStartJob must return true, since the exchange finishes later on the websocket's
        // threads.
        assertTrue(service.onStartJob(new JobParameters(null, null, 10, null, null, null, 0, false, false, false, null, null, null)));
        // Waits up to 200 × 50 ms, about 10 seconds, for onClose to call jobFinished, and fails
        // after that.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        // Gives every notification posted so far in the test, not only those from this run.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void lottoMessageBecomesANotification() throws Exception {
        server.lotto = "Title!!@@Text";
        Notification notification = runLottoJob().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        // mpr_lotto is the channel id that the notifier is expected to post on.
        assertEquals("mpr_lotto", notification.getChannelId());
    }

    @Test
    public void messageWithoutTitleIsTitledWithAppName() throws Exception {
        server.lotto = "Text";
        assertEquals(app.getString(R.string.app_name), runLottoJob().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void emptyMessageOrRejectedInitPostsNothing() throws Exception {
        // lotto starts as "", so IsLotto answers with an empty message and nothing is posted.
        assertTrue(runLottoJob().isEmpty());
        server.lotto = "Text";
        // GameServer never issued this token, so it rejects Init and the exchange stops before
        // IsLotto, although lotto is now set. commit writes synchronously, so the job reads the
        // new token.
        app.getSharedPreferences("websocket", Context.MODE_PRIVATE).edit().putString("token", "not issued").commit();
        assertTrue(runLottoJob().isEmpty());
    }
}
