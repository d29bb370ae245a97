// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.concurrent.Executor;

/**
 * The integrated server of the world the client plays: its tasks run on the client thread, and
 * its world and player are the client's world and player, seen from the server.
 */
public class class_1132 implements Executor {
    private final class_310 client;
    private final class_3218 world;
    private final class_3324 players;

    class_1132(class_310 client, class_638 world, class_746 player) {
        this.client = client;
        this.world = new class_3218(world);
        this.players = new class_3324(new class_3222(player));
    }

    /** Queues the task for the client thread, which is the server's too. */
    @Override
    public void execute(Runnable task) {
        client.execute(task);
    }

    public class_3324 method_3760() {
        return players;
    }

    public class_3218 method_30002() {
        return world;
    }
}
