// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A vertex format. */
public class class_293 {
    class_293() {
    }

    /** Draw mode. */
    public enum class_5596 {
        field_27382
    }
}
