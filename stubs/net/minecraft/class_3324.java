// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.List;

/** The server's player list: the one player of the stand-in's world. */
public class class_3324 {
    private final List<class_3222> players;

    class_3324(class_3222 player) {
        players = List.of(player);
    }

    public List<class_3222> method_14571() {
        return players;
    }
}
