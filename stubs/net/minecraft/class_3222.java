// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A server player (selftest only). */
public class class_3222 extends class_1657 {
    public class_3244 field_13987;

    class_3222() {
        super(null);
    }

    public void method_7355() {
    }

    public class_1656 method_31549() {
        return null;
    }
}
