// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.List;

/** The server's player list (selftest only). */
public class class_3324 {
    public List<class_3222> method_14571() {
        return List.of();
    }
}
