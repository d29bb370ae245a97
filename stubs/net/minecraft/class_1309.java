// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A living entity; wears nothing. */
public abstract class class_1309 extends class_1297 {
    protected class_1309(class_1299<?> type) {
        super(type);
    }

    public class_1799 method_6118(class_1304 slot) {
        return class_1799.EMPTY;
    }
}
