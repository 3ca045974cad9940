/*
 * Stand-in for the website CMS that LevelBridge talks to (an outside server that cannot be had
 * here): a loopback HTTP server that speaks the plug-in's protocol, with tasks and link codes typed
 * on its console.
 */
package cms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class CmsStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    public final int serverId = 1;
    public final String key = hex(32);
    /** Tasks handed out in every sync until a receipt other than "waiting" arrives for them. */
    public final Map<String, JsonObject> pending = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> receipts = new ConcurrentHashMap<>();
    /** Linked accounts, UUID to player name. */
    public final Map<String, String> links = new ConcurrentHashMap<>();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    public volatile JsonObject heartbeat;
    private final HttpServer server;
    private final PrintStream out;

    public CmsStandIn(int port, PrintStream out) throws IOException {
        this.out = out;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        out.println("CMS stand-in: endpoint http://127.0.0.1:" + port() + "/api | server-id: " + serverId + " | api-key: " + key);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 401;
        JsonObject reply = new JsonObject();
        if (("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 200;
            reply = answer(exchange.getRequestURI().getQuery(), JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** A request without a query is the protocol-1 heartbeat; bridge_protocol=2 carries an action. */
    private synchronized JsonObject answer(String query, JsonObject request) {
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        String action = "bridge_protocol=2".equals(query) ? request.get("action").getAsString() : "";
        if (query == null) {
            heartbeat = request;
            out.println("heartbeat: online=" + request.get("online") + " players=" + request.get("players"));
        } else if (action.equals("sync")) {
            JsonArray accepted = new JsonArray();
            for (JsonElement element : request.getAsJsonArray("receipts")) {
                JsonObject receipt = element.getAsJsonObject();
                String id = receipt.get("id").getAsString(), status = receipt.get("status").getAsString();
                receipts.put(id, receipt);
                if (!status.equals("waiting")) pending.remove(id);
                accepted.add(id);
                out.println("receipt " + id + " " + status + ": " + receipt.get("detail").getAsString());
            }
            reply.add("accepted", accepted);
            JsonArray tasks = new JsonArray();
            pending.values().forEach(tasks::add);
            reply.add("tasks", tasks);
        } else if (action.equals("link") && codes.remove(request.get("code").getAsString())) {
            links.put(request.get("uuid").getAsString(), request.get("player").getAsString());
            out.println("linked " + request.get("player").getAsString() + " " + request.get("uuid").getAsString());
        } else {
            reply.addProperty("ok", false);
        }
        return reply;
    }

    /** Console: "task TEMPLATE PLAYER [UUID]" queues a task for an hour, "code" issues a link code. */
    public synchronized void command(String line) {
        String[] words = line.trim().split(" +");
        if (words[0].equals("task") && (words.length == 3 || words.length == 4)) {
            JsonObject task = new JsonObject();
            task.addProperty("id", hex(16));
            task.addProperty("template", words[1]);
            task.addProperty("player", words[2]);
            task.addProperty("uuid", words.length == 4 ? words[3] : "");
            task.addProperty("expires_at", Instant.now().getEpochSecond() + 3600);
            pending.put(task.get("id").getAsString(), task);
            out.println("task " + task.get("id").getAsString());
        } else if (words[0].equals("code")) {
            StringBuilder code = new StringBuilder();
            while (code.length() < 12) code.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(RANDOM.nextInt(36)));
            codes.add(code.toString());
            out.println("code " + code);
        } else {
            out.println("task TEMPLATE PLAYER [UUID] | code");
        }
    }

    /** Starts on the port given (0: any free port) and reads console lines until the input ends. */
    public static void main(String[] args) throws IOException {
        CmsStandIn cms = new CmsStandIn(Integer.parseInt(args[0]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) cms.command(line);
        cms.stop();
    }
}
