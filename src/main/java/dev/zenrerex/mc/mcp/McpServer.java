package dev.zenrerex.mc.mcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.Platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The MCP server: JSON-RPC 2.0 over HTTP on loopback —
 * POST `/mcp` for client messages, DELETE to end a session. Every request must carry the
 * install-wide bearer token (constant-time compared) and either no Origin or a loopback one,
 * so neither other applications nor web pages can drive the editor. Only tools are
 * advertised, so this is a small, well-bounded surface.
 */
public final class McpServer {
    /** The MCP protocol revision this server speaks (sent when the client doesn't pin one). */
    public static final String PROTOCOL_VERSION = "2025-06-18";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final ZenreRex mc;
    private final McpTools tools;

    private HttpServer http;
    /** The request threads of the running server; stop() ends them, as http.stop does not. */
    private ExecutorService pool;
    private int port;
    private String error;
    private volatile long requests;
    private volatile String lastClient = "";

    public McpServer(ZenreRex mc) {
        this.mc = mc;
        this.tools = new McpTools(mc);
    }

    /** A fresh install token: 32 random bytes, URL-safe base64 — unguessable, copy-pasteable. */
    public static String newToken() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        // 32 bytes encode to 43 URL-safe characters without padding, well above the 20-character
        // floor that start() enforces.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- lifecycle ----

    /** Bind the configured port. Always loopback — the server is never reachable off-machine. */
    public synchronized void start() {
        // Stopping first lets a repeated start() rebind, for example after the port setting
        // changes, without leaving the previous listener bound.
        stop();
        // Any token shorter than 20 characters is replaced and saved, so clients paired with it
        // must be reconnected.
        if (mc.config.mcpToken == null || mc.config.mcpToken.length() < 20) {
            // Missing or too short token: mint one so the feature is secure by default from here on.
            mc.config.mcpToken = newToken();
            mc.config.save();
        }
        int p = mc.config.mcpPort;
        try {
            http = HttpServer.create(new InetSocketAddress(
                    InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), p), 16);
            http.createContext("/mcp", this::handle);
            // Up to four requests are handled at once, so handlers and the fields they touch see
            // concurrent access.
            http.setExecutor(pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "ZenreRex-MCP");
                t.setDaemon(true); // never block game shutdown
                return t;
            }));
            http.start();
            // The port is recorded only after a successful start, so url() shows the bound port
            // while running and the configured one otherwise.
            port = p;
            error = null;
            Log.info("MCP server listening on {}", url());
        } catch (IOException e) {
            // Leaving http null keeps running() false after a failed bind.
            http = null;
            error = "Port " + p + " is in use (" + e.getMessage() + ")";
            Log.warn("MCP server could not start: {}", error);
        }
    }

    public synchronized void stop() {
        if (http != null) {
            // A delay of 0 stops without waiting for in-flight exchanges to finish.
            http.stop(0);
            http = null;
            pool.shutdown();
        }
    }

    public boolean running() {
        return http != null;
    }

    /** Non-null when the server failed to bind (e.g. port taken) — shown in Settings. */
    public String error() {
        return error;
    }

    public String url() {
        return "http://127.0.0.1:" + (running() ? port : mc.config.mcpPort) + "/mcp";
    }

    public long requests() {
        return requests;
    }

    public String lastClient() {
        return lastClient;
    }

    public McpTools tools() {
        return tools;
    }

    // ---- transport ----

    private void handle(HttpExchange ex) throws IOException {
        // Closing the exchange here covers every return path, including the early 403 and 401
        // answers.
        try (ex) {
            // DNS-rebinding guard: a browser Origin must be a page on this machine, never a site.
            String origin = ex.getRequestHeaders().getFirst("Origin");
            // A blank Origin counts as absent, which is what non-browser clients send. The origin
            // check runs before the token check, so a foreign page gets 403 whatever token it
            // holds.
            if (origin != null && !origin.isBlank() && !localOrigin(origin)) {
                send(ex, 403, error(null, -32000, "Forbidden origin"));
                return;
            }
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Bearer");
                send(ex, 401, error(null, -32001,
                        "Missing or wrong bearer token. Reconnect the client from ZenreRex > Settings > AI assistants."));
                return;
            }
            switch (ex.getRequestMethod()) {
                case "POST" -> post(ex);
                // Stateless server; session teardown is a no-op. Acknowledge so clients that
                // send it on disconnect don't log errors.
                case "DELETE" -> send(ex, 200, new JsonObject());
                case "GET" -> {
                    // No server-initiated streams in this minimal server.
                    ex.getResponseHeaders().add("Allow", "POST, DELETE");
                    // A length of -1 means the response has no body.
                    ex.sendResponseHeaders(405, -1);
                }
                default -> ex.sendResponseHeaders(405, -1);
            }
        } catch (Exception e) {
            // The `try (ex)` has already closed the exchange; just record the failure.
            Log.warn("MCP request failed: {}", e.toString());
        }
    }

    /** Constant-time check of the configured bearer token against the request header. */
    private boolean authorized(String header) {
        String token = mc.config.mcpToken;
        // The "Bearer " prefix is matched case-sensitively. substring(7) drops exactly those seven
        // characters, and trim tolerates extra spaces around the token.
        if (header == null || token == null || !header.startsWith("Bearer ")) return false;
        byte[] a = header.substring(7).trim().getBytes(StandardCharsets.UTF_8);
        byte[] b = token.getBytes(StandardCharsets.UTF_8);
        // isEqual does not stop at the first differing byte, so response timing does not reveal
        // how much of a guess was right.
        return MessageDigest.isEqual(a, b);
    }

    private static boolean localOrigin(String origin) {
        try {
            // URI.create throws on a malformed Origin, which lands in the catch and is refused.
            // getHost returns IPv6 literals in brackets, so both "[::1]" and "::1" are accepted.
            String host = URI.create(origin).getHost();
            return host != null && (host.equals("localhost") || host.equals("127.0.0.1")
                    || host.equals("[::1]") || host.equals("::1"));
        } catch (Exception e) {
            return false;
        }
    }

    private void post(HttpExchange ex) throws IOException {
        requests++;
        String body;
        try (InputStream in = ex.getRequestBody()) {
            // The body is capped at 8 MiB (8 << 20 bytes). Anything beyond that is never read.
            body = new String(in.readNBytes(8 << 20), StandardCharsets.UTF_8);
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (Exception e) {
            send(ex, 400, error(null, -32700, "Parse error"));
            return;
        }
        // A batch is answered with one array holding only the responses to requests, in message
        // order. If every element is a notification, the reply is a bodiless 202.
        if (parsed.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement el : parsed.getAsJsonArray()) {
                JsonObject r = dispatch(el.getAsJsonObject(), ex);
                if (r != null) out.add(r);
            }
            if (out.isEmpty()) {
                ex.sendResponseHeaders(202, -1); // all notifications
            } else {
                send(ex, 200, out);
            }
            return;
        }
        JsonObject resp = dispatch(parsed.getAsJsonObject(), ex);
        if (resp == null) {
            ex.sendResponseHeaders(202, -1); // notification: accepted, no body
        } else {
            send(ex, 200, resp);
        }
    }

    /**
     * Handle one JSON-RPC message. Returns null for notifications (no id) — the caller answers
     * those with 202 and no body.
     */
    private JsonObject dispatch(JsonObject msg, HttpExchange ex) {
        // A message without an id, or with an explicit null id, is a notification and gets no
        // response object.
        JsonElement id = msg.get("id");
        String method = msg.has("method") ? msg.get("method").getAsString() : "";
        JsonObject params = msg.has("params") && msg.get("params").isJsonObject()
                ? msg.getAsJsonObject("params") : new JsonObject();
        if (id == null || id.isJsonNull()) {
            return null; // notification (initialized, cancelled, ...): accepted silently
        }
        try {
            JsonElement result = switch (method) {
                case "initialize" -> {
                    JsonObject info = params.has("clientInfo")
                            ? params.getAsJsonObject("clientInfo") : null;
                    if (info != null && info.has("name")) {
                        lastClient = info.get("name").getAsString();
                    }
                    // Every initialize gets a new random session id. Later requests are not
                    // checked against it.
                    ex.getResponseHeaders().add("Mcp-Session-Id", UUID.randomUUID().toString());
                    yield initializeResult(params);
                }
                case "ping" -> new JsonObject();
                case "tools/list" -> tools.list();
                case "tools/call" -> {
                    // A missing "name" throws here and is answered as a -32603 internal error.
                    String name = params.get("name").getAsString();
                    JsonObject args = params.has("arguments") && params.get("arguments").isJsonObject()
                            ? params.getAsJsonObject("arguments") : new JsonObject();
                    yield tools.call(name, args);
                }
                // No resources/prompts are advertised; return empty lists instead of erroring so
                // clients that probe them don't show a failure.
                case "resources/list" -> {
                    JsonObject r = new JsonObject();
                    r.add("resources", new JsonArray());
                    yield r;
                }
                case "prompts/list" -> {
                    JsonObject r = new JsonObject();
                    r.add("prompts", new JsonArray());
                    yield r;
                }
                // RpcError is caught separately below so that its own code, here -32601, reaches
                // the client.
                default -> throw new RpcError(-32601, "Method not found: " + method);
            };
            JsonObject r = new JsonObject();
            r.addProperty("jsonrpc", "2.0");
            r.add("id", id);
            r.add("result", result);
            return r;
        } catch (RpcError e) {
            return error(id, e.code, e.getMessage());
        } catch (Exception e) {
            // Any other failure becomes -32603, with the exception's text included in the message.
            return error(id, -32603, "Internal error: " + e);
        }
    }

    private static JsonObject initializeResult(JsonObject params) {
        JsonObject r = new JsonObject();
        // Echo the client's protocol revision when it is recent enough (version negotiation).
        String requested = params.has("protocolVersion")
                ? params.get("protocolVersion").getAsString() : PROTOCOL_VERSION;
        // Date-form revisions sort as strings in the same order as chronologically. A requested
        // revision earlier than 2024-11-05 is answered with PROTOCOL_VERSION instead.
        r.addProperty("protocolVersion",
                requested.compareTo("2024-11-05") >= 0 ? requested : PROTOCOL_VERSION);
        JsonObject caps = new JsonObject();
        JsonObject toolsCap = new JsonObject();
        toolsCap.addProperty("listChanged", false); // tool set is static
        caps.add("tools", toolsCap);
        r.add("capabilities", caps);
        JsonObject server = new JsonObject();
        server.addProperty("name", "zenrerex");
        server.addProperty("title", "ZenreRex");
        server.addProperty("version", Platform.get().modVersion());
        r.add("serverInfo", server);
        r.addProperty("instructions",
                "ZenreRex is a video editor inside Minecraft. Call get_status first. "
                        + "Times are in seconds. Clip and track ids come from get_timeline. "
                        + "Edits are undoable in the editor (Ctrl+Z).");
        return r;
    }

    /** A JSON-RPC protocol error (distinct from tool errors, which are isError results). */
    static final class RpcError extends RuntimeException {
        final int code;

        RpcError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private static JsonObject error(JsonElement id, int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("jsonrpc", "2.0");
        // A failure with no usable id, such as a parse error or a rejected request, is reported
        // with id null.
        r.add("id", id == null ? JsonNull.INSTANCE : id);
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        r.add("error", e);
        return r;
    }

    private static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The declared length must equal the number of bytes written below.
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
