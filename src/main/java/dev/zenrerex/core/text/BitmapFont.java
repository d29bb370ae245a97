/*
 * Splits a square atlas into a 16x16 grid of glyph cells indexed by character code. It measures
 * every glyph's width once when constructed, then answers width and per-pixel opacity queries used
 * when drawing.
 */
package dev.zenrerex.core.text;

import java.awt.image.BufferedImage;

/** Parses a 16x16 glyph grid atlas into per-character advances + pixel testing. */
public final class BitmapFont {
    private final BufferedImage atlas;
    private final int cell;
    private final int[] widths = new int[256];

    public BitmapFont(BufferedImage atlas) {
        this.atlas = atlas;
        // The cell side is one sixteenth of the atlas width; a 128-pixel atlas gives 8-pixel
        // cells.
        this.cell = atlas.getWidth() / 16;
        for (int ch = 0; ch < 256; ch++) {
            int cx = (ch % 16) * cell, cy = (ch / 16) * cell;
            // last column with any opaque pixel
            int w = 0;
            // Columns are scanned right to left, and the w == 0 condition stops the scan at the
            // first column with alpha above 16. A rightmost opaque column of 4 gives width 5; an
            // empty glyph gives width 0.
            for (int x = cell - 1; x >= 0 && w == 0; x--)
                for (int y = 0; y < cell; y++)
                    if ((atlas.getRGB(cx + x, cy + y) >>> 24) > 16) { w = x + 1; break; }
            // The space (code 32) has no opaque pixels, so it is given half a cell instead.
            widths[ch] = (ch == 32) ? cell / 2 : w;
        }
    }

    public int cell() { return cell; }
    /** Advance in glyph pixels, including 1px spacing. */
    public int advance(char c) { if (c >= 256) c = '?'; return widths[c] + 1; }
    /**
     * The trailing 1px spacing after the last character is dropped, and an empty string clamps to
     * 0.
     */
    public int width(String s) { int w = 0; for (int i = 0; i < s.length(); i++) w += advance(s.charAt(i)); return Math.max(0, w - 1); }
    public boolean pixel(char c, int gx, int gy) {
        if (c >= 256) c = '?';
        int cx = (c % 16) * cell, cy = (c / 16) * cell;
        if (gx < 0 || gy < 0 || gx >= cell || gy >= cell) return false;
        // Drawing uses a stricter alpha threshold (127) than width measurement (16).
        return (atlas.getRGB(cx + gx, cy + gy) >>> 24) > 127;
    }
}
