package dev.zenrerex.mc.ui;

import dev.zenrerex.core.util.Log;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.class_310;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Native OS file dialogs via LWJGL's tinyfiledialogs binding. Dialogs block, so
 * they run on a short-lived worker thread and the result is handed back on the
 * client thread. Only one open dialog at a time.
 */
public final class FilePicker {
    /**
     * Set while a dialog thread runs. run() claims it with compareAndSet, so a second request made
     * while a dialog is open is dropped, not queued.
     */
    private static final AtomicBoolean OPEN = new AtomicBoolean();

    private FilePicker() {}

    public static boolean busy() { return OPEN.get(); }

    /** Open the OS "open file" dialog. {@code result} gets the chosen/selected files (empty if cancelled). */
    public static void open(String title, Path start, String[] patterns, String description,
            boolean multiple, Consumer<List<Path>> result) {
        run(() -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = null;
                if (patterns != null && patterns.length > 0) {
                    // The pointer buffer and its UTF-8 strings live in this MemoryStack frame.
                    // They are only valid inside the try block, which also wraps the native call.
                    filters = stack.mallocPointer(patterns.length);
                    for (String p : patterns) filters.put(stack.UTF8(p));
                    // flip() sets the limit to patterns.length so the native side sees exactly
                    // that many filters.
                    filters.flip();
                }
                String s = TinyFileDialogs.tinyfd_openFileDialog(title,
                        start == null ? "" : start.toString() + File.separator, filters, description, multiple);
                List<Path> out = new ArrayList<>();
                if (s != null) {
                    // Multiple picks arrive as one '|'-joined string. Blank parts are skipped, and
                    // a null result (cancel) gives an empty list.
                    for (String part : s.split("\\|")) {
                        if (!part.isBlank()) out.add(Path.of(part));
                    }
                }
                return out;
            }
        }, result);
    }

    /** Open the OS "save file" dialog. {@code result} gets the chosen path (not called if cancelled). */
    public static void save(String title, Path suggested, String[] patterns, String description,
            Consumer<Path> result) {
        run(() -> {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                PointerBuffer filters = null;
                if (patterns != null && patterns.length > 0) {
                    filters = stack.mallocPointer(patterns.length);
                    for (String p : patterns) filters.put(stack.UTF8(p));
                    filters.flip();
                }
                String s = TinyFileDialogs.tinyfd_saveFileDialog(title,
                        suggested == null ? "" : suggested.toString(), filters, description);
                return s == null ? null : Path.of(s);
            }
        }, p -> { if (p != null) result.accept(p); });
    }

    /** Open the OS "choose folder" dialog. {@code result} gets the chosen folder (not called if cancelled). */
    public static void folder(String title, Path start, Consumer<Path> result) {
        run(() -> {
            String s = TinyFileDialogs.tinyfd_selectFolderDialog(title, start == null ? "" : start.toString());
            return s == null ? null : Path.of(s);
        }, p -> { if (p != null) result.accept(p); });
    }

    /** Runs a task on a daemon thread, delivering a non-null result on the client thread. */
    private static <T> void run(Task<T> task, Consumer<T> result) {
        if (!OPEN.compareAndSet(false, true)) return; // a dialog is already open
        Thread t = new Thread(() -> {
            T value = null;
            try {
                value = task.run();
            } catch (Throwable e) {
                Log.warn("File dialog failed: {}", e.toString());
            } finally {
                // OPEN is cleared before the callback is queued, even on failure. A dialog error
                // can't lock the picker, and the callback may open another dialog.
                OPEN.set(false);
            }
            final T v = value;
            // A null value means the callback is never called. That covers a save or folder cancel
            // and any exception, including one thrown from open().
            class_310.method_1551().execute(() -> { if (v != null) result.accept(v); });
        }, "ZenreRex-FileDialog");
        // Daemon, so a dialog left open does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    // Common media filter patterns.
    public static final String[] MEDIA = {"*.mp4", "*.mov", "*.mkv", "*.webm", "*.m4v",
            "*.mp3", "*.wav", "*.ogg", "*.flac", "*.m4a", "*.png", "*.jpg", "*.jpeg", "*.webp", "*.mcreplay"};

    private interface Task<T> { T run() throws Exception; }
}
