/*
 * Process-wide runtime that holds the data directories under the game directory, the config, the
 * project store, a two-thread daemon IO pool, and the replay, recording, texture and MCP services.
 * init() builds it once and must follow Platform.Holder.set, since the constructor reads
 * Platform.get(); get() returns null until then. The FFmpeg-backed media services are replaced
 * together by locateFFmpeg and are null while FFmpeg is missing. shutdown stops recording, MCP and
 * the IO pool, closes media, and saves the config.
 */
package dev.zenrerex.mc;

import dev.zenrerex.core.media.AudioCache;
import dev.zenrerex.core.media.FFmpeg;
import dev.zenrerex.core.media.ImageLoader;
import dev.zenrerex.core.media.ThumbnailService;
import dev.zenrerex.core.media.VideoFrameService;
import dev.zenrerex.core.project.ProjectStore;
import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.replay.SceneCache;

import java.nio.file.Files;

/**
 * 运行时服务的单例。由 {@link ZenreRexClient#init(Platform)} 初始化。
 */
public final class ZenreRex {
    /**
     * volatile so that get() on another thread sees the instance once init has assigned it.
     */
    private static volatile ZenreRex instance;

    public final java.nio.file.Path root;
    public final java.nio.file.Path cacheDir;
    public final java.nio.file.Path recordingsDir;
    public final java.nio.file.Path tempDir;
    public final java.nio.file.Path exportsDir;

    public final ZenreRexConfig config;
    public final ProjectStore store;

    private final java.util.concurrent.ExecutorService io;
    private final SceneCache scenes;
    private final dev.zenrerex.mc.replay.ReplayRenderService renderService;
    private final dev.zenrerex.mc.record.RecordingController recorder;
    private final dev.zenrerex.mc.media.TextureCache textures;
    private final dev.zenrerex.mc.mcp.McpServer mcp;

    private volatile FFmpeg ffmpeg;
    private volatile ImageLoader images;
    private volatile VideoFrameService previewVideos;
    private volatile AudioCache audio;
    private volatile ThumbnailService thumbs;

    private ZenreRex() {
        java.nio.file.Path game = Platform.get().gameDir();
        root = game.resolve("zenrerex");
        cacheDir = root.resolve("cache");
        recordingsDir = root.resolve("recordings");
        tempDir = root.resolve("temp");
        exportsDir = root.resolve("exports");
        // A directory that cannot be created only logs a warning, and construction continues with
        // the remaining steps.
        for (java.nio.file.Path p : java.util.List.of(root, cacheDir, recordingsDir, tempDir, exportsDir)) {
            try {
                java.nio.file.Files.createDirectories(p);
            } catch (Exception e) {
                dev.zenrerex.core.util.Log.warn("Could not create {}: {}", p, e.toString());
            }
        }

        config = ZenreRexConfig.load(Platform.get().configDir().resolve("zenrerex.json"));
        store = new ProjectStore(root);
        io = java.util.concurrent.Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "ZenreRex-IO");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
        scenes = new SceneCache();
        renderService = new dev.zenrerex.mc.replay.ReplayRenderService(this);
        recorder = new dev.zenrerex.mc.record.RecordingController(this);
        textures = new dev.zenrerex.mc.media.TextureCache();
        mcp = new dev.zenrerex.mc.mcp.McpServer(this);
        // The MCP server is always constructed, but it is only started when the loaded config
        // enables it.
        if (config.mcpEnabled) mcp.start();

        // locateFFmpeg reads config and cacheDir, so it must run after both are assigned.
        locateFFmpeg();
        cleanTemp();
    }

    public static ZenreRex init() {
        // Repeat calls return the existing instance; the constructor runs only while none exists.
        if (instance == null) instance = new ZenreRex();
        return instance;
    }

    public static ZenreRex get() {
        return instance;
    }

    private void cleanTemp() {
        // 启动时删除临时目录中的普通文件。
        try (var s = Files.list(tempDir)) {
            // Only regular files are deleted and subdirectories stay; a failed delete is ignored
            // so the remaining files are still tried.
            s.forEach(p -> {
                try {
                    if (Files.isRegularFile(p)) Files.deleteIfExists(p);
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    // ---------- FFmpeg / 媒体 ----------

    public synchronized boolean locateFFmpeg() {
        // Synchronized and closes the previous media services before assigning new ones, so a
        // re-locate replaces all of them as a set.
        FFmpeg ff = FFmpeg.locate(config.ffmpegPath, java.util.List.of(root.resolve("ffmpeg")));
        closeMedia();
        ffmpeg = ff;
        // The image loader is rebuilt with a 256 MiB limit (268435456 bytes) even when no FFmpeg
        // was found, in which case it receives null.
        images = new ImageLoader(ff, 256L * 1024 * 1024);
        if (ff != null) {
            long maxHeap = Runtime.getRuntime().maxMemory();
            // The preview budget is one eighth of the max heap, clamped to 96–512 MiB: a 4 GiB
            // heap gives 512 MiB, 1 GiB gives 128 MiB, and 512 MiB gives 96 MiB.
            long budget = Math.max(96L * 1024 * 1024, Math.min(512L * 1024 * 1024, maxHeap / 8));
            previewVideos = new VideoFrameService(ff, 6, budget, 3);
            audio = new AudioCache(ff, cacheDir.resolve("audio"));
            thumbs = new ThumbnailService(ff, images, cacheDir.resolve("thumbs"));
        } else {
            Log.warn("FFmpeg not found. Video/audio import and export are disabled until it is installed.");
        }
        // The return value tells callers whether FFmpeg-backed features are now available.
        return ff != null;
    }

    private void closeMedia() {
        // The image loader is not closed here; only the three FFmpeg-dependent services are
        // released and nulled.
        if (previewVideos != null) previewVideos.close();
        if (audio != null) audio.close();
        if (thumbs != null) thumbs.close();
        previewVideos = null;
        audio = null;
        thumbs = null;
    }

    public FFmpeg ffmpeg() {
        return ffmpeg;
    }

    public boolean hasFFmpeg() {
        return ffmpeg != null;
    }

    public ImageLoader images() {
        return images;
    }

    public VideoFrameService previewVideos() {
        return previewVideos;
    }

    public AudioCache audio() {
        return audio;
    }

    public ThumbnailService thumbs() {
        return thumbs;
    }

    // ---------- 服务 ----------

    public java.util.concurrent.ExecutorService io() {
        return io;
    }

    public SceneCache scenes() {
        return scenes;
    }

    public dev.zenrerex.mc.replay.ReplayRenderService renderService() {
        return renderService;
    }

    public dev.zenrerex.mc.record.RecordingController recorder() {
        return recorder;
    }

    public dev.zenrerex.mc.media.TextureCache textures() {
        return textures;
    }

    public dev.zenrerex.mc.mcp.McpServer mcp() {
        return mcp;
    }

    public void shutdown() {
        try {
            // A failure while stopping recording is logged so the MCP, IO, media and config steps
            // still run.
            recorder.stopAll();
        } catch (Exception e) {
            Log.error("Stopping recording on shutdown failed", e);
        }
        mcp.stop();
        io.shutdown();
        closeMedia();
        scenes.clear();
        config.save();
    }
}
