// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** Buffer builders. */
public class class_4599 {
    private final class_4597.class_4598 entities = new class_4597.class_4598();

    public class_4597.class_4598 method_23000() {
        return entities;
    }
}
