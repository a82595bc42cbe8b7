/*
 * Stand-in for the app's server (www.app-host.example and HttpCommon.getBaseUrl's host): a small
 * HTTP server on this machine that answers the endpoints the app calls, from appserver.json and
 * the files under static/. Point the app at it with the system property "calledor.server".
 */
package com.calledor.appserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    /** One request as it arrived: path, query parameters and body. */
    public static class Request {
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String path, Map<String, String> query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private final HttpServer m_server;
    private final JsonObject m_data;
    private final List<Request> m_requests = Collections.synchronizedList(new ArrayList<>());
    private final List<JsonObject> m_logs = Collections.synchronizedList(new ArrayList<>());

    public AppServer(int port) throws IOException {
        try (InputStream in = AppServer.class.getResourceAsStream("appserver.json")) {
            m_data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.createContext("/", this::handle);
    }

    public String start() {
        m_server.start();
        return baseUrl();
    }

    public void stop() {
        m_server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
    }

    /** The data the answers are made from; a test may change it before the app asks. */
    public JsonObject data() {
        return m_data;
    }

    public List<Request> requests() {
        return new ArrayList<>(m_requests);
    }

    /** The log items received by go/SupportTools/logreport. */
    public List<JsonObject> logs() {
        return new ArrayList<>(m_logs);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        m_requests.add(new Request(path, query, body));
        try {
            switch (path.toLowerCase()) {
                case "/appbase/getreviewinfo":
                    reply(exchange, ok(reviewInfo(query)));
                    return;
                case "/appbase/getlatestuserprotocol":
                    reply(exchange, ok(absolute(m_data.getAsJsonObject("protocol"))));
                    return;
                case "/appbase/gethomepagesetting":
                    reply(exchange, ok(absolute(m_data.getAsJsonObject("homeSetting"))));
                    return;
                case "/home/appbase/reportappdata":
                    reply(exchange, reportAppData(query));
                    return;
                case "/appbase/getversion":
                    reply(exchange, version(query));
                    return;
                case "/go/supporttools/logreport":
                    reply(exchange, logReport(body));
                    return;
                default:
                    serveFile(exchange, path);
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 1);
            error.addProperty("msg", String.valueOf(e.getMessage()));
            reply(exchange, error);
        }
    }

    /** The review switch is on for a version that the channel still has under review. */
    private JsonObject reviewInfo(Map<String, String> query) {
        JsonObject data = new JsonObject();
        JsonArray versions = m_data.getAsJsonObject("review").getAsJsonArray(query.getOrDefault("channel_name", ""));
        boolean underReview = false;
        if (versions != null) {
            for (JsonElement version : versions) {
                underReview |= version.getAsString().equals(query.get("version"));
            }
        }
        data.addProperty("gl", underReview);
        return data;
    }

    private JsonObject reportAppData(Map<String, String> query) {
        JsonObject reply = new JsonObject();
        if (query.getOrDefault("ua", "").isEmpty() || query.getOrDefault("report_type", "").isEmpty()) {
            reply.addProperty("code", 1);
            reply.addProperty("msg", "缺少参数");
        } else {
            reply.addProperty("code", 0);
            reply.addProperty("msg", "");
        }
        return reply;
    }

    /** type 1: up to date; 2: a newer version; 3: below the minimum version, so the update is forced. */
    private JsonObject version(Map<String, String> query) {
        JsonObject release = m_data.getAsJsonObject("version");
        String current = query.getOrDefault("version", "");
        if (current.isEmpty()) {
            throw new IllegalArgumentException("缺少version");
        }
        JsonObject data = new JsonObject();
        int type = 1;
        if (compareVersions(current, release.get("minimum").getAsString()) < 0) {
            type = 3;
        } else if (compareVersions(current, release.get("latest").getAsString()) < 0) {
            type = 2;
        }
        data.addProperty("type", type);
        data.addProperty("tip", type == 1 ? "" : release.get("tip").getAsString());
        data.addProperty("androidDownloadUrl", type == 1 ? "" : absoluteUrl(release.get("file").getAsString()));
        return ok(data);
    }

    private JsonObject logReport(String body) {
        JsonObject reply = new JsonObject();
        try {
            JsonArray items = JsonParser.parseString(body).getAsJsonArray();
            for (JsonElement item : items) {
                if (!item.getAsJsonObject().has("content")) {
                    throw new IllegalArgumentException("log item without content");
                }
            }
            for (JsonElement item : items) {
                m_logs.add(item.getAsJsonObject());
            }
            reply.addProperty("errCode", 0);
            reply.addProperty("errMsg", "");
        } catch (RuntimeException e) {
            reply.addProperty("errCode", 1);
            reply.addProperty("errMsg", "日志格式错误");
        }
        return reply;
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        InputStream in = path.startsWith("/static/") && !path.contains("..")
                ? AppServer.class.getResourceAsStream(path.substring(1)) : null;
        if (in == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes;
        try (InputStream stream = in) {
            bytes = readAll(stream);
        }
        String type = path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".png") ? "image/png" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("msg", "");
        reply.add("data", data);
        return reply;
    }

    /** A copy in which every string value starting with "/" is an url on this server. */
    private JsonObject absolute(JsonObject object) {
        JsonObject copy = object.deepCopy();
        for (Map.Entry<String, JsonElement> entry : copy.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                entry.setValue(absolute(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                JsonArray array = new JsonArray();
                for (JsonElement item : value.getAsJsonArray()) {
                    array.add(item.isJsonObject() ? absolute(item.getAsJsonObject()) : item);
                }
                entry.setValue(array);
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && value.getAsString().startsWith("/")) {
                entry.setValue(new com.google.gson.JsonPrimitive(absoluteUrl(value.getAsString())));
            }
        }
        return copy;
    }

    private String absoluteUrl(String path) {
        return baseUrl() + path.substring(1);
    }

    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static void reply(HttpExchange exchange, JsonObject json) throws IOException {
        byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

}
