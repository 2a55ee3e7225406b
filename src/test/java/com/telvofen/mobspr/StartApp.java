/*
 * Runs the app end to end in Robolectric for a manual look, with printed output and no assertions.
 * It starts a GameServer with a lotto message and creates FullscreenActivity. It then starts the
 * service of each pending job itself, waits for each to finish, and prints the loaded URL, the
 * jobs and the notifications posted. Only an exception makes the run fail.
 */
package com.telvofen.mobspr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

/**
 * The start: Robolectric plays the host. Run it with mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GameServer server = new GameServer(app.getString(R.string.url), app.getString(R.string.websocket_url));
        // The part before "!!@@" is expected to become the notification title and the rest its
        // text, as WebSocketMessagingServiceTest checks.
        server.lotto = "Lotto!!@@Tonight's lotto is open.";
        server.start();

        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        System.out.println("web view loaded: " + shadowOf(activity.webview).getLastLoadedUrl());
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            System.out.println("scheduled: job " + job.getId() + " " + job.getService().getClassName() + " every "
                    + job.getIntervalMillis() + " ms, persisted " + job.isPersisted());
            // run the job as the JobScheduler would
            JobService service = Robolectric.setupService((Class<JobService>) Class.forName(job.getService().getClassName()));
            // onStartJob runs on the test thread, while the websocket exchange continues on the
            // client's own threads.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
            // Polls every 50 ms for at most 200 rounds, about 10 seconds, then reports whether the
            // job finished instead of failing.
            for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
                Thread.sleep(50);
            }
            System.out.println("job " + job.getId() + " finished: " + shadowOf(service).getIsJobFinished());
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        server.stop();
    }
}
