/*
 * Finds a working ffmpeg/ffprobe pair and runs them as child processes. locate gathers candidate
 * directories and keeps the first one that holds both executables and whose -version run succeeds,
 * along with the parsed version. cmd and probeCmd put those paths in front of argument lists that
 * callers then start. run runs a command to completion while pump threads drain both pipes, and
 * StderrTail follows a long-running process's stderr on its own thread, keeping only recent lines.
 * The encoder list is fetched on first use and then reused.
 */
package dev.zenrerex.core.media;

import dev.zenrerex.core.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Discovery and invocation of FFmpeg / FFprobe. Search order: explicit path
 * (user setting) → extra directories → PATH → common Windows install folders.
 * A candidate is accepted only if {@code -version} runs successfully.
 */
public final class FFmpeg {

    public final Path ffmpeg;
    public final Path ffprobe;
    public final String version;
    /**
     * Null until the first encoders() call, and volatile so other threads see the stored set. If
     * several threads make the first call at once, each may run the listing, and the field keeps
     * whichever set is stored last.
     */
    private volatile Set<String> encoders;

    private FFmpeg(Path ffmpeg, Path ffprobe, String version) {
        this.ffmpeg = ffmpeg;
        this.ffprobe = ffprobe;
        this.version = version;
    }

    /** Locates a working FFmpeg; null when none can be validated. */
    public static FFmpeg locate(String configuredPath, List<Path> extraDirs) {
        List<Path> dirs = new ArrayList<>();
        if (configuredPath != null && !configuredPath.isBlank()) {
            Path p = Path.of(configuredPath.trim());
            // A configured file stands for its directory, so /opt/ff/bin/ffmpeg gives /opt/ff/bin.
            // A bare name such as ffmpeg has no parent and yields null, which the search loop
            // skips.
            dirs.add(Files.isDirectory(p) ? p : p.getParent());
            if (Files.isDirectory(p)) dirs.add(p.resolve("bin"));
        }
        if (extraDirs != null) for (Path d : extraDirs) { dirs.add(d); dirs.add(d.resolve("bin")); }
        String pathEnv = System.getenv("PATH");
        if (pathEnv != null) {
            for (String s : pathEnv.split(File.pathSeparator)) {
                try { if (!s.isBlank()) dirs.add(Path.of(s.trim())); }
                catch (Exception ignored) { }
            }
        }
        dirs.add(Path.of("C:/ffmpeg/bin"));
        dirs.add(Path.of("C:/Program Files/ffmpeg/bin"));
        // The .exe suffix is added only on Windows, so the fixed C: folders are also checked on
        // other systems, but under names without a suffix.
        boolean win = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        String exe = win ? ".exe" : "";
        for (Path d : dirs) {
            if (d == null) continue;
            Path f = d.resolve("ffmpeg" + exe);
            Path pr = d.resolve("ffprobe" + exe);
            if (Files.isRegularFile(f) && Files.isRegularFile(pr)) {
                // A file that exists but fails to run or exits non-zero gives null, and the search
                // moves on to the next directory.
                String v = probeVersion(f);
                if (v != null) {
                    Log.info("Using FFmpeg {} at {}", v, f);
                    return new FFmpeg(f, pr, v);
                }
            }
        }
        return null;
    }

    private static String probeVersion(Path exe) {
        try {
            Result r = run(List.of(exe.toString(), "-hide_banner", "-version"), 10000);
            if (r.exit != 0) return null;
            String first = r.stdout.lines().findFirst().orElse("");
            // "ffmpeg version <ver> ..." -> third token
            String[] parts = first.split(" ");
            // The line is split on single spaces and the third token is taken. A line with fewer
            // than three tokens, even an empty one, becomes the version as a whole.
            return parts.length > 2 ? parts[2] : first;
        } catch (Exception e) {
            return null;
        }
    }

    /** Builds an argument list for ffmpeg with the given trailing args. */
    public List<String> cmd(String... args) {
        List<String> l = new ArrayList<>();
        l.add(ffmpeg.toString());
        l.add("-hide_banner");
        // -nostdin stops ffmpeg from reading the parent's standard input; probeCmd does not add
        // it.
        l.add("-nostdin");
        l.addAll(Arrays.asList(args));
        return l;
    }

    public List<String> probeCmd(String... args) {
        List<String> l = new ArrayList<>();
        l.add(ffprobe.toString());
        l.add("-hide_banner");
        l.addAll(Arrays.asList(args));
        return l;
    }

    /** Names of the encoders this FFmpeg build offers, listed once and cached. */
    public Set<String> encoders() {
        Set<String> e = encoders;
        if (e != null) return e;
        Set<String> s = new HashSet<>();
        try {
            Result r = run(List.of(ffmpeg.toString(), "-hide_banner", "-encoders"), 15000);
            for (String line : r.stdout.split("\\R")) {
                String t = line.trim();
                // A trimmed line counts as an encoder when it is longer than 8 characters, starts
                // with V, A or S, and has a space at index 6. The name is the first word after
                // that space.
                if (t.length() > 8 && t.charAt(6) == ' ' && (t.charAt(0) == 'V' || t.charAt(0) == 'A' || t.charAt(0) == 'S')) {
                    String[] parts = t.substring(7).trim().split("\\s+");
                    if (parts.length > 0) s.add(parts[0]);
                }
            }
        } catch (Exception ex) {
            // The set is cached even after a failure, possibly empty or partial, so later calls
            // never retry and hasEncoder answers false for anything missing.
            Log.warn("Could not list FFmpeg encoders: {}", ex.toString());
        }
        encoders = s;
        return s;
    }

    public boolean hasEncoder(String name) { return encoders().contains(name); }

    // ---- process helpers ----

    public record Result(int exit, String stdout, String stderr) {}

    /** Runs a command, draining both pipes, bounded by a wall-clock timeout. */
    public static Result run(List<String> command, long timeoutMs) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(command);
        Process p = pb.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread to = pump(p.getInputStream(), out);
        Thread te = pump(p.getErrorStream(), err);
        // The pumps drain both pipes during the wait, so a child that fills a pipe buffer cannot
        // stall waitFor. On timeout the process is killed, and the message names only the first
        // three arguments.
        if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            p.destroyForcibly();
            throw new IOException("Timed out: " + String.join(" ", command.subList(0, Math.min(3, command.size()))));
        }
        // Each join waits at most 2 s. Reading the buffers only after the joins lets the pumps
        // copy bytes that were still buffered when the process exited.
        to.join(2000);
        te.join(2000);
        return new Result(p.exitValue(),
                out.toString(java.nio.charset.StandardCharsets.UTF_8),
                err.toString(java.nio.charset.StandardCharsets.UTF_8));
    }

    static Thread pump(InputStream in, ByteArrayOutputStream sink) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            int n;
            try {
                while ((n = in.read(buf)) > 0) synchronized (sink) { sink.write(buf, 0, n); }
            } catch (IOException ignored) { }
        }, "ZenreRex-ProcPump");
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Streams a process's stderr line-by-line for progress, keeping the tail for
     * diagnostics. Use {@link Process#getInputStream()} for binary pipe output.
     */
    public static final class StderrTail {
        /**
         * Holds at most max lines and is guarded by its own monitor, since the reader thread
         * appends while text and lastError read.
         */
        private final ArrayDeque<String> lines = new ArrayDeque<>();
        private final int max;
        private final Thread thread;
        /**
         * Read once per line. A listener set after construction only sees lines read from then on,
         * so early lines can reach the tail without reaching the listener.
         */
        private volatile java.util.function.Consumer<String> lineListener;

        public StderrTail(InputStream stderr, int keepLines) {
            this.max = keepLines;
            this.thread = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(stderr, java.nio.charset.StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        java.util.function.Consumer<String> l = lineListener;
                        if (l != null) l.accept(line);
                        synchronized (lines) {
                            lines.addLast(line);
                            while (lines.size() > max) lines.removeFirst();
                        }
                    }
                } catch (IOException ignored) { }
            }, "ZenreRex-Stderr");
            thread.setDaemon(true);
            thread.start();
        }

        public void onLine(java.util.function.Consumer<String> l) { this.lineListener = l; }

        public String text() { synchronized (lines) { return String.join("\n", lines); } }

        public String lastError() {
            synchronized (lines) {
                // Last line that isn't purely the -progress key=value noise.
                List<String> l = new ArrayList<>(lines);
                for (int i = l.size() - 1; i >= 0; i--) {
                    String s = l.get(i).trim();
                    // Skips blank lines, frame= lines, and key=value tokens without a space. For
                    // example, speed=1.2x is skipped, while a message containing both = and spaces
                    // is returned.
                    if (!s.isEmpty() && !s.startsWith("frame=") && (s.contains("=") ? s.contains(" ") : true)) return s;
                }
                // When no line qualifies, the last line is returned as it is, even a progress
                // line; an empty tail gives an empty string.
                return l.isEmpty() ? "" : l.get(l.size() - 1);
            }
        }

        /**
         * Waits at most ms for the reader to reach end of stream; if interrupted, it stops waiting
         * and restores the thread's interrupt flag.
         */
        public void join(long ms) { try { thread.join(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
    }
}
