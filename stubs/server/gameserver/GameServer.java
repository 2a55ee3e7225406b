// Stand-in for the game's server, which can't be had here: the HTTP side credits in-app purchases
// (POST /android/inAppPayment) and the websocket side answers the lotto job (Init, GetSalt, IsLotto).
// It prints one line for each message in and out.
package gameserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import com.telvofen.mobspr.payments.dto.MobilePurchaseResponseDto;
import com.telvofen.mobspr.payments.inapp.dto.InAppPaymentRequestDto;
import com.telvofen.mobspr.services.websocket.RGHashUtil;
import com.telvofen.mobspr.services.websocket.dto.EChannelNames;
import com.telvofen.mobspr.services.websocket.dto.IsLottoRequest;
import com.telvofen.mobspr.services.websocket.dto.IsLottoResponse;
import com.telvofen.mobspr.services.websocket.dto.PromoteTokenResponse;
import com.telvofen.mobspr.services.websocket.dto.WSSaltResponse;
import com.telvofen.mobspr.services.websocket.dto.WebSocketInitRequest;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class GameServer {

    /** The message IsLotto answers: "" when there is no lotto. */
    public volatile String lotto = "";

    final ObjectMapper mapper = new ObjectMapper();
    final Set<String> creditedPurchaseTokens = new HashSet<>();
    final Map<String, Long> userIds = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final CountDownLatch started = new CountDownLatch(1);
    final HttpServer httpServer;
    final WebSocketServer webSocketServer;

    /** Listens on the ports of the app's url and websocket_url. */
    public GameServer(String url, String webSocketUrl) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("localhost", URI.create(url).getPort()), 0);
        httpServer.createContext("/android/inAppPayment", exchange -> {
            InAppPaymentRequestDto request = mapper.readValue(exchange.getRequestBody(), InAppPaymentRequestDto.class);
            byte[] answer = mapper.writeValueAsBytes(credit(request));
            System.out.println("game server: " + request + " -> " + new String(answer, StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        webSocketServer = new WebSocketServer(new InetSocketAddress("localhost", URI.create(webSocketUrl).getPort())) {
            @Override
            public void onOpen(WebSocket connection, ClientHandshake handshake) {
            }

            @Override
            public void onMessage(WebSocket connection, String message) {
                System.out.println("game server <- " + message);
                try {
                    String answer = answer(connection, mapper.readTree(message));
                    System.out.println("game server -> " + answer);
                    connection.send(answer);
                } catch (IOException e) {
                    connection.close();
                }
            }

            @Override
            public void onClose(WebSocket connection, int code, String reason, boolean remote) {
            }

            @Override
            public void onError(WebSocket connection, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        webSocketServer.setReuseAddr(true);
    }

    public void start() throws InterruptedException {
        httpServer.start();
        webSocketServer.start();
        started.await();
    }

    public void stop() throws InterruptedException {
        httpServer.stop(0);
        webSocketServer.stop();
    }

    synchronized MobilePurchaseResponseDto credit(InAppPaymentRequestDto request) {
        String productToken = md5("productToken-" + request.getUserId() + "-" + request.getProductName() + "-"
                + request.getPurchaseToken() + "-purchased");
        if (!productToken.equals(request.getProductToken())) {
            return new MobilePurchaseResponseDto(false, "The product token does not match the purchase.");
        }
        if (!creditedPurchaseTokens.add(request.getPurchaseToken())) {
            return new MobilePurchaseResponseDto(false, "This purchase was credited before.");
        }
        return new MobilePurchaseResponseDto(true, request.getProductName() + " credited to user " + request.getUserId() + ".");
    }

    /** The answer to one request: its channel, whether it is rejected, and its own object in ret. */
    synchronized String answer(WebSocket connection, JsonNode request) throws IOException {
        long channel = request.path("channel").asLong();
        EChannelNames channelName = EChannelNames.getFor(channel);
        Object ret = null;
        if (channelName == EChannelNames.Init) {
            WebSocketInitRequest init = mapper.treeToValue(request, WebSocketInitRequest.class);
            String androidId = init.getAndroidId();
            if (init.getToken() == null || init.getToken().equals(tokens.get(androidId))) {
                PromoteTokenResponse promoted = new PromoteTokenResponse();
                promoted.setId(userIds.computeIfAbsent(androidId, key -> userIds.size() + 1L));
                promoted.setToken(UUID.randomUUID().toString());
                promoted.setSucceeded("true");
                tokens.put(androidId, promoted.getToken());
                ret = promoted;
            }
        } else if (channelName == EChannelNames.GetSalt) {
            WSSaltResponse salt = new WSSaltResponse();
            salt.setSalt(UUID.randomUUID().toString());
            connection.setAttachment(salt.getSalt());
            ret = salt;
        } else if (channelName == EChannelNames.IsLotto) {
            IsLottoRequest isLotto = mapper.treeToValue(request, IsLottoRequest.class);
            String salt = connection.getAttachment();
            if (md5(isLotto.getId() + isLotto.getAndroidId() + salt + channel).equals(isLotto.getSigned())) {
                IsLottoResponse lottoResponse = new IsLottoResponse();
                lottoResponse.setMessage(lotto);
                ret = lottoResponse;
            }
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.put("channel", channel);
        answer.put("rejected", ret == null);
        answer.set("ret", mapper.valueToTree(ret));
        return mapper.writeValueAsString(answer);
    }

    static String md5(String text) {
        try {
            return RGHashUtil.hash(RGHashUtil.DigestType.MD5, text);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
