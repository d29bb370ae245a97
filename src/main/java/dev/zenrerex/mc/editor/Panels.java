package dev.zenrerex.mc.editor;

import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

/**
 * Reusable chrome for the workspace docks: panel frame + header, tab bar,
 * and a minimal scroll viewport with a thin rail.
 */
public final class Panels {

    public static final int HEADER_H = 16;

    private Panels() {}

    /** Panel body surface with right and bottom edge lines. */
    public static void frame(Ui ui, int x, int y, int w, int h) {
        ui.rect(x, y, w, h, Theme.PANEL);
        ui.rect(x + w - 1, y, 1, h, Theme.BORDER);
        ui.rect(x, y + h - 1, w, 1, Theme.BORDER);
    }

    /** Top header strip with a small accent tick + uppercase label. */
    public static void header(Ui ui, int x, int y, int w, String title) {
        ui.rect(x, y, w, HEADER_H, Theme.HEADER);
        ui.blockTexture(x, y, w, HEADER_H, 0x08FFFFFF);
        ui.rect(x, y + HEADER_H - 1, w, 1, Theme.BORDER);
        ui.rect(x + 6, y + 5, 2, 6, Theme.ACCENT);
        ui.text(title.toUpperCase(), x + 12, y + 4, Theme.TEXT_DIM);
    }

    public static int lastTabsHeight = 14;

    /** Returns the (possibly updated) active tab index. */
    public static int tabs(Ui ui, String id, int x, int y, int w, String[] labels,
                           int selected) {
        int tx = x;
        int startY = y;
        for (int i = 0; i < labels.length; i++) {
            int tw = ui.textWidth(labels[i]) + 12;
            // Wraps only when the row already holds a tab, so a tab wider than the panel takes a
            // row alone instead of leaving an empty row above it.
            if (tx > x && tx + tw > x + w) {       // wrap to a new row
                tx = x;
                y += 16;
            }
            boolean sel = i == selected;
            boolean hov = ui.hover(tx, y, tw, 14);
            if (ui.clicked(id + ":" + i, tx, y, tw, 14)) selected = i;
            if (sel) ui.round(tx, y, tw, 14, 3, Theme.PANEL_3);
            else if (hov) ui.round(tx, y, tw, 14, 3, Theme.HOVER);
            ui.text(labels[i], tx + 6, y + 3, sel ? Theme.TEXT : Theme.TEXT_DIM);
            if (sel) ui.rect(tx + 4, y + 12, tw - 8, 1, Theme.ACCENT);
            tx += tw + 2;
        }
        // Rows are 16 apart and the last is 14 tall, so two rows give 16 + 14 = 30; callers read
        // this static after the call to lay out what follows.
        lastTabsHeight = (y - startY) + 14;
        return selected;
    }

    /**
     * A scroll viewport over (x,y,w,h). Returns the clamped scroll value.
     */
    public static int scroll(Ui ui, int x, int y, int w, int h, int scroll, int contentH) {
        int max = Math.max(0, contentH - h);
        if (ui.hover(x, y, w, h) && ui.scrollAvailable()) {
            // Each wheel unit moves 18 px, and a positive amount scrolls toward the top.
            scroll -= (int) (ui.takeScroll() * 18.0);
        }
        scroll = Math.max(0, Math.min(max, scroll));

        if (max > 0) {  // thin rail
            // Here contentH exceeds h, so there is no division by zero; h=100 and contentH=400
            // give a 25 px rail, never less than 12.
            int barH = Math.max(12, h * h / contentH);
            // Maps scroll 0..max onto 0..h-barH, so the rail touches the bottom only at max.
            int barY = y + (int) ((h - barH) * ((double) scroll / max));
            ui.round(x + w - 4, barY, 3, barH, 1, Theme.alpha(-1, 0.18));
        }
        return scroll;
    }
}
