package com.evvirio.iot.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the app's update server, on 127.0.0.1 at a free port: /version.xml describes the
 * version it is given to offer and /app.apk serves that version's APK bytes.
 */
public class StandInServer implements Closeable {
    private final HttpServer server;
    private volatile String versionName = "1.0";
    private volatile int versionCode = 1;
    private volatile byte[] apk = new byte[0];

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.xml", exchange -> reply(exchange, ("<update><versionName>" + versionName
                + "</versionName><versionCode>" + versionCode + "</versionCode><url>" + url("/app.apk")
                + "</url></update>").getBytes("UTF-8")));
        server.createContext("/app.apk", exchange -> reply(exchange, apk));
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
