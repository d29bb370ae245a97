package dev.zenrerex.mc.ui;

import dev.zenrerex.mc.editor.CameraStudioScreen;
import dev.zenrerex.mc.editor.EditorScreen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_370;

/**
 * The notification log: every {@link #show}/{@link #error} is posted as a
 * vanilla toast and also stored here (newest first, last 50 kept). The toast is
 * suppressed while a ZenreRex screen is open.
 */
public final class Toasts {
    private Toasts() {}

    /**
     * time is epoch milliseconds. message is never null; post stores a null message as "".
     */
    public record Note(String title, String message, long time, boolean error) {}

    /**
     * Guarded by synchronizing on itself, because post may run on any thread.
     */
    private static final Deque<Note> NOTES = new ArrayDeque<>();

    public static void show(String title, String message) {
        post(title, message, false);
    }

    public static void error(String title, String message) {
        post(title, message, true);
    }

    private static void post(String title, String message, boolean error) {
        synchronized (NOTES) {
            // Newest notes go to the head; once there are more than 50, the oldest are removed
            // from the tail.
            NOTES.addFirst(new Note(title, message == null ? "" : message, System.currentTimeMillis(), error));
            while (NOTES.size() > 50) NOTES.removeLast();
        }
        class_310 c = class_310.method_1551();
        Runnable r = () ->
                class_370.method_1990(c.method_1566(), class_370.class_9037.field_47588,
                        class_2561.method_43470(title),
                        message == null || message.isEmpty() ? null : class_2561.method_43470(trim(message)));
        // No toast while a ZenreRex screen is open.
        Runnable gated = () -> {
            // The screen is checked when the task runs on the client thread, not at post time.
            boolean inZenreRex = c.field_1755 instanceof EditorScreen
                    || c.field_1755 instanceof CameraStudioScreen;
            if (!inZenreRex) r.run();
        };
        if (c.method_18854()) gated.run(); else c.execute(gated);
        // The sound plays even when the toast is suppressed.
        if (error) Sounds.error(); else Sounds.ping();
    }

    private static String trim(String s) {
        // Long messages are cut to 117 characters plus "...", exactly 120 in total.
        return s.length() > 120 ? s.substring(0, 117) + "..." : s;
    }

    /** Most recent notification, or null if none yet. */
    public static Note latest() {
        synchronized (NOTES) { return NOTES.peekFirst(); }
    }

    /** Snapshot of all notifications, newest first. */
    public static List<Note> all() {
        synchronized (NOTES) { return new ArrayList<>(NOTES); }
    }
}
