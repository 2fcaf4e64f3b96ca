/*
 * Stand-in for the mobile backend, which can't be had here: a small HTTP server on the loopback
 * port of the settings' baseUrl that issues OAuth tokens and keeps device registrations in
 * memory. The example and the tests start it in-process.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BackendStandIn {

    public static final String REGISTER = "/mobile/platform/devices/register";
    public static final String DEREGISTER = "/mobile/platform/devices/deregister";

    /** Registered devices by notificationToken. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** One line per request: method, path, body of the device calls, and the status answered. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final String basic;
    private final Map<String, String> users = new HashMap<>();
    /** Issued access tokens, each with its user ("" for the client credentials grant). */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * @param users each "name:password"
     */
    public BackendStandIn(String baseUrl, String tokenEndPoint, String clientId, String clientSecret,
                          String... users) throws IOException {
        basic = "Basic " + Base64.getEncoder().encodeToString(
                (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        for (String user : users) {
            String[] nameAndPassword = user.split(":", 2);
            this.users.put(nameAndPassword[0], nameAndPassword[1]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()), 0);
        server.createContext(URI.create(tokenEndPoint).getPath(), this::token);
        server.createContext(REGISTER, this::device);
        server.createContext(DEREGISTER, this::device);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String grant = form.get("grant_type");
        String user = form.get("username");
        JSONObject reply = new JSONObject();
        int status;
        try {
            if (!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                reply.put("error", "invalid_client");
            } else if ("client_credentials".equals(grant)
                    || ("password".equals(grant) && user != null && users.containsKey(user)
                        && users.get(user).equals(form.get("password")))) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, "password".equals(grant) ? user : "");
                status = 200;
                reply.put("token_type", "Bearer").put("access_token", token);
            } else {
                status = 400;
                reply.put("error", "invalid_grant");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        answer(exchange, "grant_type=" + grant, status, reply);
    }

    private void device(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        JSONObject reply;
        int status;
        try {
            JSONObject device = new JSONObject(body);
            JSONObject client = device.optJSONObject("mobileClient");
            String notificationToken = device.optString("notificationToken", null);
            if (user == null) {
                status = 401;
                reply = refusal("Unauthorized", "The access token is missing or was not issued here.");
            } else if (notificationToken == null || client == null || !client.has("id")
                    || !client.has("platform")) {
                status = 400;
                reply = refusal("Bad request", "notificationToken and mobileClient id and platform are required.");
            } else if (path.equals(REGISTER)) {
                if (!user.isEmpty()) {
                    device.put("user", user);
                }
                devices.put(notificationToken, device);
                status = 201;
                reply = device;
            } else {
                JSONObject stored = devices.get(notificationToken);
                if (stored != null && stored.getJSONObject("mobileClient").getString("id")
                        .equals(client.getString("id"))) {
                    devices.remove(notificationToken);
                    status = 200;
                    reply = stored;
                } else {
                    status = 404;
                    reply = refusal("Device not found", "No device is registered with that notificationToken.");
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = refusal("Bad request", e.getMessage());
        }
        answer(exchange, body, status, reply);
    }

    private static JSONObject refusal(String title, String detail) {
        try {
            return new JSONObject().put("title", title).put("detail", detail)
                    .put("o:ecid", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange, String what, int status, JSONObject reply) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + what
                + " -> " + status;
        requests.add(line);
        System.out.println("backend stand-in: " + line);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
