package dev.zenrerex.core.replay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.zenrerex.core.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Off-thread append-only encoder for the replay events.bin stream. Every capture call site encodes to a
 * byte[] on the calling thread (a cheap ByteArrayOutputStream write) and hands it to a bounded queue; one
 * daemon thread appends to a deflate stream. The heavy per-event work stays off the sim thread.
 *
 * <p>If the queue stays full for two seconds, the event is dropped and counted — the safe degrade that
 * keeps the match from being stalled for long by recording.
 */
public final class ReplayWriter implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Compared by identity (==), so an empty array sent by a caller is a different object and does
     * not stop the thread.
     */
    private static final byte[] POISON = new byte[0];

    private final Path eventsTmp;
    /**
     * Holds at most 8192 pending events. event() waits up to two seconds for room.
     */
    private final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(8192);
    private final Thread thread;
    /**
     * Plain maps, not synchronized: only the capturing thread may call str().
     */
    private final Map<String, Integer> strings = new HashMap<>();
    private final List<String> stringList = new ArrayList<>();
    private volatile IOException error;
    /**
     * Written only by the encoder thread. It counts event bytes before deflate.
     */
    private volatile long bytesWritten;
    private volatile long dropped;

    public ReplayWriter(Path tempDir) throws IOException {
        Files.createDirectories(tempDir);
        // The nanoTime suffix gives each writer its own file name within tempDir.
        this.eventsTmp = tempDir.resolve("events_" + System.nanoTime() + ".bin");
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        OutputStream os = new DeflaterOutputStream(new BufferedOutputStream(Files.newOutputStream(eventsTmp), 1 << 16),
                deflater, 1 << 16);
        thread = new Thread(() -> {
            // Closing the stream when the loop ends finishes the deflate data. finish() reads the
            // temp file only after joining this thread.
            try (OutputStream o = os) {
                while (true) {
                    byte[] b = queue.take();
                    if (b == POISON) break;
                    o.write(b);
                    bytesWritten += b.length;
                }
            } catch (IOException e) {
                // Kept for finish() to throw. Later event() calls then return at once.
                error = e;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // Closing the stream does not end a Deflater it was handed.
                deflater.end();
            }
        }, "ZenreRex-ReplayWriter");
        // Daemon, so an unfinished recording never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Intern a string; returns its table index. Call on the capturing thread (single writer of the table). */
    public int str(String s) {
        // null and "" share one index.
        if (s == null) s = "";
        Integer id = strings.get(s);
        if (id != null) return id;
        int n = stringList.size();
        strings.put(s, n);
        stringList.add(s);
        return n;
    }

    /** Enqueue one encoded event. Never blocks the caller for long; drops + counts if hopelessly behind. */
    public void event(byte[] encoded) {
        // After a write failure, events are discarded without being counted as dropped.
        if (error != null) return;
        try {
            // A timeout counts the event as dropped. An interrupt loses it uncounted and restores
            // the interrupt flag.
            if (!queue.offer(encoded, 2, TimeUnit.SECONDS)) dropped++;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public long bytesWritten() { return bytesWritten; }
    public long dropped() { return dropped; }
    public IOException error() { return error; }

    /**
     * Finish: write the END marker, drain, seal, assemble the final .zip at {@code target}. Waits up to a
     * minute for the encoder thread to flush. Returns the final path, or throws on I/O failure.
     */
    public Path finish(ReplayMeta meta, Path target) throws IOException {
        // The END marker, type 127 at the final tick, is queued like any event so it is written
        // before POISON.
        event(new Enc(meta.durationTicks, ReplayFormat.EV_END).bytes());
        try {
            // A full queue makes POISON wait for room while the encoder thread still drains it.
            while (!queue.offer(POISON, 200, TimeUnit.MILLISECONDS) && thread.isAlive()) { }
            thread.join(60000);
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        // Checked only after the join, so a failure during the final drain is still reported.
        if (error != null) throw error;

        // toAbsolutePath, so a bare file name still has a parent directory.
        Files.createDirectories(target.toAbsolutePath().getParent());
        // Built as a .part sibling and moved into place only when complete, so a failed finish
        // leaves target as it was.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            zip.putNextEntry(new ZipEntry("meta.json"));
            zip.write(GSON.toJson(meta).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();

            zip.putNextEntry(new ZipEntry("strings.json"));
            zip.write(GSON.toJson(stringList).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();

            // events.bin is already deflated internally; store it uncompressed at the zip level to avoid
            // double-deflate, and compute CRC/size from the temp file.
            ZipEntry ev = new ZipEntry("events.bin");
            // STORED entries need size, compressed size and CRC set before putNextEntry, hence the
            // extra pass over the temp file.
            ev.setMethod(ZipEntry.STORED);
            long size = Files.size(eventsTmp);
            CRC32 crc = new CRC32();
            try (InputStream in = new BufferedInputStream(Files.newInputStream(eventsTmp))) {
                byte[] buf = new byte[1 << 16];
                int n;
                while ((n = in.read(buf)) > 0) crc.update(buf, 0, n);
            }
            ev.setSize(size);
            ev.setCompressedSize(size);
            ev.setCrc(crc.getValue());
            zip.putNextEntry(ev);
            Files.copy(eventsTmp, zip);
            zip.closeEntry();
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        // The temp file is removed only after the move; if anything earlier throws, it stays.
        Files.deleteIfExists(eventsTmp);
        Log.info("Replay saved: {} ({} KB events, {} dropped)", target, size(target) / 1024, dropped);
        return target;
    }

    private static long size(Path p) { try { return Files.size(p); } catch (IOException e) { return 0; } }

    @Override
    public void close() { // abort without writing final file (e.g. shutdown) — drop pending & clean temp
        // No END marker is written and pending events are dropped, so POISON finds room. The
        // thread closes the temp stream, and the file is then deleted.
        queue.clear();
        queue.offer(POISON);
        try { thread.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        try { Files.deleteIfExists(eventsTmp); } catch (IOException ignored) {}
    }

    /** Builds one event payload: construct with tick and type, then use the typed writers and pass {@link #bytes()} to {@link ReplayWriter#event(byte[])}. */
    public static final class Enc {
        /**
         * Layout: 4-byte big-endian tick, 1-byte type, then the fields in call order. Example: new
         * Enc(100, (byte) 2).i(5) gives 9 bytes.
         */
        private final ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
        public final DataOutputStream out = new DataOutputStream(bos);
        /**
         * ByteArrayOutputStream doesn't fail on write; the wrapping only satisfies
         * DataOutputStream's checked signature.
         */
        public Enc(int tick, byte type) { try { out.writeInt(tick); out.writeByte(type); } catch (IOException e) { throw new UncheckedIOException(e); } }
        public Enc i(int v) { try { out.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        public Enc l(long v) { try { out.writeLong(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        public Enc f(float v) { try { out.writeFloat(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        public Enc d(double v) { try { out.writeDouble(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        public Enc b(int v) { try { out.writeByte(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        public Enc s(int v) { try { out.writeShort(v); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        public Enc bytes(byte[] data) {
            // Length-prefixed. null is written as length 0, so it reads back the same as an empty
            // array.
            try { out.writeInt(data == null ? 0 : data.length); if (data != null) out.write(data); }
            catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        /**
         * No length prefix, so the reader must know the size.
         */
        public Enc raw(byte[] data) { try { out.write(data); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        public Enc state(EntityState s) { try { s.write(out); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        public byte[] bytes() { return bos.toByteArray(); }
    }
}
