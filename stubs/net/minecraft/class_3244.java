// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A server player's network handler: the link to the client's player. */
public class class_3244 {
    private final class_3222 player;
    private final class_746 client;

    class_3244(class_3222 player, class_746 client) {
        this.player = player;
        this.client = client;
    }

    /** Teleports the player, and the client's player as the teleport packet does. */
    public void method_14363(double x, double y, double z, float yaw, float pitch) {
        for (class_1657 p : new class_1657[] {player, client}) {
            p.method_5814(x, y, z);
            p.method_36456(yaw);
            p.method_36457(pitch);
        }
    }
}
