// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A vertex consumer provider. */
public interface class_4597 {
    /** An immediate provider. */
    class class_4598 implements class_4597 {
        public void method_22993() {
        }
    }
}
