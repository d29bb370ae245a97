/*
 * Shows every preset from TitlePresets as a tile with a rendered preview, and a click either
 * restyles the selected text clip or adds a new title. The mode is chosen each frame from the
 * session's primary selection. Preview textures are cached by preset name across frames and
 * released in close.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.core.image.ColorUtil;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.TextStyle;
import dev.zenrerex.core.text.TextRenderer;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.editor.TitlePresets;
import dev.zenrerex.mc.media.FrameTexture;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Toasts;
import dev.zenrerex.mc.ui.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Bundled title styles as a preview grid: add a new title, or restyle the selected
 *  text clip while keeping its words. */
public final class TitlePresetsDialog extends Dialog {

    /**
     * Preview textures keyed by preset name; this dialog owns them and frees them in close.
     */
    private final Map<String, FrameTexture> previews = new HashMap<>();

    public TitlePresetsDialog(EditorScreen ed) {
        super(ed, "Title presets", 470, 320);
    }

    @Override
    public void close() {
        // Each cached texture is closed before the map is cleared, so reopening the dialog builds
        // fresh ones.
        for (FrameTexture t : previews.values()) t.close();
        previews.clear();
        super.close();
    }

    /**
     * Thumbnail size, a 16:9 ratio.
     */
    private static final int PW = 144, PH = 81;

    @Override
    protected void body(Ui ui, int x, int y, int w, int h) {
        EditorSession s = editor.session();
        Clip target = s == null ? null : s.primarySelection();
        boolean restyle = target != null && target.type == ClipType.TEXT;
        ui.text(restyle ? "Click to restyle the selected text (its words are kept)"
                        : "Click to add a title at the playhead",
                x, y, Theme.TEXT_FAINT);
        Map<String, TextStyle> all = TitlePresets.all();
        List<String> names = new ArrayList<>(all.keySet());
        // Tiles are PW wide plus a 6 px gap, e.g. w = 450 gives 456 / 150 = 3 columns; the max
        // keeps at least one column on narrow widths.
        int cols = Math.max(1, (w + 6) / (PW + 6));
        for (int i = 0; i < names.size(); i++) {
            String n = names.get(i);
            TextStyle st = all.get(n);
            // Rows are PH + 18 apart: the 14 px label strip plus a 4 px gap; the grid starts 14 px
            // below the hint.
            int tx = x + (i % cols) * (PW + 6), ty = y + 14 + (i / cols) * (PH + 18);
            boolean hov = ui.hover(tx, ty, PW, PH + 14);
            ui.round(tx, ty, PW, PH + 14, 4, hov ? Theme.PANEL_3 : Theme.PANEL_2);
            // The preview is rendered once per preset at twice the thumbnail size.
            FrameTexture tex = previews.computeIfAbsent(n, k -> {
                // Composite the style over a sky/ground backdrop instead of transparent.
                Frame f = new Frame(PW * 2, PH * 2);
                for (int p = 0; p < f.argb.length; p++)
                    f.argb[p] = (p / (PW * 2)) < (PH * 0.6 * 2)
                            ? 0xFF5A8FD0 : 0xFF4E8A30; // upper 60% sky, rest ground
                Frame t = TextRenderer.render(st, PW * 2, PH * 2, Integer.MAX_VALUE);
                for (int p = 0; p < f.argb.length; p++)
                    f.argb[p] = ColorUtil.over(f.argb[p], t.argb[p], 1.0);
                FrameTexture ft = new FrameTexture("title");
                ft.upload(f);
                return ft;
            });
            // The 2x texture is drawn into a PW-2 by PH area inside the tile border.
            ui.texture(tex.id(), tx + 1, ty + 1, PW - 2, PH, tex.width(), tex.height());
            ui.text(ui.ellipsize(n, PW - 6), tx + 4, ty + PH + 4, Theme.TEXT);
            // Without a session the click is ignored and the dialog stays open.
            if (ui.clicked("title:" + i, tx, ty, PW, PH + 14) && s != null) {
                if (restyle) {
                    // The words are read before the edit because the clip's style is replaced
                    // whole by st.copy(), text included.
                    String keep = target.text.text;
                    s.edit("Title preset", () -> {
                        target.text = st.copy();
                        target.text.text = keep;
                    });
                } else {
                    editor.addText(st);
                }
                Toasts.show("Title", n);
                // Closing released the previews, so no later tile may make new ones.
                close();
                break;
            }
        }
    }
}
