/*
 * Turns a text style into a full-frame transparent ARGB frame, and computes time-based entry and
 * exit animation values. render builds a cache key from every style field the drawing reads and
 * returns a cached frame if one exists. Otherwise it draws through either the anti-aliased Java2D
 * path or the bitmap-glyph path; the bitmap path is used only when the font is named Minecraft and
 * minecraftFont is set. Both paths centre the text block, scale sizes by frame height relative to
 * 1080, and paint background, shadow, outline and fill in that order. measure reuses render to
 * find the visible bounds.
 */
package dev.zenrerex.core.text;

import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.project.TextStyle;
import dev.zenrerex.core.util.Log;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Renders {@link TextStyle} to a transparent ARGB frame. Vector text is drawn at the target resolution
 * via Java2D anti-aliasing (with outline/shadow/background); the Minecraft font option uses bitmap glyphs
 * drawn as scaled pixel squares. Animation in/out is computed per time by
 * {@link #animate(TextStyle, long, long)}. Rendered frames are cached.
 */
public final class TextRenderer {
    /**
     * While this is null, styles naming the Minecraft font fall back to vector drawing with
     * SansSerif.
     */
    public static volatile BitmapFont minecraftFont;
    /**
     * Loaded font files, keyed by path. After a failed load the fallback font is stored here, so
     * the same path is not retried.
     */
    private static final Map<String, Font> FONT_FILES = new LinkedHashMap<>();
    /**
     * This map is access-ordered and drops the least recently used entry once it holds more than
     * 24 frames. Because get also reorders entries, every access is synchronised.
     */
    private static final Map<String, Frame> CACHE = new LinkedHashMap<>(32, .75f, true) {
        protected boolean removeEldestEntry(Map.Entry<String, Frame> e) { return size() > 24; }
    };

    private TextRenderer() {}

    public record Anim(double alpha, double offsetX, double offsetY, double scale, int visibleChars) {}

    public static Anim animate(TextStyle s, long local, long duration) {
        double alpha = 1, ox = 0, oy = 0, sc = 1; int chars = Integer.MAX_VALUE;
        // Each phase lasts animDuration, capped at half the clip and floored at 1, so in and out
        // normally don't overlap; animDuration 500 over a 600-long clip gives 300.
        long ad = Math.max(1, Math.min(s.animDuration, duration / 2));
        if (local < ad) {
            // Cubic ease-out: u = 0.5 already gives e = 0.875, so most of the motion happens
            // early. The slide offsets start at 0.08 or 0.15 and shrink to 0.
            double u = (double) local / ad, e = 1 - Math.pow(1 - u, 3);
            switch (s.animIn) {
                case "fade" -> alpha = e;
                case "slide_up" -> { alpha = e; oy = (1 - e) * 0.08; }
                case "slide_left" -> { alpha = e; ox = (1 - e) * 0.15; }
                // Pop alpha reaches 1 halfway through, while scale rises from 0.6 with a slight
                // overshoot before settling at 1.
                case "pop" -> { alpha = Math.min(1, u * 2); sc = 0.6 + 0.4 * backOut(u); }
                // For a 10-character text, u = 0.25 shows 2 characters.
                case "typewriter" -> chars = (int) Math.floor(s.text.length() * u);
                default -> {}
            }
        }
        long fromEnd = duration - local;
        if (fromEnd < ad) {
            // The out phase is a cubic ease-in, with u running from 0 to 1. Past the end, fromEnd
            // is negative and u exceeds 1, so alpha goes negative and is clamped to 0 below.
            double u = 1 - (double) fromEnd / ad, e = u * u * u;
            switch (s.animOut) {
                // Out effects multiply or add onto the in values, so both combine when the phases
                // overlap in very short clips.
                case "fade" -> alpha *= (1 - e);
                case "slide_up" -> { alpha *= (1 - e); oy += -e * 0.08; }
                case "slide_left" -> { alpha *= (1 - e); ox += -e * 0.15; }
                case "pop" -> { alpha *= (1 - e); sc *= (1 - 0.4 * e); }
                // ceil keeps the last character until the very end, and min keeps any tighter
                // limit from the in phase.
                case "typewriter" -> chars = Math.min(chars, (int) Math.ceil(s.text.length() * (1 - u)));
                default -> {}
            }
        }
        // Only alpha is clamped; offsets and scale are returned as computed.
        return new Anim(Math.max(0, Math.min(1, alpha)), ox, oy, sc, chars);
    }

    /**
     * Back-out easing is 0 at u=0 and 1 at u=1 but above 1 in between. At u=0.8 it is about 1.046,
     * which puts pop scale near 1.019.
     */
    private static double backOut(double u) { double c1 = 1.70158, c3 = c1 + 1; return 1 + c3 * Math.pow(u - 1, 3) + c1 * Math.pow(u - 1, 2); }

    public static Frame render(TextStyle s, int w, int h, int visibleChars) {
        // A negative count yields an empty string, and Integer.MAX_VALUE yields the full text.
        String text = visibleChars >= s.text.length() ? s.text : s.text.substring(0, Math.max(0, visibleChars));
        // The key uses the truncated text, so each typewriter step caches its own frame. Animation
        // fields are left out because neither drawing path reads them.
        String key = key(s, w, h, text);
        // Drawing happens outside the lock, so two threads missing the same key may both render
        // it; the later put wins.
        synchronized (CACHE) { Frame f = CACHE.get(key); if (f != null) return f; }
        Frame f;
        try {
            f = ("Minecraft".equalsIgnoreCase(s.font) && minecraftFont != null)
                    ? renderBitmap(s, text, w, h, minecraftFont) : renderAwt(s, text, w, h);
        } catch (Exception e) {
            Log.warn("Text render failed: {}", e.toString());
            f = new Frame(w, h);
        }
        synchronized (CACHE) { CACHE.put(key, f); }
        return f;
    }

    private static String key(TextStyle s, int w, int h, String text) {
        return w + "x" + h + "|" + text + "|" + s.font + "|" + s.size + "|" + s.color + "|" + s.bold + s.italic
                + "|" + s.align + "|" + s.lineSpacing + "|" + s.outlineColor + "|" + s.outlineWidth
                + "|" + s.shadow + s.shadowColor + "|" + s.shadowX + "," + s.shadowY
                + "|" + s.background + s.backgroundColor + "|" + s.backgroundPadding + "|" + s.backgroundRadius;
    }

    static Font font(TextStyle s, float px) {
        int style = (s.bold ? Font.BOLD : 0) | (s.italic ? Font.ITALIC : 0);
        // A blank name or Minecraft resolves to SansSerif here, and names ending in .ttf or .otf
        // are treated as file paths.
        String fam = (s.font == null || s.font.isBlank() || "Minecraft".equalsIgnoreCase(s.font)) ? "SansSerif" : s.font;
        if (fam.toLowerCase().endsWith(".ttf") || fam.toLowerCase().endsWith(".otf")) {
            synchronized (FONT_FILES) {
                Font base = FONT_FILES.get(fam);
                if (base == null) {
                    try { base = Font.createFont(Font.TRUETYPE_FONT, new File(fam)); }
                    catch (Exception e) { Log.warn("Font {} could not be loaded: {}", fam, e.toString()); base = new Font("SansSerif", Font.PLAIN, 12); }
                    FONT_FILES.put(fam, base);
                }
                return base.deriveFont(style, px);
            }
        }
        // The Font constructor takes an integer size, so deriveFont restores the fractional pixel
        // size.
        return new Font(fam, style, Math.round(px)).deriveFont(px);
    }

    private static Frame renderAwt(TextStyle s, String text, int w, int h) {
        // Style sizes are in units of a 1080-high frame; size 48 at h=720 gives 32px, never below
        // 4.
        double scale = h / 1080.0;
        float px = (float) Math.max(4, s.size * scale);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        Font font = font(s, px);
        FontRenderContext frc = g.getFontRenderContext();

        // A limit of -1 keeps trailing empty lines so they still take height; empty text becomes
        // one space line.
        String[] lines = text.isEmpty() ? new String[]{" "} : text.split("\n", -1);
        List<TextLayout> layouts = new ArrayList<>();
        double lineH = font.getSize2D() * s.lineSpacing;
        double maxW = 0;
        // TextLayout rejects empty strings, so empty lines are laid out as a single space.
        for (String line : lines) { TextLayout tl = new TextLayout(line.isEmpty() ? " " : line, font, frc); layouts.add(tl); maxW = Math.max(maxW, tl.getAdvance()); }
        // The last line adds only the font size, not lineH, so line spacing applies between lines
        // only.
        double totalH = lineH * (lines.length - 1) + font.getSize2D();
        double top = (h - totalH) / 2, left = (w - maxW) / 2;

        if (s.background) {
            // background first, then all shadows, then all outlines, then fill — so shadows never hide the fill
            double pad = s.backgroundPadding * scale, rad = s.backgroundRadius * scale;
            g.setColor(new Color(s.backgroundColor, true));
            // The padding is 0.6 pad above, and 0.6 pad plus a fifth of the font size below. Arc
            // sizes are doubled because RoundRectangle2D takes arc diameters.
            g.fill(new RoundRectangle2D.Double(left - pad, top - pad * 0.6, maxW + pad * 2, totalH + pad * 1.2 + font.getSize2D() * 0.2, rad * 2, rad * 2));
        }
        for (int pass = 0; pass < 3; pass++)
        for (int i = 0; i < layouts.size(); i++) {
            TextLayout tl = layouts.get(i);
            // Empty lines keep their vertical slot but draw nothing.
            if (lines[i].isEmpty()) continue;
            double lw = tl.getAdvance();
            // Align 0 is left within the block, 2 is right within the block, and any other value
            // centres the line in the frame.
            double x = switch (s.align) { case 0 -> left; case 2 -> left + maxW - lw; default -> (w - lw) / 2.0; };
            double baseline = top + tl.getAscent() + i * lineH;
            Shape shape = tl.getOutline(AffineTransform.getTranslateInstance(x, baseline));
            if (pass == 0 && s.shadow) {
                g.setColor(new Color(s.shadowColor, true));
                Shape sh = AffineTransform.getTranslateInstance(s.shadowX * scale, s.shadowY * scale).createTransformedShape(shape);
                // When there is an outline, the shadow is also stroked at outline width, so it
                // matches the outlined silhouette.
                if (s.outlineWidth > 0) { g.setStroke(new BasicStroke((float) (s.outlineWidth * 2 * scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)); g.draw(sh); }
                g.fill(sh);
            } else if (pass == 1 && s.outlineWidth > 0) {
                g.setColor(new Color(s.outlineColor, true));
                // The stroke is centred on the glyph edge and the inner half is covered by the
                // pass-2 fill, so the visible outline is outlineWidth*scale wide.
                g.setStroke(new BasicStroke((float) (s.outlineWidth * 2 * scale), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(shape);
            } else if (pass == 2) {
                g.setColor(new Color(s.color, true));
                g.fill(shape);
            }
        }
        g.dispose();
        Frame f = new Frame(w, h);
        // Copies the image into the frame's argb array row by row with stride w.
        img.getRGB(0, 0, w, h, f.argb, 0, w);
        return f;
    }

    /** Bitmap rendering: each glyph pixel is drawn as a pix x pix square, with a darkened shadow offset by one glyph pixel. */
    private static Frame renderBitmap(TextStyle s, String text, int w, int h, BitmapFont bf) {
        double scale = h / 1080.0;
        // Each glyph pixel becomes a pix-sized square; size 48 at h=1080 with 8px cells gives 6.
        int pix = (int) Math.max(1, Math.round(s.size * scale / bf.cell()));
        String[] lines = text.isEmpty() ? new String[]{" "} : text.split("\n", -1);
        // The added pix leaves a one-glyph-pixel gap between lines.
        int lineH = (int) Math.round(bf.cell() * pix * s.lineSpacing + pix);
        int maxW = 0; for (String l : lines) maxW = Math.max(maxW, bf.width(l) * pix);
        int totalH = lineH * (lines.length - 1) + bf.cell() * pix;
        int top = (h - totalH) / 2, left = (w - maxW) / 2;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (s.background) {
            double pad = s.backgroundPadding * scale, rad = s.backgroundRadius * scale;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(s.backgroundColor, true));
            g.fill(new RoundRectangle2D.Double(left - pad, top - pad, maxW + pad * 2, totalH + pad * 2, rad * 2, rad * 2));
        }
        // The outline grows in whole target pixels, and the shadow is offset by one glyph pixel on
        // both axes.
        int ow = (int) Math.round(s.outlineWidth * scale), shadowOff = Math.max(1, pix);
        for (int pass = 0; pass < 3; pass++) {
            Color col; int dx = 0, dy = 0;
            // The shadow colour is the fill colour with each channel divided by 4 and the same
            // alpha; shadowColor and the shadow offsets are not used on this path.
            if (pass == 0) { if (!s.shadow) continue; int c = s.color; col = new Color((c >> 16 & 0xFF) / 4, (c >> 8 & 0xFF) / 4, (c & 0xFF) / 4, c >>> 24); dx = dy = shadowOff; }
            else if (pass == 1) { if (ow <= 0) continue; col = new Color(s.outlineColor, true); }
            else col = new Color(s.color, true);
            g.setColor(col);
            for (int li = 0; li < lines.length; li++) {
                String line = lines[li];
                int lw = bf.width(line) * pix;
                int x0 = switch (s.align) { case 0 -> left; case 2 -> left + maxW - lw; default -> (w - lw) / 2; };
                int y0 = top + li * lineH, cx = x0;
                for (int i = 0; i < line.length(); i++) {
                    char ch = line.charAt(i);
                    for (int gy = 0; gy < bf.cell(); gy++)
                        for (int gx = 0; gx < bf.cell(); gx++)
                            if (bf.pixel(ch, gx, gy)) {
                                int px0 = cx + gx * pix + dx, py0 = y0 + gy * pix + dy;
                                // Outline squares extend ow past each side and overlap their
                                // neighbours; pass 2 then paints the fill over their centres.
                                if (pass == 1) g.fillRect(px0 - ow, py0 - ow, pix + ow * 2, pix + ow * 2);
                                else g.fillRect(px0, py0, pix, pix);
                            }
                    // The advance already includes the 1px glyph spacing, scaled here by pix.
                    cx += bf.advance(ch) * pix;
                }
            }
        }
        g.dispose();
        Frame f = new Frame(w, h);
        img.getRGB(0, 0, w, h, f.argb, 0, w);
        return f;
    }

    /** Bounding box (in target pixels) of the fully-visible text, alpha>8. */
    public static Rectangle2D measure(TextStyle s, int w, int h) {
        // Uses the full text, so a cached frame from render is reused when present.
        Frame f = render(s, w, h, Integer.MAX_VALUE);
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
            if ((f.argb[y * w + x] >>> 24) > 8) { if (x < minX) minX = x; if (y < minY) minY = y; if (x > maxX) maxX = x; if (y > maxY) maxY = y; }
        // When nothing is visible, the result is a zero-size box at the frame centre.
        if (maxX < 0) return new Rectangle2D.Double(w / 2.0, h / 2.0, 0, 0);
        return new Rectangle2D.Double(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }
}
