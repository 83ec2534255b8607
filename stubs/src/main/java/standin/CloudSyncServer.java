package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud sync service, on 127.0.0.1: POST /api/sync/{type} with a JSON body
 * {"data": "..."} keeps the data of that type for the bearer token that sent it, and GET
 * /api/sync/{type} gives it back in the same form (404 when nothing was pushed). A request without
 * a bearer token is refused with 401.
 */
public final class CloudSyncServer {

    private final HttpServer server;
    private final Map<String, String> stored = new ConcurrentHashMap<>();

    private CloudSyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/sync/", this::handle);
        server.start();
    }

    /** Starts the server on a port of 127.0.0.1 (0 picks a free one). */
    public static CloudSyncServer start(int port) throws IOException {
        return new CloudSyncServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            reply(exchange, 401, "{\"error\":\"missing token\"}");
            return;
        }
        String type = exchange.getRequestURI().getPath().substring("/api/sync/".length());
        String key = auth.substring(7) + "/" + type;
        switch (exchange.getRequestMethod()) {
            case "POST" -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                stored.put(key, JsonParser.parseString(body).getAsJsonObject().get("data").getAsString());
                reply(exchange, 200, "{\"stored\":\"" + type + "\"}");
            }
            case "GET" -> {
                String data = stored.get(key);
                if (data == null) {
                    reply(exchange, 404, "{\"error\":\"nothing pushed\"}");
                } else {
                    JsonObject out = new JsonObject();
                    out.addProperty("data", data);
                    reply(exchange, 200, out.toString());
                }
            }
            default -> reply(exchange, 405, "{}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        CloudSyncServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Cloud sync stand-in on http://127.0.0.1:" + server.port());
    }
}
