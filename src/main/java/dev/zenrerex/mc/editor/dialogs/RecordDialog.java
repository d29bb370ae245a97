/*
 * Lets the user pick a recording mode and its options, then starts recording and closes the
 * dialog. The constructor seeds the mode and radius from the saved config. The body redraws them
 * every frame, and some checkboxes and the video frame rate write into the config directly as they
 * change. Mode and radius are copied into the config and saved only when Start is pressed. Start
 * is enabled only with a world loaded, and for any mode other than REPLAY, only with FFmpeg
 * available.
 */
package dev.zenrerex.mc.editor.dialogs;

import dev.zenrerex.mc.ZenreRexConfig;
import dev.zenrerex.mc.editor.Dialog;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.record.RecordingController;
import dev.zenrerex.mc.ui.Icons;
import dev.zenrerex.mc.ui.Sounds;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Toasts;
import dev.zenrerex.mc.ui.Ui;

import java.util.ArrayList;
import java.util.List;

public final class RecordDialog extends Dialog {

    private RecordingController.Mode mode;
    private int radiusIdx;
    /**
     * Holds the radius used when the Custom entry (index 4) is selected. It is kept even while a
     * preset is chosen, so switching back to Custom restores it.
     */
    private double customRadius;

    /** Preset recording radii in blocks. */
    private static final int[] RADII = {32, 64, 128, 256};

    /**
     * A stored mode name that is not a valid enum constant falls back to REPLAY. A stored radius
     * that matches no preset selects Custom: a radius of 100 gives radiusIdx 4 and customRadius
     * 100.
     */
    public RecordDialog(EditorScreen ed) {
        super(ed, "Record", 360, 250);
        ZenreRexConfig c = ed.mc.config;
        try {
            mode = RecordingController.Mode.valueOf(c.recordMode);
        } catch (Exception e) {
            mode = RecordingController.Mode.REPLAY;
        }
        radiusIdx = 4;
        for (int i = 0; i < RADII.length; i++) if (RADII[i] == c.recordRadius) radiusIdx = i;
        customRadius = c.recordRadius;
    }

    @Override
    protected void body(Ui ui, int x, int y, int w, int h) {
        ZenreRexConfig c = editor.mc.config;
        // Cards are a third of the width, less two 4-pixel gaps. For example, w 344 gives cw 112.
        int cw = (w - 8) / 3;
        RecordingController.Mode[] modes = RecordingController.Mode.values();
        for (int i = 0; i < modes.length; i++) {
            RecordingController.Mode m = modes[i];
            int cx = x + i * (cw + 4);
            boolean sel = m == mode;
            boolean hov = ui.hover(cx, y, cw, 64);
            ui.round(cx, y, cw, 64, 4, sel ? 0xFF243A20 : (hov ? Theme.PANEL_3 : Theme.PANEL_2));
            if (sel) ui.roundBorder(cx, y, cw, 64, 4, Theme.ACCENT);
            ui.icon(m == RecordingController.Mode.VIDEO ? Icons.FILM
                    : m == RecordingController.Mode.REPLAY ? Icons.CAMERA : Icons.LAYOUT,
                    cx + cw / 2 - 9, y + 6, sel ? Theme.ACCENT : Theme.TEXT_DIM, 2);
            // Each card title is a letter from 'A' upward plus the first word of the mode label.
            ui.textCentered((char) ('A' + i) + "  " + m.label.split(" ")[0], cx + cw / 2, y + 28, Theme.TEXT);
            int ly = y + 40;
            for (String line : wrapped(ui, m.help, cw - 8)) {
                ui.textCentered(line, cx + cw / 2, ly, Theme.TEXT_FAINT);
                ly += 9;
                // Help lines start at y+40, 9 pixels apart, and drawing stops once a line has gone
                // past y+60. That allows at most three lines: after three, ly is y+67.
                if (ly > y + 60) break;
            }
            if (ui.clicked("rec:mode" + i, cx, y, cw, 64)) mode = m;
        }

        int yy = y + 72;
        // Every mode except VIDEO shows the world-capture options, so a mode other than VIDEO and
        // REPLAY shows both these and the video section.
        boolean replay = mode != RecordingController.Mode.VIDEO;
        if (replay) {
            ui.text("Recording radius", x, yy + 3, Theme.TEXT_DIM);
            String[] opts = {"32 blocks", "64 blocks", "128 blocks", "256 blocks", "Custom"};
            radiusIdx = ui.dropdown("rec:radius", x + 100, yy, 110, 14, opts, radiusIdx,
                    "World area captured around you");
            if (radiusIdx == 4) {
                // The custom radius is limited to 8..512 blocks in steps of 1.
                customRadius = ui.number("rec:custom", x + 216, yy, 60, 14, customRadius, 1, 8, 512, "%.0f",
                        "Custom radius in blocks");
            }
            yy += 20;
            c.recordParticles = ui.checkbox("rec:particles", x, yy, "Record particles", c.recordParticles, null);
            c.recordSounds = ui.checkbox("rec:sounds", x + 150, yy, "Record sound events", c.recordSounds, null);
            yy += 16;
        }
        if (mode != RecordingController.Mode.REPLAY) {
            ui.text("Video frame rate", x, yy + 3, Theme.TEXT_DIM);
            String[] fps = {"24", "30", "60"};
            // Only 24 and 60 map to their own entries, and any other stored rate shows as 30.
            // Because the result is written back every frame, a stored 25 becomes 30 once the
            // video section is drawn.
            int fi = c.recordVideoFps == 24 ? 0 : (c.recordVideoFps == 60 ? 2 : 1);
            int nf = ui.dropdown("rec:fps", x + 100, yy, 60, 14, fps, fi, "Frames per second of the screen recording");
            c.recordVideoFps = Integer.parseInt(fps[nf]);
            yy += 18;
            ui.text("Game audio is not captured; add music in the editor.", x, yy, Theme.TEXT_FAINT);
            yy += 12;
            if (!editor.mc.hasFFmpeg()) {
                ui.text("FFmpeg is required for video recording.", x, yy, Theme.DANGER);
                yy += 12;
            }
        }
        if (replay && editor.game.method_1558() != null) {
            ui.text("Multiplayer: only what the server sends to you is recorded.", x, yy, Theme.GOLD);
            yy += 12;
        }
        if (editor.game.field_1687 == null) {
            ui.text("Join a world to record.", x, y + h - 30, Theme.DANGER);
        }

        boolean can = editor.game.field_1687 != null
                && (mode == RecordingController.Mode.REPLAY || editor.mc.hasFFmpeg());
        if (ui.button("rec:start", x + w - 120, y + h - 18, 120, 16, "Start recording", Icons.RECORD,
                Ui.Style.DANGER, "The editor closes; press F7 or reopen ZenreRex to stop", can)) {
            // The custom radius is truncated to an int. The choice is saved before starting, so it
            // persists even if start reports an error.
            int radius = radiusIdx < 4 ? RADII[radiusIdx] : (int) customRadius;
            c.recordMode = mode.name();
            c.recordRadius = radius;
            c.save();
            // start returns an error message, or null on success.
            String err = editor.mc.recorder().start(mode, radius);
            if (err != null) {
                Toasts.error("Cannot record", err);
            } else {
                Sounds.record();
                close();
                editor.game.method_1507(null);
                Toasts.show("Recording", mode.label + "  -  press F7 to stop");
            }
        }
        if (ui.button("rec:cancel", x + w - 204, y + h - 18, 80, 16, "Cancel", Ui.Style.NORMAL)) close();
    }

    /**
     * Greedy word wrap on single spaces: a word is added to the line unless that pushes the line
     * past w. A word wider than w on its own is kept whole on its own line. Empty text yields one
     * empty line.
     */
    static List<String> wrapped(Ui ui, String text, int w) {
        List<String> out = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String t = line.length() == 0 ? word : line + " " + word;
            if (ui.textWidth(t) > w && line.length() > 0) {
                out.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(t);
            }
        }
        out.add(line.toString());
        return out;
    }
}
