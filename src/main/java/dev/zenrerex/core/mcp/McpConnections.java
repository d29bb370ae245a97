package dev.zenrerex.core.mcp;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import dev.zenrerex.core.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Wires ZenreRex's MCP server into the editors the user already has. Each client keeps its
 * config somewhere different and mostly in a different format, so this knows all of them.
 *
 * <p>Before a config file is rewritten, the first original is kept as a backup. Top-level
 * JSON keys other than the server map are copied through as a token stream.
 */
public final class McpConnections {

    /** The server name written into every config. */
    public static final String NAME = "zenrerex";

    /**
     * Each client has a user-facing label and a one-line detail. The Codex pair and the Claude
     * Code pair each read the same config file (see sharesWith).
     */
    public enum Client {
        CODEX         ("Codex",             "Codex app and IDE extension"),
        CODEX_CLI     ("Codex CLI",         "codex in a terminal"),
        CLAUDE_CODE   ("Claude Code",       "Claude Code in VS Code, JetBrains and the desktop app"),
        CLAUDE_CODE_CLI("Claude Code CLI",  "claude in a terminal"),
        ANTIGRAVITY   ("Antigravity",       "Google Antigravity IDE and CLI"),
        VSCODE        ("Visual Studio Code","Copilot agent mode in VS Code"),
        CURSOR        ("Cursor",            "Cursor agent");

        public final String label;
        public final String detail;
        Client(String label, String detail) { this.label = label; this.detail = detail; }
    }

    private McpConnections() {}

    private static Path home() { return Path.of(System.getProperty("user.home")); }

    /**
     * Falls back to home/AppData/Roaming when APPDATA is unset, so this resolves to a path even
     * where that variable doesn't exist.
     */
    private static Path appData() {
        String a = System.getenv("APPDATA");
        return a != null ? Path.of(a) : home().resolve("AppData/Roaming");
    }

    /** Every file a client reads for MCP servers. Several for Antigravity. */
    public static List<Path> files(Client c) {
        List<Path> l = new ArrayList<>();
        switch (c) {
            case CODEX, CODEX_CLI -> l.add(home().resolve(".codex/config.toml"));
            case CLAUDE_CODE, CLAUDE_CODE_CLI -> l.add(home().resolve(".claude.json"));
            // The antigravity file is always listed, so connect creates its folder. The config and
            // antigravity-ide files are listed only when their folder already exists.
            case ANTIGRAVITY -> {
                Path g = home().resolve(".gemini");
                l.add(g.resolve("antigravity/mcp_config.json"));
                if (Files.isDirectory(g.resolve("config")))
                    l.add(g.resolve("config/mcp_config.json"));
                if (Files.isDirectory(g.resolve("antigravity-ide")))
                    l.add(g.resolve("antigravity-ide/mcp_config.json"));
            }
            case VSCODE -> l.add(appData().resolve("Code/User/mcp.json"));
            case CURSOR -> l.add(home().resolve(".cursor/mcp.json"));
        }
        return l;
    }

    /** True when the editor appears to be installed at all. */
    public static boolean installed(Client c) {
        // Claude Code counts as installed if either its config file or its folder exists.
        return switch (c) {
            case CODEX, CODEX_CLI -> Files.isDirectory(home().resolve(".codex"));
            case CLAUDE_CODE, CLAUDE_CODE_CLI ->
                Files.isRegularFile(home().resolve(".claude.json")) || Files.isDirectory(home().resolve(".claude"));
            case ANTIGRAVITY -> Files.isDirectory(home().resolve(".gemini/antigravity"))
                                || Files.isDirectory(home().resolve(".gemini/antigravity-ide"));
            case VSCODE -> Files.isDirectory(appData().resolve("Code/User"));
            case CURSOR -> Files.isDirectory(home().resolve(".cursor"));
        };
    }

    /** When one config file is shared, connecting either client suffices — the other shares. */
    public static Client sharesWith(Client c) {
        // Returns null for clients whose config file is not shared.
        return switch (c) {
            case CODEX -> Client.CODEX_CLI;
            case CODEX_CLI -> Client.CODEX;
            case CLAUDE_CODE -> Client.CLAUDE_CODE_CLI;
            case CLAUDE_CODE_CLI -> Client.CLAUDE_CODE;
            default -> null;
        };
    }

    // ── connect / disconnect ──

    public static boolean connected(Client c, String url, String token) {
        // Every listed file must hold the entry, and a missing or unreadable file means not
        // connected. The checks are plain substring searches over the raw text, so the url and
        // token may match anywhere in the file.
        for (Path f : files(c)) {
            try {
                if (!Files.isRegularFile(f)) return false;
                String s = Files.readString(f, StandardCharsets.UTF_8);
                if (!s.contains(url) || !s.contains(token)) return false;
                // TOML tables have their own header, so name presence is not enough.
                if (c == Client.CODEX || c == Client.CODEX_CLI) {
                    if (!s.contains("[mcp_servers." + NAME + "]")) return false;
                } else if (!s.contains("\"" + NAME + "\"")) return false;
            } catch (IOException e) { return false; }
        }
        return true;
    }

    public static void connect(Client c, String url, String token) throws IOException {
        for (Path f : files(c)) {
            // toAbsolutePath makes sure getParent is not null for a bare relative file name.
            Files.createDirectories(f.toAbsolutePath().getParent());
            // The backup must come before the write, or it would copy our own output instead of
            // the user's original.
            backup(f);
            switch (c) {
                case CODEX, CODEX_CLI           -> writeToml(f, url, token);
                case CLAUDE_CODE, CLAUDE_CODE_CLI-> editJson(f, "mcpServers", entry("type","http", url, token, "url"));
                // Antigravity expects serverUrl and no type field. Cursor takes url and no type.
                case ANTIGRAVITY                -> editJson(f, "mcpServers", entry(null, null, url, token, "serverUrl"));
                case VSCODE                     -> editJson(f, "servers",     entry("type","http", url, token, "url"));
                case CURSOR                     -> editJson(f, "mcpServers",  entry(null, null, url, token, "url"));
            }
        }
        Log.info("MCP: connected {}", c.label);
    }

    public static void disconnect(Client c) throws IOException {
        // A missing file is skipped, so disconnecting never creates a config. An emptied server
        // map is left in place.
        for (Path f : files(c)) {
            if (!Files.isRegularFile(f)) continue;
            backup(f);
            if (c == Client.CODEX || c == Client.CODEX_CLI) {
                writeToml(f, null, null);
            } else {
                editJson(f, c == Client.VSCODE ? "servers" : "mcpServers", null);
            }
        }
        Log.info("MCP: disconnected {}", c.label);
    }

    /** Entry for a JSON map; a null key omits that field (Cursor, Antigravity). */
    private static JsonObject entry(String typeKey, String typeValue, String url, String token,
                                    String urlKey) {
        // For example, Claude Code gets
        // {"type":"http","url":url,"headers":{"Authorization":"Bearer " + token}}.
        JsonObject o = new JsonObject();
        if (typeKey != null) o.addProperty(typeKey, typeValue);
        o.addProperty(urlKey, url);
        JsonObject h = new JsonObject();
        h.addProperty("Authorization", "Bearer " + token);
        o.add("headers", h);
        return o;
    }

    /** Keep the first original we ever touch; never overwrite it. */
    private static void backup(Path f) throws IOException {
        // For example, mcp.json is backed up as mcp.json.zenrerex.bak. Later connects see the
        // existing backup and leave it alone.
        Path b = f.resolveSibling(f.getFileName() + ".zenrerex.bak");
        if (Files.isRegularFile(f) && !Files.exists(b))
            Files.copy(f, b, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Write to a sibling temp file, then move it over the config. */
    private static void writeAtomic(Path f, String content) throws IOException {
        // The full content goes to the temp file first, so a failed write leaves the config as it
        // was.
        Path tmp = f.resolveSibling(f.getFileName() + ".zenrerex.tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
    }

    // ── TOML ──

    private static final String NL = System.lineSeparator();

    private static String quote(String s) {
        // Backslashes must be escaped before quotes. Reversed, the backslash added for each quote
        // would be doubled. For example, a"b\c becomes "a\"b\\c".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Adds or removes only the {@code [mcp_servers.zenrerex]} and
     * {@code [mcp_servers.zenrerex.http_headers]} tables, leaving everything else untouched.
     * Removal drops the whole dotted table so no orphaned headers table is left behind.
     */
    static void writeToml(Path f, String url, String token) throws IOException {
        // A missing file is treated as empty.
        List<String> lines = Files.isRegularFile(f)
            ? Files.readAllLines(f, StandardCharsets.UTF_8) : new ArrayList<>();

        StringBuilder out = new StringBuilder();
        boolean skipping = false;
        for (String line : lines) {
            // A comment after a table header is not part of its name.
            String t = line.trim().replaceFirst("]\\s*#.*$", "]");
            // An array-of-tables header always ends skipping and never starts it.
            if (t.startsWith("[[")) skipping = false;
            else if (t.startsWith("[") && t.endsWith("]")) {
                String name = t.substring(1, t.length() - 1).trim();
                // The trailing dot keeps a table such as mcp_servers.minecutx from matching. Any
                // other table header ends skipping.
                skipping = name.equals("mcp_servers." + NAME)
                        || name.startsWith("mcp_servers." + NAME + ".");
            }
            if (skipping) continue;
            out.append(line).append(NL);
        }
        // Trailing blank lines are trimmed so exactly one empty line separates the kept content
        // from our tables.
        String result = out.toString().stripTrailing();
        if (url != null) {
            if (!result.isEmpty()) result = result + NL + NL;
            result = result + "[mcp_servers." + NAME + "]" + NL
                + "url = " + quote(url) + NL
                + "enabled = true" + NL + NL
                + "[mcp_servers." + NAME + ".http_headers]" + NL
                + "Authorization = " + quote("Bearer " + token) + NL;
        } else {
            // On removal the file ends with a single newline. If nothing else was left, the file
            // is just that newline.
            result = result + NL;
        }
        writeAtomic(f, result);
    }

    // ── JSON, as a token stream ──

    /**
     * Sets or removes one entry under {@code mapKey} ({@code mcpServers} or {@code servers})
     * while copying every other top-level key through token by token. The file is read
     * leniently.
     */
    static void editJson(Path f, String mapKey, JsonObject value) throws IOException {
        // A missing or blank file is treated as {}.
        String s = Files.isRegularFile(f) ? Files.readString(f, StandardCharsets.UTF_8) : "";
        if (s.isBlank()) s = "{}";

        StringWriter sw = new StringWriter();
        try (JsonReader in = new JsonReader(new StringReader(s));
             JsonWriter out = new JsonWriter(sw)) {
            // Lenient reading accepts comments and unquoted names. The output is strict JSON, so
            // comments are dropped; the backup still has them.
            in.setLenient(true);
            out.setIndent("  ");
            out.setHtmlSafe(false);

            // Anything other than a top-level object throws before any file is written.
            if (in.peek() != JsonToken.BEGIN_OBJECT)
                throw new IOException(f + " is not a JSON object");

            in.beginObject();
            out.beginObject();

            boolean found = false;
            while (in.hasNext()) {
                String name = in.nextName();
                out.name(name);
                // If the key holds something other than an object, that value is copied unchanged
                // and found stays false.
                if (name.equals(mapKey)
                    && in.peek() == JsonToken.BEGIN_OBJECT) {
                    found = true;
                    // Drop any previous zenrerex entry, then place ours — last in the list.
                    JsonObject map = JsonParser.parseReader(in).getAsJsonObject();
                    // The map keeps insertion order, so removing and then adding puts our entry
                    // last.
                    map.remove(NAME);
                    if (value != null) map.add(NAME, value);
                    write(out, map);
                } else {
                    copy(in, out);
                }
            }
            // When removing and the key is absent, nothing is added.
            if (!found && value != null) {
                out.name(mapKey);
                JsonObject map = new JsonObject();
                map.add(NAME, value);
                write(out, map);
            }
            in.endObject();
            out.endObject();
        }
        writeAtomic(f, sw + "\n");
    }

    private static void write(JsonWriter out, JsonElement e) throws IOException {
        // Writing the element through the same writer keeps its indentation consistent with the
        // rest of the file.
        Streams.write(e, out);
    }

    /** Pass a value through token by token without building it in memory. */
    private static void copy(JsonReader in, JsonWriter out) throws IOException {
        switch (in.peek()) {
            case BEGIN_OBJECT -> {
                in.beginObject(); out.beginObject();
                while (in.hasNext()) { out.name(in.nextName()); copy(in, out); }
                in.endObject(); out.endObject();
            }
            case BEGIN_ARRAY -> {
                in.beginArray(); out.beginArray();
                while (in.hasNext()) copy(in, out);
                in.endArray(); out.endArray();
            }
            case STRING  -> out.value(in.nextString());
            // Numbers are passed through as their original text, so long integers or large
            // exponents are not rounded through a double.
            case NUMBER  -> out.jsonValue(in.nextString());
            case BOOLEAN -> out.value(in.nextBoolean());
            case NULL    -> { in.nextNull(); out.nullValue(); }
            // Only value tokens reach here, because callers always peek at a value.
            default      -> in.skipValue();
        }
    }

    /** A complete, pretty-printed {@code mcpServers} config with the zenrerex entry. */
    public static String genericConfig(String url, String token) {
        // Uses the type/url form, the same one written for Claude Code.
        JsonObject root = new JsonObject();
        JsonObject servers = new JsonObject();
        servers.add(NAME, entry("type", "http", url, token, "url"));
        root.add("mcpServers", servers);
        return new GsonBuilder().setPrettyPrinting().create().toJson(root);
    }
}
