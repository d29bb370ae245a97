/*
 * Draws the editor's inspector side panel each frame in immediate-mode style, rebuilding every row
 * from the current session instead of keeping widget objects. render picks one of three views:
 * project settings when nothing is selected, a multi-selection header followed by the primary
 * clip, or the primary clip alone, which is split into tabs chosen by clip type. Every builder
 * shares per-frame fields (the Ui, the session, the content column x/w, the vertical cursor cy and
 * the clip-local time local), so render must set them before any section runs. Each builder draws
 * its rows at cy and then advances it. Value changes go back to the project through session edits
 * so they can be undone; continuous number drags are wrapped in beginEdit/changed/endEdit instead.
 */
package dev.zenrerex.mc.editor;

import dev.zenrerex.core.audio.AudioMixer;
import dev.zenrerex.core.camera.CameraKey;
import dev.zenrerex.core.camera.CameraMode;
import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.effects.Effect;
import dev.zenrerex.core.effects.EffectRegistry;
import dev.zenrerex.core.effects.ParamDef;
import dev.zenrerex.core.effects.Transitions;
import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.keyframe.Interpolation;
import dev.zenrerex.core.keyframe.Keyframe;
import dev.zenrerex.core.media.AudioSource;
import dev.zenrerex.core.project.AudioProps;
import dev.zenrerex.core.project.BlendMode;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.EffectInstance;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.TextStyle;
import dev.zenrerex.core.project.Transform;
import dev.zenrerex.core.project.Transition;
import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.ClipTimeMapper;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.core.timeline.TimelineOps;
import dev.zenrerex.mc.editor.dialogs.EffectsDialog;
import dev.zenrerex.mc.editor.dialogs.TextEditDialog;
import dev.zenrerex.mc.editor.dialogs.TitlePresetsDialog;
import dev.zenrerex.mc.ui.FilePicker;
import dev.zenrerex.mc.ui.Icons;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleConsumer;

/** Context-sensitive panel: project settings, or an editor for the selected clip. */
public final class InspectorPanel {

    /**
     * Owning editor screen; supplies the session, dialogs, the preview, the game client and the
     * mod config used below.
     */
    private final EditorScreen ed;
    /**
     * scroll is the panel's scroll offset in pixels; contentH is the height the last render
     * filled, used as the scroll range on the next frame.
     */
    private int scroll, contentH;
    /**
     * Remembers the last open tab for each clip type, so switching between clips of the same type
     * keeps the same tab open.
     */
    private final Map<ClipType, Integer> tabByType = new HashMap<>();
    /**
     * Index into the primary clip's camera key list whose detail rows are expanded, or -1 when
     * none is.
     */
    private int selectedCamKey = -1;
    /**
     * Effect instance ids whose parameter rows are folded away; view state only, never part of an
     * undoable edit.
     */
    private final Set<String> collapsedEffects = new HashSet<>();

    InspectorPanel(EditorScreen ed) { this.ed = ed; }

    /**
     * The scroll range comes from contentH measured on the previous frame, so a panel that grows
     * or shrinks is clamped correctly one frame later.
     */
    public void render(Ui ui, int px, int py, int pw, int ph) {
        Panels.frame(ui, px, py, pw, ph);
        Panels.header(ui, px, py, pw, "Inspector");
        EditorSession s = ed.session();
        if (s == null) return;
        // Sets the shared per-frame state before any builder reads it; the header and frame above
        // do not depend on it, so they are drawn even when there is no session.
        this.ui = ui; this.s = s;
        x = px + 8; w = pw - 16;
        // The content area starts below the 18 px header and keeps a 3 px bottom margin.
        int top = py + 18, h = ph - 18 - 3;
        scroll = Panels.scroll(ui, px, top, pw, h, scroll, contentH + 10);
        ui.pushClip(px, top, pw - 5, h);
        // The cursor starts 4 px below the header, shifted up by the scroll offset so rows scroll
        // under the clip rectangle.
        cy = top + 4 - scroll;
        // Remembers where the cursor started so the total height used can be measured after the
        // section is built.
        int start = cy;

        List<Clip> sel = s.selectedClips();
        Clip c = s.primarySelection();
        if (c == null) projectSection();
        else if (sel.size() > 1
                && sel.stream().noneMatch(other -> other != c && other.linkId != null && other.linkId.equals(c.linkId) && sel.size() == 2)) {
            // The multi-selection view is skipped only when exactly two clips are selected and the
            // second shares the primary's link id, such as a linked picture and sound pair; that
            // pair is edited as one clip.
            multiSection(sel, c);
        }
        else clipSection(c);

        // The distance the cursor has moved is the content height; render stores it for the next
        // frame's scroll range.
        contentH = cy - start;
        ui.popClip();
    }

    // ---- per-frame building state ---------------------------------------------------
    private Ui ui;
    /**
     * Set by render at the start of each frame and read by every builder below.
     */
    private EditorSession s;
    /**
     * x and w bound the content column inside the 8 px side padding; cy is the vertical cursor
     * each row draws at and then advances.
     */
    private int x, w, cy;
    /**
     * Clip-local time of the playhead, clamped into the clip; animated values are read and keyed
     * at this time.
     */
    private long local;

    // ---- primitives -------------------------------------------------------------------
    private void heading(String t) {
        // Uppercase title followed by a 1 px rule that fills the rest of the column width;
        // together they use 17 px of height, counting the 4 px top gap.
        cy += 4;
        ui.text(t.toUpperCase(Locale.ROOT), x, cy, Theme.ACCENT);
        ui.rect(x + ui.textWidth(t.toUpperCase(Locale.ROOT)) + 4, cy + 4, w - ui.textWidth(t.toUpperCase(Locale.ROOT)) - 4, 1, Theme.BORDER);
        cy += 13;
    }

    /**
     * Labels are cut to 64 px because value widgets begin at x + 66; the label does not move cy,
     * its row widget does.
     */
    private void label(String t) { ui.text(ui.ellipsize(t, 64), x, cy + 3, Theme.TEXT_DIM); }

    /**
     * Each wrapped line takes 10 px, and a 2 px gap follows the whole note.
     */
    private void note(String t, int color) {
        for (String line : wrap(t, w)) { ui.text(line, x, cy, color); cy += 10; }
        cy += 2;
    }

    /**
     * Greedy word wrap: each paragraph between newlines is split on spaces, and words are added
     * until the next one would pass width. A single word wider than width is never broken; it
     * stays alone on its own line, because a break only happens when the line already holds text.
     * With "a bb ccc" where only "a bb" fits, the result is "a bb" then "ccc".
     */
    private List<String> wrap(String text, int width) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ")) {
                String tryLine = line.length() == 0 ? word : line + " " + word;
                if (ui.textWidth(tryLine) > width && line.length() > 0) { out.add(line.toString()); line = new StringBuilder(word); }
                else line = new StringBuilder(tryLine);
            }
            out.add(line.toString());
        }
        return out;
    }

    /** Animatable numeric row: label + number field (current value at playhead) + keyframe toggle. */
    private void prop(String id, String label, AnimatedValue av, double step, double min, double max,
                      String fmt, double displayScale, String tip) {
        label(label);
        // The field starts after the label column and, for an animatable value, leaves 30 px on
        // the right for the keyframe toggle and the previous/next arrows.
        int fx = x + 66, fw = w - 66 - (av != null ? 30 : 0);
        // The stored value is multiplied for display; with displayScale 100 a stored 0.25 appears
        // as 25.0%, and the new value is divided by the same factor before it is stored.
        double v = av.at(local) * displayScale;
        double nv = ui.number(id, fx, cy, fw, 13, v, step, min, max, fmt, tip);
        undoFor(id, label);
        // Tiny changes are ignored so floating-point noise from the widget round trip does not
        // create edits.
        if (Math.abs(nv - v) > 1e-9) {
            // Written through the preview helper at the clip-local time, so an animated property
            // gets a key there and a static one has its value changed.
            PreviewPanel.setAnimated(av, local, nv / displayScale);
            // A field no longer active (for example a typed value that was just committed) closes
            // the undo step now; during a live drag only changed is signalled, and undoFor closes
            // the step on release.
            if (!ui.isActive(id)) s.endEdit(); else s.changed();
        }
        keyframeControls(id, av, fx + fw + 2, label);
        cy += 16;
    }

    /**
     * Opens an undo step when the field becomes active, or when it is being edited and no step is
     * pending yet; it closes the step when the field is released. Called after the widget each
     * frame, so one drag makes one undo entry.
     */
    private void undoFor(String id, String label) {
        if (ui.activated(id) || (ui.editing(id) && !s.undoStack().pending())) s.beginEdit(label);
        if (ui.deactivated(id)) s.endEdit();
    }

    private void keyframeControls(String id, AnimatedValue av, int kx, String label) {
        // A key counts as at the playhead when it lies within half a frame of local at the project
        // frame rate.
        Keyframe at = av.keyAt(local, Time.frameDuration(s.project().settings.fps) / 2);
        // The diamond icon is filled and shown toggled when a key sits at the playhead; clicking
        // it removes that key, otherwise it adds one.
        if (ui.iconButton(id + ":kf", kx, cy + 2, 10,
                at != null ? Icons.KEYFRAME : Icons.KEYFRAME_EMPTY,
                at != null ? "Remove keyframe" : (av.animated() ? "Add keyframe here" : "Animate: add first keyframe at the playhead"),
                at != null)) {
            s.edit(at != null ? "Remove keyframe" : "Add keyframe", () -> {
                if (at != null) {
                    // The current value is read before the key is removed, so when the last key
                    // goes the property keeps the value it showed instead of jumping.
                    double cur = av.at(local);
                    av.removeKeyNear(local, Time.frameDuration(s.project().settings.fps) / 2);
                    if (!av.animated()) av.value = cur;
                } else {
                    // A new key records the value already interpolated at the playhead, so adding
                    // it does not change the picture.
                    av.setKey(local, av.at(local), Interpolation.SMOOTHSTEP);
                }
            });
        }
        // Previous / next keyframe navigation.
        if (av.animated()) {
            Keyframe prev = null, next = null;
            for (Keyframe k : av.keys) {
                // The 1-unit margin on each side keeps a key sitting exactly at the playhead from
                // being picked as previous or next.
                if (k.time < local - 1 && (prev == null || k.time > prev.time)) prev = k;
                if (k.time > local + 1 && (next == null || k.time < next.time)) next = k;
            }
            Clip c = s.primarySelection();
            // Keys are clip-local, so the clip start is added to get the timeline time to jump to.
            if (prev != null && ui.iconButton(id + ":kp", kx + 11, cy + 2, 8, Icons.STEP_BACK, "Previous keyframe", false))
                s.setPlayhead(c.start + prev.time);
            if (next != null && ui.iconButton(id + ":kn", kx + 20, cy + 2, 8, Icons.STEP_FWD, "Next keyframe", false))
                s.setPlayhead(c.start + next.time);
        }
    }

    /**
     * Draws a plain label and number field and returns the value shown by the widget without
     * applying it; the caller decides what to do with it.
     */
    private double numberRow(String id, String label, double value, double step, double min, double max, String fmt, String tip) {
        label(label);
        double nv = ui.number(id, x + 66, cy, w - 66, 13, value, step, min, max, fmt, tip);
        undoFor(id, label);
        cy += 16;
        return nv;
    }

    private void numberSet(String id, String label, double value, double step, double min, double max, String fmt, String tip,
                           DoubleConsumer set) {
        double nv = numberRow(id, label, value, step, min, max, fmt, tip);
        // Applies the value through the setter only when it really changed, then closes or
        // continues the undo step the same way prop does.
        if (Math.abs(nv - value) > 1e-9) { set.accept(nv); if (!ui.isActive(id)) s.endEdit(); else s.changed(); }
    }

    /**
     * Returns the checkbox's new state; callers compare it with the old one and make an edit when
     * it differs.
     */
    private boolean check(String id, String label, boolean v, String tip) {
        boolean nv = ui.checkbox(id, x, cy, label, v, tip);
        cy += 14;
        return nv;
    }

    /**
     * Returns the chosen option index; a row takes 16 px of height.
     */
    private int dropdownRow(String id, String label, String[] options, int sel, String tip) {
        label(label);
        int ns = ui.dropdown(id, x + 66, cy, w - 66, 13, options, sel, tip);
        cy += 16;
        return ns;
    }

    /**
     * Returns the chosen colour; callers make an edit only when it differs.
     */
    private int colorRow(String id, String label, int color, String tip) {
        label(label);
        int nc = ui.color(id, x + 66, cy, w - 66, 13, color, tip);
        cy += 16;
        return nc;
    }

    // ---- project ----------------------------------------------------------------------
    private void projectSection() {
        Project p = s.project();
        heading("Project");
        ui.text(ui.ellipsize(p.name, w), x, cy, Theme.TEXT);
        cy += 12;
        String[] res = {"1280 x 720 (720p)", "1920 x 1080 (1080p)", "2560 x 1440 (1440p)", "3840 x 2160 (4K)",
                "1080 x 1920 (vertical)", "1080 x 1080 (square)"};
        // Same order as res; index i in one matches index i in the other.
        int[][] dims = {{1280, 720}, {1920, 1080}, {2560, 1440}, {3840, 2160}, {1080, 1920}, {1080, 1080}};
        // Stays -1 when the canvas size is not one of the presets, and the dropdown then has no
        // option chosen.
        int cur = -1;
        for (int i = 0; i < dims.length; i++) if (dims[i][0] == p.settings.width && dims[i][1] == p.settings.height) cur = i;
        int ns = dropdownRow("insp:res", "Canvas", res, cur, "Project canvas size (export can use any size)");
        // An edit is made only for a real preset choice (ns >= 0) that differs from the current
        // one.
        if (ns != cur && ns >= 0) s.edit("Canvas size", () -> { p.settings.width = dims[ns][0]; p.settings.height = dims[ns][1]; });

        String[] fps = {"24", "25", "30", "50", "60", "120"};
        // Falls back to the first option when the project frame rate is not one of the listed
        // values.
        int fi = 0;
        for (int i = 0; i < fps.length; i++) if (Integer.parseInt(fps[i]) == p.settings.fps) fi = i;
        int nf = dropdownRow("insp:fps", "Frame rate", fps, fi, "Timeline frame rate");
        if (nf != fi) s.edit("Frame rate", () -> p.settings.fps = Integer.parseInt(fps[nf]));

        int bg = colorRow("insp:bg", "Background", p.settings.background, "Colour behind all layers");
        // The alpha byte is forced to full, so the background colour is always opaque whatever the
        // picker returns.
        if (bg != p.settings.background) s.edit("Background", () -> p.settings.background = bg | 0xFF000000);

        cy += 4;
        note("Duration " + Time.timecode(p.duration(), p.settings.fps)
                + "   " + p.allClips().size() + " clips   " + p.media.size() + " media", Theme.TEXT_FAINT);

        // The tips block is shown while the config flag is on; Hide tips turns it off and saves
        // the config straight away.
        if (ed.mc.config.showTips) {
            heading("Quick start");
            String[] steps = {
                    "1. Press Record (or F7 in game) and play.",
                    "2. Stop recording; open ZenreRex (M).",
                    "3. Drag the replay onto the timeline.",
                    "4. Select it, press V to fly the camera, C to add camera keyframes.",
                    "5. Import music and drag it to an A track.",
                    "6. Add text, effects and transitions.",
                    "7. Click Export.",
            };
            for (String st : steps) note(st, Theme.TEXT_DIM);
            if (ui.button("insp:hidetips", x, cy, w, 13, "Hide tips", Ui.Style.GHOST)) {
                ed.mc.config.showTips = false; ed.mc.config.save();
            }
            cy += 16;
        }
    }

    // ---- multi selection ---------------------------------------------------------------
    private void multiSection(List<Clip> sel, Clip c) {
        // Group, Link and Delete act on the whole selection through the session, then the primary
        // clip's full editor follows below.
        heading(sel.size() + " clips selected");
        if (ui.button("insp:m:group", x, cy, w, 14, "Group", Icons.GROUP, Ui.Style.NORMAL, "Move and select together", true))
            s.groupSelection();
        cy += 17;
        if (ui.button("insp:m:link", x, cy, w, 14, "Link", Icons.LINK, Ui.Style.NORMAL, "Link (e.g. picture and sound)", true))
            s.linkSelection();
        cy += 17;
        if (ui.button("insp:m:del", x, cy, w, 14, "Delete", Icons.TRASH, Ui.Style.DANGER, null, true))
            s.deleteSelection(false);
        cy += 20;
        note("Showing properties of the last selected clip:", Theme.TEXT_FAINT);
        clipSection(c);
    }

    // ---- single clip --------------------------------------------------------------------
    private void clipSection(Clip c) {
        // Clip-local playhead clamped into [0, duration]; for a clip starting at 100 with duration
        // 50 and the playhead at 170, local is 50, so keyframe edits land on the clip's last
        // instant.
        local = Math.max(0, Math.min(c.duration, s.playhead() - c.start));

        // Header strip.
        ui.round(x, cy, w, 18, 3, Theme.darken(Theme.clipColor(c.type), 0.4));
        ui.text(ui.ellipsize(c.name.isEmpty() ? c.type.name() : c.name, w - 50), x + 5, cy + 5, Theme.TEXT);
        ui.textRight(c.type.name().toLowerCase(Locale.ROOT), x + w - 4, cy + 5, Theme.TEXT_DIM);
        cy += 22;

        // Warns in that case because keys added by prop and keyframeControls land at the clamped
        // end time.
        if (!c.contains(s.playhead())) note("Playhead is outside this clip: keyframe edits apply at the nearest end.", Theme.GOLD);

        // Tab set depends on clip type.
        List<String> tabs = new ArrayList<>();
        switch (c.type) {
            case VIDEO, IMAGE -> { tabs.addAll(List.of("Video", "Speed", "Effects", "Transition")); }
            case REPLAY -> tabs.addAll(List.of("Camera", "Video", "Speed", "Effects", "Transition"));
            case TEXT -> tabs.addAll(List.of("Text", "Video", "Effects", "Transition"));
            case AUDIO -> tabs.addAll(List.of("Audio", "Speed"));
            case ADJUSTMENT -> tabs.addAll(List.of("Effects", "Video"));
            case COLOR -> tabs.addAll(List.of("Color", "Video", "Effects", "Transition"));
        }
        // IMAGE shares the VIDEO case above, so its Speed tab is taken out here.
        if (c.type == ClipType.IMAGE) tabs.remove("Speed");
        // The stored tab index is clamped to the current list's length before use.
        int t = Math.min(tabByType.getOrDefault(c.type, 0), tabs.size() - 1);
        int nt = Panels.tabs(ui, "insp:tabs:" + c.type, x - 2, cy, w + 4, tabs.toArray(new String[0]), t);
        // The returned index is stored even when unchanged, so the choice persists across frames
        // and across clips of the same type.
        tabByType.put(c.type, nt);
        cy += Panels.lastTabsHeight + 4;
        // Dispatch is by tab title rather than index, because the same title sits at different
        // positions for different clip types.
        switch (tabs.get(nt)) {
            case "Video" -> videoTab(c);
            case "Speed" -> speedTab(c);
            case "Effects" -> effectsTab(c);
            case "Transition" -> transitionTab(c);
            case "Audio" -> audioTab(c);
            case "Text" -> textTab(c);
            case "Camera" -> cameraTab(c);
            case "Color" -> {
                int nc = colorRow("insp:fill", "Fill", c.fillColor, "Clip colour");
                if (nc != c.fillColor) s.edit("Colour", () -> c.fillColor = nc);
            }
        }
    }

    // ---- Video tab ----------------------------------------------------------------------
    private void videoTab(Clip c) {
        Transform tr = c.transform;
        heading("Transform");
        // Adjustment clips get only opacity; position, scale, rotation, blend, flips and reset are
        // shown only for other clip types.
        if (c.type != ClipType.ADJUSTMENT) {
            // Stored as a fraction of the canvas and shown scaled by 100, so a stored 0.25 reads
            // 25.0%.
            prop("insp:px", "Position X", tr.posX, 0.2, -500, 500, "%.1f%%", 100, "Horizontal offset in % of the canvas width");
            prop("insp:py", "Position Y", tr.posY, 0.2, -500, 500, "%.1f%%", 100, "Vertical offset in % of the canvas height");
            prop("insp:sc", "Scale", tr.scale, 0.5, 1, 2000, "%.1f%%", 100, "100% = fit to the canvas");
            prop("insp:rot", "Rotation", tr.rotation, 0.5, -3600, 3600, "%.1f°", 1, "Degrees, clockwise");
        }
        prop("insp:op", "Opacity", tr.opacity, 0.5, 0, 100, "%.0f%%", 100, "Transparency of the layer");

        if (c.type != ClipType.ADJUSTMENT) {
            String[] modes = {"Normal", "Add", "Screen", "Multiply", "Overlay"};
            // The dropdown index is the enum ordinal, so the modes labels must stay in BlendMode
            // declaration order.
            int bm = dropdownRow("insp:blend", "Blend", modes, tr.blend.ordinal(), "How the layer mixes with layers below");
            if (bm != tr.blend.ordinal()) s.edit("Blend mode", () -> tr.blend = BlendMode.values()[bm]);

            boolean fh = ui.checkbox("insp:fh", x, cy, "Flip H", tr.flipH, "Mirror horizontally");
            boolean fv = ui.checkbox("insp:fv", x + w / 2, cy, "Flip V", tr.flipV, "Mirror vertically");
            if (fh != tr.flipH) s.edit("Flip", () -> tr.flipH = fh);
            if (fv != tr.flipV) s.edit("Flip", () -> tr.flipV = fv);
            cy += 16;

            if (ui.button("insp:resettr", x, cy, w, 13, "Reset transform", Ui.Style.GHOST))
                s.edit("Reset transform", () -> { Transform nTr = new Transform(); nTr.opacity = tr.opacity; c.transform = nTr; });
            cy += 16;
        }
        note("Tip: drag the clip in the preview to move it; corners scale, the dot above rotates. "
                + "Click ◆ to animate a property.", Theme.TEXT_FAINT);
    }

    // ---- Speed tab ----------------------------------------------------------------------
    private void speedTab(Clip c) {
        heading("Speed");
        Project p = s.project();
        // The direct speed field and presets appear only while speed is not keyframed; with a ramp
        // the keyframed row below takes over.
        if (!c.speed.animated()) {
            double v = c.speed.value;
            label("Speed");
            double nv = ui.number("insp:speed", x + 66, cy, w - 66, 13, v, 0.01, 0.05, 16, "%.2fx",
                    "Playback speed (0.05x - 16x). The clip gets longer or shorter.");
            // Uses its own begin/end pairing because TimelineOps.setSpeed also changes the clip's
            // length, which the field tip states.
            if (ui.activated("insp:speed")) s.beginEdit("Speed");
            if (Math.abs(nv - v) > 1e-9) {
                TimelineOps.setSpeed(p, c, nv);
                if (!ui.isActive("insp:speed")) s.endEdit(); else s.changed();
            }
            if (ui.deactivated("insp:speed")) s.endEdit();
            cy += 16;

            double[] presets = {0.1, 0.25, 0.5, 1, 2, 4, 8};
            int bw = (w - (presets.length - 1) * 2) / presets.length;
            for (int i = 0; i < presets.length; i++) {
                double sp = presets[i];
                // Values below 1 lose the leading zero and values of 1 and above show as whole
                // numbers, so 0.25 becomes ".25x" and 2 becomes "2x".
                String lab = (sp < 1 ? String.valueOf(sp).replace("0.", ".") : String.valueOf((int) sp)) + "x";
                // A preset is shown toggled when the current speed matches it within 1e-6.
                if (ui.button("insp:sp" + i, x + i * (bw + 2), cy, bw, 13, lab,
                        Math.abs(v - sp) < 1e-6 ? Ui.Style.TOGGLED : Ui.Style.NORMAL))
                    s.edit("Speed", () -> TimelineOps.setSpeed(p, c, sp));
            }
            cy += 17;
        }
        boolean ramp = check("insp:ramp", "Speed ramp (keyframed)", c.speed.animated(),
                "Animate the speed over time with keyframes");
        if (ramp != c.speed.animated()) s.edit("Speed ramp", () -> {
            // Turning the ramp on places two keys, at the clip start and end, both at the current
            // speed, so playback does not change until a key is edited.
            if (ramp) { double v = c.speed.value; c.speed.setKey(0, v, Interpolation.SMOOTHSTEP); c.speed.setKey(c.duration, v, Interpolation.SMOOTHSTEP); }
            else { double v = c.speed.at(local); c.speed.keys.clear(); c.speed.value = v; }
        });

        if (c.speed.animated()) {
            prop("insp:spk", "Speed", c.speed, 0.01, 0, 16, "%.2fx", 1, "Speed at the playhead (keyframe)");
            heading("Ramp presets");
            String[] names = {"Ease in", "Montage", "Bullet time", "Hero"};
            double[][] curves = {{0.3, 1, 1}, {2.5, 0.35, 2.5}, {1, 0.15, 1}, {1, 3, 0.25}};
            int bw = (w - 6) / 4;
            for (int i = 0; i < names.length; i++) {
                double[] cv = curves[i];
                if (ui.button("insp:rp" + i, x + i * (bw + 2), cy, bw, 13, names[i], Ui.Style.NORMAL)) s.edit("Ramp preset", () -> {
                    c.speed.keys.clear();
                    // Keys are spread evenly: with three values they sit at 0, duration/2 (long
                    // division) and duration.
                    for (int k = 0; k < cv.length; k++) c.speed.setKey(c.duration * k / (cv.length - 1), cv[k], Interpolation.SMOOTHSTEP);
                });
            }
            cy += 17;
            // The graph range starts at 0..4 and widens upward if any key is higher.
            graph(c.speed, c.duration, 0, 4);
        }

        // Reverse is offered only for types that report a source.
        if (c.type.hasSource()) {
            boolean rev = check("insp:rev", "Reverse", c.reverse, c.type == ClipType.REPLAY
                    ? "Plays the recorded world backwards (true reverse replay)" : "Play the clip backwards");
            if (rev != c.reverse) s.edit("Reverse", () -> c.reverse = rev);
        }
        // The freeze button is not drawn for audio clips, and it is disabled while the playhead is
        // outside the clip.
        if (c.type != ClipType.AUDIO && ui.button("insp:freeze", x, cy, w, 14, "Freeze frame at playhead", Icons.SNOW,
                Ui.Style.NORMAL, "Insert a 2 second still of the current frame", c.contains(s.playhead())))
            s.freezeFrame(1411200000L);
        cy += 18;
        // Shows how much source time the clip consumes after speed mapping, in seconds with two
        // decimals.
        note("Source used: " + String.format(Locale.ROOT, "%.2fs", Time.toSeconds(ClipTimeMapper.sourceSpan(c)))
                + (c.type == ClipType.REPLAY ? "  (replay time is re-simulated, not frame-blended)" : ""), Theme.TEXT_FAINT);
    }

    /**
     * Draws a 40 px speed curve by sampling the value once per pixel column across the clip
     * duration and joining neighbouring samples with vertical strokes. The top of the range is
     * raised to the highest key so no key is clipped; with min 0, hi 4 and a 40 px graph, a value
     * of 2 lands 17 px above the 3 px bottom margin. Keys are marked with gold diamonds and local
     * with a playhead line.
     */
    private void graph(AnimatedValue v, long duration, double min, double max) {
        int gh = 40;
        ui.round(x, cy, w, gh, 3, 0xFF111214);
        double hi = max;
        for (Keyframe k : v.keys) hi = Math.max(hi, k.value);
        int prevY = -1;
        for (int i = 0; i < w - 4; i++) {
            double val = v.at((long) (duration * ((double) i / (w - 4))));
            int yy = cy + gh - 3 - (int) ((val - min) / (hi - min) * (gh - 6));
            // Each column draws a 1 px wide bar from the previous sample to this one, so steep
            // changes stay continuous instead of leaving gaps.
            if (prevY >= 0) ui.rect(x + 2 + i, Math.min(prevY, yy), 1, Math.abs(yy - prevY) + 1, Theme.ACCENT);
            prevY = yy;
        }
        for (Keyframe k : v.keys) {
            // The duration is floored at 1 to avoid dividing by zero for an empty clip.
            int kx = x + 2 + (int) ((w - 4) * ((double) k.time / Math.max(1, duration)));
            int ky = cy + gh - 3 - (int) ((k.value - min) / (hi - min) * (gh - 6));
            ui.icon(Icons.KEYFRAME, kx - 4, ky - 4, Theme.GOLD);
        }
        int phx = x + 2 + (int) ((w - 4) * ((double) local / Math.max(1, duration)));
        ui.rect(phx, cy, 1, gh, Theme.PLAYHEAD);
        cy += gh + 4;
    }

    // ---- Audio tab ----------------------------------------------------------------------
    private void audioTab(Clip c) {
        AudioProps a = c.audio;
        heading("Volume");
        // Stored as a gain and shown as percent, so 1.0 reads 100%.
        prop("insp:vol", "Volume", a.volume, 0.5, 0, 400, "%.0f%%", 100, "100% = original level (keyframable)");
        prop("insp:pan", "Pan", a.pan, 0.01, -1, 1, "%.2f", 1, "-1 = left, 1 = right");

        // Fades are edited in seconds, limited to the clip length, and stored back as project
        // time.
        numberSet("insp:fin", "Fade in", Time.toSeconds(a.fadeIn), 0.01, 0, Time.toSeconds(c.duration), "%.2fs",
                "Fade in length", v -> a.fadeIn = Time.ofSeconds(v));
        numberSet("insp:fout", "Fade out", Time.toSeconds(a.fadeOut), 0.01, 0, Time.toSeconds(c.duration), "%.2fs",
                "Fade out length", v -> a.fadeOut = Time.ofSeconds(v));

        boolean mute = check("insp:amute", "Mute clip", a.muted, null);
        if (mute != a.muted) s.edit("Mute", () -> a.muted = mute);

        heading("Equalizer");
        numberSet("insp:eql", "Low (200Hz)", a.eqLowDb, 0.1, -24, 24, "%+.1f dB", "Bass shelf", v -> a.eqLowDb = v);
        numberSet("insp:eqm", "Mid (1kHz)", a.eqMidDb, 0.1, -24, 24, "%+.1f dB", "Mid peak", v -> a.eqMidDb = v);
        numberSet("insp:eqh", "High (5kHz)", a.eqHighDb, 0.1, -24, 24, "%+.1f dB", "Treble shelf", v -> a.eqHighDb = v);

        heading("Loudness");
        MediaItem m = s.project().media(c.mediaId);
        // Stays null until the media exists, the audio system is present and the source has been
        // analysed; the row then reads as analysing.
        AudioSource src = m == null || ed.mc.audio() == null ? null : ed.mc.audio().getIfReady(m.file());
        String peak = src == null ? "analysing…" : String.format(Locale.ROOT, "Peak %.1f dBFS   gain x%.2f",
                20 * Math.log10(Math.max(1e-6, src.peak)), a.normalizeGain);
        note(peak, Theme.TEXT_FAINT);
        // The button is always drawn, but a press only takes effect once the source is ready.
        if (ui.button("insp:norm", x, cy, w / 2 - 1, 14, "Normalize", Ui.Style.NORMAL) && src != null) {
            // The gain is computed outside the edit, so the undoable step stores only the
            // resulting value.
            double g = AudioMixer.normalizeGain(src, -1.0);
            s.edit("Normalize", () -> a.normalizeGain = g);
        }
        if (ui.button("insp:normreset", x + w / 2 + 1, cy, w / 2 - 1, 14, "Reset gain", Ui.Style.GHOST))
            s.edit("Reset gain", () -> a.normalizeGain = 1.0);
        cy += 18;

        if (c.linkId != null && ui.button("insp:detach", x, cy, w, 14, "Detach from video", Icons.UNLINK,
                Ui.Style.NORMAL, "Edit this audio independently of its video", true))
            s.edit("Unlink", () -> c.linkId = null);
        cy += 18;
    }

    // ---- Effects tab --------------------------------------------------------------------
    private void effectsTab(Clip c) {
        heading("Effects");
        if (ui.button("insp:addfx", x, cy, w, 14, "Add effect…", Icons.FX, Ui.Style.PRIMARY,
                "Open the searchable effects library", true)) ed.openDialog(new EffectsDialog(ed, false));
        cy += 18;

        // Effects are listed in their list order.
        if (c.effects.isEmpty()) note("No effects yet. Effects are applied in order, top to bottom; every parameter can be keyframed.", Theme.TEXT_FAINT);
        for (int i = 0; i < c.effects.size(); i++) {
            EffectInstance e = c.effects.get(i);
            Effect def = EffectRegistry.get(e.type);
            String eid = "insp:fx:" + e.id;
            ui.round(x, cy, w, 15, 3, Theme.PANEL_3);
            boolean en = ui.checkbox(eid + ":en", x + 3, cy + 2, "", e.enabled, "Enable / bypass");
            if (en != e.enabled) s.edit("Toggle effect", () -> e.enabled = en);
            // Clicking the title strip toggles the fold; this view state is kept by effect id, so
            // it survives reordering.
            boolean collapsed = collapsedEffects.contains(e.id);
            if (ui.clicked(eid + ":title", x + 16, cy, w - 60, 15)) {
                if (collapsed) collapsedEffects.remove(e.id); else collapsedEffects.add(e.id);
            }
            ui.icon(collapsed ? Icons.RIGHT : Icons.DOWN, x + 16, cy + 3, Theme.TEXT_DIM);
            ui.text(ui.ellipsize(def == null ? e.type + " (unknown)" : def.name(), w - 80), x + 27, cy + 4,
                    e.enabled ? Theme.TEXT : Theme.TEXT_FAINT);
            // The loop index is copied into a final local so the reorder lambdas can capture it.
            int idx = i;
            if (i > 0 && ui.iconButton(eid + ":up", x + w - 40, cy + 2, 11, Icons.UNDO, "Move up", false)) {
                s.edit("Reorder effects", () -> Collections.swap(c.effects, idx, idx - 1));
            }
            if (i < c.effects.size() - 1 && ui.iconButton(eid + ":dn", x + w - 28, cy + 2, 11, Icons.DOWN, "Move down", false)) {
                s.edit("Reorder effects", () -> Collections.swap(c.effects, idx, idx + 1));
            }
            if (ui.iconButton(eid + ":rm", x + w - 15, cy + 2, 11, Icons.TRASH, "Remove effect", false)) {
                s.edit("Remove effect", () -> c.effects.remove(e));
                // Stops drawing this frame after a removal, because the list is no longer the one
                // being iterated.
                return;
            }
            cy += 18;
            if (!collapsed && def != null) {
                for (ParamDef pd : def.params()) {
                    // A parameter missing from the instance's map is added with the definition's
                    // default before it is shown, so every defined parameter always has a row.
                    AnimatedValue av = e.params.computeIfAbsent(pd.key(), k -> AnimatedValue.of(pd.def()));
                    // The drag step is 1/300 of the parameter's range; a 0..1 parameter steps by
                    // about 0.0033.
                    double step = (pd.max() - pd.min()) / 300.0;
                    prop(eid + ":" + pd.key(), pd.label(), av, step, pd.min(), pd.max(),
                            "%.2f" + (pd.unit().isEmpty() ? "" : " " + pd.unit()), 1, def.description());
                }
                // Every string parameter is shown as a LUT file row that opens a .cube picker; the
                // chosen path is stored under the parameter key.
                for (String sp : def.stringParams()) {
                    label("LUT file");
                    String cur = e.strings.getOrDefault(sp, "");
                    if (ui.button(eid + ":" + sp, x + 66, cy, w - 66, 13,
                            cur.isEmpty() ? "Choose .cube…" : Path.of(cur).getFileName().toString(), Ui.Style.NORMAL))
                        FilePicker.open("Choose a 3D LUT", Path.of(System.getProperty("user.home")),
                                new String[]{"*.cube"}, "Cube LUT", false, files -> {
                            // The picker answers through a callback, and the edit is made only
                            // when at least one file was chosen, using the first one.
                            if (!files.isEmpty()) s.edit("LUT file", () -> e.strings.put(sp, files.get(0).toString()));
                        });
                    cy += 16;
                }
                cy += 2;
            }
        }
    }

    // ---- Transition tab -----------------------------------------------------------------
    private void transitionTab(Clip c) {
        heading("Transition in");
        Clip prev = TimelineOps.previousAdjacent(s.project(), c);
        note(prev != null ? "Blends from \"" + prev.name + "\" into this clip at the cut."
                : "No clip directly before: transitions in from transparent.", Theme.TEXT_FAINT);
        // Without a transition, every known type is listed as a two-column button grid, and the
        // method returns early.
        if (c.transitionIn == null) {
            int bw = (w - 2) / 2;
            int i = 0;
            for (Transitions.Info info : Transitions.ALL.values()) {
                if (ui.button("insp:tr:" + info.id(), x + (i % 2) * (bw + 2), cy, bw, 13, info.name(),
                        null, Ui.Style.NORMAL, info.description(), true))
                    s.edit("Add transition", () -> c.transitionIn = new Transition(info.id(), 352800000L));
                // The cursor moves down after each second button; when the count is odd, the last
                // single button gets its own row step after the loop.
                if (i % 2 == 1) cy += 15;
                i++;
            }
            if (i % 2 == 1) cy += 15;
            return;
        }
        Transition t = c.transitionIn;
        // Ids and names come from the same map, so their indexes line up and the dropdown index
        // maps straight back to a type id.
        List<String> ids = new ArrayList<>(Transitions.ALL.keySet());
        String[] names = Transitions.ALL.values().stream().map(Transitions.Info::name).toArray(String[]::new);
        // An unknown stored type shows as the first option rather than nothing.
        int cur = Math.max(0, ids.indexOf(t.type));
        int ns = dropdownRow("insp:trtype", "Type", names, cur, "Transition style");
        if (ns != cur) s.edit("Transition type", () -> t.type = ids.get(ns));

        // The upper bound is the clip length but never below the 0.05 s minimum, so the range
        // stays valid for very short clips.
        numberSet("insp:trdur", "Duration", Time.toSeconds(t.duration), 0.01, 0.05, Math.max(0.05, Time.toSeconds(c.duration)),
                "%.2fs", "Length of the transition (centred on the cut)", v -> t.duration = Time.ofSeconds(v));
        Transitions.Info info = Transitions.ALL.get(t.type);
        // The direction row is shown only for types whose info says they are directional; the
        // dropdown index is stored directly.
        if (info != null && info.directional()) {
            String[] dirs = {"Left", "Right", "Up", "Down"};
            int nd = dropdownRow("insp:trdir", "Direction", dirs, t.direction, null);
            if (nd != t.direction) s.edit("Transition direction", () -> t.direction = nd);
        }
        if (ui.button("insp:trrm", x, cy, w, 14, "Remove transition", Icons.TRASH, Ui.Style.DANGER, null, true)) {
            s.edit("Remove transition", () -> c.transitionIn = null);
        }
        cy += 18;
    }

    // ---- Text tab -----------------------------------------------------------------------
    private void textTab(Clip c) {
        TextStyle st = c.text;
        // Only text clips carry a style; without one the tab stays empty.
        if (st == null) return;
        heading("Text");
        // The single-line field shows real newlines as a literal backslash-n and turns them back
        // on commit, so multi-line titles survive editing here.
        String edited = ui.textField("insp:text", x, cy, w - 18, 14, st.text.replace("\n", "\\n"), "Type your title…");
        if (ui.committed("insp:text")) {
            String v = edited.replace("\\n", "\n");
            // The clip name follows the text with newlines flattened to spaces.
            s.edit("Edit text", () -> { st.text = v; c.name = v.replace('\n', ' '); });
        }
        if (ui.iconButton("insp:textdlg", x + w - 15, cy + 1, 13, Icons.TEXT, "Edit multi-line text", false))
            ed.openDialog(new TextEditDialog(ed, c));
        cy += 18;

        if (ui.button("insp:presets", x, cy, w, 14, "Title presets…", Icons.FX, Ui.Style.NORMAL,
                "Minecraft-themed title styles", true)) ed.openDialog(new TitlePresetsDialog(ed));
        cy += 18;

        heading("Font");
        String[] fonts = {"Minecraft", "SansSerif", "Serif", "Monospaced", "Dialog", "Custom file…"};
        // Index 5 (Custom file…) is chosen when the stored font matches none of the first five
        // names, such as a font file path.
        int fi = 5;
        for (int i = 0; i < 5; i++) if (fonts[i].equalsIgnoreCase(st.font)) fi = i;
        // When the stored font ends in "tf" (.ttf or .otf) its path is shown as the tooltip.
        int nf = dropdownRow("insp:font", "Font", fonts, fi, st.font.toLowerCase(Locale.ROOT).endsWith("tf") ? st.font : "Typeface");
        if (nf != fi) {
            // A custom font is set only when the picker returns a file; choosing the entry alone
            // changes nothing.
            if (nf == 5) FilePicker.open("Choose a font", Path.of("C:/Windows/Fonts"), new String[]{"*.ttf", "*.otf"}, "Fonts", false,
                    files -> { if (!files.isEmpty()) s.edit("Font", () -> st.font = files.get(0).toString()); });
            else s.edit("Font", () -> st.font = fonts[nf]);
        }

        numberSet("insp:tsize", "Size", st.size, 0.5, 4, 600, "%.0f px", "Size at 1080p", v -> st.size = v);
        int col = colorRow("insp:tcol", "Colour", st.color, null);
        if (col != st.color) s.edit("Text colour", () -> st.color = col);
        boolean b = ui.checkbox("insp:bold", x, cy, "Bold", st.bold, null);
        boolean it = ui.checkbox("insp:italic", x + w / 2, cy, "Italic", st.italic, null);
        if (b != st.bold) s.edit("Bold", () -> st.bold = b);
        if (it != st.italic) s.edit("Italic", () -> st.italic = it);
        cy += 16;
        String[] aligns = {"Left", "Centre", "Right"};
        int na = dropdownRow("insp:align", "Align", aligns, st.align, null);
        if (na != st.align) s.edit("Align", () -> st.align = na);
        numberSet("insp:lsp", "Line spacing", st.lineSpacing, 0.01, 0.5, 3, "%.2f", null, v -> st.lineSpacing = v);

        heading("Outline & shadow");
        numberSet("insp:ow", "Outline", st.outlineWidth, 0.1, 0, 40, "%.1f px", "Outline thickness (0 = none)", v -> st.outlineWidth = v);
        int oc = colorRow("insp:oc", "Outline col.", st.outlineColor, null);
        if (oc != st.outlineColor) s.edit("Outline colour", () -> st.outlineColor = oc);
        boolean sh = check("insp:shadow", "Drop shadow", st.shadow, null);
        if (sh != st.shadow) s.edit("Shadow", () -> st.shadow = sh);
        if (st.shadow) {
            int sc = colorRow("insp:sc", "Shadow col.", st.shadowColor, null);
            if (sc != st.shadowColor) s.edit("Shadow colour", () -> st.shadowColor = sc);
            numberSet("insp:sx", "Shadow X", st.shadowX, 0.2, -60, 60, "%.1f", null, v -> st.shadowX = v);
            numberSet("insp:sy", "Shadow Y", st.shadowY, 0.2, -60, 60, "%.1f", null, v -> st.shadowY = v);
        }

        heading("Background");
        boolean bgOn = check("insp:bgon", "Background panel", st.background, null);
        if (bgOn != st.background) s.edit("Background", () -> st.background = bgOn);
        if (st.background) {
            int bc = colorRow("insp:bgc", "Panel col.", st.backgroundColor, null);
            if (bc != st.backgroundColor) s.edit("Panel colour", () -> st.backgroundColor = bc);
            numberSet("insp:bgp", "Padding", st.backgroundPadding, 0.5, 0, 200, "%.0f", null, v -> st.backgroundPadding = v);
            numberSet("insp:bgr", "Corner radius", st.backgroundRadius, 0.5, 0, 200, "%.0f", null, v -> st.backgroundRadius = v);
        }

        heading("Animation");
        String[] anims = {"none", "fade", "slide_up", "slide_left", "pop", "typewriter"};
        String[] animNames = {"None", "Fade", "Slide up", "Slide left", "Pop", "Typewriter"};
        // A value not in the list gives -1, shown as None; comparing against the clamped index
        // keeps that value until the user picks another.
        int ai = Arrays.asList(anims).indexOf(st.animIn), ao = Arrays.asList(anims).indexOf(st.animOut);
        int nai = dropdownRow("insp:ain", "In", animNames, Math.max(0, ai), null);
        if (nai != Math.max(0, ai)) s.edit("Animation", () -> st.animIn = anims[nai]);
        int nao = dropdownRow("insp:aout", "Out", animNames, Math.max(0, ao), null);
        if (nao != Math.max(0, ao)) s.edit("Animation", () -> st.animOut = anims[nao]);
        numberSet("insp:adur", "Anim. length", Time.toSeconds(st.animDuration), 0.01, 0.05, 5, "%.2fs", null,
                v -> st.animDuration = Time.ofSeconds(v));

        note("Position, rotation and opacity keyframes are in the Video tab.", Theme.TEXT_FAINT);
    }

    // ---- Camera tab ---------------------------------------------------------------------
    private void cameraTab(Clip c) {
        // A clip without a rig gets a new default one through an undoable edit the first time this
        // tab is drawn.
        if (c.camera == null) s.edit("Camera", () -> c.camera = new CameraRig());
        CameraRig rig = c.camera;
        MediaItem m = s.project().media(c.mediaId);
        // Null while the replay is still loading or failed to load; the target list is then
        // replaced by a status note.
        ReplayData data = m == null ? null : ed.mc.scenes().dataIfReady(m.file(), ed.mc.io());

        heading("Camera");
        String[] modes = new String[CameraMode.values().length];
        for (int i = 0; i < modes.length; i++) modes[i] = CameraMode.values()[i].label;
        // The dropdown index is the CameraMode ordinal, with labels built in the same order.
        int nm = dropdownRow("insp:cmode", "Mode", modes, rig.mode.ordinal(), rig.mode.help);
        if (nm != rig.mode.ordinal()) s.edit("Camera mode", () -> rig.mode = CameraMode.values()[nm]);
        note(rig.mode.help, Theme.TEXT_FAINT);

        // Target entity selection.
        if (data != null) {
            List<ReplayData.EntityTrack> ents = new ArrayList<>(data.entities.values());
            // Players sort first: the key is "not a player", and false sorts before true.
            ents.sort((a, b) -> Boolean.compare(!"minecraft:player".equals(a.type), !"minecraft:player".equals(b.type)));
            String[] names = new String[ents.size() + 1];
            // Entry 0 stands for the recording player and maps to target -1; entity rows are
            // shifted by one.
            names[0] = "Recording player";
            int cur = 0;
            for (int i = 0; i < ents.size(); i++) {
                ReplayData.EntityTrack e = ents.get(i);
                String type = e.type.replace("minecraft:", "");
                // A named entity reads as "name (type) #id", and an unnamed one as its type
                // without the minecraft prefix, such as "zombie #42".
                names[i + 1] = (e.name != null && !e.name.isEmpty() ? e.name + " (" + type + ")" : type) + " #" + e.id;
                if (e.id == rig.targetEntity) cur = i + 1;
            }
            int nt = dropdownRow("insp:ctarget", "Target", names, cur, "Entity used by first/third person, orbit and follow modes");
            if (nt != cur) s.edit("Camera target", () -> rig.targetEntity = nt == 0 ? -1 : ents.get(nt - 1).id);
        } else {
            note(m != null && ed.mc.scenes().error(m.file()) != null
                    ? "Replay could not be loaded: " + ed.mc.scenes().error(m.file()) : "Loading replay…", Theme.GOLD);
        }

        boolean hide = check("insp:chide", "Hide recording player", rig.hidePlayer, "Remove yourself from the shot");
        if (hide != rig.hidePlayer) s.edit("Hide player", () -> rig.hidePlayer = hide);
        // Look-at and constant-speed settings apply only to the free, path and dolly modes.
        if (rig.mode == CameraMode.FREE || rig.mode == CameraMode.PATH || rig.mode == CameraMode.DOLLY) {
            boolean la = check("insp:clook", "Always look at target", rig.lookAtTarget, "Rotation follows the target entity");
            if (la != rig.lookAtTarget) s.edit("Look at target", () -> rig.lookAtTarget = la);
            boolean cs = check("insp:cconst", "Constant movement speed", rig.constantSpeed,
                    "Re-time the path so the camera glides at an even speed");
            if (cs != rig.constantSpeed) s.edit("Constant speed", () -> rig.constantSpeed = cs);
        }

        if (rig.mode == CameraMode.THIRD_PERSON) prop("insp:cdist", "Distance", rig.distance, 0.05, 0.5, 64, "%.1f", 1, "Blocks behind the target");
        if (rig.mode == CameraMode.ORBIT) {
            prop("insp:crad", "Radius", rig.orbitRadius, 0.05, 0.5, 256, "%.1f", 1, "Orbit radius in blocks");
            prop("insp:chgt", "Height", rig.orbitHeight, 0.05, -64, 64, "%.1f", 1, "Height above the target");
            prop("insp:cspd", "Speed", rig.orbitSpeed, 0.2, -360, 360, "%.0f°/s", 1, "Degrees per second");
        }
        // The rig-wide FOV is shown when the mode does not use keys or no keys exist yet;
        // otherwise each key carries its own FOV.
        if (!rig.mode.usesKeys() || rig.keys.isEmpty())
            prop("insp:cfov", "FOV", rig.fov, 0.2, 5, 170, "%.0f°", 1, "Field of view");

        if (ui.button("insp:ckey", x, cy, w, 14, "Add keyframe from preview view", Icons.KEYFRAME, Ui.Style.PRIMARY,
                "Uses the current preview camera (fly with " + Shortcuts.label("fly") + ")", true))
            ed.preview.addCameraKeyframe();
        cy += 17;
        // The studio button is enabled only while ed.game.field_1687 is non-null.
        if (ui.button("insp:cstudio", x, cy, w, 14, "Open Camera Studio", Icons.CAMERA, Ui.Style.NORMAL,
                "Fullscreen replay viewer with 3D path editing", ed.game.field_1687 != null))
            ed.openStudio();
        cy += 18;

        heading("Keyframes (" + rig.keys.size() + ")");
        if (rig.keys.isEmpty()) note("No camera keyframes. Fly the preview camera (" + Shortcuts.label("fly")
                + ") and press " + Shortcuts.label("camKey") + " at different times to build a camera move.", Theme.TEXT_FAINT);
        int fps = s.project().settings.fps;
        String[] interps = new String[Interpolation.values().length];
        for (int i = 0; i < interps.length; i++) interps[i] = Interpolation.values()[i].label;
        for (int i = 0; i < rig.keys.size(); i++) {
            CameraKey k = rig.keys.get(i);
            boolean selK = i == selectedCamKey;
            // A key is marked gold when it lies within half a frame of the playhead.
            boolean atHead = Math.abs(k.time - local) < Time.frameDuration(fps) / 2;
            ui.round(x, cy, w, 14, 3, selK ? Theme.PANEL_3 : Theme.PANEL_2);
            // Clicking a row toggles its detail rows and moves the playhead onto that key; the
            // right 30 px is kept for the delete button.
            if (ui.clicked("insp:ck" + i, x, cy, w - 30, 14)) { selectedCamKey = selK ? -1 : i; s.setPlayhead(c.start + k.time); }
            ui.icon(Icons.KEYFRAME, x + 3, cy + 3, atHead ? Theme.GOLD : Theme.TEXT_DIM);
            ui.text(Time.timecode(k.time, fps), x + 15, cy + 3, Theme.TEXT);
            ui.text(String.format(Locale.ROOT, "%.0f %.0f %.0f", k.x, k.y, k.z), x + 82, cy + 3, Theme.TEXT_FAINT);
            int fi = i;
            if (ui.iconButton("insp:ckrm" + i, x + w - 14, cy + 2, 11, Icons.TRASH, "Delete keyframe", false)) {
                // The selection is cleared and drawing stops for this frame, because the key list
                // has changed.
                s.edit("Delete camera keyframe", () -> rig.keys.remove(fi)); selectedCamKey = -1; return;
            }
            cy += 16;
            if (selK) {
                // Easing sets how the camera moves from this key towards the next one.
                int ni = dropdownRow("insp:ckint" + i, "Easing", interps, k.interp.ordinal(), "How the camera moves towards the next keyframe");
                if (ni != k.interp.ordinal()) s.edit("Camera easing", () -> k.interp = Interpolation.values()[ni]);
                // Each field edits the key in place through numberSet; horizontal coordinates
                // allow ±3e7 and Y allows -2048 to 4096.
                numberSet("insp:ckx" + i, "X", k.x, 0.05, -3e7, 3e7, "%.2f", null, v -> k.x = v);
                numberSet("insp:cky" + i, "Y", k.y, 0.05, -2048, 4096, "%.2f", null, v -> k.y = v);
                numberSet("insp:ckz" + i, "Z", k.z, 0.05, -3e7, 3e7, "%.2f", null, v -> k.z = v);
                numberSet("insp:ckyaw" + i, "Yaw", k.yaw, 0.2, -36000, 36000, "%.1f°", null, v -> k.yaw = v);
                numberSet("insp:ckpitch" + i, "Pitch", k.pitch, 0.2, -90, 90, "%.1f°", null, v -> k.pitch = v);
                numberSet("insp:ckroll" + i, "Roll", k.roll, 0.2, -180, 180, "%.1f°", "Camera tilt", v -> k.roll = v);
                numberSet("insp:ckfov" + i, "FOV", k.fov, 0.2, 5, 170, "%.0f°", null, v -> k.fov = v);
                numberSet("insp:ckfoc" + i, "Focus dist.", k.focus, 0.05, 0.1, 512, "%.1f", "Distance in focus (depth of field)", v -> k.focus = v);
                numberSet("insp:ckdof" + i, "Depth of field", k.dof, 0.01, 0, 3, "%.2f", "Blur strength outside the focus distance (0 = off)", v -> k.dof = v);
                // The id leaves out the row, and the selection follows the key as it re-sorts, so a
                // drag past a neighbour goes on editing this key.
                numberSet("insp:cktime", "Time", Time.toSeconds(k.time), 0.01, 0, Time.toSeconds(c.duration), "%.2fs",
                        "Clip-local time", v -> { k.time = Time.snapToFrame(Time.ofSeconds(v), fps); rig.sortKeys(); selectedCamKey = rig.keys.indexOf(k); });
                // Adds a small gap below the expanded key's detail rows before the next key row.
                cy += 4;
            }
        }
    }
}
