// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** A key binding: counts the presses of its key until they are polled. */
public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private final int code;
    private final AtomicInteger presses = new AtomicInteger();

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.code = code;
        ALL.add(this);
    }

    /** Stand-in: queues one press on every binding of the key (a GLFW key code). */
    public static void press(int keyCode) {
        for (class_304 k : ALL) {
            if (k.code == keyCode) k.presses.incrementAndGet();
        }
    }

    /** True once per queued press. */
    public boolean method_1436() {
        return presses.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
    }
}
