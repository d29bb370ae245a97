package dev.zenrerex.mc.media;

import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.media.ImageLoader;
import dev.zenrerex.core.util.Log;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

/** Uploads thumbnail images to GPU textures and caches them by file. Client-thread only. */
public final class TextureCache {
    /**
     * A plain HashMap is used because textures is only touched on the client thread. loading and
     * failed are also touched from the reader task.
     */
    private final Map<Path, FrameTexture> textures = new HashMap<>();
    private final Set<Path> loading = ConcurrentHashMap.newKeySet();
    private final Set<Path> failed = ConcurrentHashMap.newKeySet();
    private final Set<Path> evicted = ConcurrentHashMap.newKeySet();

    /** Returns a cached texture for the PNG, reading it asynchronously the first time.
     * Returns null while loading or when the file could not be read. */
    public FrameTexture get(Path png) {
        if (png == null) return null;
        FrameTexture t = textures.get(png);
        if (t != null) return t;
        // loading.add returns false while a read is already in flight, so each path is read at
        // most once at a time. Failed paths are never retried until evicted.
        if (failed.contains(png) || !loading.add(png)) return null;
        CompletableFuture
                .supplyAsync(() -> {
                    try {
                        BufferedImage img = ImageIO.read(png.toFile());
                        return img == null ? null : ImageLoader.fromBuffered(img);
                    } catch (Exception e) {
                        return null;
                    }
                })
                .thenAccept(frame -> class_310.method_1551().execute(() -> {
                    loading.remove(png);
                    // A read that was in flight when its path was evicted is dropped; the next
                    // get() reads the file again.
                    if (evicted.remove(png)) return;
                    if (frame == null) {
                        failed.add(png);
                        Log.warn("Thumbnail unreadable: {}", png);
                    } else {
                        put(png, frame);
                    }
                }));
        return null;
    }

    public void put(Path key, Frame frame) {
        FrameTexture t = textures.get(key);
        // An existing texture is re-uploaded in place instead of being replaced.
        if (t == null) { t = new FrameTexture("thumb"); textures.put(key, t); }
        t.upload(frame);
    }

    public void evict(Path png) {
        FrameTexture t = textures.remove(png);
        if (t != null) t.close();
        // Clearing the failure lets the next get() try the file again.
        failed.remove(png);
        if (loading.contains(png)) evicted.add(png);
    }

}
