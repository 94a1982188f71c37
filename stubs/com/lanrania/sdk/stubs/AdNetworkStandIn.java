package com.lanrania.sdk.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A stand-in for the ad network's servers (its image and file hosts, impression tracking and the
 * SDK log service), which are not rebuilt here: an in-process HTTP server on 127.0.0.1 that
 * serves the files put in it, answers 404 to any other path, or the status given for a path, and
 * keeps each request's path and query.
 */
public class AdNetworkStandIn {

    private static final byte[] NOT_FOUND = "not found".getBytes();

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
    private final HttpServer server;

    public AdNetworkStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            int status = statuses.getOrDefault(exchange.getRequestURI().getPath(), body == null ? 404 : 200);
            exchange.sendResponseHeaders(status, body == null ? NOT_FOUND.length : body.length);
            exchange.getResponseBody().write(body == null ? NOT_FOUND : body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** host:port, as LanraNiaPublisherAgent.SERVICE_HOST_NAME takes it */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://" + host() + path;
    }

    public void put(String path, byte[] body) {
        files.put(path, body);
    }

    public void answer(String path, int status) {
        statuses.put(path, status);
    }

    public void stop() {
        server.stop(0);
    }
}
