/*
 * Stand-in for the app's backend (HttpApis): a small HTTP server on 127.0.0.1 that answers
 * GET /api/adConfig_all with the JSON config file named by adConfig_name, read from a folder
 * of such files and wrapped as {code, msg, data}; an unknown name gets a non-zero code and a message.
 * Run alone: java AdConfigServer [port] [folder] (defaults: 8080, stubs/adconfig).
 */
package com.ralnezo.coolqiman.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AdConfigServer {

    public static final int NOT_FOUND = 404;

    /** Starts the server on 127.0.0.1 at the port (0 for any free one), serving the config files of the folder. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/adConfig_all", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder) throws IOException {
        String name = queryValue(exchange.getRequestURI().getRawQuery(), "adConfig_name");
        File file = name == null ? null : new File(folder, name);
        String body;
        if (file != null && file.getParentFile().equals(folder) && file.isFile()) {
            String config = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            body = "{\"code\":0,\"msg\":\"ok\",\"data\":" + config + "}";
        } else {
            body = "{\"code\":" + NOT_FOUND + ",\"msg\":\"no ad config named " + String.valueOf(name).replace("\"", "") + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String queryValue(String query, String key) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/adconfig").getAbsoluteFile();
        HttpServer server = start(port, folder);
        System.out.println("ad config server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
