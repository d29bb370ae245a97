/*
 * Reads and writes projects as JSON with Gson. Loading parses to a tree, rejects newer formats,
 * migrates older ones, binds to Project and then normalizes null parts and bad settings. Saving
 * stamps the modified time and writes to a temp file that is then moved over the target.
 * Snapshots, restores and deep copies use a compact round trip and the same normalize step.
 */
package dev.zenrerex.core.project;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.keyframe.AnimatedValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Project file I/O: versioned JSON, atomic writes (temp file + rename)
 * and migrations.
 */
public final class ProjectIO {
    public static final String EXTENSION = ".mcut";

    /**
     * Pretty output for files. NaN and infinity are written out instead of making serialization
     * fail.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .serializeSpecialFloatingPointValues()
            .create();

    /** Compact gson for in-memory snapshots and deep copies. */
    private static final Gson COMPACT = new GsonBuilder()
            .serializeSpecialFloatingPointValues()
            .create();

    private ProjectIO() {
    }

    public static String toJson(Project p) {
        return GSON.toJson(p);
    }

    public static Project fromJson(String json) throws IOException {
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (Exception e) {
            throw new IOException("Project file is not valid JSON: " + e.getMessage(), e);
        }
        if (!root.isJsonObject()) throw new IOException("Project file has no root object");
        JsonObject obj = root.getAsJsonObject();

        // A file without the field is treated as version 0 and goes through every migration.
        int version = obj.has("formatVersion") ? obj.get("formatVersion").getAsInt() : 0;
        if (version > Project.FORMAT_VERSION) {
            throw new IOException("Project was saved by a newer ZenreRex (format " + version
                    + ", this build reads up to " + Project.FORMAT_VERSION + ")");
        }

        // Migration runs on the raw tree, so shape changes can be made before Gson binds fields.
        migrate(obj, version);

        Project p;
        try {
            // A tree that parses but does not fit Project, such as a string where a number
            // belongs, is reported as IOException.
            p = GSON.fromJson(obj, Project.class);
        } catch (Exception e) {
            throw new IOException("Project file is damaged: " + e.getMessage(), e);
        }
        if (p == null) throw new IOException("Empty project file");
        normalize(p);
        return p;
    }

    /** Upgrade old formats in-place on the JSON tree before binding. */
    private static void migrate(JsonObject obj, int fromVersion) {
        // v0 -> v1: add missing settings.
        if (fromVersion < 1) {
            // An empty object binds to a Settings with its field defaults, because Gson uses the
            // no-arg constructor.
            if (!obj.has("settings")) obj.add("settings", new JsonObject());
        }
        obj.addProperty("formatVersion", Project.FORMAT_VERSION);
    }

    /** Fill in missing objects, reset media status and fix invalid settings. */
    private static void normalize(Project p) {
        if (p.settings == null) p.settings = new Project.Settings();
        if (p.media == null) p.media = new ArrayList<>();
        if (p.tracks == null) p.tracks = new ArrayList<>();
        if (p.markers == null) p.markers = new ArrayList<>();
        for (MediaItem m : p.media) {
            if (m.info == null) m.info = new MediaInfo();
            // Status is transient, so Gson neither writes nor reads it; it is set explicitly on
            // every item here.
            m.status = MediaItem.Status.PENDING;
        }
        for (Track t : p.tracks) {
            if (t.clips == null) t.clips = new ArrayList<>();
            if (t.kind == null) t.kind = TrackKind.VIDEO;
            for (Clip c : t.clips) {
                if (c.transform == null) c.transform = new Transform();
                if (c.audio == null) c.audio = new AudioProps();
                if (c.effects == null) c.effects = new ArrayList<>();
                if (c.speed == null) c.speed = AnimatedValue.of(1.0);
                // Type-specific payloads are filled only where the type uses them, so every TEXT
                // clip gets a style and every REPLAY clip a camera rig.
                if (c.type == ClipType.TEXT && c.text == null)
                    c.text = new TextStyle();
                if (c.type == ClipType.REPLAY && c.camera == null)
                    c.camera = new CameraRig();
                for (EffectInstance e : c.effects) {
                    if (e.params == null) e.params = new LinkedHashMap<>();
                    if (e.strings == null) e.strings = new LinkedHashMap<>();
                }
            }
            t.sort();
        }
        // An fps outside SUPPORTED, such as 29, resets to 30. Width and height below 16 reset to
        // 1920 and 1080 independently, so 1280x8 becomes 1280x1080.
        if (p.settings.fps <= 0 || FrameRates.notSupported(p.settings.fps)) p.settings.fps = 30;
        if (p.settings.width < 16) p.settings.width = 1920;
        if (p.settings.height < 16) p.settings.height = 1080;
    }

    // --- deep copies & snapshots (in-memory only) ---

    public static Project deepCopy(Project p) {
        try {
            // The JSON round trip builds new objects throughout, but it drops transient fields,
            // which the loop below restores.
            Project c = COMPACT.fromJson(COMPACT.toJson(p), Project.class);
            normalize(c);
            // Status and error are transient; carry them over by index.
            for (int i = 0; i < p.media.size() && i < c.media.size(); i++) {
                c.media.get(i).status = p.media.get(i).status;
                c.media.get(i).error = p.media.get(i).error;
            }
            return c;
        } catch (Exception e) {
            // Any failure, including a Gson error, is wrapped in an unchecked exception.
            throw new IllegalStateException("Could not copy project", e);
        }
    }

    public static String snapshot(Project p) {
        return COMPACT.toJson(p);
    }

    public static Project restore(String snapshot) {
        // Unlike fromJson, this runs no version check or migration, and Gson errors are not
        // wrapped.
        Project p = COMPACT.fromJson(snapshot, Project.class);
        normalize(p);
        return p;
    }

    // --- disk ---

    public static void save(Project p, Path file) throws IOException {
        // The timestamp changes on the caller's project before writing, even if the write then
        // fails.
        p.modified = System.currentTimeMillis();
        writeAtomic(file, toJson(p));
    }

    public static Project load(Path file) throws IOException {
        if (!Files.isRegularFile(file)) throw new IOException("Project file not found: " + file);
        return fromJson(Files.readString(file, StandardCharsets.UTF_8));
    }

    public static void writeAtomic(Path file, String content) throws IOException {
        Path dir = file.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        // The temp file sits beside the target so the move can be a rename. A leftover .tmp from
        // an earlier failed write is overwritten.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Falls back to a plain replacing move on file systems that cannot move atomically.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static final class FrameRates {
        public static final int[] SUPPORTED = {24, 25, 30, 50, 60, 120};

        /**
         * Linear scan: 25 returns false, and 48 returns true.
         */
        public static boolean notSupported(int fps) {
            for (int f : SUPPORTED) if (f == fps) return false;
            return true;
        }
    }
}
