// Replacement for the APCP server, which is not to be had: a small HTTP server on 127.0.0.1 that answers the
// requests of com.briviria.apcp in the shape its requestcontent classes parse, {"status":0,"data":...}.
package com.briviria.apcp.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class APCPServer {
    private static final int SESSION_EXPIRED = 102;
    private static final int UNKNOWN_LOCATION = 103;

    private final HttpServer mServer;
    private final List<String> mSpecialLocations;
    private final long mTimeoutMinutes;
    private final Map<String, JSONObject> mSessions = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> mInterstitials = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mImages = new ConcurrentHashMap<>();
    private final List<JSONObject> mEvents = new CopyOnWriteArrayList<>();

    /** Starts the server on a free port of 127.0.0.1 */
    public APCPServer(List<String> specialLocations, long timeoutMinutes) throws IOException {
        mSpecialLocations = specialLocations;
        mTimeoutMinutes = timeoutMinutes;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** The interstitial answered for a location key, as the client parses it; its image URLs point at images/ */
    public void putInterstitial(String locationKey, JSONObject interstitial) {
        mInterstitials.put(locationKey, interstitial);
    }

    /** An image served at url("/images/" + name) */
    public void putImage(String name, byte[] data) {
        mImages.put(name, data);
    }

    /** The analytics events received */
    public List<JSONObject> getEvents() {
        return mEvents;
    }

    /** Every session times out: their tokens get status 102 */
    public void expireSessions() {
        mSessions.clear();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/images/") && mImages.containsKey(path.substring(8))) {
                send(exchange, 200, mImages.get(path.substring(8)));
                return;
            }
            String body = read(exchange.getRequestBody());
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject session = mSessions.get(request.optString("sessionToken"));
            JSONObject answer = new JSONObject();
            switch (path) {
                case "/init":
                    String token = UUID.randomUUID().toString();
                    mSessions.put(token, new JSONObject().put("sessionToken", token).put("gameId", request.optString("gameId")));
                    answer.put("status", 0).put("data", new JSONObject().put("sessionToken", token)
                            .put("specialLocations", new JSONArray(mSpecialLocations)).put("sessionTimeoutMinutes", mTimeoutMinutes));
                    break;
                case "/interstitial":
                    JSONObject interstitial = mInterstitials.get(request.optString("locationKey"));
                    if (session == null) {
                        answer.put("status", SESSION_EXPIRED).put("data", "Session expired");
                    } else if (interstitial == null) {
                        answer.put("status", UNKNOWN_LOCATION).put("data", "Unknown location key");
                    } else {
                        answer.put("status", 0).put("data", interstitial);
                    }
                    break;
                case "/session":
                    if (session == null) {
                        answer.put("status", SESSION_EXPIRED).put("data", "Session expired");
                    } else {
                        answer.put("status", 0).put("data", session);
                    }
                    break;
                case "/analytics":
                    mEvents.add(request);
                    answer.put("status", 0).put("data", "ok");
                    break;
                default:
                    send(exchange, 404, new JSONObject().put("error", "Not found: " + path).toString().getBytes(StandardCharsets.UTF_8));
                    return;
            }
            send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
