package top.evtetix.preview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The tests' own city service on BuildConfig.SERVER_ORIGIN's port, serving fixed replies by path. */
final class TestServer implements AutoCloseable {
    /**
     * Headers are kept as "Name: value" strings.
     */
    static final class Reply {
        final int status; final String body; final String[] headers;
        Reply(int status, String body, String... headers) { this.status = status; this.body = body; this.headers = headers; }
    }

    /** Every request as "METHOD path|cookie|body". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Keyed by the exact path and query string; registering the same key again replaces the
     * earlier reply.
     */
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(BuildConfig.SERVER_ORIGIN).getPort()), 0);
        // Every path is routed to handle.
        server.createContext("/", this::handle);
        server.start();
    }

    /** path is the part after the origin, such as /pilot/api/public. */
    TestServer on(String path, int status, String body, String... headers) {
        replies.put(path, new Reply(status, body, headers));
        return this;
    }

    /** The same reply for a call in every city (they share the staging origin and its session). */
    TestServer onAll(String call, int status, String body) throws IOException {
        // Only the path of each city's URL is used as the key, so the query part of that URL is
        // not part of it.
        for (City city : City.values()) on(Api.url(city, call).getPath(), status, body);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // toString keeps the query, which is why keys such as /pilot/api/ordering?place=cafe1 must
        // include it.
        String path = exchange.getRequestURI().toString();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A request without a Cookie header is logged with "null" in that slot.
        requests.add(exchange.getRequestMethod() + " " + path + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|" + body);
        Reply reply = replies.getOrDefault(path, new Reply(404, "{\"error\":\"none\"}"));
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        for (String header : reply.headers) {
            // Splitting with a limit of 2 keeps any later ": " inside the value; a header without
            // that separator would fail at pair[1].
            String[] pair = header.split(": ", 2);
            exchange.getResponseHeaders().add(pair[0], pair[1]);
        }
        // The exact byte length is sent; for an empty body that length is 0, which HttpServer
        // treats as chunked, and closing the stream ends the body.
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    @Override public void close() { server.stop(0); }

    /** Runs the main looper until the condition holds, letting background threads finish. */
    static void await(BooleanSupplier condition) {
        // A deadline of 15 seconds, after which fail throws an AssertionError.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Runs the tasks queued on the main looper, such as callbacks posted from background
            // threads; the 10 ms sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
