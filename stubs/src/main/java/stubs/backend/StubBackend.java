/*
 * Stand-in for the push back end, which can't be had here: a small HTTP server on this machine
 * that answers the requests PushNotifications sends. It starts from a data file of categories,
 * user categories and posts (each with its modification time in seconds), keeps the registered
 * tokens in memory and computes every answer from that state. Started with a consumer key and
 * secret it checks each request's OAuth HMAC-SHA1 signature; started with an email and password
 * it asks for HTTP basic authentication. It handles one request at a time.
 *
 * Options: --port N (0: a free one) --data FILE [--consumer-key K --consumer-secret S]
 * [--email E --password P]
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubBackend {

    private static class Device {
        String email;
        Integer userCategory;
        Map<String, String> userInfo = new HashMap<>();
        Set<Integer> excluded = new HashSet<>();
    }

    private static class Status extends Exception {
        final int code;

        Status(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private final JSONObject data;
    private final Map<String, String> options;
    private final Map<String, Device> devices = new HashMap<>();
    private final HttpServer server;
    private String lastRequest;

    private StubBackend(Map<String, String> options) throws IOException, JSONException {
        this.options = options;
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(options.get("data"))),
                StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(options.getOrDefault("port", "8080"))), 0);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server with the options of the command line, for example
     * "--port", "8080", "--data", "stubs/backend-data.json".
     */
    public static StubBackend start(String... args) throws IOException, JSONException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        StubBackend backend = new StubBackend(options);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws Exception {
        StubBackend backend = start(args);
        System.out.println("Push back end stand-in on http://127.0.0.1:" + backend.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The line printed for the last request.
     */
    public synchronized String getLastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        List<String[]> pairs = new ArrayList<>();
        parse(exchange.getRequestURI().getRawQuery(), pairs);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), pairs);
        Map<String, String> params = new LinkedHashMap<>();
        for (String[] pair : pairs) params.put(pair[0], pair[1]);

        String user = null;
        int code;
        byte[] body;
        try {
            user = authenticate(exchange);
            verifySignature(method, "http://" + exchange.getRequestHeaders().getFirst("Host")
                    .toLowerCase() + path, pairs);
            JSONObject answer = answer(method + " " + path, params);
            code = answer == null ? 304 : 200;
            body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Status status) {
            code = status.code;
            body = detail(status.getMessage());
            if (code == 401 && options.containsKey("email")) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"push\"");
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
            body = detail(String.valueOf(e.getMessage()));
        }
        lastRequest = method + " " + path + " " + params + " agent="
                + exchange.getRequestHeaders().getFirst("User-Agent") + " user=" + user + " -> " + code;
        System.out.println(lastRequest);
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static void parse(String form, List<String[]> pairs) {
        if (form == null || form.isEmpty()) return;
        for (String part : form.split("&")) {
            int equals = part.indexOf('=');
            String name = equals < 0 ? part : part.substring(0, equals);
            String value = equals < 0 ? "" : part.substring(equals + 1);
            pairs.add(new String[]{URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8)});
        }
    }

    private static byte[] detail(String detail) {
        return new JSONObject(Map.of("detail", detail)).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns the basic-auth user, when the server was started with one.
     */
    private String authenticate(HttpExchange exchange) throws Status {
        String email = options.get("email");
        if (email == null) return null;
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            throw new Status(401, "Authentication required");
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)),
                StandardCharsets.UTF_8);
        if (!credentials.equals(email + ":" + options.get("password"))) {
            throw new Status(401, "Invalid credentials");
        }
        return email;
    }

    private void verifySignature(String method, String url, List<String[]> pairs) throws Status {
        String consumerKey = options.get("consumer-key");
        if (consumerKey == null) return;
        String signature = null;
        String requestKey = null;
        List<String> encoded = new ArrayList<>();
        for (String[] pair : pairs) {
            if (pair[0].equals("oauth_signature")) {
                signature = pair[1];
                continue;
            }
            if (pair[0].equals("oauth_consumer_key")) requestKey = pair[1];
            encoded.add(encode(pair[0]) + "=" + encode(pair[1]));
        }
        if (signature == null || !consumerKey.equals(requestKey)) {
            throw new Status(401, "Missing OAuth signature");
        }
        encoded.sort(null);
        String base = method + "&" + encode(url) + "&" + encode(String.join("&", encoded));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(options.get("consumer-secret")) + "&")
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(signature))) {
                throw new Status(401, "Invalid OAuth signature");
            }
        } catch (IllegalArgumentException | java.security.GeneralSecurityException e) {
            throw new Status(401, "Invalid OAuth signature");
        }
    }

    /**
     * Percent-encoding of RFC 3986: every byte but the unreserved characters.
     */
    private static String encode(String s) {
        StringBuilder out = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || "-._~".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append(String.format("%%%02X", (int) c));
            }
        }
        return out.toString();
    }

    /**
     * The answer to a request, or null for a bare 304.
     */
    private JSONObject answer(String request, Map<String, String> params) throws Status, JSONException {
        String token = params.get("token");
        Device device = token == null ? null : devices.get(token);
        switch (request) {
            case "POST /register":
                if (token == null || token.isEmpty()) throw new Status(400, "A token is required");
                Device previous = params.containsKey("prevToken")
                        ? devices.remove(params.get("prevToken")) : null;
                if (previous != null) devices.put(token, previous);
                else devices.putIfAbsent(token, new Device());
                return new JSONObject();
            case "POST /unregister":
                if (devices.remove(token) == null) throw new Status(404, "Unknown token");
                return new JSONObject();
            case "POST /link":
                known(device);
                String email = params.get("email");
                if (email == null || email.isEmpty()) throw new Status(400, "An email is required");
                String userCategory = params.get("userCategory");
                if (userCategory != null) find("userCategories", userCategory, "Unknown user category");
                device.email = email;
                device.userCategory = userCategory == null ? null : Integer.valueOf(userCategory);
                device.userInfo.clear();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String name = entry.getKey();
                    if (!name.startsWith("oauth_") && !Set.of("token", "os", "lang", "email",
                            "userCategory").contains(name)) {
                        device.userInfo.put(name, entry.getValue());
                    }
                }
                return new JSONObject();
            case "POST /userCategory":
                known(device);
                if (device.email == null) throw new Status(403, "The token is not linked");
                device.userCategory = find("userCategories", params.get("id"),
                        "Unknown user category").getInt("id");
                return new JSONObject();
            case "POST /category":
                known(device);
                int category = find("categories", params.get("id"), "Unknown category").getInt("id");
                if (Boolean.parseBoolean(params.get("exclude"))) device.excluded.add(category);
                else device.excluded.remove(category);
                return new JSONObject();
            case "GET /post":
                return find("posts", params.get("id"), "Unknown post");
            case "GET /categories":
            case "GET /posts":
            case "GET /userCategories":
                String name = request.substring(5);
                long since = params.containsKey("timestamp")
                        ? Long.parseLong(params.get("timestamp")) : Long.MIN_VALUE;
                JSONArray items = new JSONArray();
                JSONArray all = data.getJSONArray(name);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject item = new JSONObject(all.getJSONObject(i).toString());
                    if (item.getLong("modified") <= since) continue;
                    if (name.equals("posts") && device != null
                            && device.excluded.contains(item.getInt("category"))) continue;
                    if (name.equals("categories")) {
                        item.put("exclude", device != null && device.excluded.contains(item.getInt("id")));
                    }
                    items.put(item);
                }
                return items.length() == 0 ? null : new JSONObject().put(name, items);
            default:
                throw new Status(404, "No such endpoint: " + request);
        }
    }

    private static void known(Device device) throws Status {
        if (device == null) throw new Status(404, "Unknown token");
    }

    private JSONObject find(String name, String id, String unknown) throws Status, JSONException {
        JSONArray all = data.getJSONArray(name);
        for (int i = 0; i < all.length(); i++) {
            if (String.valueOf(all.getJSONObject(i).getInt("id")).equals(id)) return all.getJSONObject(i);
        }
        throw new Status(404, unknown);
    }
}
