// Stand-in for the app's content server, its geolocation service and its install tracker, which can't be had here:
// a small HTTP server on a free localhost port. It builds the answers to WThemeApi (wallpaper effects from vfx.json),
// GeolocationApi.ProIpApi, ConfigManager and RetrofitClient.BinomAPI from the JSON files of its data folder
// (stubs/content), serves every file under that folder by its path, and records the tracker's hits. "{base}" in the
// JSON files stands for the server's own URL.
package com.privolor.server;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContentServer {
    public static final int PAGE_SIZE = 3;
    private static final String BASE = "{base}";

    private final File dataDir;
    private final HttpServer server;
    private final List<String> trackedSubIds = new CopyOnWriteArrayList<>();

    private ContentServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static ContentServer start(File dataDir) throws IOException {
        ContentServer contentServer = new ContentServer(dataDir);
        contentServer.server.start();
        return contentServer;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<String> getTrackedSubIds() {
        return trackedSubIds;
    }

    /**
     * Points the app's server URL settings at this server.
     */
    public void pointAppAt(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AppSettings.PREF_KEY_BASE_URL, getUrl())
                .putString(AppSettings.PREF_KEY_TRACKER_BASE_URL, getUrl())
                .putString(AppSettings.PREF_KEY_GEOLOCATION_BASE_URL, getUrl())
                .commit();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            switch (path) {
                case "/keyboards":
                    sendJson(exchange, page(list("keyboards", query), query));
                    break;
                case "/themes/more":
                    sendJson(exchange, page(list("more_themes", query), query));
                    break;
                case "/wallpapers":
                    sendJson(exchange, page(list("wallpapers", query), query));
                    break;
                case "/wallpapers/best":
                    sendJson(exchange, best(list("wallpapers", query), exchange));
                    break;
                case "/callscreens":
                    sendJson(exchange, page(list("callscreens", query), query));
                    break;
                case "/vfx":
                    sendJson(exchange, read(new File(dataDir, "vfx.json")));
                    break;
                case "/config":
                    sendJson(exchange, read(new File(dataDir, "config.json")));
                    break;
                case "/geolocation":
                    String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                    JsonElement location = read(new File(dataDir, "geolocation.json")).getAsJsonObject().get(address);
                    if (location == null) {
                        send(exchange, 404, "text/plain", ("No location for " + address).getBytes(StandardCharsets.UTF_8));
                    } else {
                        sendJson(exchange, location);
                    }
                    break;
                case "/track":
                    trackedSubIds.add(query.get("subid"));
                    send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
                    break;
                default:
                    File file = new File(dataDir, path);
                    if (file.isFile()) {
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
                    } else {
                        send(exchange, 404, "text/plain", ("No file " + path).getBytes(StandardCharsets.UTF_8));
                    }
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * The items of a data folder in file name order, less those with an attribute that a query
     * parameter of the same name (other than page) gives another value.
     */
    private List<JsonObject> list(String folder, Map<String, String> query) throws IOException {
        File[] files = new File(dataDir, folder).listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        List<JsonObject> items = new ArrayList<>();
        for (File file : files) {
            JsonObject item = read(file).getAsJsonObject();
            boolean matches = true;
            for (Map.Entry<String, String> param : query.entrySet()) {
                JsonElement value = item.get(param.getKey());
                if (!param.getKey().equals("page") && value != null && !value.getAsString().equals(param.getValue())) {
                    matches = false;
                }
            }
            if (matches) {
                items.add(item);
            }
        }
        return items;
    }

    private static JsonArray page(List<JsonObject> items, Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        JsonArray result = new JsonArray();
        for (int i = page * PAGE_SIZE; i < Math.min(items.size(), (page + 1) * PAGE_SIZE); i++) {
            result.add(items.get(i));
        }
        return result;
    }

    /**
     * The wallpapers marked best, with the paired one named in the request body first.
     */
    private static JsonArray best(List<JsonObject> items, HttpExchange exchange) {
        JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
        String paired = body.has("pairedLwUuid") ? body.get("pairedLwUuid").getAsString() : "";
        JsonArray result = new JsonArray();
        for (JsonObject item : items) {
            if (item.get("uuid").getAsString().equals(paired)) {
                result.add(item);
            }
        }
        for (JsonObject item : items) {
            if (item.has("best") && item.get("best").getAsBoolean() && !item.get("uuid").getAsString().equals(paired)) {
                result.add(item);
            }
        }
        return result;
    }

    private static JsonElement read(File file) throws IOException {
        try (Reader reader = new FileReader(file)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String param : rawQuery.split("&")) {
                String[] keyValue = param.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json", json.toString().replace(BASE, getUrl()).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
