/*
 * Tests point the code under test at url(path), set fixed answers per path with answer or
 * answerGzip, and read what arrived, in arrival order, with next. A path with no answer set gets
 * an empty 200. Binding to port 0 lets the system choose a free port, so url reads back the actual
 * port.
 */
package com.belrozo.android;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An HTTP server on this machine's loopback address that records each request. */
public final class LoopbackServer implements AutoCloseable {
    public record Request(String method, URI uri, byte[] body) {
        public Map<String, String> query() {
            Map<String, String> query = new LinkedHashMap<>();
            // The raw query is split on & before decoding, so an encoded & or = inside a value
            // stays in the value; every pair must contain = and the URI must have a query.
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                // The limit of 2 keeps any later = in the value, and URLDecoder also turns + into
                // a space.
                query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            return query;
        }
    }

    private record Answer(int status, byte[] body, boolean gzip) {}

    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI(),
                    exchange.getRequestBody().readAllBytes());
            // Answers are looked up by path alone, so the query string has no effect on which
            // answer is sent.
            Answer answer = answers.getOrDefault(exchange.getRequestURI().getPath(),
                    new Answer(200, new byte[0], false));
            if (answer.gzip) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // For HttpServer, -1 means no response body, while a length of 0 would mean a chunked
            // body.
            exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
            // recorded once answered, so that a test reading it may change the answers or stop
            requests.add(request);
        });
        server.start();
    }

    public void answer(String path, int status, String body) {
        answers.put(path, new Answer(status, body.getBytes(StandardCharsets.UTF_8), false));
    }

    public void answerGzip(String path, byte[] gzipBody) {
        answers.put(path, new Answer(200, gzipBody, true));
    }

    public String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + path;
    }

    public Request next() throws InterruptedException {
        // Waits up to 20 seconds and returns null if no request arrives in that time.
        return requests.poll(20, TimeUnit.SECONDS);
    }

    public int pending() {
        return requests.size();
    }

    @Override
    public void close() {
        // The delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
