// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * The draw context (DrawContext): draws nothing, but records each string drawn, at its screen
 * position, in {@link #drawn} until the game loop clears it.
 */
public class class_332 {
    /** A string drawn, with its screen position and colour. */
    public record Text(String text, int x, int y, int color) {}

    /** Strings drawn since the list was last cleared. */
    public final List<Text> drawn = new ArrayList<>();
    private final class_4587 matrices = new class_4587();

    private int text(String s, int x, int y, int color) {
        Vector3f p = matrices.top().transformPosition(x, y, 0, new Vector3f());
        drawn.add(new Text(s, Math.round(p.x), Math.round(p.y), color));
        return x + s.length() * class_327.CHAR_WIDTH;
    }

    public void method_25293(class_2960 id, int x, int y, int w, int h, float u, float v,
                             int regionW, int regionH, int texW, int texH) {
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_25296(int x1, int y1, int x2, int y2, int top, int bottom) {
    }

    public int method_25303(class_327 font, String s, int x, int y, int color) {
        return text(s, x, y, color);
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public int method_51433(class_327 font, String s, int x, int y, int color, boolean shadow) {
        return text(s, x, y, color);
    }

    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) text(lines.get(i).getString(), x, y + i * 10, -1);
    }

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_51452() {
    }
}
