package dev.zenrerex.core.project;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A resolved external media file. The path is host-local.
 */
public final class MediaItem {
    public String id;
    public String name;
    public String path;
    public MediaKind kind;
    public MediaInfo info = new MediaInfo();
    /** Path of the proxy file, if made. */
    public String proxyPath;

    /**
     * Transient, so Gson neither writes nor reads these; ProjectIO resets status to PENDING on
     * load.
     */
    public transient Status status = Status.PENDING;
    public transient String error;

    public enum Status { OK, MISSING, ERROR, PENDING }

    public Path file() { return Path.of(path); }

    public boolean exists() {
        // Any exception, such as an invalid path string, yields false.
        try { return path != null && Files.isRegularFile(file()); } catch (Exception e) { return false; }
    }

    public boolean usable() { return status == Status.OK; }
}
