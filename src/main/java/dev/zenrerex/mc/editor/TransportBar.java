/*
 * Draws the editor's transport strip. Each control is drawn and its click handled in the same
 * render call, and the layout runs left to right with a bx cursor and right to left with an rx
 * cursor. The left side drives the EditorSession playhead and the Playback state, shows a timecode
 * that turns into a text field on double-click, and then shows duration, speed, fps and
 * resolution. The right side shows the timeline zoom label and buttons and a preview volume slider
 * stored in the mod config. Tooltips show the current bindings through Shortcuts.label().
 */
package dev.zenrerex.mc.editor;

import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.mc.ui.Icons;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

import java.util.Locale;

/** The transport bar: play controls, timecode, timeline zoom and preview volume. */
public final class TransportBar {
    /**
     * The owning editor screen, which supplies the session, playback state, timeline and config.
     */
    private final EditorScreen ed;

    TransportBar(EditorScreen ed) { this.ed = ed; }

    public void render(Ui ui, int x, int y, int w, int h) {
        ui.rect(x, y, w, h, Theme.PANEL_2);
        ui.rect(x, y, w, 1, Theme.BORDER);
        ui.rect(x, y + h - 1, w, 1, Theme.BORDER);

        EditorSession s = ed.session();
        // Without a session, only the background and its two border lines are drawn.
        if (s == null) return;
        Project p = s.project();
        Playback pb = ed.state.playback();
        int fps = p.settings.fps;

        // bx is the left-to-right layout cursor. Each 14 px icon button moves it on by its size
        // plus a 2 px gap.
        int bx = x + 8;
        int by = y + 4;
        int sz = 14;

        if (ui.iconButton("tp:start", bx, by, sz, Icons.TO_START, "Go to start (" + Shortcuts.label("start") + ")", false)) {
            s.setPlayhead(0);
        }
        bx += sz + 2;
        if (ui.iconButton("tp:prev", bx, by, sz, Icons.STEP_BACK, "Previous frame (" + Shortcuts.label("prevFrame") + ")", false)) {
            pb.stop();
            s.stepFrames(-1);
        }
        bx += sz + 2;
        boolean playing = pb.playing();
        // The play button is 22 by 16 and sits 1 px higher than the icons, which is why bx then
        // moves on by 24.
        if (ui.button("tp:play", bx, by - 1, 22, 16, "", playing ? Icons.PAUSE : Icons.PLAY,
            Ui.Style.PRIMARY, (playing ? "Pause" : "Play") + " (" + Shortcuts.label("play") + ")  -  J/K/L shuttle", true)) {
            pb.toggle();
        }
        bx += 24;
        if (ui.iconButton("tp:next", bx, by, sz, Icons.STEP_FWD, "Next frame (" + Shortcuts.label("nextFrame") + ")", false)) {
            pb.stop();
            s.stepFrames(1);
        }
        bx += sz + 2;
        if (ui.iconButton("tp:end", bx, by, sz, Icons.TO_END, "Go to end (" + Shortcuts.label("end") + ")", false)) {
            s.setPlayhead(p.duration());
        }
        bx += sz + 2;
        // The button is drawn in its active state while looping is on, and each click flips
        // pb.loop.
        if (ui.iconButton("tp:loop", bx, by, sz, Icons.REDO, "Loop playback", pb.loop)) pb.loop = !pb.loop;

        // --- timecode: hover shows it, double-click types a new one ---
        bx += sz + 10;
        String tc = Time.timecode(s.playhead(), fps);
        String typed = null;
        // While the field is being edited, a text field is shown, and a committed entry is sent to
        // jumpTo(). Otherwise a read-only box is drawn instead.
        if (ui.editing("tp:tc")) {
            typed = ui.textField("tp:tc", bx, by, 84, 14, tc, null);
            if (ui.committed("tp:tc")) jumpTo(s, typed, fps);
        } else {
            int tw = 84;
            boolean hov = ui.hover(bx, by, tw, 14);
            ui.round(bx, by, tw, 14, 3, 0xFF0F1012);
            ui.textCentered(tc, bx + tw / 2, by + 3, Theme.ACCENT);
            if (hov) ui.setHovered("tp:tcv", "Current time - double-click to type a timecode");
            // The press is consumed, and the field is focused with the current timecode as its
            // starting text.
            if (hov && ui.doubleClicked(0)) { ui.consumePress(); ui.focus("tp:tc", tc); }
        }
        bx += 90;
        ui.text("/ " + Time.timecode(p.duration(), fps), bx, by + 3, Theme.TEXT_DIM);
        // The cursor moves by the width of a fixed sample string, not the real duration text, so
        // the fields after it keep their place whatever the digits are.
        bx += ui.textWidth("/ 00:00:00:00") + 12;
        // The speed is shown only while playing at a rate other than 1x. For example, a speed of
        // -2 renders as "-x2".
        if (Math.abs(pb.speed() - 1.0) > 1e-9 && pb.playing()) {
            ui.text(String.format(Locale.ROOT, "%sx%.0f", pb.speed() < 0 ? "-" : "",
                Math.abs(pb.speed())), bx, by + 3, Theme.GOLD);
            bx += 34;
        }
        ui.text(fps + " FPS", bx, by + 3, Theme.TEXT_DIM);
        bx += 46;
        ui.text(p.settings.width + "x" + p.settings.height, bx, by + 3, Theme.TEXT_FAINT);

        // --- timeline zoom ---
        int rx = x + w - 8;
        // timelineZoom is shown directly as a percentage.
        double zoomPct = p.timelineZoom;
        String zl = String.format(Locale.ROOT, "Zoom: %.0f%%", zoomPct);
        ui.textRight(zl, rx, by + 3, Theme.TEXT_DIM);
        rx -= ui.textWidth(zl) + 8;
        // The zoom-in factor 1.25 and zoom-out factor 0.8 multiply to 1, so one step in followed
        // by one step out gets back to the same zoom.
        if (ui.iconButton("tp:zin", rx - sz, by, sz, Icons.PLUS, "Zoom in (" + Shortcuts.label("zoomIn") + ")", false)) {
            ed.timeline.zoom(1.25, -1);
        }
        rx -= sz + 2;
        if (ui.iconButton("tp:zout", rx - sz, by, sz, Icons.MINUS, "Zoom out (" + Shortcuts.label("zoomOut") + ")", false)) {
            ed.timeline.zoom(0.8, -1);
        }
        rx -= sz + 2;
        if (ui.iconButton("tp:fit", rx - sz, by, sz, Icons.ZOOM_IN, "Fit the whole timeline", false)) {
            ed.timeline.fit();
        }
        rx -= sz + 10;
        // Preview monitor volume (stored on the config; affects the preview only).
        float vol = ed.mc.config.previewVolume;
        // The volume runs from 0 to 1.5, so the preview can be boosted above 1.
        double nv = ui.slider("tp:vol", rx - 60, by + 3, 60, 8, vol, 0, 1.5, null,
            "Preview volume (does not affect export)");
        // The config value is written only when it has changed by more than 1e-4, and save() is
        // called only once the slider reports deactivation, not on every frame it moves.
        if (Math.abs(nv - vol) > 1e-4) ed.mc.config.previewVolume = (float) nv;
        if (ui.deactivated("tp:vol")) ed.mc.config.save();
        // The mute icon is shown once the volume is at or below 0.001.
        ui.icon(nv <= 0.001 ? Icons.MUTE : Icons.SPEAKER, rx - 74, by + 2, Theme.TEXT_DIM);
    }

    /**
     * Reads the fields from the right, separated by ':', ';' or '.'. The last field is frames,
     * then seconds, minutes and hours. At 30 fps, "00:01:02:05" gives 5 + 2*30 + 1*1800 = 1865
     * frames, and a shorter "2:05" gives 65. Any failure leaves the playhead where it was,
     * including non-numeric fields or more than four fields, which run past the end of mult.
     */
    private static void jumpTo(EditorSession s, String text, int fps) {
        try {
            String[] parts = text.trim().split("[:;.]");
            long frames = 0;
            // mult[i - 1] is the frame count of one second, one minute and one hour, for fields 1,
            // 2 and 3 counted from the right.
            int[] mult = {fps, 60 * fps, 3600 * fps};
            for (int i = 0; i < parts.length; i++) {
                int v = Integer.parseInt(parts[parts.length - 1 - i]);
                frames += (i == 0 ? v : (long) v * mult[i - 1]);
            }
            s.setPlayhead(Time.frameStart(frames, fps));
        } catch (Exception ignored) {
            // a malformed timecode is ignored
        }
    }
}
