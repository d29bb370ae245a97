/*
 * User settings stored as pretty-printed Gson JSON, with public fields that other code reads and
 * writes directly. load falls back to defaults when the file is missing or unreadable, replaces
 * null collections, and remembers the file path. save, addRecent and resetLayout write back to
 * that path, and a write failure only logs a warning.
 */
package dev.zenrerex.mc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.zenrerex.core.util.Log;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 用户配置，使用 Gson 以 JSON 格式读写。
 */
public final class ZenreRexConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public String ffmpegPath = "";

    public String recordMode = "REPLAY";

    public int recordRadius = 64;
    public int recordVideoFps = 30;
    public boolean recordParticles = true;
    public boolean recordSounds = true;
    public boolean indicatorInVideo = false;

    // ---------- 布局 ----------

    public double mediaWidth = 0.20;
    public double inspectorWidth = 0.23;
    public double timelineHeight = 0.38;
    public boolean showMedia = true;
    public boolean showInspector = true;
    public boolean showTimeline = true;
    public boolean swapSides = false;

    // ---------- 预览 ----------

    public String previewQuality = "HALF";
    public float previewVolume = 1f;
    public boolean previewGameSounds = true;

    // ---------- MCP ----------

    public boolean mcpEnabled = true;
    public int mcpPort = 7420;
    public String mcpToken = "";

    // ---------- 其他 ----------

    public int autosaveSeconds = 60;
    public boolean uiSounds = true;
    public boolean showTips = true;
    public double uiScale = 0;

    public java.util.List<String> recentProjects = new java.util.ArrayList<>();
    public java.util.Map<String, String> shortcuts = new java.util.LinkedHashMap<>();

    /**
     * Transient so Gson neither writes this path nor reads it; only load sets it, so a config
     * created with new never saves.
     */
    private transient java.nio.file.Path file;

    public static ZenreRexConfig load(java.nio.file.Path file) {
        ZenreRexConfig c = null;
        try {
            if (Files.isRegularFile(file)) {
                c = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), ZenreRexConfig.class);
            }
        } catch (Exception e) {
            Log.warn("Config unreadable, using defaults: {}", e.toString());
        }
        // A missing file or a parse failure leaves c null and gives a default instance.
        if (c == null) c = new ZenreRexConfig();
        // An explicit null in the JSON would override the field initializers, so both collections
        // are restored before use.
        if (c.recentProjects == null) c.recentProjects = new java.util.ArrayList<>();
        if (c.shortcuts == null) c.shortcuts = new java.util.LinkedHashMap<>();
        c.file = file;
        return c;
    }

    public void save() {
        if (file == null) return;
        try {
            dev.zenrerex.core.project.ProjectIO.writeAtomic(file, GSON.toJson(this));
        } catch (Exception e) {
            Log.warn("Could not save config: {}", e.toString());
        }
    }

    public void addRecent(java.nio.file.Path projectFile) {
        String s = projectFile.toAbsolutePath().toString();
        // An existing entry is moved to the front instead of duplicated, and the list is trimmed
        // to 10, so an eleventh distinct path drops the oldest.
        recentProjects.remove(s);
        recentProjects.add(0, s);
        while (recentProjects.size() > 10) recentProjects.remove(recentProjects.size() - 1);
        save();
    }

    /**
     * These values mirror the layout field initializers above, so a change to either must be made
     * in both.
     */
    public void resetLayout() {
        mediaWidth = 0.20;
        inspectorWidth = 0.23;
        timelineHeight = 0.38;
        showTimeline = true;
        showInspector = true;
        showMedia = true;
        swapSides = false;
        save();
    }
}
