/*
 * Exposes a fixed catalogue of named tools that an agent can list and call to drive the editor,
 * recording and export. register() fills an ordered map of Tool records, each holding a JSON input
 * schema built by schema(), a read-only hint and a handler. list() renders that map, and call()
 * looks up a handler, runs it and wraps whatever it returns as text, structured JSON or a PNG
 * image. Handlers that read or change the editor or game go through onGame, while file probing,
 * frame rendering and encoding run on the calling thread against deep-copied project snapshots.
 * The fields exportJob and exportSources carry the one current export between export_video,
 * export_status, cancel_export and status().
 */
package dev.zenrerex.mc.mcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.zenrerex.core.camera.CameraKey;
import dev.zenrerex.core.camera.CameraMode;
import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.camera.CameraState;
import dev.zenrerex.core.effects.Effect;
import dev.zenrerex.core.effects.EffectRegistry;
import dev.zenrerex.core.effects.ParamDef;
import dev.zenrerex.core.effects.Transitions;
import dev.zenrerex.core.export.ExportJob;
import dev.zenrerex.core.export.ExportSettings;
import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.keyframe.Interpolation;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.EffectInstance;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.ProjectIO;
import dev.zenrerex.core.project.ProjectStore;
import dev.zenrerex.core.project.TextStyle;
import dev.zenrerex.core.project.Track;
import dev.zenrerex.core.project.Transition;
import dev.zenrerex.core.render.Compositor;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.core.timeline.TimelineOps;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.editor.EditorState;
import dev.zenrerex.mc.editor.TitlePresets;
import dev.zenrerex.mc.media.McFrameSources;
import dev.zenrerex.mc.media.MediaManager;
import dev.zenrerex.mc.record.RecordingController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

/**
 * The MCP tool catalogue: typed operations over the live editor. No arbitrary commands or code
 * are exposed, only curated actions with validated arguments.
 *
 * Everything that touches game state is marshalled onto the render thread through
 * {@link #onGame}.
 */
public final class McpTools {

    /**
     * Source of the project store, the recordings, exports and temp folders, the FFmpeg location,
     * the recorder and the audio engine used by the handlers.
     */
    private final ZenreRex mc;
    /**
     * Insertion order is kept, so list() reports tools in the order register() adds them; a
     * repeated name would replace the handler but keep its first position.
     */
    private final Map<String, Tool> tools = new LinkedHashMap<>();

    /**
     * The current or most recent export; it stays set after the job finishes so export_status and
     * status() can still report it. It is volatile because export tools may run on any request
     * thread.
     */
    private volatile ExportJob exportJob;
    /** Frame sources of the last export; closed before the next export starts. */
    private volatile McFrameSources exportSources;

    /**
     * A handler receives the raw arguments object and returns an ImageResult, a JsonElement, or
     * any object Gson can turn into a JSON tree; schema becomes inputSchema and readOnly becomes
     * readOnlyHint in list().
     */
    private record Tool(String name, String title, String description,
                        JsonObject schema, boolean readOnly,
                        Function<JsonObject, Object> handler) {}

    /** A tool failure the agent can act on (wrong arguments, wrong state). */
    static final class ToolError extends RuntimeException {
        /**
         * The message reaches the agent verbatim with isError true, whereas any other exception is
         * reported as "Failed: " plus its toString.
         */
        ToolError(String m) { super(m); }
    }

    /**
     * All tools are registered here, so list() and call() work as soon as the constructor returns.
     */
    McpTools(ZenreRex mc) {
        this.mc = mc;
        register();
    }

    // ---- protocol surface ----

    JsonObject list() {
        // Builds the tools/list result: one entry per registered tool with name, title,
        // description, inputSchema and an annotations object carrying readOnlyHint.
        JsonArray arr = new JsonArray();
        for (Tool t : tools.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", t.name);
            o.addProperty("title", t.title);
            o.addProperty("description", t.description);
            o.add("inputSchema", t.schema);
            JsonObject ann = new JsonObject();
            ann.addProperty("readOnlyHint", t.readOnly);
            o.add("annotations", ann);
            arr.add(o);
        }
        JsonObject r = new JsonObject();
        r.add("tools", arr);
        return r;
    }

    /** @throws McpServer.RpcError for unknown tools */
    JsonObject call(String name, JsonObject args) {
        // Tool failures come back as a normal result with isError set; only an unknown name is
        // raised as a protocol error.
        Tool t = tools.get(name);
        // -32602 is the JSON-RPC 2.0 code for invalid params.
        if (t == null) throw new McpServer.RpcError(-32602, "Unknown tool: " + name);

        JsonObject result = new JsonObject();
        JsonArray content = new JsonArray();
        try {
            Object out = t.handler.apply(args);
            // An image result yields two content entries: the base64 PNG first, then its caption
            // as text.
            if (out instanceof ImageResult img) {
                JsonObject c = new JsonObject();
                c.addProperty("type", "image");
                c.addProperty("data", img.base64);
                c.addProperty("mimeType", "image/png");
                content.add(c);
                content.add(text(img.caption));
            } else {
                // Non-JSON results are converted by Gson, then printed pretty; disableHtmlEscaping
                // keeps characters such as < > and = readable instead of turning them into unicode
                // escapes.
                JsonElement json = out instanceof JsonElement je ? je : new Gson().toJsonTree(out);
                content.add(text(new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                        .create().toJson(json)));
                // structuredContent is only added when the top level is an object; arrays and
                // primitives appear only as text.
                if (json.isJsonObject()) result.add("structuredContent", json);
            }
            result.addProperty("isError", false);
        } catch (ToolError e) {
            content.add(text(e.getMessage()));
            result.addProperty("isError", true);
        } catch (Exception e) {
            content.add(text("Failed: " + e));
            result.addProperty("isError", true);
        }
        // Content is attached after the try, so success and both error paths return the same
        // shape.
        result.add("content", content);
        return result;
    }

    private static JsonObject text(String s) {
        JsonObject c = new JsonObject();
        c.addProperty("type", "text");
        c.addProperty("text", s);
        return c;
    }

    /**
     * base64 holds the encoded PNG bytes; caption is sent as a separate text entry after the
     * image.
     */
    private record ImageResult(String base64, String caption) {}

    // ---- game-thread access ----

    /**
     * Runs {@code supplier} on the render thread and returns its result, waiting at most
     * 30 seconds when called from another thread.
     */
    private static <T> T onGame(Supplier<T> supplier) {
        // If method_18854 is true the supplier runs inline on the current thread; otherwise it is
        // handed to method_5385 and the caller blocks on the returned future.
        class_310 client = class_310.method_1551();
        if (client.method_18854()) return supplier.get();
        try {
            return client.method_5385(supplier::get).get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so a ToolError raised inside the game task reaches
            // call() with its own message, and other runtime exceptions keep their type; checked
            // causes are wrapped.
            if (e.getCause() instanceof ToolError te) throw te;
            if (e.getCause() instanceof RuntimeException re) throw re;
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new ToolError("The game did not respond: " + e.getMessage());
        }
    }

    /**
     * Every caller invokes this inside onGame; with no open session it raises a ToolError that
     * tells the agent how to open one.
     */
    private static EditorSession session() {
        EditorSession s = EditorState.get().session();
        if (s == null) throw new ToolError("No project is open. Call create_project or open_project first.");
        return s;
    }

    /**
     * Both an absent clip_id and a JSON null count as missing, because str returns the null
     * default in either case.
     */
    private static Clip clip(EditorSession s, JsonObject args) {
        String id = str(args, "clip_id", null);
        if (id == null) throw new ToolError("clip_id is required (see get_timeline)");
        Clip c = s.project().clip(id);
        if (c == null) throw new ToolError("No clip with id " + id);
        return c;
    }

    // ---- schema helpers ----

    private static JsonObject schema(Object... props) {
        // props is read in groups of four: name, type string, description, required flag. For
        // example schema("at", "number", "Time in seconds", true) gives properties {at: {type:
        // number, description: ...}} and required [at].
        JsonObject root = new JsonObject();
        root.addProperty("type", "object");
        JsonObject p = new JsonObject();
        JsonArray req = new JsonArray();
        for (int i = 0; i < props.length; i += 4) {
            JsonObject prop = new JsonObject();
            String type = (String) props[i + 1];
            // "array:string" becomes type array with items of type string; substring(6) drops the
            // "array:" prefix.
            if (type.startsWith("array:")) {
                prop.addProperty("type", "array");
                JsonObject items = new JsonObject();
                items.addProperty("type", type.substring(6));
                prop.add("items", items);
            } else if (type.startsWith("enum:")) {
                prop.addProperty("type", "string");
                JsonArray vals = new JsonArray();
                for (String v : type.substring(5).split(",")) vals.add(v);
                prop.add("enum", vals);
            } else {
                prop.addProperty("type", type);
            }
            prop.addProperty("description", (String) props[i + 2]);
            p.add((String) props[i], prop);
            // The flag is cast to Boolean, so each fourth element must be a boolean literal.
            if ((Boolean) props[i + 3]) req.add((String) props[i]);
        }
        root.add("properties", p);
        // With nothing required the required array is left out entirely; schema() with no
        // arguments yields an object with empty properties.
        if (!req.isEmpty()) root.add("required", req);
        return root;
    }

    private void tool(String name, String title, String desc, boolean readOnly,
                      JsonObject schema, Function<JsonObject, Object> handler) {
        tools.put(name, new Tool(name, title, desc, schema, readOnly, handler));
    }

    /**
     * An absent key or a JSON null gives the default; a numeric value comes back as its string
     * form.
     */
    private static String str(JsonObject a, String k, String def) {
        return a.has(k) && !a.get(k).isJsonNull() ? a.get(k).getAsString() : def;
    }
    /**
     * Returns a boxed Double so callers can tell "not given" (null) apart from zero; callers call
     * it twice, once to test and once to read.
     */
    private static Double num(JsonObject a, String k) {
        return a.has(k) && !a.get(k).isJsonNull() ? a.get(k).getAsDouble() : null;
    }
    private static boolean bool(JsonObject a, String k, boolean def) {
        return a.has(k) && !a.get(k).isJsonNull() ? a.get(k).getAsBoolean() : def;
    }
    /**
     * Converts ticks with Time.toSeconds, then rounds to milliseconds, e.g. 1.23456 s becomes
     * 1.235.
     */
    private static double sec(long ticks) { return Math.round(Time.toSeconds(ticks) * 1000.0) / 1000.0; }

    // ---- the tools ----

    private void register() {
        // ---- app ----
        tool("get_status", "Status",
                "What ZenreRex is doing right now: world, open project, playhead, recording and export state.",
                true, schema(), a -> onGame(this::status));

        // Runs on the calling thread without onGame; the order is whatever mc.store.list()
        // returns, and modified is printed with Date.toString.
        tool("list_projects", "List projects", "Saved ZenreRex projects, newest first.", true, schema(), a -> {
            JsonArray arr = new JsonArray();
            for (ProjectStore.Entry e : mc.store.list()) {
                JsonObject o = new JsonObject();
                o.addProperty("name", e.name());
                o.addProperty("file", e.file().toString());
                o.addProperty("modified", new Date(e.modified()).toString());
                arr.add(o);
            }
            JsonObject r = new JsonObject();
            r.add("projects", arr);
            return r;
        });

        tool("create_project", "Create project", "Create and open a new project.", false,
                schema("name", "string", "Project name", true,
                       "width", "integer", "Canvas width (default 1920)", false,
                       "height", "integer", "Canvas height (default 1080)", false,
                       "fps", "integer", "24, 25, 30, 50, 60 or 120 (default 30)", false),
                a -> onGame(() -> {
                    // Fractional fps is truncated by intValue, so 29.97 becomes 29 and is then
                    // rejected by the check below.
                    int fps = num(a, "fps") == null ? 30 : num(a, "fps").intValue();
                    if (ProjectIO.FrameRates.notSupported(fps))
                        throw new ToolError("fps must be 24, 25, 30, 50, 60 or 120");
                    try {
                        // & ~1 clears the lowest bit, rounding an odd size down to even: 1081
                        // becomes 1080, while omitted sizes fall back to 1920 by 1080.
                        EditorState.get().newProject(str(a, "name", "Untitled"),
                                num(a, "width") == null ? 1920 : num(a, "width").intValue() & ~1,
                                num(a, "height") == null ? 1080 : num(a, "height").intValue() & ~1, fps);
                    } catch (Exception e) {
                        // Any failure inside newProject is reported as a ToolError with its
                        // message.
                        throw new ToolError("Could not create the project: " + e.getMessage());
                    }
                    return status();
                }));

        tool("open_project", "Open project", "Open a saved project by name (see list_projects) or by file path.",
                false, schema("name", "string", "Project name or path to a .mcut file", true), a -> onGame(() -> {
                    // A stored name is matched case-insensitively; the loop does not stop at the
                    // first hit, so with duplicate names the last listed entry is used.
                    String n = str(a, "name", "");
                    Path file = null;
                    for (ProjectStore.Entry e : mc.store.list())
                        if (e.name().equalsIgnoreCase(n)) file = e.file();
                    // Only when no name matches is the argument tried as a path, and only if it
                    // ends in .mcut and points at an existing regular file.
                    if (file == null && n.endsWith(".mcut") && Files.isRegularFile(Path.of(n)))
                        file = Path.of(n);
                    if (file == null) throw new ToolError("No project named \"" + n + "\"");
                    try { EditorState.get().open(file); }
                    catch (Exception e) { throw new ToolError("Could not open the project: " + e.getMessage()); }
                    return status();
                }));

        tool("save_project", "Save project", "Save the open project to disk.", false, schema(), a -> onGame(() -> {
            // Called only for its check, so saving with no project open gives the "No project is
            // open" error.
            session();
            EditorState.get().saveNow();
            return status();
        }));

        tool("open_editor", "Open editor", "Show the ZenreRex editor window in the game.", false, schema(), a -> onGame(() -> {
            class_310 client = class_310.method_1551();
            // A new EditorScreen is set through method_1507 only when field_1755 is not already
            // one, so a second call leaves the existing editor in place.
            if (!(client.field_1755 instanceof EditorScreen))
                client.method_1507(new EditorScreen());
            return status();
        }));

        // ---- timeline ----

        tool("get_timeline", "Get timeline",
                "All tracks and clips of the open project with ids, times (seconds) and key properties.",
                true, schema(), a -> onGame(() -> timeline(session().project())));

        tool("list_media", "List media", "Media items in the open project.", true, schema(), a -> onGame(() -> {
            JsonArray arr = new JsonArray();
            // Each media item is rendered through mediaJson in project order.
            for (MediaItem m : session().project().media) arr.add(mediaJson(m));
            JsonObject r = new JsonObject();
            r.add("media", arr);
            return r;
        }));

        tool("list_recordings", "List recordings", "Replays (.mcreplay) and screen recordings in the ZenreRex recordings folder.",
                true, schema(), a -> {
                    JsonArray arr = new JsonArray();
                    // Runs on the calling thread; any failure while listing, such as a missing
                    // folder, is swallowed and yields an empty list.
                    try (Stream<Path> s = Files.list(mc.recordingsDir)) {
                        // Only .mcreplay and .mp4 files are kept, sorted by path, and each is
                        // typed as replay or video by its extension.
                        s.filter(p -> p.toString().endsWith(".mcreplay") || p.toString().endsWith(".mp4"))
                                .sorted().forEach(p -> {
                                    JsonObject o = new JsonObject();
                                    o.addProperty("path", p.toString());
                                    o.addProperty("type", p.toString().endsWith(".mcreplay") ? "replay" : "video");
                                    arr.add(o);
                                });
                    } catch (Exception ignored) {}
                    JsonObject r = new JsonObject();
                    r.add("recordings", arr);
                    return r;
                });

        tool("import_media", "Import media",
                "Import files (video, audio, image or .mcreplay) into the open project. Returns the new media ids.",
                false, schema("paths", "array:string", "Absolute file paths", true), a -> {
                    // Checks for an open project before any probing, so a missing project fails
                    // once instead of once per file.
                    onGame(McpTools::session);
                    JsonArray out = new JsonArray();
                    JsonArray errors = new JsonArray();
                    for (JsonElement el : a.getAsJsonArray("paths")) {
                        Path p = Path.of(el.getAsString());
                        try {
                            // Probing happens on the calling thread; only adding the item to the
                            // project and preparing it run on the game thread.
                            MediaItem m = MediaManager.probe(p);
                            onGame(() -> {
                                EditorSession s = session();
                                // Each file is added in its own edit, so importing three files
                                // produces three separately labelled changes.
                                s.edit("Import " + m.name, () -> s.project().media.add(m));
                                MediaManager.prepare(m);
                                return null;
                            });
                            out.add(mediaJson(m));
                        } catch (Exception e) {
                            // A failing path is recorded by file name and the loop continues, so
                            // one bad file does not stop the rest.
                            errors.add(p.getFileName() + ": " + e.getMessage());
                        }
                    }
                    JsonObject r = new JsonObject();
                    r.add("imported", out);
                    r.add("errors", errors);
                    return r;
                });

        tool("add_clip", "Add clip",
                "Place a media item on the timeline. Video with sound also gets a linked audio clip.",
                false, schema(
                        "media_id", "string", "Media id from list_media", true,
                        "start", "number", "Timeline position in seconds (default: playhead)", false,
                        "track_id", "string", "Preferred track id (default: first free compatible track)", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    // A missing media_id is looked up as the empty string and so ends in the "No
                    // media with that id" error.
                    MediaItem m = s.project().media(str(a, "media_id", ""));
                    if (m == null) throw new ToolError("No media with that id (see list_media)");
                    // An item that is not usable is refused with its stored error message.
                    if (!m.usable()) throw new ToolError(m.name + " is offline: " + m.error);
                    // Without start the clip goes at the current playhead; otherwise the seconds
                    // are converted with Time.ofSeconds.
                    long start = num(a, "start") == null ? s.playhead() : Time.ofSeconds(num(a, "start"));
                    // An absent track_id is looked up as the empty string, and the result is
                    // passed to addMedia as the preferred track.
                    Track pref = s.project().track(str(a, "track_id", ""));
                    Clip clip = s.addMedia(m, pref, start);
                    return clipJson(s.project(), clip);
                }));

        tool("add_text", "Add text",
                "Add a text title. Presets: " + String.join(", ", TitlePresets.all().keySet()) + ".",
                false, schema(
                        "text", "string", "The words to show (use \\n for line breaks)", true,
                        "start", "number", "Seconds (default: playhead)", false,
                        "duration", "number", "Seconds (default 3)", false,
                        "preset", "string", "Title preset name", false,
                        "y", "number", "Vertical position, -0.5 top to 0.5 bottom (default 0 = centre)", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    long start = num(a, "start") == null ? s.playhead() : Time.ofSeconds(num(a, "start"));
                    // Duration defaults to 3 seconds.
                    long dur = Time.ofSeconds(num(a, "duration") == null ? 3 : num(a, "duration"));
                    TextStyle style = new TextStyle();
                    String preset = str(a, "preset", null);
                    if (preset != null) {
                        TextStyle p = TitlePresets.all().get(preset);
                        if (p == null) throw new ToolError("Unknown preset. Use one of: "
                                + String.join(", ", TitlePresets.all().keySet()));
                        // The preset is copied so later changes to this clip's style do not alter
                        // the shared preset.
                        style = p.copy();
                    }
                    // Turns the two-character sequence backslash-n into a real line break, so the
                    // argument Hello\nWorld gives two lines; real newlines pass through unchanged.
                    style.text = str(a, "text", "Title").replace("\\n", "\n");
                    // style is reassigned above, so a separate effectively final variable is
                    // needed for the lambda.
                    var finalStyle = style;
                    // A one-element array carries the placed clip out of the edit lambda.
                    Clip[] out = new Clip[1];
                    s.edit("Add text", () -> {
                        out[0] = TimelineOps.placeGenerated(s.project(), ClipType.TEXT, null, start, dur);
                        out[0].text = finalStyle;
                        // The clip name is the text flattened onto one line, with line breaks
                        // replaced by spaces.
                        out[0].name = finalStyle.text.replace('\n', ' ');
                        if (num(a, "y") != null) out[0].transform.posY.value = num(a, "y");
                    });
                    return clipJson(s.project(), out[0]);
                }));

        tool("move_clip", "Move clip",
                "Move a clip (and its linked/grouped clips) to a new start time, optionally onto another track.",
                false, schema("clip_id", "string", "Clip id", true,
                        "start", "number", "New start in seconds", true,
                        "track_id", "string", "Destination track id", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    Clip clip = clip(s, a);
                    long newStart = Time.ofSeconds(num(a, "start"));
                    // Without track_id the destination is the clip's current track, so a
                    // start-only call slides the clip along its own track.
                    Track dst = str(a, "track_id", null) == null
                            ? s.project().trackOf(clip) : s.project().track(str(a, "track_id", ""));
                    if (dst == null) throw new ToolError("No track with that id");
                    boolean[] ok = new boolean[1];
                    // moveToTrack's boolean result is carried out of the lambda through the array;
                    // false becomes a ToolError after the edit call returns.
                    s.edit("Move clip", () -> ok[0] = TimelineOps.moveToTrack(s.project(), clip, dst, newStart));
                    if (!ok[0]) throw new ToolError("That position overlaps another clip or the track "
                            + "does not accept this clip type");
                    return clipJson(s.project(), clip);
                }));

        tool("trim_clip", "Trim clip",
                "Move a clip's start and/or end edge (seconds on the timeline). Content stays anchored.",
                false, schema("clip_id", "string", "Clip id", true,
                        "start", "number", "New left edge in seconds", false,
                        "end", "number", "New right edge in seconds", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    Clip clip = clip(s, a);
                    // Both edges change inside one edit call, start before end; an edge left out
                    // is not touched.
                    s.edit("Trim clip", () -> {
                        if (num(a, "start") != null) TimelineOps.trimStart(s.project(), clip, Time.ofSeconds(num(a, "start")));
                        if (num(a, "end") != null) TimelineOps.trimEnd(s.project(), clip, Time.ofSeconds(num(a, "end")));
                    });
                    return clipJson(s.project(), clip);
                }));

        tool("split_clip", "Split",
                "Split at a time. With clip_id only that clip (and its linked partner) is cut; "
                        + "without it every clip under the time is cut.",
                false, schema("at", "number", "Time in seconds", true, "clip_id", "string", "Clip to split (optional)", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    long t = Time.ofSeconds(num(a, "at"));
                    List<Clip> targets = new ArrayList<>();
                    // With clip_id only that clip is passed in; otherwise each track contributes
                    // the clip clipAt finds at t, if any.
                    if (str(a, "clip_id", null) != null) targets.add(clip(s, a));
                    else for (Track tr : s.project().tracks) {
                        Clip c = tr.clipAt(t);
                        if (c != null) targets.add(c);
                    }
                    // The message echoes the seconds as given rather than the converted time.
                    if (targets.isEmpty()) throw new ToolError("No clip at " + num(a, "at") + " s");
                    List<Clip> created = new ArrayList<>();
                    // splitLinked receives every target at once, and only the clips it reports as
                    // created are returned.
                    s.edit("Split", () -> created.addAll(TimelineOps.splitLinked(s.project(), targets, t)));
                    JsonArray arr = new JsonArray();
                    for (Clip c : created) arr.add(clipJson(s.project(), c));
                    JsonObject r = new JsonObject();
                    r.add("new_clips", arr);
                    return r;
                }));

        tool("delete_clips", "Delete clips", "Delete clips. ripple=true closes the gaps.", false,
                schema("clip_ids", "array:string", "Clip ids", true,
                        "ripple", "boolean", "Close gaps (default false)", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    List<Clip> selected = new ArrayList<>();
                    // Ids that match no clip are skipped silently; only a list with no existing
                    // clip at all is an error.
                    for (JsonElement e : a.getAsJsonArray("clip_ids")) {
                        Clip c = s.project().clip(e.getAsString());
                        if (c != null) selected.add(c);
                    }
                    if (selected.isEmpty()) throw new ToolError("None of those clips exist");
                    boolean ripple = bool(a, "ripple", false);
                    s.edit(ripple ? "Ripple delete" : "Delete", () -> {
                        if (ripple) TimelineOps.rippleDelete(s.project(), selected);
                        else TimelineOps.delete(s.project(), selected);
                    });
                    // Returns the whole timeline, since deletion, and especially ripple deletion,
                    // can move other clips.
                    return timeline(s.project());
                }));

        tool("set_clip_speed", "Set speed",
                "Constant playback speed 0.05 to 16 (the clip gets longer or shorter), and optional reverse. "
                        + "On replay clips this is true slow motion.",
                false, schema("clip_id", "string", "Clip id", true,
                        "speed", "number", "Speed multiplier", false,
                        "reverse", "boolean", "Play backwards", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    Clip clip = clip(s, a);
                    // Clip types without a source are refused before any change is made.
                    if (!clip.type.hasSource()) throw new ToolError("Only video, audio and replay clips have a speed");
                    s.edit("Speed", () -> {
                        if (num(a, "speed") != null) TimelineOps.setSpeed(s.project(), clip, num(a, "speed"));
                        // Presence is tested with has, so an explicit false clears reverse while
                        // leaving the key out keeps the current setting.
                        if (a.has("reverse")) clip.reverse = bool(a, "reverse", false);
                    });
                    return clipJson(s.project(), clip);
                }));

        tool("set_transform", "Set transform",
                "Position (fraction of the canvas from the centre), scale (1 = fit), rotation (degrees) and "
                        + "opacity (0 to 1). With keyframe_at (seconds on the timeline) the values are keyframed "
                        + "at that time, which animates them.",
                false, schema("clip_id", "string", "Clip id", true,
                        "x", "number", "Horizontal offset", false, "y", "number", "Vertical offset", false,
                        "scale", "number", "Scale", false, "rotation", "number", "Degrees", false,
                        "opacity", "number", "0 to 1", false,
                        "keyframe_at", "number", "Timeline time for a keyframe", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    Clip clip = clip(s, a);
                    // keyframe_at is converted to clip-local time by subtracting the clip start: a
                    // clip starting at 2 s with keyframe_at 3.5 gets its key 1.5 s into the clip.
                    Long at = num(a, "keyframe_at") == null ? null
                            : Time.ofSeconds(num(a, "keyframe_at")) - clip.start;
                    s.edit("Transform", () -> {
                        // Each property goes through apply on its own, so properties left out keep
                        // their current value or animation.
                        apply(clip.transform.posX, a, "x", at);
                        apply(clip.transform.posY, a, "y", at);
                        apply(clip.transform.scale, a, "scale", at);
                        apply(clip.transform.rotation, a, "rotation", at);
                        apply(clip.transform.opacity, a, "opacity", at);
                    });
                    return clipJson(s.project(), clip);
                }));

        tool("set_audio", "Set audio",
                "Volume (1 = original), pan (-1 to 1), fades (seconds), mute. keyframe_at keyframes volume/pan.",
                false, schema("clip_id", "string", "Audio clip id", true,
                        "volume", "number", "Linear gain", false, "pan", "number", "-1 left to 1 right", false,
                        "fade_in", "number", "Seconds", false, "fade_out", "number", "Seconds", false,
                        "muted", "boolean", "Mute", false,
                        "keyframe_at", "number", "Timeline time for a keyframe", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    Clip clip = clip(s, a);
                    // Only AUDIO clips qualify; the message explains that a video's sound lives on
                    // a linked audio clip.
                    if (clip.type != ClipType.AUDIO)
                        throw new ToolError("That is not an audio clip (video sound lives on a linked audio clip)");
                    Long at = num(a, "keyframe_at") == null ? null
                            : Time.ofSeconds(num(a, "keyframe_at")) - clip.start;
                    s.edit("Audio", () -> {
                        apply(clip.audio.volume, a, "volume", at);
                        apply(clip.audio.pan, a, "pan", at);
                        // Fades are plain durations converted from seconds and are never
                        // keyframed, unlike volume and pan.
                        if (num(a, "fade_in") != null) clip.audio.fadeIn = Time.ofSeconds(num(a, "fade_in"));
                        if (num(a, "fade_out") != null) clip.audio.fadeOut = Time.ofSeconds(num(a, "fade_out"));
                        if (a.has("muted")) clip.audio.muted = bool(a, "muted", false);
                    });
                    return clipJson(s.project(), clip);
                }));

        // ---- effects, transitions ----

        tool("list_effects", "List effects", "Available effects with their parameters, and the transition types.",
                true, schema(), a -> {
                    JsonArray arr = new JsonArray();
                    // Reads the registry on the calling thread; for each effect the parameter keys
                    // are listed with min, max and default.
                    for (Effect e : EffectRegistry.all()) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", e.id());
                        o.addProperty("name", e.name());
                        o.addProperty("description", e.description());
                        JsonArray pa = new JsonArray();
                        for (ParamDef p : e.params()) {
                            JsonObject po = new JsonObject();
                            po.addProperty("key", p.key());
                            po.addProperty("min", p.min());
                            po.addProperty("max", p.max());
                            po.addProperty("default", p.def());
                            pa.add(po);
                        }
                        o.add("params", pa);
                        arr.add(o);
                    }
                    JsonObject r = new JsonObject();
                    r.add("effects", arr);
                    JsonArray tr = new JsonArray();
                    for (String t : Transitions.ALL.keySet()) tr.add(t);
                    r.add("transitions", tr);
                    return r;
                });

        tool("add_effect", "Add effect",
                "Add an effect to a visual clip (or an adjustment clip). Unspecified parameters use defaults.",
                false, schema("clip_id", "string", "Clip id", true,
                        "effect", "string", "Effect id from list_effects", true,
                        "params", "object", "Parameter values by key", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    Clip clip = clip(s, a);
                    // The effect is resolved before the visual check, so an unknown effect is
                    // reported even on a non-visual clip.
                    Effect e = EffectRegistry.get(str(a, "effect", ""));
                    if (e == null) throw new ToolError("Unknown effect (see list_effects)");
                    if (!clip.type.visual()) throw new ToolError("Effects apply to visual clips");
                    EffectInstance inst = e.create();
                    if (a.has("params") && a.get("params").isJsonObject())
                        for (Map.Entry<String, JsonElement> en : a.getAsJsonObject("params").entrySet()) {
                            // Numeric values become constant AnimatedValues; any other primitive
                            // is stored as a string, so true becomes "true". Keys are not checked
                            // against the effect's parameter list.
                            if (en.getValue().isJsonPrimitive() && en.getValue().getAsJsonPrimitive().isNumber())
                                inst.params.put(en.getKey(), AnimatedValue.of(en.getValue().getAsDouble()));
                            else
                                inst.strings.put(en.getKey(), en.getValue().getAsString());
                        }
                    s.edit("Add " + e.name(), () -> clip.effects.add(inst));
                    return clipJson(s.project(), clip);
                }));

        tool("add_transition", "Add transition",
                "Transition into a clip from the clip that ends where it starts. type: "
                        + String.join(", ", Transitions.ALL.keySet()) + ".",
                false, schema("clip_id", "string", "Clip that the transition leads into", true,
                        "type", "enum:" + String.join(",", Transitions.ALL.keySet()), "Transition", true,
                        "duration", "number", "Seconds (default 0.5)", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    Clip clip = clip(s, a);
                    if (!clip.type.visual()) throw new ToolError("Transitions apply to visual clips");
                    // Falls back to "crossfade" when type is absent, and whatever name results is
                    // checked against Transitions.ALL before use.
                    String type = str(a, "type", "crossfade");
                    if (!Transitions.ALL.containsKey(type)) throw new ToolError("Unknown transition");
                    // Duration defaults to 0.5 seconds.
                    double d = num(a, "duration") == null ? 0.5 : num(a, "duration");
                    // Assigning transitionIn replaces any transition the clip already had.
                    s.edit("Transition", () -> clip.transitionIn = new Transition(type, Time.ofSeconds(d)));
                    return clipJson(s.project(), clip);
                }));

        // ---- cameras ----

        tool("set_camera", "Set replay camera",
                "Camera mode of a replay clip: " + modes() + ". target_entity is a recorded entity id "
                        + "(-1 = the recording player).",
                false, schema("clip_id", "string", "Replay clip id", true,
                        "mode", "enum:" + modes(), "Camera mode", false,
                        "target_entity", "integer", "Entity to follow/orbit", false,
                        "hide_player", "boolean", "Hide the recording player", false,
                        "orbit_radius", "number", "Orbit radius in blocks", false,
                        "orbit_speed", "number", "Orbit degrees per second", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    Clip clip = clip(s, a);
                    if (clip.type != ClipType.REPLAY) throw new ToolError("That is not a replay clip");
                    s.edit("Camera", () -> {
                        // A rig is created on first use, so replay clips without a camera can
                        // still be configured.
                        if (clip.camera == null) clip.camera = new CameraRig();
                        if (str(a, "mode", null) != null)
                            clip.camera.mode = CameraMode.valueOf(str(a, "mode", "PATH"));
                        if (num(a, "target_entity") != null)
                            clip.camera.targetEntity = num(a, "target_entity").intValue();
                        if (a.has("hide_player")) clip.camera.hidePlayer = bool(a, "hide_player", false);
                        // Orbit radius and speed are written as static values; existing keyframes
                        // on them are not cleared here.
                        if (num(a, "orbit_radius") != null) clip.camera.orbitRadius.value = num(a, "orbit_radius");
                        if (num(a, "orbit_speed") != null) clip.camera.orbitSpeed.value = num(a, "orbit_speed");
                    });
                    return clipJson(s.project(), clip);
                }));

        tool("add_camera_keyframe", "Add camera keyframe",
                "Keyframe the replay camera at a timeline time. Position in world blocks, yaw/pitch in "
                        + "Minecraft degrees. Switches the clip to PATH mode if it was not keyframed.",
                false, schema("clip_id", "string", "Replay clip id", true,
                        "time", "number", "Timeline time in seconds", true,
                        "x", "number", "X", true, "y", "number", "Y", true, "z", "number", "Z", true,
                        "yaw", "number", "Yaw", true, "pitch", "number", "Pitch", true,
                        "roll", "number", "Roll", false, "fov", "number", "Field of view (default 70)", false),
                a -> onGame(() -> {
                    EditorSession s = session();
                    Clip clip = clip(s, a);
                    if (clip.type != ClipType.REPLAY) throw new ToolError("That is not a replay clip");
                    CameraState state = new CameraState().set(
                            num(a, "x"), num(a, "y"), num(a, "z"), num(a, "yaw"), num(a, "pitch"));
                    if (num(a, "roll") != null) state.roll = num(a, "roll");
                    if (num(a, "fov") != null) state.fov = num(a, "fov");
                    // The timeline time is converted to clip-local time, as in set_transform.
                    long localTime = Time.ofSeconds(num(a, "time")) - clip.start;
                    s.edit("Camera keyframe", () -> {
                        if (clip.camera == null) clip.camera = new CameraRig();
                        // A mode that does not use keys, and STATIC, are switched to PATH; other
                        // key-based modes are kept.
                        if (!clip.camera.mode.usesKeys() || clip.camera.mode == CameraMode.STATIC)
                            clip.camera.mode = CameraMode.PATH;
                        // The third argument is half of one frame's duration at the project fps,
                        // e.g. half of one thirtieth of a second at 30 fps.
                        CameraKey key = clip.camera.addOrReplace(localTime, state,
                                Time.frameDuration(s.project().settings.fps) / 2);
                        // Only in PATH mode is the new key set to CATMULL_ROM; other modes keep
                        // the interpolation addOrReplace gave it.
                        if (clip.camera.mode == CameraMode.PATH) key.interp = Interpolation.CATMULL_ROM;
                    });
                    return clipJson(s.project(), clip);
                }));

        // ---- playback and history ----

        tool("set_playhead", "Set playhead", "Move the playhead.", false,
                schema("time", "number", "Seconds", true), a -> onGame(() -> {
                    EditorSession s = session();
                    // The requested time is snapped to a frame boundary at the project fps before
                    // the playhead moves.
                    s.setPlayhead(Time.snapToFrame(Time.ofSeconds(num(a, "time")), s.project().settings.fps));
                    return status();
                }));

        tool("undo", "Undo", "Undo the last edit.", false, schema(), a -> onGame(() -> {
            // Undo and redo act on the session's own history and return the new status.
            session().undo();
            return status();
        }));

        tool("redo", "Redo", "Redo the last undone edit.", false, schema(), a -> onGame(() -> {
            session().redo();
            return status();
        }));

        // ---- preview ----

        tool("preview_frame", "Preview frame",
                "Render the edited picture at a time (default: playhead) and return it as an image.",
                true, schema("time", "number", "Seconds", false,
                        "width", "integer", "Image width (default 640)", false),
                a -> {
                    // The project is deep-copied on the game thread and rendered on the calling
                    // thread, so rendering never reads the live project; the playhead is read in a
                    // second onGame call.
                    Project snap = onGame(() -> ProjectIO.deepCopy(session().project()));
                    long t = num(a, "time") == null ? onGame(() -> session().playhead())
                            : Time.ofSeconds(num(a, "time"));
                    // A given width is clamped to 64..1920 and rounded down to even, so 1001
                    // becomes 1000 and 30 becomes 64; the 640 default is used as is.
                    int w = num(a, "width") == null ? 640 : Math.max(64, Math.min(1920, num(a, "width").intValue())) & ~1;
                    // Height keeps the project aspect: width 1000 on a 1920 by 1080 project gives
                    // 562.5, rounded to 563, then cleared to 562; the result is at least 2.
                    int h = Math.max(2, (int) Math.round((double) (w * snap.settings.height)
                            / snap.settings.width)) & ~1;
                    // A fresh set of frame sources is opened for this one render and closed in the
                    // finally block.
                    McFrameSources src = McFrameSources.export();
                    try {
                        Compositor.Result r = new Compositor().render(snap, t, w, h, src, true);
                        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                        // The frame's ARGB array is read as w by h pixels with a row stride of w.
                        img.setRGB(0, 0, w, h, r.frame().argb, 0, w);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ImageIO.write(img, "png", bos);
                        return new ImageResult(Base64.getEncoder().encodeToString(bos.toByteArray()),
                                "Frame at " + sec(t) + " s (" + w + "x" + h + ")");
                    } catch (Exception e) {
                        throw new ToolError("Preview failed: " + e.getMessage());
                    } finally {
                        src.close();
                    }
                });

        // ---- recording ----

        tool("start_recording", "Start recording",
                "Start recording gameplay. mode: REPLAY (world data), VIDEO (screen) or HYBRID (both).",
                false, schema("mode", "enum:REPLAY,VIDEO,HYBRID", "Recording mode (default REPLAY)", false,
                        "radius", "integer", "Replay radius in blocks (default 64)", false),
                a -> onGame(() -> {
                    // Mode defaults to REPLAY and radius to 64 blocks; an unknown mode name throws
                    // from valueOf.
                    RecordingController.Mode mode = RecordingController.Mode.valueOf(str(a, "mode", "REPLAY"));
                    int radius = num(a, "radius") == null ? 64 : num(a, "radius").intValue();
                    class_310.method_1551().method_1507(null); // close any open screen
                    // start returns an error message, or null when recording began.
                    String err = mc.recorder().start(mode, radius);
                    if (err != null) throw new ToolError(err);
                    return status();
                }));

        tool("stop_recording", "Stop recording",
                "Stop the running recording and save it. Returns the saved file paths once written.",
                false, schema(), a -> {
                    // Stopping happens on the game thread; the wait below runs on the calling
                    // thread so the game keeps running while files are written.
                    onGame(() -> {
                        if (!mc.recorder().recording()) throw new ToolError("Nothing is being recorded");
                        mc.recorder().stop();
                        return null;
                    });
                    // Polls finishing() every 100 ms for at most 60 seconds; an interrupt ends the
                    // wait early, and the result then reports whatever status and paths the
                    // recorder holds at that moment.
                    long deadline = System.currentTimeMillis() + 60_000;
                    while (mc.recorder().finishing() && System.currentTimeMillis() < deadline)
                        try { Thread.sleep(100); } catch (InterruptedException ignored) { break; }
                    JsonObject r = new JsonObject();
                    r.addProperty("message", mc.recorder().lastStatus());
                    if (mc.recorder().lastReplay() != null)
                        r.addProperty("replay", mc.recorder().lastReplay().toString());
                    if (mc.recorder().lastVideo() != null)
                        r.addProperty("video", mc.recorder().lastVideo().toString());
                    return r;
                });

        // ---- export ----

        tool("export_video", "Export video",
                "Start exporting the open project. Poll export_status until it finishes.", false,
                schema("path", "string", "Output file (default: ZenreRex exports folder)", false,
                        "width", "integer", "Default: project width", false,
                        "height", "integer", "Default: project height", false,
                        "fps", "integer", "Default: project fps", false,
                        "format", "enum:MP4,WEBM,MOV", "Container (default MP4)", false,
                        "codec", "enum:H264,H265,AV1,VP9", "Codec (default H264, VP9 for WebM)", false,
                        "quality", "enum:LOW,MEDIUM,HIGH", "Quality (default HIGH)", false),
                a -> {
                    // The volatile field is read once so the running check and later use see the
                    // same job.
                    ExportJob running = exportJob;
                    if (running != null && !running.finished()) throw new ToolError("An export is already running");
                    if (!mc.hasFFmpeg()) throw new ToolError("FFmpeg is not installed; set its location in ZenreRex settings");
                    Project snap = onGame(() -> ProjectIO.deepCopy(session().project()));
                    // The duration check uses the snapshot, so it matches what will be exported.
                    if (snap.duration() <= 0) throw new ToolError("The timeline is empty");
                    var es = new ExportSettings();
                    // Sizes default to the project size and are rounded down to even, like the
                    // project's own dimensions.
                    es.width = (num(a, "width") == null ? snap.settings.width : num(a, "width").intValue()) & ~1;
                    es.height = (num(a, "height") == null ? snap.settings.height : num(a, "height").intValue()) & ~1;
                    es.fps = num(a, "fps") == null ? snap.settings.fps : num(a, "fps").intValue();
                    es.container = ExportSettings.Container.valueOf(str(a, "format", "MP4"));
                    // The codec default depends on the container: VP9 for WEBM, H264 otherwise.
                    es.codec = ExportSettings.Codec.valueOf(str(a, "codec",
                            es.container == ExportSettings.Container.WEBM ? "VP9" : "H264"));
                    es.quality = ExportSettings.Quality.valueOf(str(a, "quality", "HIGH"));
                    // The range always covers the whole timeline, from 0 to the snapshot's
                    // duration.
                    es.rangeStart = 0;
                    es.rangeEnd = snap.duration();
                    // Without path the file goes into the exports folder, named after the project
                    // with each of \ / : * ? " < > | replaced by an underscore, plus the container
                    // extension.
                    es.outputPath = str(a, "path",
                            mc.exportsDir.resolve(snap.name.replaceAll("[\\\\/:*?\"<>|]", "_")
                                    + "." + es.container.ext).toString());
                    // The previous export's sources are closed first; the new ones stay in the
                    // field because the job reads them after this handler returns.
                    if (exportSources != null) exportSources.close();
                    exportSources = McFrameSources.export();
                    ExportJob job = new ExportJob(mc.ffmpeg(), snap, es, exportSources, mc.audio(), mc.tempDir);
                    exportJob = job;
                    // The job runs on a daemon thread, so it does not keep the JVM alive, and the
                    // handler returns at once with the initial status.
                    Thread thread = new Thread(job, "ZenreRex-MCP-Export");
                    thread.setDaemon(true);
                    thread.start();
                    return exportStatus(job);
                });

        tool("export_status", "Export status", "Progress of the current or last export.", true, schema(), a -> {
            // Reports the last job in whatever state it reached, including finished ones.
            if (exportJob == null) throw new ToolError("No export has been started");
            return exportStatus(exportJob);
        });

        tool("cancel_export", "Cancel export", "Cancel the running export.", false, schema(), a -> {
            // A finished job counts as not running, so cancelling after completion is an error.
            if (exportJob == null || exportJob.finished()) throw new ToolError("No export is running");
            exportJob.cancel();
            return exportStatus(exportJob);
        });
    }

    /**
     * Builds a comma-separated list of every CameraMode name in declaration order, used both in
     * the description and in the enum schema.
     */
    private static String modes() {
        StringBuilder sb = new StringBuilder();
        for (CameraMode m : CameraMode.values()) sb.append(sb.length() > 0 ? "," : "").append(m.name());
        return sb.toString();
    }

    /** Sets a value statically, or as a keyframe when a time is given. */
    private static void apply(AnimatedValue target, JsonObject a, String key, Long localKeyTime) {
        Double v = num(a, key);
        if (v == null) return;
        if (localKeyTime != null) {
            target.setKey(Math.max(0, localKeyTime), v, Interpolation.SMOOTHSTEP);
        } else {
            // Without a key time any keys are removed before the static value is set, so the
            // property stops animating.
            if (target.animated()) target.keys.clear();            // a static edit replaces the animation
        }
        if (localKeyTime == null) target.value = v;
    }

    // ---- json renderers ----

    private JsonObject status() {
        // Runs on the game thread, since every caller reaches it from inside onGame.
        class_310 client = class_310.method_1551();
        JsonObject r = new JsonObject();
        r.addProperty("in_world", client.field_1687 != null);
        r.addProperty("editor_open", client.field_1755 instanceof EditorScreen);
        // Shows the FFmpeg version when one is available, otherwise the word missing.
        r.addProperty("ffmpeg", mc.hasFFmpeg() ? mc.ffmpeg().version : "missing");
        r.addProperty("recording", mc.recorder().recording() ? mc.recorder().mode().name() : "no");
        EditorSession s = EditorState.get().session();
        if (s != null) {
            Project p = s.project();
            JsonObject pj = new JsonObject();
            pj.addProperty("name", p.name);
            // A project with no file yet reports an empty string.
            pj.addProperty("file", s.file() == null ? "" : s.file().toString());
            pj.addProperty("width", p.settings.width);
            pj.addProperty("height", p.settings.height);
            pj.addProperty("fps", p.settings.fps);
            pj.addProperty("duration", sec(p.duration()));
            pj.addProperty("playhead", sec(s.playhead()));
            pj.addProperty("clips", p.allClips().size());
            pj.addProperty("media", p.media.size());
            pj.addProperty("unsaved_changes", s.dirty());
            r.add("project", pj);
        }
        // Export details appear once any export has been started through these tools.
        if (exportJob != null) r.add("export", exportStatus(exportJob));
        return r;
    }

    private static JsonObject exportStatus(ExportJob job) {
        JsonObject r = new JsonObject();
        r.addProperty("state", job.state().name());
        // The 0..1 progress becomes a percentage with one decimal: 0.4567 gives round(456.7) =
        // 457, divided by 10 is 45.7.
        r.addProperty("progress", Math.round(job.progress() * 1000.0) / 10.0);
        r.addProperty("frames", job.framesDone() + "/" + job.totalFrames());
        r.addProperty("output", job.output().toString());
        r.addProperty("message", job.message());
        return r;
    }

    private static JsonObject mediaJson(MediaItem m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("name", m.name);
        o.addProperty("kind", m.kind.name());
        o.addProperty("path", m.path);
        o.addProperty("status", m.status.name());
        o.addProperty("duration", sec(m.info.duration));
        // Size and fps are only written when positive, so items without a picture leave them out.
        if (m.info.width > 0) o.addProperty("size", m.info.width + "x" + m.info.height);
        if (m.info.fps > 0) o.addProperty("fps", m.info.fps);
        o.addProperty("has_audio", m.info.hasAudio);
        return o;
    }

    private static JsonObject clipJson(Project p, Clip c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("type", c.type.name());
        o.addProperty("name", c.name);
        o.addProperty("start", sec(c.start));
        o.addProperty("end", sec(c.end()));
        // track_id is left out when the clip is on no track.
        Track t = p.trackOf(c);
        if (t != null) o.addProperty("track_id", t.id);
        if (c.mediaId != null) o.addProperty("media_id", c.mediaId);
        if (c.type.hasSource()) o.addProperty("source_in", sec(c.sourceIn));
        // An animated speed is reported only as "ramp"; a constant speed is printed as its value.
        o.addProperty("speed", c.speed.animated() ? "ramp" : String.valueOf(c.speed.value));
        if (c.reverse) o.addProperty("reverse", true);
        if (c.freeze) o.addProperty("freeze", true);
        if (c.linkId != null) o.addProperty("link_id", c.linkId);
        if (!c.effects.isEmpty()) {
            JsonArray ea = new JsonArray();
            // Only each effect's type id is listed, not its parameters.
            for (EffectInstance ei : c.effects) ea.add(ei.type);
            o.add("effects", ea);
        }
        if (c.transitionIn != null)
            o.addProperty("transition_in", c.transitionIn.type + " " + sec(c.transitionIn.duration) + "s");
        if (c.text != null) o.addProperty("text", c.text.text);
        if (c.camera != null) {
            o.addProperty("camera_mode", c.camera.mode.name());
            o.addProperty("camera_keyframes", c.camera.keys.size());
        }
        if (c.type.visual()) {
            // Opacity and scale are evaluated at clip-local time 0, so animated values show their
            // value at the clip's first moment.
            long time = 0; // clip-local start
            o.addProperty("opacity", c.transform.opacity.at(time));
            o.addProperty("scale", c.transform.scale.at(time));
        }
        return o;
    }

    private static JsonObject timeline(Project p) {
        JsonObject r = new JsonObject();
        r.addProperty("duration", sec(p.duration()));
        JsonArray tracks = new JsonArray();
        // Visual tracks are reversed so the top one comes first, and the audio tracks, likewise
        // reversed, are appended after all the visual tracks.
        List<Track> ordered = new ArrayList<>(p.visualTracks());
        Collections.reverse(ordered); // top track first, matches the editor
        List<Track> audioTracks = p.audioTracks();
        Collections.reverse(audioTracks);
        ordered.addAll(audioTracks);
        for (Track t : ordered) {
            JsonObject tj = new JsonObject();
            tj.addProperty("id", t.id);
            tj.addProperty("name", t.name);
            tj.addProperty("kind", t.kind.name());
            if (t.muted) tj.addProperty("muted", true);
            if (t.hidden) tj.addProperty("hidden", true);
            if (t.locked) tj.addProperty("locked", true);
            JsonArray clips = new JsonArray();
            // Each clip goes through clipJson in the track's own clip order.
            for (Clip c : t.clips) clips.add(clipJson(p, c));
            tj.add("clips", clips);
            tracks.add(tj);
        }
        r.add("tracks", tracks);
        r.addProperty("note", "Tracks are listed top to bottom as shown in the editor; "
                + "higher video tracks draw over lower ones.");
        return r;
    }
}
