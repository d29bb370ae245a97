// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The font (TextRenderer): a fixed width per character. */
public class class_327 {
    static final int CHAR_WIDTH = 6;

    public int method_1727(String s) {
        return s.length() * CHAR_WIDTH;
    }
}
