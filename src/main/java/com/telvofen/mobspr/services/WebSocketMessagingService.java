/*
 * Runs as a scheduled job that opens a websocket to the game server and answers each reply with
 * the next request. The Init answer supplies a token, which is kept in the "websocket" preferences
 * for later runs, and a user id, which is kept on the client for this run. The salt from the next
 * answer signs the IsLotto request, and a non-empty lotto message becomes a notification that
 * opens FullscreenActivity. The job counts as running until the socket closes, because only
 * onClose calls jobFinished.
 */
package com.telvofen.mobspr.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telvofen.mobspr.FullscreenActivity;
import com.telvofen.mobspr.R;
import com.telvofen.mobspr.notifier;
import com.telvofen.mobspr.services.websocket.dto.CommandRequest;
import com.telvofen.mobspr.services.websocket.dto.CommandResponse;
import com.telvofen.mobspr.services.websocket.dto.EChannelNames;
import com.telvofen.mobspr.services.websocket.dto.IsLottoRequest;
import com.telvofen.mobspr.services.websocket.dto.IsLottoResponse;
import com.telvofen.mobspr.services.websocket.dto.PromoteTokenResponse;
import com.telvofen.mobspr.services.websocket.dto.WSSaltResponse;
import com.telvofen.mobspr.services.websocket.dto.WebSocketInitRequest;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;

/**
 * Asks the game's server whether there is a lotto: Init, then GetSalt, then IsLotto, and shows its message.
 */
public class WebSocketMessagingService extends JobService {

    /**
     * Held so that onStopJob can close the current run's socket; each onStartJob replaces it with
     * a new client.
     */
    WebSocketClient client;

    @Override
    public boolean onStartJob(JobParameters params) {
        ObjectMapper mapper = new ObjectMapper();
        // The token from the last accepted Init is kept between job runs; on the first run
        // getString gives null, and Init sends no token.
        SharedPreferences preferences = getSharedPreferences("websocket", MODE_PRIVATE);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // The callbacks below run on the client's own threads after onStartJob has returned, which
        // is why mapper, preferences and androidId are captured here.
        client = new WebSocketClient(URI.create(getString(R.string.websocket_url))) {
            // The user id from the Init answer, used by GetSalt and IsLotto; it stays null until
            // Init is answered on this connection.
            Long id;

            void sendRequest(Object request) throws Exception {
                send(mapper.writeValueAsString(request));
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
                WebSocketInitRequest request = new WebSocketInitRequest();
                request.setChannel(EChannelNames.Init.value());
                request.setAndroidId(androidId);
                request.setToken(preferences.getString("token", null));
                runStep(() -> sendRequest(request));
            }

            @Override
            public void onMessage(String message) {
                Log.d("service:websocket", message);
                runStep(() -> {
                    CommandResponse response = mapper.readValue(message, CommandResponse.class);
                    // A rejected answer on any channel closes the socket at once, so a refused
                    // Init or IsLotto posts nothing and ends the job.
                    if (response.getRejected()) {
                        close();
                        return;
                    }
                    switch (EChannelNames.getFor(response.getChannel())) {
                        case Init:
                            PromoteTokenResponse promoteTokenResponse = mapper.readValue(response.getRet(), PromoteTokenResponse.class);
                            // apply writes asynchronously; the next run's Init sends this token
                            // back.
                            preferences.edit().putString("token", promoteTokenResponse.getToken()).apply();
                            id = promoteTokenResponse.getId();
                            CommandRequest saltRequest = new CommandRequest();
                            saltRequest.setChannel(EChannelNames.GetSalt.value());
                            saltRequest.setId(id);
                            sendRequest(saltRequest);
                            break;
                        case GetSalt:
                            IsLottoRequest lottoRequest = new IsLottoRequest();
                            lottoRequest.setChannel(EChannelNames.IsLotto.value());
                            lottoRequest.setId(id);
                            lottoRequest.setAndroidId(androidId);
                            // The salt comes only in this answer, and id is the value saved from
                            // Init, so IsLotto can be signed only after both earlier steps
                            // succeeded on this same connection.
                            lottoRequest.setSigned(lottoRequest.sign(mapper.readValue(response.getRet(), WSSaltResponse.class).getSalt()));
                            sendRequest(lottoRequest);
                            break;
                        case IsLotto:
                            String lotto = mapper.readValue(response.getRet(), IsLottoResponse.class).getMessage();
                            // A null or empty message means there is no lotto: nothing is posted,
                            // but the socket is still closed below.
                            if (lotto != null && !lotto.isEmpty()) {
                                // app_name is passed as the title. The tests expect
                                // "Title!!@@Text" to come out as title "Title" and text "Text",
                                // and a message without "!!@@" to keep the app name.
                                notifier.instance().sendMessage(getString(R.string.app_name), lotto, WebSocketMessagingService.this,
                                        new Intent(WebSocketMessagingService.this, FullscreenActivity.class), null);
                            }
                            close();
                            break;
                    }
                });
            }

            /**
             * Runs one step of the exchange; a step that fails closes the socket, which ends the job.
             */
            void runStep(Step step) {
                try {
                    step.run();
                } catch (Exception e) {
                    Log.e("service:websocket", "Lotto exchange failed.", e);
                    close();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Ends the job without a backoff retry, whichever side closed. A periodic job
                // still runs again at its next interval.
                jobFinished(params, false);
            }

            @Override
            public void onError(Exception e) {
                // Only logs; jobFinished is called from onClose alone.
                Log.e("service:websocket", "Web socket error.", e);
            }
        };
        // connect returns at once and the handshake runs on the client's thread, so returning true
        // tells the scheduler that the work goes on until jobFinished.
        client.connect();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Closes the socket if the scheduler stops the job early; returning false asks for no
        // reschedule.
        client.close();
        return false;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so steps that parse JSON or send can
     * be handed to runStep.
     */
    interface Step {
        void run() throws Exception;
    }
}
