/*
 * Builds the named text styles offered as title presets, along with a reusable subtitle style.
 * all() creates a new LinkedHashMap of freshly built TextStyle objects on every call, so entries
 * keep the order they are put in. Each preset starts from base(), which sets text, font, size,
 * colour and the font-dependent bold flag, and then sets its own outline, background, alignment
 * and animation fields. subtitle() builds on base() too and supplies the last entry.
 */
package dev.zenrerex.mc.editor;

import dev.zenrerex.core.project.TextStyle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ready-made title looks, plus the subtitle default.
 */
public final class TitlePresets {
    private TitlePresets() {}

    /** name -> style (its own text is a sample) */
    public static Map<String, TextStyle> all() {
        // A LinkedHashMap keeps the presets in the order they are added. Because every call builds
        // new styles, changing a returned style does not affect later calls.
        Map<String, TextStyle> m = new LinkedHashMap<>();

        // The Minecraft font gets bold = false from base(), so this preset relies on a shadow
        // rather than bold.
        TextStyle title = base("ZENREREX", "Minecraft", 120, 0xFFFFFFFF);
        title.shadow = true;
        title.animIn = "pop";
        m.put("Big title (Minecraft font)", title);

        // The sample text holds a line break, so this preset shows two lines.
        TextStyle ach = base("Advancement Made!\nYour first cinematic", "Minecraft", 40, 0xFFFFFF55);
        ach.background = true;
        ach.backgroundColor = 0xE0212121;
        ach.backgroundPadding = 28;
        ach.backgroundRadius = 6;
        ach.align = 0;
        ach.animIn = "slide_left";
        ach.animOut = "slide_left";
        m.put("Advancement toast", ach);

        TextStyle sub = base("Subtitle text", "Minecraft", 48, 0xFFAAAAAA);
        sub.animIn = "fade";
        m.put("Grey subtitle", sub);

        TextStyle chat = base("<Steve> hello world", "Minecraft", 36, 0xFFFFFFFF);
        chat.background = true;
        chat.backgroundColor = 0x80000000;
        chat.backgroundPadding = 10;
        chat.backgroundRadius = 0;
        chat.align = 0;
        chat.animIn = "typewriter";
        chat.animOut = "fade";
        m.put("Chat message", chat);

        // Serif is not the Minecraft font, so base() turns bold on here.
        TextStyle gold = base("LEGENDARY", "Serif", 140, 0xFFF2C14E);
        gold.outlineWidth = 4;
        gold.outlineColor = 0xFF5A3A00;
        gold.shadowColor = 0xC0000000;
        gold.animIn = "pop";
        m.put("Gold enchanted", gold);

        TextStyle redstone = base("REDSTONE", "SansSerif", 130, 0xFFFF4040);
        redstone.outlineWidth = 3;
        redstone.outlineColor = 0xFF400000;
        redstone.animIn = "slide_up";
        m.put("Redstone headline", redstone);

        TextStyle lower = base("Episode 1\nThe Village", "SansSerif", 56, 0xFFFFFFFF);
        lower.background = true;
        lower.backgroundColor = 0xC03E9A30;
        lower.backgroundPadding = 22;
        lower.backgroundRadius = 10;
        lower.align = 0;
        lower.animIn = "slide_left";
        m.put("Grass lower third", lower);

        TextStyle diamond = base("DIAMONDS!", "Minecraft", 110, 0xFF4FE3E8);
        diamond.outlineWidth = 2;
        diamond.outlineColor = 0xFF0E4F55;
        diamond.animIn = "pop";
        m.put("Diamond pop", diamond);

        // The last entry reuses subtitle(), with the preset's own name as its sample text.
        m.put("Clean subtitle", subtitle("Clean subtitle"));
        return m;
    }

    /**
     * Shared starting point for every style in this class. The fields it does not set keep
     * whatever values a new TextStyle has.
     */
    private static TextStyle base(String text, String font, double size, int color) {
        TextStyle s = new TextStyle();
        s.text = text;
        s.font = font;
        s.size = size;
        s.color = color;
        // Bold for every font except the Minecraft one.
        s.bold = !"Minecraft".equals(font);
        return s;
    }

    /** The clean subtitle style. */
    public static TextStyle subtitle(String text) {
        TextStyle s = base(text, "SansSerif", 54, 0xFFFFFFFF);
        // Set explicitly, so this style is bold no matter what the font rule in base() decides.
        s.bold = true;
        s.outlineWidth = 3;
        s.outlineColor = 0xFF000000;
        // Shadow and both animations are set explicitly here, rather than being left at the
        // TextStyle defaults.
        s.shadow = false;
        s.animIn = "none";
        s.animOut = "none";
        return s;
    }
}
