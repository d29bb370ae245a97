/*
 * Starts the game with the MCP server enabled on a free loopback port, then speaks JSON-RPC over
 * HTTP to it: initialize, list tools, create a project, add a text clip and read it back from the
 * timeline, then check the refusals. Every request goes through rpc, which sends asynchronously
 * and keeps advancing the game until the reply arrives, because tool calls run on the client
 * thread. call and error wrap tools/call and separate successful structured results from refused
 * ones. The game and uri fields are set at the start of the test and must be set before any rpc
 * call.
 */
package dev.zenrerex.mc.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An assistant drives the editor through the mod's MCP server on the stand-in game, over HTTP on
 * loopback. Tool calls run on the client thread, so the game keeps running frames meanwhile.
 * Needs a display (Xvfb).
 */
class McpServerTest {
    /**
     * Bearer token written into the config and sent with every rpc; the anonymous request near the
     * end leaves it out in order to get 401.
     */
    private static final String TOKEN = "junit-token-0123456789abcdef";
    private final HttpClient http = HttpClient.newHttpClient();
    private Game game;
    private URI uri;

    @Test
    void anAssistantEditsTheProjectAndIsRefusedWhereItMustBe(@TempDir Path dir) throws Exception {
        // Binding to port 0 lets the OS pick a free loopback port, and the socket is closed again
        // so the game's server can take that port.
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Files.createDirectories(dir.resolve("config"));
        // Written before Game.start so the game starts with the server on, at the chosen port and
        // with this token.
        Files.writeString(dir.resolve("config/zenrerex.json"),
                "{\"mcpEnabled\": true, \"mcpPort\": " + port + ", \"mcpToken\": \"" + TOKEN + "\"}");
        game = Game.start(dir);
        uri = URI.create("http://127.0.0.1:" + port + "/mcp");

        JsonObject init = rpc("initialize", "{\"protocolVersion\": \"2025-03-26\", \"clientInfo\": {\"name\": \"junit\"}}")
                .getAsJsonObject("result");
        assertEquals("2025-03-26", init.get("protocolVersion").getAsString());
        assertEquals("zenrerex", init.getAsJsonObject("serverInfo").get("name").getAsString());
        // The tool list is compared as JSON text, so each expected tool must appear as the exact
        // substring "name":"tool" with no spaces.
        String names = rpc("tools/list", "{}").getAsJsonObject("result").get("tools").toString();
        for (String t : List.of("get_status", "create_project", "add_text", "get_timeline", "start_recording")) {
            assertTrue(names.contains("\"name\":\"" + t + "\""), t);
        }

        JsonObject project = call("create_project", "{\"name\": \"Trailer\", \"fps\": 30}").getAsJsonObject("project");
        assertEquals("Trailer", project.get("name").getAsString());
        // A clip starting at 1 with duration 2 should read back with end 3.0, as asserted below.
        String id = call("add_text", "{\"text\": \"Hello\", \"start\": 1, \"duration\": 2}").get("id").getAsString();
        JsonObject clip = null;
        // Looks the clip up by the id add_text returned, scanning the clips of every track.
        for (JsonElement track : call("get_timeline", "{}").getAsJsonArray("tracks")) {
            for (JsonElement c : track.getAsJsonObject().getAsJsonArray("clips")) {
                if (c.getAsJsonObject().get("id").getAsString().equals(id)) clip = c.getAsJsonObject();
            }
        }
        assertEquals(List.of("TEXT", "Hello", 1.0, 3.0), List.of(clip.get("type").getAsString(),
                clip.get("text").getAsString(), clip.get("start").getAsDouble(), clip.get("end").getAsDouble()));

        // An unknown tool is a protocol error; a refused action is a tool result flagged isError.
        assertEquals(-32602, rpc("tools/call", "{\"name\": \"no_such_tool\"}")
                .getAsJsonObject("error").get("code").getAsInt());
        // A refusal still comes back as a tool result, with isError true, so error() returns its
        // first content text, here a message starting with Unknown preset.
        assertTrue(error("add_text", "{\"text\": \"x\", \"preset\": \"Nope\"}").startsWith("Unknown preset"));
        assertEquals("Join a world first", error("start_recording", "{}"));
        // The refused start_recording must leave the recordings folder empty.
        try (var s = Files.list(dir.resolve("zenrerex/recordings"))) {
            assertEquals(0, s.count());
        }
        // Without the token the server answers 401 and does nothing.
        HttpResponse<String> anon = http.send(HttpRequest.newBuilder(uri)
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\": \"2.0\", \"id\": 9, \"method\": \"tools/list\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(401, anon.statusCode());

        // After quit, the project file whose path create_project returned must hold the added
        // text.
        game.command("quit");
        assertTrue(Files.readString(Path.of(project.get("file").getAsString())).contains("Hello"));
    }

    /** A tool call that succeeds: its structured result. */
    private JsonObject call(String tool, String args) throws Exception {
        // Splices the raw args text into the arguments field, so args must already be a JSON
        // object text.
        JsonObject r = rpc("tools/call", "{\"name\": \"" + tool + "\", \"arguments\": " + args + "}")
                .getAsJsonObject("result");
        // Any refusal fails here, with the whole result as the assertion message.
        assertEquals(false, r.get("isError").getAsBoolean(), r.toString());
        return r.getAsJsonObject("structuredContent");
    }

    /** A tool call that is refused: its message. */
    private String error(String tool, String args) throws Exception {
        JsonObject r = rpc("tools/call", "{\"name\": \"" + tool + "\", \"arguments\": " + args + "}")
                .getAsJsonObject("result");
        assertEquals(true, r.get("isError").getAsBoolean(), r.toString());
        // The refusal message is the text of the first content entry.
        return r.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
    }

    /** Posts one JSON-RPC request while the game runs frames, as the game loop would. */
    private JsonObject rpc(String method, String params) throws Exception {
        // Every request carries JSON-RPC id 1 and the bearer token.
        HttpRequest req = HttpRequest.newBuilder(uri).header("Authorization", "Bearer " + TOKEN)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(
                        "{\"jsonrpc\": \"2.0\", \"id\": 1, \"method\": \"" + method + "\", \"params\": " + params + "}"))
                .build();
        // Sent asynchronously so that this thread can keep running game frames with wait 1 until
        // the reply is done or 30 seconds pass.
        CompletableFuture<HttpResponse<String>> f = http.sendAsync(req, HttpResponse.BodyHandlers.ofString());
        for (long end = System.nanoTime() + 30_000_000_000L; !f.isDone() && System.nanoTime() < end; ) {
            game.command("wait 1");
        }
        // After the loop the reply gets at most one more second, and a timeout there fails the
        // test.
        HttpResponse<String> resp = f.get(1, TimeUnit.SECONDS);
        // Every JSON-RPC reply, protocol errors included, is expected with HTTP 200; the body is
        // shown if not.
        assertEquals(200, resp.statusCode(), resp.body());
        return JsonParser.parseString(resp.body()).getAsJsonObject();
    }
}
