/*
 * Holds every setting for styling a text clip as public mutable fields that start with default
 * values. copy() builds an independent instance by copying each field.
 */
package dev.zenrerex.core.project;

/** Full styling for a text clip. */
public final class TextStyle {
    public String text = "Title";
    public String font = "SansSerif";
    public double size = 96;
    public int color = 0xFFFFFFFF;
    public boolean bold = true;
    public boolean italic;
    public int align = 1;
    public double lineSpacing = 1.1;

    public int outlineColor = 0xFF000000;
    public double outlineWidth = 0;

    public boolean shadow = true;
    public int shadowColor = 0xA0000000;
    public double shadowX = 6, shadowY = 6;

    public boolean background;
    public int backgroundColor = 0xA0000000;
    public double backgroundPadding = 24;
    public double backgroundRadius = 16;

    public String animIn = "fade";
    public String animOut = "fade";
    public long animDuration = 352800000L;

    /**
     * Copies each field by hand, so any field added to the class must also be added here.
     * Otherwise a copy silently falls back to that field's default. The string fields can share
     * references because Java strings are immutable.
     */
    public TextStyle copy() {
        TextStyle s = new TextStyle();
        s.text = text; s.font = font; s.size = size; s.color = color; s.bold = bold;
        s.italic = italic; s.align = align; s.lineSpacing = lineSpacing;
        s.outlineColor = outlineColor; s.outlineWidth = outlineWidth;
        s.shadow = shadow; s.shadowColor = shadowColor; s.shadowX = shadowX; s.shadowY = shadowY;
        s.background = background; s.backgroundColor = backgroundColor;
        s.backgroundPadding = backgroundPadding; s.backgroundRadius = backgroundRadius;
        s.animIn = animIn; s.animOut = animOut; s.animDuration = animDuration;
        return s;
    }
}
