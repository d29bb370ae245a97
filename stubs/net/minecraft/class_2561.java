// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** A text component: its string. */
public interface class_2561 {
    String getString();

    static class_2561 method_43470(String s) {
        return () -> s;
    }

    /** The key itself: the stand-in has no translations. */
    static class_2561 method_43471(String key) {
        return () -> key;
    }
}
