// Stands in for the app's API server and its raw TCP test servers, which can't be had here.
// HTTP: the requests of BradetecApi, answered from stubs/standin-data.json
// (read relative to the working directory, the project directory under Maven). TCP: the test
// protocol of ServerPingTask, LatencyTest, DownloadTask and UploadWorker. Both listen on
// 127.0.0.1 only, on free ports, from daemon threads.
// Alone: java -cp <classes>:<android-all jar> standin.StandInServer [httpPort]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Reads the data file once and renders one PNG tile, then binds the TCP listener and the HTTP
 * server on loopback and starts both from a daemon thread that start() joins. HTTP requests are
 * answered from the file's data or from per-kind counters, and every POST body is kept per path
 * for received(). Each TCP connection is served on the shared worker pool until one side closes,
 * and stop() closes listeners, open sockets and pool.
 */
public final class StandInServer {
    private static final String DATA_FILE = "stubs/standin-data.json";

    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";

    private final JSONObject data;
    private final byte[] tile;
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "standin-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, List<String>> bodies = new ConcurrentHashMap<>();
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger resultIds = new AtomicInteger();
    private final AtomicInteger mobileResultIds = new AtomicInteger();
    private final AtomicInteger statIds = new AtomicInteger();
    private HttpServer http;
    private ServerSocket tcp;

    private StandInServer(JSONObject data, byte[] tile) {
        this.data = data;
        this.tile = tile;
    }

    /** Starts both listeners on free loopback ports. */
    public static StandInServer start() {
        return start(0);
    }

    static StandInServer start(int httpPort) {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            StandInServer server = new StandInServer(data, oneColourTile());
            InetAddress loopback = InetAddress.getLoopbackAddress();
            // The TCP port is always a free one, even when an HTTP port is given.
            server.tcp = new ServerSocket(0, 128, loopback);
            server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 128);
            server.http.setExecutor(server.workers);
            server.http.createContext("/", server::handle);
            // The JDK's HTTP dispatcher thread takes the daemon flag of the thread that calls
            // start(), so a daemon thread starts both listeners.
            Thread starter = new Thread(() -> {
                server.http.start();
                server.daemon("standin-tcp-accept", server::acceptLoop);
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    /** The bodies POSTed to a path ("mresult" or "/mresult"), oldest first. */
    public List<String> received(String path) {
        List<String> list = bodies.get(path.startsWith("/") ? path.substring(1) : path);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public void stop() {
        http.stop(0);
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : openSockets) {
            closeQuietly(socket);
        }
        workers.shutdownNow();
    }

    /** Runs until killed; prints where it listens. Optional argument: the HTTP port. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("stand-in API: " + server.baseUrl());
        System.out.println("stand-in TCP port: " + server.tcpPort());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                // Bodies are kept for every POSTed path, including unknown ones and requests later
                // answered 400.
                bodies.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>()).add(body);
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String callerIp = exchange.getRemoteAddress().getAddress().getHostAddress();
            switch (path) {
                case "init":
                    reply(exchange, 200, JSON, init(callerIp).toString());
                    break;
                case "servers":
                    reply(exchange, 200, JSON, servers(callerIp).toString());
                    break;
                case "address":
                    reply(exchange, 200, TEXT, callerIp);
                    break;
                case "mresult":
                    // Result ids only count up from 1 per kind; the posted body never affects
                    // them.
                    reply(exchange, 200, TEXT, String.valueOf(resultIds.incrementAndGet()));
                    break;
                case "mobile_result":
                    reply(exchange, 200, TEXT, String.valueOf(mobileResultIds.incrementAndGet()));
                    break;
                case "stats":
                    reply(exchange, 200, JSON, new JSONObject().put("stat_id", statIds.incrementAndGet())
                            .put("isp", data.getString("isp")).toString());
                    break;
                case "partner":
                case "vote":
                case "mesh":
                    // These paths ignore the body and always answer "ok".
                    reply(exchange, 200, TEXT, "ok");
                    break;
                case "login":
                    reply(exchange, 200, TEXT, login(new JSONObject(body)));
                    break;
                case "location":
                    reply(exchange, 200, JSON, new JSONObject().put("lat", data.getDouble("lat"))
                            .put("lon", data.getDouble("lon")).toString());
                    break;
                case "operators":
                    String cc = query.getOrDefault("cc", "").toLowerCase();
                    // A country code missing from the data, or no cc parameter, gives an empty
                    // operator list.
                    JSONArray operators = data.getJSONObject("operators").optJSONArray(cc);
                    reply(exchange, 200, JSON, new JSONObject()
                            .put("operators", operators != null ? operators : new JSONArray()).toString());
                    break;
                default:
                    if (path.startsWith("tiles/") && path.endsWith(".png")) {
                        // Every tile path gets the same image, whatever its x, y and zoom.
                        reply(exchange, 200, "image/png", tile);
                    } else {
                        reply(exchange, 404, TEXT, "not found");
                    }
            }
        } catch (Exception e) {
            // Any failure, such as a login body that is not JSON or a key missing from the data
            // file, becomes 400.
            reply(exchange, 400, TEXT, "bad request");
        } finally {
            exchange.close();
        }
    }

    // Config answer of init: the file's config plus the values only the server knows.
    private JSONObject init(String callerIp) throws Exception {
        JSONObject config = new JSONObject(data.getJSONObject("config").toString());
        config.put("isp", data.getString("isp"));
        config.put("org", data.getString("org"));
        config.put("ip", callerIp);
        config.put("port", tcpPort());
        config.put("post_url", baseUrl() + "partner");
        config.put("tiles_url", baseUrl() + "tiles/");
        return config;
    }

    // Server-list answer: every server is this stand-in's TCP listener.
    private JSONObject servers(String callerIp) throws Exception {
        JSONArray servers = new JSONArray();
        JSONArray listed = data.getJSONArray("servers");
        for (int i = 0; i < listed.length(); i++) {
            JSONObject server = new JSONObject(listed.getJSONObject(i).toString());
            server.put("host", "127.0.0.1");
            server.put("port", tcpPort());
            servers.put(server);
        }
        return new JSONObject()
                .put("isp", data.getString("isp"))
                .put("ip", callerIp)
                .put("organization", data.getString("organization"))
                .put("lat", data.getDouble("lat"))
                .put("lon", data.getDouble("lon"))
                .put("servers", servers);
    }

    private String login(JSONObject request) throws Exception {
        JSONArray logins = data.getJSONArray("logins");
        for (int i = 0; i < logins.length(); i++) {
            JSONObject login = logins.getJSONObject(i);
            if (login.getString("email").equals(request.optString("email"))
                    && login.getString("password").equals(request.optString("password"))) {
                return String.valueOf(login.getInt("id"));
            }
        }
        // No matching email and password pair gives "-1" in place of an id.
        return "-1";
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // A 256x256 tile in one half-transparent green.
    private static byte[] oneColourTile() throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                image.setRGB(x, y, 0x8000A050);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---------------------------------------------------------------- TCP

    private void daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                openSockets.add(socket);
                workers.execute(() -> serve(socket));
            } catch (Exception e) {
                // closed by stop(), or the pool was shut down
            }
        }
    }

    // The client writes first; its first line picks the mode.
    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line = readLine(in);
            if (line == null) {
                return;
            }
            if (line.startsWith("DOWNLOADTCP")) {
                byte[] block = new byte[blockSize(line)];
                new Random().nextBytes(block);
                // The same block is written again and again until the client closes, which ends
                // the loop by an IOException.
                while (true) {
                    out.write(block);
                }
            } else if (line.startsWith("UPLOADTCP")) {
                byte[] sink = new byte[64 * 1024];
                // Uploaded bytes are read and dropped until end of stream.
                while (in.read(sink) != -1) {
                }
            } else if (line.startsWith("HELO") || line.startsWith("Z")) {
                boolean latency = line.startsWith("Z");
                byte[] answer = (latency ? "A\n" : "0\n").getBytes(StandardCharsets.US_ASCII);
                while (line != null) {
                    if (latency) {
                        // A loopback answer in 0 ms would read as no latency at all.
                        Thread.sleep(ThreadLocalRandom.current().nextInt(5, 21));
                    }
                    out.write(answer);
                    out.flush();
                    line = readLine(in);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client closes with SO_LINGER 0: resets and broken pipes are its normal goodbye
        } finally {
            openSockets.remove(socket);
            closeQuietly(socket);
        }
    }

    // The size after '|' (DOWNLOADTCP|32768), within 1 byte .. 1 MiB; else 32 KiB.
    private static int blockSize(String line) {
        try {
            int size = Integer.parseInt(line.substring(line.indexOf('|') + 1).trim());
            // "DOWNLOADTCP|65536" gives 65536; "DOWNLOADTCP|0", "DOWNLOADTCP|2000000" or a line
            // without a number gives 32768.
            return size > 0 && size <= 1 << 20 ? size : 32 * 1024;
        } catch (NumberFormatException e) {
            return 32 * 1024;
        }
    }

    // One line without its "\n" or "\r\n"; null at end of stream.
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.append((char) b);
        }
        if (b == -1 && line.length() == 0) {
            return null;
        }
        int end = line.length();
        return end > 0 && line.charAt(end - 1) == '\r' ? line.substring(0, end - 1) : line.toString();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
