// Stand-in for the app's server, on 127.0.0.1 at the port given. It takes the push id reports
// (GET /updateDevicePushRegId?primaryKey=..&devicePushRegId=..&deviceRomName=..), keeps the latest
// report per primaryKey and prints each one, and answers GET /getAudioList with the JSON array in
// the file given, printing the Authorization header it got.
// Run: java stubs/appserver/AppServer.java PORT AUDIO_LIST_JSON
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {
    private final HttpServer server;
    private final Path audioList;
    private final Map<String, Map<String, String>> latestReports = new ConcurrentHashMap<>();
    private volatile String lastAuthorization;

    public AppServer(int port, Path audioList) throws IOException {
        this.audioList = audioList;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/updateDevicePushRegId", this::report);
        server.createContext("/getAudioList", this::audioList);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The latest report for the user key: its devicePushRegId and deviceRomName; null if none. */
    public Map<String, String> latestReport(String primaryKey) {
        return latestReports.get(primaryKey);
    }

    public String lastAuthorization() {
        return lastAuthorization;
    }

    public void stop() {
        server.stop(0);
    }

    private void report(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        String primaryKey = query.get("primaryKey");
        if (primaryKey == null || query.get("devicePushRegId") == null) {
            answer(exchange, 400, "{\"code\":400,\"msg\":\"primaryKey and devicePushRegId are needed\"}");
            return;
        }
        latestReports.put(primaryKey, query);
        System.out.println("report: primaryKey=" + primaryKey + " devicePushRegId=" + query.get("devicePushRegId")
                + " deviceRomName=" + query.get("deviceRomName"));
        answer(exchange, 200, "{\"code\":200}");
    }

    private void audioList(HttpExchange exchange) throws IOException {
        lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        System.out.println("audio list asked, Authorization: " + lastAuthorization);
        answer(exchange, 200, new String(Files.readAllBytes(audioList), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AppServer server = new AppServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("app server at " + server.url("/"));
    }
}
