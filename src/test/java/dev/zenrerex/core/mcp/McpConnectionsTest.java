/*
 * Checks that McpConnections writes, detects and removes its own server entry in client config
 * files, and leaves the rest of each file intact. Before each test, user.home points at a JUnit
 * temporary folder, and the tests rely on McpConnections finding config files there. The JSON case
 * covers a comment, a foreign entry, an out-of-range number, the backup and a file whose top level
 * is not an object. The TOML case checks the exact text that is added and then removed.
 */
package dev.zenrerex.core.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zenrerex.core.mcp.McpConnections.Client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Wiring the MCP server into client configs under a temporary home folder. */
class McpConnectionsTest {
    /**
     * Every test connects first with a stale token and then with this one, so it exercises
     * rewriting an existing entry.
     */
    private static final String URL = "http://127.0.0.1:7801/mcp", TOKEN = "s3cret";

    @TempDir
    Path home;
    private String realHome;

    @BeforeEach
    void pointHomeAtTemp() {
        // System properties are JVM-wide, so the real value is kept here and put back after each
        // test; otherwise later tests would see the temporary folder.
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    private static JsonObject servers(Path cfg) throws IOException {
        // Gson's parseString reads leniently, so the // comment kept in the Cursor file does not
        // make parsing fail.
        return JsonParser.parseString(Files.readString(cfg)).getAsJsonObject().getAsJsonObject("mcpServers");
    }

    @Test
    void jsonClientKeepsTheUsersOtherSettings() throws IOException {
        Path cfg = Files.createDirectories(home.resolve(".cursor")).resolve("mcp.json");
        // The file holds a line comment, a foreign server and a number beyond the long range. All
        // three must survive the rewrite, and the number must keep its exact digits.
        String original = "{\n  // mine\n  \"mcpServers\": {\"other\": {\"url\": \"http://x\"}},\n"
                + "  \"big\": 12345678901234567890\n}\n";
        Files.writeString(cfg, original);
        assertFalse(McpConnections.connected(Client.CURSOR, URL, TOKEN));

        // After the second connect the header must carry only the new token, so the entry is
        // replaced rather than duplicated.
        McpConnections.connect(Client.CURSOR, URL, "old");
        McpConnections.connect(Client.CURSOR, URL, TOKEN);
        assertTrue(McpConnections.connected(Client.CURSOR, URL, TOKEN));
        JsonObject ours = servers(cfg).getAsJsonObject(McpConnections.NAME);
        assertEquals(URL, ours.get("url").getAsString());
        assertEquals("Bearer " + TOKEN, ours.getAsJsonObject("headers").get("Authorization").getAsString());
        assertTrue(servers(cfg).has("other"));
        assertTrue(Files.readString(cfg).contains("\"big\": 12345678901234567890"));
        // The backup still equals the pre-connect text, so the second connect did not overwrite it
        // with the already-edited file.
        assertEquals(original, Files.readString(cfg.resolveSibling("mcp.json.zenrerex.bak")));

        McpConnections.disconnect(Client.CURSOR);
        assertFalse(servers(cfg).has(McpConnections.NAME));
        assertTrue(servers(cfg).has("other"));
        assertFalse(McpConnections.connected(Client.CURSOR, URL, TOKEN));

        // A top-level array cannot hold mcpServers, so connect must throw IOException and leave
        // the file unchanged.
        Path claude = Files.writeString(home.resolve(".claude.json"), "[1, 2]");
        assertThrows(IOException.class, () -> McpConnections.connect(Client.CLAUDE_CODE, URL, TOKEN));
        assertEquals("[1, 2]", Files.readString(claude));
    }

    @Test
    void codexTomlGetsOnlyItsOwnTables() throws IOException {
        Path cfg = Files.createDirectories(home.resolve(".codex")).resolve("config.toml");
        // The table mcp_servers.zenrerexx has the name zenrerex as a prefix and must not be taken
        // for it.
        String original = "model = \"o3\"\n\n[mcp_servers.other]\nurl = \"http://y\"\n\n"
                + "[mcp_servers.zenrerexx]\nurl = \"z\"\n";
        Files.writeString(cfg, original);

        McpConnections.connect(Client.CODEX_CLI, URL, "old");
        McpConnections.connect(Client.CODEX_CLI, URL, TOKEN);
        assertTrue(McpConnections.connected(Client.CODEX, URL, TOKEN), "Codex shares the CLI's file");
        String s = Files.readString(cfg);
        // The original stays as it was, followed by a blank line, the server table with url and
        // enabled, and a subtable holding the Authorization header.
        assertEquals(original + "\n[mcp_servers.zenrerex]\nurl = \"" + URL + "\"\nenabled = true\n\n"
                + "[mcp_servers.zenrerex.http_headers]\nAuthorization = \"Bearer " + TOKEN + "\"\n", s);

        McpConnections.disconnect(Client.CODEX);
        // Disconnect removes both added tables and the blank line before them, so the original
        // text comes back exactly.
        assertEquals(original, Files.readString(cfg));
        assertFalse(McpConnections.connected(Client.CODEX_CLI, URL, TOKEN));

        // A comment after a table header leaves the table's name as it is.
        Files.writeString(cfg, "[mcp_servers.zenrerex] # old\nurl = \"x\"\n\n[after] # mine\nkeep = 1\n");
        McpConnections.connect(Client.CODEX_CLI, URL, TOKEN);
        // The old table is removed despite its header comment, and the new tables are appended
        // after the remaining [after] table, separated by a blank line.
        assertTrue(Files.readString(cfg).startsWith("[after] # mine\nkeep = 1\n\n[mcp_servers.zenrerex]\nurl = \"" + URL));
    }
}
