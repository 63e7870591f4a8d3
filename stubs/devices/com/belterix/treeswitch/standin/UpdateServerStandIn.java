// Stand-in for the cloud storage that holds the update config (bin_config_file.txt): a small HTTP
// server on 127.0.0.1 for tests and the start command. Point the downloader at it with
// Downloader.hostOverride = server.getHost().
package com.belterix.treeswitch.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the files put into it by path, answers 404 to any other path, and keeps the path of
 * every request. It listens on a free port of 127.0.0.1 until closed.
 */
public class UpdateServerStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public UpdateServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.get(path);
            exchange.sendResponseHeaders(body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** "127.0.0.1:port", the value for Downloader.hostOverride. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves text (UTF-8) at path, e.g. "/common/config/bin_config_file.txt". */
    public void put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The paths asked for, oldest first. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
