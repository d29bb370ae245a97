// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The client (MinecraftClient): one instance, a task queue run on the client thread, the current
 * screen and the parts the mod reaches through it. It renders nothing.
 */
public final class class_310 implements Executor {
    public static final boolean field_1703 = false;
    private static final class_310 INSTANCE = new class_310();

    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public final class_702 field_1713 = new class_702();
    public class_746 field_1724;
    public class_437 field_1755;
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    public final class_309 field_1774 = new class_309();

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread = Thread.currentThread();
    private final class_1041 window = new class_1041();
    private final class_276 framebuffer = new class_6367(1, 1, true, field_1703);
    private final class_1144 sounds = new class_1144();
    private final class_1060 textures = new class_1060();
    private final class_776 blocks = new class_776();
    private final class_898 entities = new class_898();
    private final class_824 blockEntities = new class_824();
    private final class_4599 buffers = new class_4599();
    private class_1132 server;
    private volatile boolean stopping;

    private class_310() {
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Queues the task for the client thread (see {@link #runTasks()}). */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public <V> CompletableFuture<V> method_5385(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, method_18854() ? Runnable::run : this);
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /**
     * Stand-in: runs the tasks queued so far on the calling thread, which becomes the client
     * thread. A failing task is reported and does not stop the others.
     */
    public void runTasks() {
        thread = Thread.currentThread();
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the screen (null closes it; with no world the title screen shows instead): tells the
     * screen it replaces, sizes it to the window and runs its init.
     */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        if (screen == null && field_1687 == null) screen = new class_442();
        field_1755 = screen;
        if (screen != null) {
            screen.open((int) (window.method_4489() / window.method_4495()),
                    (int) (window.method_4506() / window.method_4495()));
        }
    }

    public class_1144 method_1483() {
        return sounds;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    public class_1060 method_1531() {
        return textures;
    }

    public class_776 method_1541() {
        return blocks;
    }

    /** True: the stand-in's world is local. */
    public boolean method_1542() {
        return true;
    }

    public class_642 method_1558() {
        return null;
    }

    public class_898 method_1561() {
        return entities;
    }

    public class_374 method_1566() {
        return null;
    }

    /** The integrated server of the world played, or null. */
    public class_1132 method_1576() {
        return server;
    }

    /** The saved worlds: saves/ in the game folder. */
    public class_32 method_1586() {
        return new class_32(FMLPaths.GAMEDIR.get().resolve("saves"));
    }

    /** Asks the game to stop; it quits after the frame (see {@code Game.running()}). */
    public void method_1592() {
        stopping = true;
    }

    /** Stand-in: whether {@link #method_1592} asked the game to stop. */
    public boolean stopping() {
        return stopping;
    }

    /**
     * Stand-in: enters a new flat world ({@link class_638#flat()}) as "Player", with its
     * integrated server, and closes the screen.
     */
    public void join() {
        field_1687 = class_638.flat();
        field_1724 = field_1687.addPlayer("Player");
        server = new class_1132(this, field_1687, field_1724);
        method_1507(null);
    }

    /** Stand-in: leaves the world and its server for the title screen. */
    public void leave() {
        field_1687 = null;
        field_1724 = null;
        server = null;
        method_1507(null);
    }

    public class_4071 method_18506() {
        return null;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_4599 method_22940() {
        return buffers;
    }

    public class_824 method_31975() {
        return blockEntities;
    }

    public class_7196 method_41735() {
        return new class_7196(this);
    }
}
