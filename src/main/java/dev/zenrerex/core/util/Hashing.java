package dev.zenrerex.core.util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Keys for cache files. */
public final class Hashing {
    private Hashing() {
    }

    /**
     * A file-name-safe key for a source file: a hash of its absolute path, size and modified time,
     * so it changes when the file changes. A file that can't be read is keyed by its path alone.
     */
    public static String fileKey(Path file) {
        String id = file.toAbsolutePath().normalize().toString();
        try {
            id += "|" + Files.size(file) + "|" + Files.getLastModifiedTime(file).toMillis();
        } catch (Exception ignored) {
            // Missing or unreadable: the path alone.
        }
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(h, 0, 12);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
