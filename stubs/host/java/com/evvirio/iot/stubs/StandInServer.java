package com.evvirio.iot.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's update and upload server, on 127.0.0.1 at a free port: /version.xml
 * describes the version it is given to offer and /app.apk serves that version's APK bytes;
 * /api/humiture takes an uploaded record, keeps it, and answers {"result":0} when it holds a user
 * name, the card id in conf and in record and at least one temperature, else {"result":1}.
 */
public class StandInServer implements Closeable {
    private final HttpServer server;
    private volatile String versionName = "1.0";
    private volatile int versionCode = 1;
    private volatile byte[] apk = new byte[0];
    private final List<JsonObject> uploads = new CopyOnWriteArrayList<>();

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.xml", exchange -> reply(exchange, ("<update><versionName>" + versionName
                + "</versionName><versionCode>" + versionCode + "</versionCode><url>" + url("/app.apk")
                + "</url></update>").getBytes("UTF-8")));
        server.createContext("/app.apk", exchange -> reply(exchange, apk));
        server.createContext("/api/humiture", exchange -> {
            JsonObject upload = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            uploads.add(upload);
            boolean complete = has(upload, "username") && upload.has("conf") && has(upload.getAsJsonObject("conf"), "tag")
                    && upload.has("record") && has(upload.getAsJsonObject("record"), "tag")
                    && upload.has("tems") && upload.getAsJsonArray("tems").size() > 0;
            reply(exchange, ("{\"result\":" + (complete ? 0 : 1) + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void offer(String versionName, int versionCode, byte[] apk) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.apk = apk;
    }

    private static boolean has(JsonObject object, String name) {
        return object.has(name) && !object.get(name).getAsString().isEmpty();
    }

    /** The records uploaded so far, as the JSON they came in. */
    public List<JsonObject> uploads() {
        return uploads;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
