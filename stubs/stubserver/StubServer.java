/*
 * Stand-in for the servers the app talks to, run on 127.0.0.1 for the tests and the start:
 * the app settings (GET /settings), the analytics remote config (GET /remote-config, with
 * ?tag=appstart for the start-up part), analytics events (POST /events) and network request logs
 * (POST /requests), the experiment catalogue (GET /experiments), the location (GET /location) and
 * the background textures (GET /textures/<id>, the PNG files in stubs/data/textures).
 * Answers come from the data files in stubs/data; what is posted is kept and counted. The
 * analytics POSTs answer {"status": "OK"}, as the dispatcher requires. pointAppAt stores the
 * server's URLs in the app's URL preferences.
 * Run alone: mvn test-compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=test
 */
package stubserver;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {
    private final HttpServer server;
    private final File dataDir;
    private final Map<String, AtomicInteger> served = new ConcurrentHashMap<>();
    private final Map<String, List<String>> posted = new ConcurrentHashMap<>();
    /**
     * Paths answered with the given HTTP status and an "error" status body while set, to try the
     * app's error paths.
     */
    public final Map<String, Integer> failing = new ConcurrentHashMap<>();

    public StubServer(int port) throws IOException {
        dataDir = new File(System.getProperty("stubs.data", "stubs/data"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free port. */
    public static StubServer start() throws IOException {
        return new StubServer(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many times the path was answered. */
    public int served(String path) {
        AtomicInteger count = served.get(path);
        return count == null ? 0 : count.get();
    }

    /** The bodies posted to the path, oldest first. */
    public List<String> posted(String path) {
        return posted.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
    }

    /** Points the app's server URL preferences at this server. */
    public void pointAppAt(Context context) {
        context.getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE).edit()
                .putString("app_settings_url", url() + "/")
                .putString("analytics_settings_url", url() + "/remote-config")
                .putString("analytics_url", url() + "/events")
                .putString("analytics_net_url", url() + "/requests")
                .putString("location_url", url() + "/location")
                .putString("experiments_url", url() + "/experiments")
                .commit();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (failing.containsKey(path)) {
                answer(exchange, failing.get(path), "{\"status\": \"error\", \"message\": \"failing on purpose\"}");
            } else if ("POST".equals(method) && ("/events".equals(path) || "/requests".equals(path))) {
                posted(path).add(new String(body, StandardCharsets.UTF_8));
                answer(exchange, 200, "{\"status\": \"OK\"}");
            } else if ("GET".equals(method) && "/settings".equals(path)) {
                answer(exchange, 200, data("settings.json").replace("{base}", url()));
            } else if ("GET".equals(method) && "/remote-config".equals(path)) {
                JSONObject config = new JSONObject(data("remote-config.json"));
                boolean appStart = query != null && query.contains("tag=appstart");
                answer(exchange, 200, config.getJSONObject(appStart ? "appstart" : "all").toString());
            } else if ("GET".equals(method) && "/experiments".equals(path)) {
                answer(exchange, 200, data("experiments.json"));
            } else if ("GET".equals(method) && "/location".equals(path)) {
                answer(exchange, 200, data("location.json"));
            } else if ("GET".equals(method) && path.startsWith("/textures/")
                    && new File(dataDir, path.substring(1) + ".png").isFile()) {
                answer(exchange, 200, "image/png", Files.readAllBytes(new File(dataDir, path.substring(1) + ".png").toPath()));
            } else {
                answer(exchange, 404, "{\"status\": \"error\", \"message\": \"no such endpoint\"}");
                return;
            }
            served.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        } catch (Exception e) {
            answer(exchange, 500, "{\"status\": \"error\", \"message\": \"" + e + "\"}");
        }
    }

    private String data(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        answer(exchange, status, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in server at " + server.url() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
