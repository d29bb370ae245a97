// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The lighting provider: no light arrays. */
public class class_3568 {
    private final class_3562 none = pos -> null;

    public class_3562 method_15562(class_1944 type) {
        return none;
    }
}
