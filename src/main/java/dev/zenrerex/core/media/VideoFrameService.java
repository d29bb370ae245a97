package dev.zenrerex.core.media;

import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.util.Log;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared LRU frame cache over a pool of {@link VideoDecoder}s for the preview.
 * Callers can request any frame without thrash because decoders persist and
 * frames are cached by (decoder, index).
 *
 * <p>Off-thread frame production can be requested ({@link #request}): the frame
 * is decoded "soon" on a background thread and then the supplied callback is
 * invoked so the caller can repaint. The requesting thread never waits.
 */
public final class VideoFrameService implements AutoCloseable {
    private final FFmpeg ff;
    private final int maxDecoders;
    private final long budgetBytes;

    private record DecKey(String path, int w, int h) {}
    private record FrameKey(DecKey dec, long index) {}

    /**
     * Access order makes iteration start at the least recently used decoder.
     */
    private final LinkedHashMap<DecKey, VideoDecoder> decoders = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Access order makes eviction start at the least recently used frame.
     */
    private final LinkedHashMap<FrameKey, Frame> cache = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * A per-decoder sorted view of the cache for nearest lookups. It must hold the same entries as
     * the cache.
     */
    private final Map<DecKey, TreeMap<Long, Frame>> byDecoder = new HashMap<>();
    private long cachedBytes;

    private final ExecutorService exec;
    /**
     * Only the newest index per decoder is kept; a later request overwrites an earlier one.
     */
    private final Map<DecKey, Long> wanted = new ConcurrentHashMap<>(); // latest requested index
    /**
     * At most one worker per decoder. Decoders listed here are also skipped by eviction.
     */
    private final Set<DecKey> busy = ConcurrentHashMap.newKeySet();
    /**
     * The newest repaint callback per decoder; the running worker calls it once its target lands.
     */
    private final Map<DecKey, Runnable> ready = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public VideoFrameService(FFmpeg ff, int maxDecoders, long budgetBytes, int threads) {
        this.ff = ff;
        this.maxDecoders = maxDecoders;
        this.budgetBytes = budgetBytes;
        this.exec = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "ZenreRex-VideoDecode");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
    }

    private synchronized VideoDecoder decoder(DecKey k, double fps, double duration) {
        VideoDecoder d = decoders.get(k);
        if (d == null) {
            d = new VideoDecoder(ff, Path.of(k.path), k.w, k.h, fps, duration);
            decoders.put(k, d);
            // close and drop least recently used decoders over the cap, stopping at a busy one
            while (decoders.size() > maxDecoders) {
                Iterator<Map.Entry<DecKey, VideoDecoder>> it = decoders.entrySet().iterator();
                Map.Entry<DecKey, VideoDecoder> eldest = it.next();
                // Stopping here can leave the map above maxDecoders until a later insert.
                if (busy.contains(eldest.getKey())) break;
                eldest.getValue().close();
                it.remove();
            }
        }
        return d;
    }

    private synchronized Frame cached(FrameKey k) {
        return cache.get(k);
    }

    private synchronized void put(FrameKey k, Frame f) {
        Frame old = cache.put(k, f);
        if (old != null) cachedBytes -= old.bytes();
        cachedBytes += f.bytes();
        byDecoder.computeIfAbsent(k.dec, x -> new TreeMap<>()).put(k.index, f);
        Iterator<Map.Entry<FrameKey, Frame>> it = cache.entrySet().iterator();
        while (cachedBytes > budgetBytes && it.hasNext()) {
            Map.Entry<FrameKey, Frame> e = it.next();
            // The frame just inserted is never evicted, so a single frame larger than the budget
            // stays cached.
            if (e.getKey().equals(k)) continue;
            cachedBytes -= e.getValue().bytes();
            TreeMap<Long, Frame> m = byDecoder.get(e.getKey().dec);
            if (m != null) m.remove(e.getKey().index);
            it.remove();
        }
    }

    /** Nearest cached frame to an index for a decoder (floor, else ceil). */
    private synchronized Frame nearest(DecKey k, long index) {
        TreeMap<Long, Frame> m = byDecoder.get(k);
        if (m == null || m.isEmpty()) return null;
        Map.Entry<Long, Frame> e = m.floorEntry(index);
        if (e == null) e = m.ceilingEntry(index);
        return e == null ? null : e.getValue();
    }

    /** Cached frame for a wall-clock time, or null; never decodes. */
    public Frame cachedExact(Path file, double fps, double duration, int w, int h, double seconds) {
        // This must match VideoDecoder.indexFor exactly, or lookups miss frames stored under its
        // keys.
        double f = fps > 0 ? fps : 30.0;
        long maxIdx = Math.max(0, (long) Math.floor(duration * f) - 1);
        long idx = Math.max(0, Math.min(maxIdx, (long) Math.floor(seconds * f + 1e-6)));
        return cached(new FrameKey(new DecKey(file.toString(), w & ~1, h & ~1), idx));
    }

    /** Frame for a wall-clock time; decodes synchronously on a cache miss. */
    public Frame get(Path file, double fps, double duration, int w, int h, double seconds) throws IOException {
        DecKey k = new DecKey(file.toString(), w & ~1, h & ~1);
        VideoDecoder d = decoder(k, fps, duration);
        long idx = d.indexFor(seconds);
        FrameKey fk = new FrameKey(k, idx);
        Frame f = cached(fk);
        if (f != null) return f;
        // Marking the decoder busy keeps eviction from closing it mid-read; a worker's mark stays.
        boolean mine = busy.add(k);
        try { f = d.frameAt(idx); } finally { if (mine) busy.remove(k); }
        put(fk, f);
        return f;
    }

    /**
     * Ask for a frame without blocking the caller. Returns an immediate best match
     * (cached exact, else nearest cached, else null) and, if exact was missing,
     * schedules a decode on a background thread; when it lands, {@code onReady}
     * is invoked so the UI can repaint. Optionally prefetches {@code prefetch}
     * frames ahead in decode order.
     */
    public Frame request(Path file, double fps, double duration, int w, int h,
                        double seconds, int prefetch, Runnable onReady) {
        DecKey k = new DecKey(file.toString(), w & ~1, h & ~1);
        // index without constructing a decoder on the caller thread
        long fpsIdx = (long) Math.floor(seconds * (fps > 0 ? fps : 30.0) + 1e-6);
        long maxIdx = Math.max(0, (long) Math.floor(duration * (fps > 0 ? fps : 30.0)) - 1);
        long idx = Math.max(0, Math.min(maxIdx, fpsIdx));
        FrameKey fk = new FrameKey(k, idx);
        Frame f = cached(fk);
        if (f != null) {
            // On a hit nothing new needs showing, so read-ahead starts at the next index with no
            // callback.
            if (prefetch > 0) schedule(k, fps, duration, idx + 1, prefetch, null);
            return f;
        }
        schedule(k, fps, duration, idx, prefetch, onReady);
        // Returns the closest cached frame to show until the exact one is decoded.
        return nearest(k, idx);
    }

    private void schedule(DecKey k, double fps, double duration, long idx, int prefetch, Runnable onReady) {
        if (closed) return;
        // Set before the target, so the worker that takes the target also finds the callback.
        if (onReady != null) ready.put(k, onReady);
        wanted.put(k, idx);
        // The running worker will consume the overwritten target and its callback instead.
        if (!busy.add(k)) return; // worker already running; it will pick up the new target
        exec.submit(() -> {
            try {
                VideoDecoder d = decoder(k, fps, duration);
                while (!closed) {
                    // Removing consumes the target; an empty slot means nothing is pending and the
                    // worker exits.
                    Long target = wanted.remove(k);
                    if (target == null) return;
                    FrameKey fk = new FrameKey(k, target);
                    if (cached(fk) == null) {
                        Frame f = d.frameAt(target);
                        put(fk, f);
                        // Runs on the decode thread, not the caller's.
                        Runnable cb = ready.remove(k);
                        if (cb != null) cb.run();   // let the caller repaint
                    }
                    // prefetch forward in decode order
                    for (int i = 0; i < prefetch && !wanted.containsKey(k) && !closed; i++) {
                        long next = d.lastIndex() + 1;
                        FrameKey nk = new FrameKey(k, next);
                        // An already cached frame is still read to move the decoder forward.
                        if (cached(nk) != null) { d.frameAt(next); continue; }
                        Frame f = d.readNext();
                        if (f == null) break;
                        put(new FrameKey(k, d.lastIndex()), f);
                    }
                }
            } catch (Exception e) {
                Log.warn("Video decode failed for {}: {}", k.path, e.getMessage());
            } finally {
                busy.remove(k);
                // a target may have arrived while we were finishing
                Long next = wanted.get(k);
                if (next != null && !closed) schedule(k, fps, duration, next, prefetch, onReady);
            }
        });
    }

    /** Drop cached frames and idle decoders for a file. */
    public synchronized void evict(Path file) {
        String p = file.toString();
        decoders.entrySet().removeIf(e -> {
            if (e.getKey().path.equals(p) && !busy.contains(e.getKey())) { e.getValue().close(); return true; }
            return false;
        });
        cache.entrySet().removeIf(e -> {
            if (e.getKey().dec.path.equals(p)) { cachedBytes -= e.getValue().bytes(); return true; }
            return false;
        });
        byDecoder.keySet().removeIf(k -> k.path.equals(p));
    }

    public synchronized long cachedBytes() { return cachedBytes; }

    public synchronized void clear() {
        for (VideoDecoder d : decoders.values()) d.close();
        decoders.clear();
        cache.clear();
        byDecoder.clear();
        cachedBytes = 0;
    }

    @Override
    public void close() {
        closed = true;
        // Interrupts running workers; the closed flag stops their loops and blocks new schedules.
        exec.shutdownNow();
        clear();
    }
}
