/*
 * Draws and drives the editor's multi-track timeline each frame. render lays out one Row per
 * track, draws backgrounds, clips, headers and the ruler, then calls interact, then draws the
 * playhead and overlays. Because interact runs after layout, input uses this frame's row positions
 * and bodyX/bodyW. Screen x and project time convert through xOf and timeAt, which both depend on
 * scrollSec and the project's timelineZoom in pixels per second. A press starts one Drag mode, and
 * doMove, doTrim or doMarquee continues it every frame until release. On release the gesture
 * commits or cancels the undo edit opened at press time.
 */
package dev.zenrerex.mc.editor;

import dev.zenrerex.core.media.AudioSource;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.Track;
import dev.zenrerex.core.project.TrackKind;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.ClipTimeMapper;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.core.timeline.TimelineOps;
import dev.zenrerex.mc.ui.Icons;
import dev.zenrerex.mc.ui.Sounds;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The multi-track timeline: a time ruler, stacked tracks with clips (waveforms
 * on A rows, frame strips on V rows, dashed block look on R rows), a draggable
 * playhead, edge trimming, group moves with snapping, marquee selection and a
 * right-click menu.
 */
public final class TimelinePanel {
    /**
     * Owning editor screen, used for the project, session, playback state, media services, dialogs
     * and the studio.
     */
    private final EditorScreen ed;

    /**
     * Pixel width of the track header column; the clip body starts this far right of the panel's
     * x.
     */
    private static final int HEADER_W = 100;
    private static final int RULER_H = 18;
    /**
     * Height of the button strip at the top; the ruler sits directly below it and the track area
     * below the ruler.
     */
    private static final int TOOLBAR_H = 18;

    /**
     * Time in seconds at the body's left edge; every place that sets it clamps it to at least 0.
     */
    private double scrollSec;
    /**
     * Vertical pixel offset of the rows, clamped in render between 0 and the content height minus
     * the area height plus 8.
     */
    private int scrollY;
    /**
     * Recomputed at the start of each render, so xOf and timeAt use the previous frame's values
     * until then.
     */
    private int bodyX, bodyW; // timeline body (right of headers)

    /**
     * Panel width from the previous frame; it is zero only before the first render, which triggers
     * an automatic fit if the project has a duration.
     */
    private int lastW;

    /**
     * At most one gesture runs at a time: SCRUB drags the playhead on the ruler, MOVE slides the
     * selection, TRIM_L and TRIM_R drag one clip edge, and MARQUEE box-selects.
     */
    private enum Drag { NONE, SCRUB, MOVE, TRIM_L, TRIM_R, MARQUEE }
    private Drag drag = Drag.NONE;

    // move state
    private long anchorTime;
    /**
     * Row index under the mouse at press time; doMove compares it with the current row to get how
     * many rows the group shifts.
     */
    private int anchorRow;
    /**
     * Start time of each moved clip at press time, keyed by clip id, held in a one-element array.
     * Its key set also defines which clips take part in the move.
     */
    private final Map<String, long[]> originals = new HashMap<>();
    /**
     * Track id each moved clip was on at press time, so restoreOriginals can put clips back before
     * every preview frame.
     */
    private final Map<String, String> originalTracks = new HashMap<>();
    /**
     * Copies of the grabbed clip and its linked clips as they were at press time, with ids kept
     * equal to the live clips so they can replace them.
     */
    private final Map<String, Clip> trimOriginals = new HashMap<>();
    /**
     * Id of the clip whose edge was grabbed; its snapshot decides which linked clips share the
     * dragged edge.
     */
    private String trimClip;

    /**
     * Clip pressed in the current gesture; on a release without movement it becomes the sole
     * selection unless the press was additive.
     */
    private String pressedClip;
    private boolean pressedAdditive;
    private boolean moved;
    /**
     * Id of an already-selected clip pressed with Shift or Ctrl. It is toggled only on a release
     * without dragging, so an additive drag of the selection keeps it intact.
     */
    private String pendingToggle;

    /**
     * Time of the last snap target during a move or trim, or -1 for none; render draws it as a
     * gold line.
     */
    private long snapLine = -1;
    /**
     * Screen point where the marquee press started.
     */
    private int marqueeX, marqueeY;

    /**
     * One laid-out track row with its screen y and height, rebuilt every render and reused for hit
     * testing.
     */
    private record Row(Track track, int y, int h) {}
    private final List<Row> rows = new ArrayList<>();

    TimelinePanel(EditorScreen ed) {
        this.ed = ed;
    }

    /**
     * Falls back to 100 pixels per second when no project is open.
     */
    private double zoom() {
        Project p = ed.project();
        return p == null ? 100 : p.timelineZoom;
    }

    /**
     * Maps a project time to a body pixel. With bodyX 100, scrollSec 2 and zoom 50, a time of 3 s
     * gives 100 + (3 - 2) * 50 = 150.
     */
    private int xOf(long t) {
        return bodyX + (int) Math.round((Time.toSeconds(t) - scrollSec) * zoom());
    }

    /**
     * Inverse of xOf. With the same numbers, x 150 gives 2 + 50 / 50 = 3 s.
     */
    private long timeAt(int x) {
        return Time.ofSeconds(scrollSec + (x - bodyX) / zoom());
    }

    /**
     * Zooms by factor while keeping the time under aroundX at the same pixel; a negative aroundX
     * anchors on the playhead. Zoom is clamped to 2..4000 px/s. Example: anchor 50 px into the
     * body, scrollSec 10 and zoom 100 give tAt 10.5 s; doubling to 200 gives scrollSec 10.5 -
     * 50/200 = 10.25, so 10.5 s stays at 50 px. When that would need a negative scroll, it stops
     * at 0 and the anchor shifts.
     */
    public void zoom(double factor, int aroundX) {
        Project p = ed.project();
        if (p == null) return;
        int ax = aroundX < 0 ? xOf(ed.session().playhead()) : aroundX;
        double tAt = scrollSec + (ax - bodyX) / zoom();
        p.timelineZoom = Math.max(2, Math.min(4000, p.timelineZoom * factor));
        scrollSec = Math.max(0, tAt - (ax - bodyX) / p.timelineZoom);
    }

    /**
     * Sets the zoom so the whole project fits the body width less 20 px, treating the duration as
     * at least 1 s, and scrolls to the start. Example: bodyW 620 and a 30 s project give (620 -
     * 20) / 30 = 20 px/s. It does nothing until a render has set bodyW.
     */
    public void fit() {
        Project p = ed.project();
        if (p == null || bodyW <= 0) return;
        double d = Math.max(1, Time.toSeconds(p.duration()));
        p.timelineZoom = Math.max(2, Math.min(4000, (bodyW - 20) / d));
        scrollSec = 0;
    }

    /**
     * Returns the nearest clip start or end before the playhead (dir < 0) or after it (dir > 0).
     * Points within one Time unit of the playhead are ignored, so repeated presses step onward.
     * With no match it returns 0 going back or the project duration going forward; dir 0 always
     * yields the duration.
     */
    public long editPoint(int dir) {
        EditorSession s = ed.session();
        long ph = s.playhead();
        long best = dir < 0 ? 0 : s.project().duration();
        for (var c : s.project().allClips()) {
            for (long e : new long[]{c.start, c.end()}) {
                if (dir < 0 && e < ph - 1 && e > best) best = e;
                if (dir > 0 && e > ph + 1 && e < best) best = e;
            }
        }
        return best;
    }

    /**
     * Row height in pixels by track kind; video and replay tracks fall to the default of 40.
     */
    private static int trackHeight(Track t) {
        return switch (t.kind) {
            case AUDIO -> 34;
            case TEXT, EFFECT -> 26;
            default -> 40;
        };
    }

    // ---- render --------------------------------------------------------------

    public void render(Ui ui, int x, int y, int w, int h) {
        // The panel background is drawn even without a session, so an empty editor still shows the
        // panel area.
        EditorSession s = ed.session();
        ui.rect(x, y, w, h, Theme.PANEL);
        if (s == null) return;
        Project p = s.project();

        toolbar(ui, s, x, y, w);

        int top = y + TOOLBAR_H;
        bodyX = x + HEADER_W;
        bodyW = w - HEADER_W;
        // The first frame that has content fits the whole project; lastW is set right after, so
        // this happens once.
        if (lastW == 0 && p.duration() > 0) fit();
        lastW = w;

        // layout rows: video/image tracks on top, audio below
        rows.clear();
        // Visual tracks are listed in reverse project order so the top layer shows first, followed
        // by the audio tracks, also reversed. moveTrack and doMove depend on this reversed order.
        List<Track> display = new ArrayList<>();
        List<Track> vis = p.visualTracks();
        Collections.reverse(vis); // top of stack first
        display.addAll(vis);
        List<Track> aud = p.audioTracks();
        Collections.reverse(aud);
        display.addAll(aud);

        // Rows start under the ruler and shift up by scrollY; each row advances the cursor by its
        // height plus a 2 px gap.
        int ry = top + RULER_H - scrollY;
        int contentH = 0;
        for (var t : display) {
            int th = trackHeight(t);
            // The first displayed audio row gets an extra 4 px gap that separates it from the
            // visual rows; contentH does not count this gap.
            if (t.kind == TrackKind.AUDIO && !aud.isEmpty() && t == aud.get(0)) ry += 4; // gap
            rows.add(new Row(t, ry, th));
            ry += th + 2;
            contentH += th + 2;
        }

        int areaY = top + RULER_H;
        int areaH = y + h - areaY;

        // wheel: ctrl zoom, shift pan, plain vertical scroll of tracks
        if (ui.hover(x, areaY, w, areaH) && ui.scrollAvailable()) {
            double sc = ui.takeScroll();
            if (ui.ctrl()) {
                // Ctrl zooms around the mouse, with the anchor never left of the body edge.
                zoom(sc > 0 ? 1.15 : 1 / 1.15, Math.max(bodyX, ui.mx));
            } else if (ui.shift() || contentH <= areaH) {
                // When all rows fit vertically, the plain wheel pans time as well; each scroll
                // unit moves 60 px, converted to seconds at the current zoom.
                scrollSec = Math.max(0, scrollSec - sc * 60.0 / zoom());
            } else {
                // Clamped so that at most 8 px of empty space shows below the last row.
                scrollY = Math.max(0, Math.min(Math.max(0, contentH - areaH + 8), scrollY - (int) (sc * 20)));
            }
        }

        // This outer clip covers headers and body, so rows scrolled above the ruler are hidden.
        ui.pushClip(x, areaY, w, areaH);
        // track backgrounds
        for (Row r : rows) {
            // Even-indexed rows get the lighter of the two stripe colours.
            boolean alt = rows.indexOf(r) % 2 == 0;
            ui.rect(bodyX, r.y, bodyW, r.h, alt ? 0xFF1A1B1F : 0xFF18191C);
            if (r.track.locked) {
                // Locked tracks get faint 4 px bars every 8 px across the body.
                for (int i = 0; i < bodyW; i += 8) ui.rect(bodyX + i, r.y, 4, r.h, 0x08FFFFFF);
            }
        }
        // in/out range tint
        if (p.inPoint >= 0 || p.outPoint > 0) {
            // A negative in point counts as 0 and a non-positive out point counts as the project
            // end; the time outside the range is dimmed.
            long in = Math.max(0, p.inPoint), out = p.outPoint > 0 ? p.outPoint : p.duration();
            ui.rect(bodyX, areaY, Math.max(0, xOf(in) - bodyX), areaH, 0x40000000);
            ui.rect(xOf(out), areaY, Math.max(0, bodyX + bodyW - xOf(out)), areaH, 0x40000000);
        }

        // clips
        ui.pushClip(bodyX, areaY, bodyW, areaH);
        // Runs inside a body-only clip, so clips scrolled left of the body don't spill over the
        // header column.
        for (Row r : rows) for (var c : r.track.clips) drawClip(ui, s, r, c);
        dropPreview(ui, s);
        ui.popClip();

        // track headers (over clips, left of body)
        for (Row r : rows) trackHeader(ui, s, r, x);

        ui.popClip();

        // ruler
        ruler(ui, s, top);

        // input
        interact(ui, s, areaY, areaH);

        // playhead
        int px = xOf(s.playhead());
        // The playhead line and head are drawn only when the playhead lies within the visible
        // body.
        if (px >= bodyX && px <= bodyX + bodyW) {
            ui.rect(px, top + 2, 1, y + h - top - 2, Theme.PLAYHEAD);
            // head
            ui.round(px - 4, top + 1, 9, 8, 2, Theme.PLAYHEAD);
            ui.rect(px - 2, top + 9, 5, 2, Theme.PLAYHEAD);
        }
        // snap line
        if (snapLine >= 0 && drag != Drag.NONE && drag != Drag.SCRUB) {
            // Shown only during a move or trim; scrubbing snaps too but never sets snapLine.
            int sx = xOf(snapLine);
            ui.rect(sx, areaY, 1, areaH, Theme.GOLD);
        }
        // marquee
        if (drag == Drag.MARQUEE) {
            // The rectangle runs from the press point to the current mouse and is normalised so
            // its width and height are never negative.
            int mx0 = Math.min(marqueeX, ui.mx), my0 = Math.min(marqueeY, ui.my);
            int mw = Math.abs(ui.mx - marqueeX), mh = Math.abs(ui.my - marqueeY);
            ui.rect(mx0, my0, mw, mh, 0x2048A8FF);
            ui.border(mx0, my0, mw, mh, 0xA048A8FF);
        }

        // follow playhead while playing
        if (ed.state.playback().playing() && (px > bodyX + bodyW - 20 || px < bodyX)) {
            // While playing, once the playhead nears the right edge or leaves the view, the view
            // jumps so the playhead sits 20 px from the left edge.
            scrollSec = Math.max(0, Time.toSeconds(s.playhead()) - 20.0 / zoom());
        }

        // The hint text appears only when the project has no clips at all.
        if (p.allClips().isEmpty()) {
            ui.textCentered("Drag media here to start editing", bodyX + bodyW / 2, areaY + areaH / 2 - 10, Theme.TEXT_FAINT);
            ui.textCentered("Replays go on R tracks, music on A tracks", bodyX + bodyW / 2, areaY + areaH / 2 + 2, Theme.TEXT_FAINT);
        }
    }

    /**
     * Draws the button strip left to right, advancing bx by the button size plus 1 px, or plus 7
     * px between groups. Buttons act on the session as soon as they are clicked; some are disabled
     * without a selection.
     */
    private void toolbar(Ui ui, EditorSession s, int x, int y, int w) {
        ui.rect(x, y, w, TOOLBAR_H, Theme.HEADER);
        ui.rect(x, y + TOOLBAR_H - 1, w, 1, Theme.BORDER);
        ui.text("TIMELINE", x + 8, y + 5, Theme.TEXT_DIM);
        int bx = x + HEADER_W, sz = 14, by = y + 2;
        // Gates the buttons that only make sense with at least one selected clip.
        boolean sel = !s.selectionIds().isEmpty();

        if (ui.iconButton("tl:undo", bx, by, sz, Icons.UNDO, "Undo (" + Shortcuts.label("undo") + ")", false, s.undoStack().canUndo()))
            s.undo();
        bx += sz + 1;
        if (ui.iconButton("tl:redo", bx, by, sz, Icons.REDO, "Redo (" + Shortcuts.label("redo") + ")", false, s.undoStack().canRedo()))
            s.redo();
        bx += sz + 7;
        if (ui.iconButton("tl:split", bx, by, sz, Icons.SPLIT, "Split at playhead (" + Shortcuts.label("split") + ")", false)) {
            s.split();
            Sounds.cut();
        }
        bx += sz + 1;
        if (ui.iconButton("tl:delete", bx, by, sz, Icons.TRASH, "Delete (" + Shortcuts.label("delete") + ")\nShift+Delete closes the gap", false, sel)) {
            // Holding Shift while clicking deletes and closes the gap, as the tooltip says.
            s.deleteSelection(ui.shift());
            Sounds.delete();
        }
        bx += sz + 1;
        if (ui.iconButton("tl:dup", bx, by, sz, Icons.GROUP, "Duplicate (" + Shortcuts.label("duplicate") + ")", false, sel))
            s.duplicateSelection();
        bx += sz + 1;
        // Passes the same fixed freeze length as the clip context menu.
        if (ui.iconButton("tl:freeze", bx, by, sz, Icons.SNOW, "Freeze frame (" + Shortcuts.label("freeze") + ")", false))
            s.freezeFrame(1411200000L);
        bx += sz + 1;
        // The primary selection drives the reverse, link and info widgets and may be null.
        var prim = s.primarySelection();
        // The reverse button shows as active when the clip is reversed and is enabled only for
        // clip types with a source.
        if (ui.iconButton("tl:reverse", bx, by, sz, Icons.REVERSE, "Reverse clip", prim != null && prim.reverse, prim != null && prim.type.hasSource()))
            s.edit("Reverse", () -> prim.reverse = !prim.reverse);
        bx += sz + 1;
        // The icon and tooltip switch to unlinking when the primary clip already has a link id.
        if (ui.iconButton("tl:link", bx, by, sz, prim != null && prim.linkId != null ? Icons.UNLINK : Icons.LINK,
                prim != null && prim.linkId != null ? "Unlink audio/video" : "Link selected clips", false, sel)) {
            if (prim.linkId != null) s.unlinkSelection(); else s.linkSelection();
        }
        bx += sz + 7;
        // The button shows as active while snapping is on; Alt bypasses snapping during drags in
        // interact.
        if (ui.iconButton("tl:snap", bx, by, sz, Icons.MAGNET, "Snapping (" + Shortcuts.label("snap") + ")\nHold Alt while dragging to bypass", s.snapping))
            s.snapping = !s.snapping;
        bx += sz + 1;
        if (ui.iconButton("tl:marker", bx, by, sz, Icons.MARKER, "Add marker (" + Shortcuts.label("marker") + ")", false))
            s.setMarker();
        bx += sz + 1;
        if (ui.iconButton("tl:text", bx, by, sz, Icons.TEXT, "Add text at playhead", false))
            ed.addText(null);
        bx += sz + 1;
        // Opens a menu with one entry per track kind; each entry adds its track inside an undoable
        // edit.
        if (ui.iconButton("tl:addtrack", bx, by, sz, Icons.PLUS, "Add a track", false)) {
            List<Ui.MenuItem> m = new ArrayList<>();
            for (var k : TrackKind.values()) m.add(Ui.MenuItem.of(switch (k) {
                case TEXT -> "Text track"; case EFFECT -> "Effect (adjustment) track";
                case AUDIO -> "Audio track"; case VIDEO -> "Video track"; case REPLAY -> "Replay track";
            }, () -> s.edit("Add track", () -> TimelineOps.addTrack(s.project(), k))));
            ui.openMenu("tl:addtrackmenu", bx, by + sz, m);
        }

        // selection info on the right
        bx += sz + 10;
        // The clip name, duration timecode and any speed are shown to the right of the buttons.
        if (prim != null) {
            String info = prim.name + "  " + Time.timecode(prim.duration, s.project().settings.fps);
            // A speed suffix appears only for a constant speed other than 1; for example, 0.5
            // shows as 0.50x.
            if (!prim.speed.animated() && Math.abs(prim.speed.value - 1) > 1e-6)
                info += String.format(Locale.ROOT, "  %.2fx", prim.speed.value);
            // The text is shortened to leave 120 px for the zoom slider on the right.
            ui.text(ui.ellipsize(info, x + w - bx - 120), bx, by + 3, Theme.TEXT_DIM);
        }
        // zoom slider
        double z = zoom();
        // The slider works in log space between log 2 and log 4000, so equal slider moves change
        // zoom by equal ratios. A change goes through zoom(factor, -1), which anchors on the
        // playhead. Moving from zoom 100 to exp(nz) = 200 passes a factor of 2.
        double nz = ui.slider("tl:zoom", x + w - 106, by + 3, 100, 8, Math.log(z), Math.log(2), Math.log(4000), null, "Timeline zoom (Ctrl+scroll)");
        if (Math.abs(nz - Math.log(z)) > 1e-6) zoom(Math.exp(nz) / z, -1);
    }

    /**
     * Draws the ruler band, the playhead timecode above the header column, ticks with labels and
     * the markers; right-clicking a marker removes it.
     */
    private void ruler(Ui ui, EditorSession s, int top) {
        ui.rect(bodyX, top, bodyW, RULER_H, Theme.PANEL_2);
        ui.rect(bodyX, top + RULER_H - 1, bodyW, 1, Theme.BORDER);
        ui.rect(bodyX - HEADER_W, top, HEADER_W, RULER_H, Theme.PANEL_2);
        ui.text(Time.timecode(s.playhead(), s.project().settings.fps), bodyX - HEADER_W + 6, top + 5, Theme.ACCENT);

        // smallest tick interval that keeps at least 70px between major ticks
        double z = zoom();
        // Example: at 40 px/s, a 1 s step is 40 px and a 2 s step is 80 px, so major is 2 s and
        // minor 0.4 s. If no step reaches 70 px, the largest, 600 s, is used.
        double[] steps = {1 / 30.0, 0.1, 0.25, 0.5, 1, 2, 5, 10, 15, 30, 60, 120, 300, 600};
        double major = steps[steps.length - 1];
        for (double st : steps) if (st * z >= 70) { major = st; break; }
        double minor = major / 5;

        ui.pushClip(bodyX, top, bodyW, RULER_H);
        // Ticks start at the minor multiple at or before scrollSec, so the first tick may fall
        // just left of the body and is hidden by the clip.
        double t0 = Math.floor(scrollSec / minor) * minor;
        for (double t = t0; ; t += minor) {
            int xx = bodyX + (int) Math.round((t - scrollSec) * z);
            if (xx > bodyX + bodyW) break;
            // A tick counts as major when t is within 1e-6 of a multiple of major, which absorbs
            // rounding from the repeated additions of minor.
            boolean isMajor = Math.abs(t / major - Math.round(t / major)) < 1e-6;
            ui.rect(xx, top + (isMajor ? 9 : 13), 1, isMajor ? 9 : 5, isMajor ? Theme.TEXT_DIM : Theme.TEXT_FAINT);
            // Labels use the finer format when the major interval is under one second.
            if (isMajor) ui.text(Time.rulerLabel(Time.ofSeconds(t), major < 1), xx + 3, top + 2, Theme.TEXT_DIM);
        }
        // markers
        for (var m : s.project().markers) {
            int mx = xOf(m.time);
            ui.rect(mx - 3, top + 1, 7, 5, m.color);
            ui.rect(mx - 2, top + 6, 5, 1, m.color);
            ui.rect(mx - 1, top + 7, 3, 1, m.color);
            if (ui.hover(mx - 3, top, 7, 8)) ui.setHovered("marker:" + m.time, m.label + "  " + Time.timecode(m.time, s.project().settings.fps) + "\nClick to jump - right-click to remove");
            // A right press removes this marker inside an undoable edit and is consumed so other
            // handlers ignore it.
            if (ui.hover(mx - 3, top, 7, 8) && ui.pressed(1)) {
                ui.consumePress();
                // The list changed under this loop, so the other markers wait for the next frame.
                s.edit("Remove marker", () -> s.project().markers.remove(m));
                break;
            }
        }
        ui.popClip();
    }

    /**
     * Draws one track's header: a kind-coloured stripe, the name, a hide toggle for visual kinds
     * or mute and solo for the rest, a lock toggle and a kind label. It also opens a right-click
     * menu and a double-click rename dialog; every change goes through s.edit so it can be undone.
     */
    private void trackHeader(Ui ui, EditorSession s, Row r, int x) {
        Track t = r.track;
        ui.rect(x, r.y, HEADER_W, r.h, Theme.PANEL_2);
        // kind stripe
        ui.rect(x, r.y, 3, r.h, Theme.trackColor(t.kind));
        ui.rect(x + HEADER_W - 1, r.y, 1, r.h, Theme.BORDER);

        String id = "th:" + t.id;
        ui.text(ui.ellipsize(t.name, 30), x + 7, r.y + 4, Theme.TEXT);
        // Buttons sit along the bottom of the header, 12 px apart.
        int bx = x + 7, by = r.y + r.h - 13, bs = 11;
        if (t.kind.visual()) {
            if (ui.iconButton(id + ":hide", bx, by, bs, t.hidden ? Icons.EYE_OFF : Icons.EYE, t.hidden ? "Show track" : "Hide track", t.hidden))
                s.edit("Toggle track", () -> t.hidden = !t.hidden);
        } else {
            if (ui.iconButton(id + ":mute", bx, by, bs, t.muted ? Icons.MUTE : Icons.SPEAKER, t.muted ? "Unmute" : "Mute", t.muted))
                s.edit("Mute track", () -> t.muted = !t.muted);
            bx += 12;
            if (ui.iconButton(id + ":solo", bx, by, bs, Icons.SOLO, "Solo (only soloed tracks are heard)", t.solo))
                s.edit("Solo track", () -> t.solo = !t.solo);
        }
        // The lock button always comes after the hide button or the mute and solo pair.
        bx += 12;
        if (ui.iconButton(id + ":lock", bx, by, bs, Icons.LOCK, t.locked ? "Unlock track" : "Lock track", t.locked))
            s.edit("Lock track", () -> t.locked = !t.locked);
        // kind label
        String kind = switch (t.kind) {
            case VIDEO -> "Video"; case REPLAY -> "Replay"; case AUDIO -> "Audio"; case TEXT -> "Text"; case EFFECT -> "Effects";
        };
        ui.textRight(kind, x + HEADER_W - 5, r.y + 4, Theme.TEXT_FAINT);

        // context menu on header
        if (ui.hover(x, r.y, HEADER_W, r.h) && ui.pressed(1)) {
            ui.consumePress();
            List<Ui.MenuItem> m = new ArrayList<>();
            m.add(Ui.MenuItem.of("Rename track…", () -> ed.openDialog(new dev.zenrerex.mc.editor.dialogs.InputDialog(ed,
                    "Rename track", "Track name", t.name, n -> s.edit("Rename track", () -> t.name = n)))));
            // Visual and audio rows alike are shown in reverse track order, so up is the next track.
            m.add(Ui.MenuItem.of("Move up", () -> s.edit("Move track", () -> moveTrack(s.project(), t, 1))));
            m.add(Ui.MenuItem.of("Move down", () -> s.edit("Move track", () -> moveTrack(s.project(), t, -1))));
            m.add(Ui.MenuItem.sep());
            // Deleting is disabled on locked tracks.
            m.add(Ui.MenuItem.of("Delete track", "", !t.locked, () -> s.edit("Delete track", () ->
                    TimelineOps.removeTrack(s.project(), t))));
            ui.openMenu("th:ctx", ui.mx, ui.my, m);
        }
        // Double-click rename excludes the bottom 14 px so it doesn't fire over the buttons.
        if (ui.hover(x, r.y, HEADER_W, r.h - 14) && ui.doubleClicked(0))
            ed.openDialog(new dev.zenrerex.mc.editor.dialogs.InputDialog(ed, "Rename track", "Track name", t.name,
                    n -> s.edit("Rename track", () -> t.name = n)));
    }

    /**
     * Swaps t with the nearest track in direction dir that has the same visual/audio class,
     * skipping tracks of the other class; if none exists, nothing changes. Example: with tracks
     * [V0, A0, V1], moving V0 by +1 skips A0 and swaps with V1, giving [V1, A0, V0].
     */
    private static void moveTrack(Project p, Track t, int dir) {
        int i = p.tracks.indexOf(t);
        int j = i + dir;
        while (j >= 0 && j < p.tracks.size() && p.tracks.get(j).kind.visual() != t.kind.visual()) j += dir;
        if (j < 0 || j >= p.tracks.size()) return;
        Collections.swap(p.tracks, i, j);
    }

    /**
     * Draws one clip in its row, skipping it when it lies fully off-screen beyond a 2 px margin.
     * It then draws in layers: body and header band, type-specific content, label with badges,
     * link and group dots, keyframes, offline stripes, transition pill, border, trim handles and
     * tooltip.
     */
    private void drawClip(Ui ui, EditorSession s, Row r, Clip c) {
        int x0 = xOf(c.start), x1 = xOf(c.end());
        if (x1 < bodyX - 2 || x0 > bodyX + bodyW + 2) return;
        // The width is at least 2 px, so very short clips stay visible; clipAt uses the same
        // minimum for hit testing.
        int w = Math.max(2, x1 - x0), y = r.y + 1, h = r.h - 2;
        boolean sel = s.isSelected(c);
        int base = Theme.clipColor(c.type);
        MediaItem m = s.project().media(c.mediaId);
        // A clip counts as offline only when its media item exists and is marked missing.
        boolean missing = m != null && m.status == MediaItem.Status.MISSING;

        // Unselected clips are darkened by 35%, and their header band is darker still.
        int body = sel ? base : Theme.darken(base, 0.35);
        ui.round(x0, y, w, h, 3, body);
        ui.round(x0, y, w, 10, 3, Theme.darken(base, sel ? 0.10 : 0.45)); // header band

        // content (clipped to visible body area)
        ui.pushClip(Math.max(bodyX, x0 + 1), y, Math.min(w - 2, bodyX + bodyW - x0), h);
        // Frames are drawn only when the row leaves room below the 10 px header band.
        if (c.type == ClipType.VIDEO && m != null && m.usable() && h > 16)
            filmstrip(ui, c, m, x0, y + 10, w, h - 10);
        if (c.type == ClipType.AUDIO && m != null && m.usable())
            waveform(ui, c, m, x0, y + 10, w, h - 11, sel);
        if (c.type == ClipType.REPLAY && h > 16) {
            // replay blocks: clean dashed ticks
            for (int i = 0; i < w; i += 12) ui.rect(x0 + i, y + 11, 6, h - 12, Theme.alpha(0xFF000000, 0.12));
        }
        if (c.type == ClipType.TEXT && c.text != null) {
            ui.text(ui.ellipsize("\"" + c.text.text.replace('\n', ' ') + "\"", w - 6), x0 + 4, y + 12, 0xFFFFFFFF);
        }

        // header label
        String label = c.name == null || c.name.isEmpty() ? c.type.name().toLowerCase(Locale.ROOT) : c.name;
        // The label stays at the body's left edge when the clip starts off-screen.
        int lx = Math.max(x0, bodyX) + 3;
        Icons ic = switch (c.type) {
            case VIDEO -> Icons.FILM; case AUDIO -> Icons.MUSIC; case IMAGE -> Icons.IMAGE;
            case REPLAY -> Icons.CAMERA; case TEXT -> Icons.TEXT; case ADJUSTMENT -> Icons.FX;
            case COLOR -> Icons.LAYOUT;
        };
        // The type icon is skipped on clips 20 px wide or less, which leaves the space for the
        // label.
        if (w > 20) {
            ui.icon(ic, lx, y + 1, 0xFFFFFFFF);
            lx += 11;
        }
        // Badges add a snowflake for freeze, a left triangle for reverse, "ramp" for animated
        // speed, or a two-significant-digit speed such as 0.25x or 2.0x, plus an effect count.
        String badges = "";
        if (c.freeze) badges += " \u2744";
        if (c.reverse) badges += " \u25C0";
        if (c.speed.animated()) badges += " ramp";
        else if (Math.abs(c.speed.value - 1) > 1e-6) badges += String.format(Locale.ROOT, " %.2gx", c.speed.value);
        if (!c.effects.isEmpty()) badges += " fx" + c.effects.size();
        ui.text(ui.ellipsize(label + badges, x1 - lx - 3), lx, y + 2, 0xFFFFFFFF);

        // The gold dot marks a linked clip and the dot to its left marks a grouped clip, both only
        // on clips wider than 30 px.
        if (c.linkId != null && w > 30) ui.rect(x1 - 6, y + 3, 3, 3, Theme.GOLD);
        if (c.groupId != null && w > 30) ui.rect(x1 - 11, y + 3, 3, 3, Theme.ACCENT_2);

        // keyframe ticks when selected
        if (sel) drawKeyframes(ui, c, x0, y + h - 6);

        // Stripes of 2 px squares step every 8 px, starting at -h so the diagonals also cover the
        // clip's left corner.
        if (missing) {
            // striped offline overlay
            for (int i = -h; i < w; i += 8)
                for (int k = 0; k < h; k += 2) ui.rect(x0 + i + k, y + k, 2, 2, 0x50FF3030);
            ui.text("MEDIA OFFLINE", Math.max(x0, bodyX) + 4, y + h / 2, Theme.DANGER);
        }
        ui.popClip();

        // transition indicator at the in edge
        if (c.transitionIn != null) {
            // The transition pill is centred on the clip's in edge; its width is the transition's
            // duration at the current zoom, but at least 6 px.
            int tw = Math.max(6, (int) (Time.toSeconds(c.transitionIn.duration) * zoom()));
            int tx = x0 - tw / 2;
            ui.round(tx, y + h / 2 - 5, tw, 10, 3, 0xD0FFFFFF);
            ui.text("\u21C4", tx + tw / 2 - 3, y + h / 2 - 4, 0xFF202020);
            if (ui.hover(tx, y + h / 2 - 5, tw, 10))
                ui.setHovered("tr:" + c.id, "Transition: " + c.transitionIn.type + " (" + String.format(Locale.ROOT, "%.2fs", Time.toSeconds(c.transitionIn.duration)) + ")\nSelect the clip to edit it in the inspector");
        }

        // border: white when selected, and edge trim handles on hover
        if (sel) ui.roundBorder(x0, y, w, h, 3, 0xFFFFFFFF);
        // Hover uses the full clip rectangle, including the trim zones.
        boolean hov = ui.hover(x0, y, w, h);
        // Trim handles appear on hover or selection, only on clips wider than 14 px on unlocked
        // tracks; interact allows edge grabs on clips wider than 12 px.
        if ((hov || sel) && w > 14 && !r.track.locked) {
            ui.round(x0 + 1, y + h / 2 - 5, 3, 10, 1, Theme.alpha(0xFFFFFFFF, hov ? 0.9 : 0.5));
            ui.round(x1 - 4, y + h / 2 - 5, 3, 10, 1, Theme.alpha(0xFFFFFFFF, hov ? 0.9 : 0.5));
        }

        // The tooltip gives the label, the start and end timecodes and usage hints.
        if (hov) ui.setHovered("clip:" + c.id, label + "\n" + Time.timecode(c.start, ed.project().settings.fps) + " - " + Time.timecode(c.end(), ed.project().settings.fps) + "\nDrag to move, drag edges to trim, right-click for more");
    }

    /**
     * Collects keyframe times from every animated value and from the camera into a sorted set, so
     * shared times are drawn once. Each is drawn as a small gold diamond at the clip start plus
     * the key time.
     */
    private void drawKeyframes(Ui ui, Clip c, int x0, int y) {
        java.util.Set<Long> times = new java.util.TreeSet<>();
        for (var v : c.animatedValues()) for (var k : v.keys) times.add(k.time);
        if (c.camera != null) for (var k : c.camera.keys) times.add(k.time);
        for (long t : times) {
            int kx = xOf(c.start + t);
            // small diamond
            ui.rect(kx - 1, y - 2, 3, 1, Theme.GOLD);
            ui.rect(kx - 2, y - 1, 5, 1, Theme.GOLD);
            ui.rect(kx - 1, y, 3, 1, Theme.GOLD);
        }
    }

    /**
     * Draws 16:9 thumbnail tiles at the row height from a 12-frame strip texture, returning
     * quietly until the strip future and its texture are ready. Each tile samples the frame whose
     * slot covers the source time at the tile's centre, mapped through ClipTimeMapper.sourceTime.
     */
    private void filmstrip(Ui ui, Clip c, MediaItem m, int x0, int y, int w, int h) {
        if (ed.mc.thumbs() == null) return;
        var f = ed.mc.thumbs().filmstrip(m.file(), m.info);
        if (!f.isDone() || f.isCompletedExceptionally()) return;
        var t = ed.mc.textures().get(f.join());
        if (t == null || !t.ready()) return;
        int tileW = Math.max(8, h * 16 / 9);
        double dur = Math.max(0.001, Time.toSeconds(m.info.duration));
        // Tiling starts at the tile boundary at or left of the body edge, skipping hidden tiles;
        // the max with 0 covers clips that start inside the view.
        int start = Math.max(0, (bodyX - x0) / tileW * tileW);
        for (int i = start; i < w && x0 + i < bodyX + bodyW; i += tileW) {
            long tt = c.start + Time.ofSeconds((i + tileW / 2.0) / zoom());
            double src = Time.toSeconds(ClipTimeMapper.sourceTime(c, tt));
            // The frame index is the source fraction times 12, clamped to 0..11. For 5 s into a 20
            // s source, floor(0.25 * 12) = 3, so sampling starts at x 288 in the strip.
            int idx = (int) Math.max(0, Math.min(11, Math.floor(src / dur * 12)));
            // The last tile is cropped in both destination width and source width, so it is cut
            // off rather than squashed.
            ui.texture(t.id(), x0 + i, y, Math.min(tileW, w - i), h,
                    idx * 96, 0, (int) (96 * Math.min(1.0, (double) (w - i) / tileW)), 54, t.width(), t.height());
        }
        // dim the strip slightly so block edges read
        ui.rect(x0, y, w, h, 0x30000000);
    }

    /**
     * Draws one vertical bar per visible pixel column from precomputed peak buckets, scaled by the
     * clip's volume and normalize gain relative to the source's overall peak, then shades the fade
     * regions. Shows a placeholder text while the audio analysis isn't ready.
     */
    private void waveform(Ui ui, Clip c, MediaItem m, int x0, int y, int w, int h, boolean sel) {
        if (ed.mc.audio() == null) return;
        AudioSource src = ed.mc.audio().getIfReady(m.file());
        if (src == null) {
            ui.text("analysing…", Math.max(x0, bodyX) + 4, y + h / 2 - 4, Theme.TEXT_FAINT);
            return;
        }
        int mid = y + h / 2;
        int col = sel ? 0xFFB8F5C8 : 0xFF7FD69A;
        // Only columns inside the visible body are drawn.
        int from = Math.max(0, bodyX - x0), to = Math.min(w, bodyX + bodyW - x0);
        double gain = c.audio.volume.value * c.audio.normalizeGain;
        for (int i = from; i < to; i++) {
            // Each column's time span is mapped to source time; the bucket range below uses min
            // and max, so it is valid whichever way the mapping runs.
            long ta = c.start + Time.ofSeconds(i / zoom()), tb = c.start + Time.ofSeconds((i + 1) / zoom());
            double sa = Time.toSeconds(ClipTimeMapper.sourceTime(c, ta)), sb = Time.toSeconds(ClipTimeMapper.sourceTime(c, tb));
            // peak buckets are 100 per second of source audio
            int ba = (int) (Math.min(sa, sb) * 100.0);
            // Example: source 1.234 s to 1.251 s covers buckets 123 through 126, since ceil(125.1)
            // is 126, and the largest absolute peak among them sets the bar.
            int bb = (int) Math.ceil(Math.max(sa, sb) * 100.0);
            float hi = 0;
            for (int bi = Math.max(0, ba); bi <= bb && bi < src.peakMax.length; bi++)
                hi = Math.max(hi, Math.max(src.peakMax[bi], -src.peakMin[bi]));
            // The amplitude is capped at half the height minus 1, and dividing by the source peak,
            // at least 0.1, lets the loudest part fill the row at unity gain. Example: h 22, peak
            // 0.5, hi 0.25 and gain 1 give 0.25 * 10 / 0.5 = 5 px each side.
            int amp = (int) Math.min(h / 2 - 1, hi * gain * (h / 2 - 1) / Math.max(0.1f, src.peak));
            if (amp > 0) ui.rect(x0 + i, mid - amp, 1, amp * 2, col);
        }
        // fades
        if (c.audio.fadeIn > 0) {
            int fw = (int) (Time.toSeconds(c.audio.fadeIn) * zoom());
            // The fade-in shade shrinks linearly from full height at the clip start to zero at the
            // end of the fade.
            for (int i = 0; i < fw; i++) ui.rect(x0 + i, y, 1, (int) (h * (1 - (double) i / fw)), 0x40000000);
        }
        if (c.audio.fadeOut > 0) {
            int fw = (int) (Time.toSeconds(c.audio.fadeOut) * zoom());
            // The fade-out shade grows linearly from zero to full height at the clip end.
            for (int i = 0; i < fw; i++) ui.rect(x0 + w - fw + i, y, 1, (int) (h * (i / (double) fw)), 0x40000000);
        }
    }

    // ---- interaction ---------------------------------------------------------

    private Row rowAt(int my) {
        // Each row's hit range includes the 2 px gap below it, so those gaps still resolve to a
        // row; the 4 px audio separator gap does not.
        for (Row r : rows) if (my >= r.y && my < r.y + r.h + 2) return r;
        return null;
    }

    /**
     * Returns the first clip on the row under mx, using the same 2 px minimum width as drawClip;
     * returns null for a null row.
     */
    private Clip clipAt(Row r, int mx) {
        if (r == null) return null;
        for (var c : r.track.clips)
            if (mx >= xOf(c.start) && mx < Math.max(xOf(c.end()), xOf(c.start) + 2)) return c;
        return null;
    }

    /**
     * The snap distance is 6 px converted to time, so snapping feels the same at any zoom.
     */
    private long snapThreshold() {
        return Time.ofSeconds(6.0 / zoom());
    }

    /**
     * Handles one frame of timeline input in priority order: ruler scrubbing, external drops,
     * presses that start a move, trim or marquee or open a menu, then the active drag. The scrub
     * and drop branches return early, so nothing else acts on those frames.
     */
    private void interact(Ui ui, EditorSession s, int areaY, int areaH) {
        Project p = s.project();
        int top = areaY - RULER_H;

        // playhead scrub on the ruler
        if (drag == Drag.NONE && ui.press("tl:ruler", bodyX, top, bodyW, RULER_H, 0)) {
            // Playback stops so that it doesn't pull the playhead away from the mouse.
            drag = Drag.SCRUB;
            ed.state.playback().stop();
        }
        if (drag == Drag.SCRUB) {
            long t = Math.max(0, timeAt(ui.mx));
            // Alt bypasses snapping while scrubbing, and the result is then aligned to a frame.
            if (s.snapping && !ui.alt()) t = dev.zenrerex.core.timeline.Snapper.build(p, -1, null).snap(t, snapThreshold());
            s.setPlayhead(Time.snapToFrame(t, p.settings.fps));
            // The scrub ends once button 0 is up; the position from this final frame is still
            // applied.
            if (!ui.down(0)) drag = Drag.NONE;
            return;
        }

        boolean inArea = ui.hover(bodyX, areaY, bodyW, areaH);
        Row row = inArea ? rowAt(ui.my) : null;
        var hit = clipAt(row, ui.mx);

        // external drop (media items or files)
        if (ui.dropping() && inArea) {
            // Library items are placed at once, on the hovered track or with no track when the
            // mouse is between rows. Their time is snapped only by the session setting; there is
            // no Alt check here.
            long t = Math.max(0, timeAt(ui.mx));
            Object pl = ui.dragPayload;
            if (pl instanceof MediaItem m) {
                long tt = s.snapping ? dev.zenrerex.core.timeline.Snapper.build(p, s.playhead(), null).snap(t, snapThreshold()) : t;
                s.addMedia(m, row == null ? null : row.track, tt);
                Sounds.drop();
            } else if (pl instanceof MediaPanel.FilePayload fp) {
                var target = row == null ? null : row.track;
                // Files are added through the import callback, at the unsnapped time captured on
                // this frame.
                dev.zenrerex.mc.media.MediaManager.importFiles(s, List.of(fp.file()), item -> s.addMedia(item, target, t));
            }
            return;
        }

        // begin move / trim / marquee
        if (drag == Drag.NONE && inArea && hit != null && !row.track.locked) {
            // A press on a clip of a locked track fails this test and falls through to the
            // empty-space branches, so it starts a marquee.
            int x0 = xOf(hit.start), x1 = xOf(hit.end());
            // Edge zones reach 4 px in from each end and exist only on clips wider than 12 px, so
            // narrow clips can always be moved.
            boolean edgeL = ui.mx - x0 <= 4 && (x1 - x0) > 12;
            boolean edgeR = x1 - ui.mx <= 4 && (x1 - x0) > 12;
            if (ui.pressed(0)) {
                ui.consumePress();
                // Double-clicking a replay clip selects only that clip and opens the studio
                // instead of starting a drag.
                if (ui.doubleClicked(0) && hit.type == ClipType.REPLAY) {
                    s.select(hit, false);
                    ed.openStudio();
                    return;
                }
                boolean additive = ui.shift() || ui.ctrl();
                pressedClip = hit.id;
                pressedAdditive = additive;
                // Pressing an unselected clip selects it at once. Pressing a selected clip with a
                // modifier defers the deselect to release through pendingToggle. Pressing a
                // selected clip without a modifier changes nothing yet, so the whole selection can
                // be dragged.
                if (!s.isSelected(hit)) s.select(hit, additive);
                else if (additive) pendingToggle = hit.id;
                if (!edgeL && !edgeR) {
                    drag = Drag.MOVE;
                    // doMove measures the time and row deltas from this grab point.
                    anchorTime = timeAt(ui.mx);
                    anchorRow = rows.indexOf(row);
                    originals.clear();
                    originalTracks.clear();
                    // Every selected clip is recorded, not just the pressed one, so the whole
                    // group moves together.
                    for (var c : s.selectedClips()) {
                        originals.put(c.id, new long[]{c.start});
                        var t = p.trackOf(c);
                        originalTracks.put(c.id, t == null ? null : t.id);
                    }
                    // The undo edit opened here is either ended or cancelled when the button is
                    // released.
                    s.beginEdit("Move");
                } else {
                    drag = edgeL ? Drag.TRIM_L : Drag.TRIM_R;
                    trimClip = hit.id;
                    trimOriginals.clear();
                    // Trim snapshots cover the grabbed clip plus its linked clips, and each copy
                    // keeps its original id.
                    for (var c : TimelineOps.expandLinked(p, List.of(hit), false)) {
                        Clip copy = c.copy();
                        copy.id = c.id;
                        trimOriginals.put(c.id, copy);
                    }
                    s.beginEdit("Trim");
                }
                moved = false;
                ui.active = "tl:clipdrag";
            } else if (ui.pressed(1)) {
                ui.consumePress();
                // A right press selects the clip if it isn't selected yet, so the menu's selection
                // actions include it.
                if (!s.isSelected(hit)) s.select(hit, false);
                contextMenu(ui, s, hit);
            }
        } else if (drag == Drag.NONE && inArea && ui.pressed(0)) {
            ui.consumePress();
            // Without Shift or Ctrl, pressing empty space clears the selection before the marquee
            // starts.
            if (!ui.shift() && !ui.ctrl()) s.clearSelection();
            drag = Drag.MARQUEE;
            marqueeX = ui.mx;
            marqueeY = ui.my;
            ui.active = "tl:marquee";
        } else if (drag == Drag.NONE && inArea && ui.pressed(1)) {
            ui.consumePress();
            // Each menu action first moves the playhead to the clicked time, because paste, text
            // and marker all work at the playhead.
            long t = timeAt(ui.mx);
            List<Ui.MenuItem> m = new ArrayList<>();
            m.add(Ui.MenuItem.of("Paste here", "", s.hasClipboard(), () -> {
                s.setPlayhead(t);
                s.paste();
            }));
            m.add(Ui.MenuItem.of("Add text here", () -> {
                s.setPlayhead(t);
                ed.addText(null);
            }));
            m.add(Ui.MenuItem.of("Add marker here", () -> {
                s.setPlayhead(t);
                s.setMarker();
            }));
            ui.openMenu("tl:ctx", ui.mx, ui.my, m);
        }

        // active drag handling
        switch (drag) {
            case MOVE -> doMove(ui, s);
            case TRIM_L, TRIM_R -> doTrim(ui, s);
            case MARQUEE -> doMarquee(ui, s);
            default -> {}
        }
    }

    /** Puts moved clips back on their original tracks and start times. */
    private void restoreOriginals(Project p) {
        // Clips that were deleted since the press are skipped.
        for (var e : originals.entrySet()) {
            var c = p.clip(e.getKey());
            if (c == null) continue;
            var cur = p.trackOf(c);
            var orig = p.track(originalTracks.get(e.getKey()));
            // A clip goes back only when its original track still exists and differs from its
            // current one.
            if (orig != null && cur != orig) {
                if (cur != null) cur.clips.remove(c);
                orig.clips.add(c);
            }
            c.start = e.getValue()[0];
        }
        // Every track is re-sorted, because clips moved back were appended to the end of their
        // track's list.
        for (var t : p.tracks) t.sort();
    }

    /**
     * While the button is held, rebuilds the move from the press snapshots each frame. It restores
     * the clips, computes a frame-aligned time delta with optional group snapping, derives a track
     * shift from the row under the mouse, and applies them. On release it commits the edit, or, if
     * nothing moved, treats the press as a click on the selection and cancels the edit.
     */
    private void doMove(Ui ui, EditorSession s) {
        Project p = s.project();
        if (ui.down(0)) {
            // Nothing moves until ui.dragMoved(2) reports movement; after that, moved stays true
            // for the rest of the gesture.
            if (!ui.dragMoved(2) && !moved) return;
            moved = true;
            // live preview: restore, then move clips in place each frame
            restoreOriginals(p);
            List<Clip> clips = new ArrayList<>();
            for (String id : originals.keySet()) {
                var c = p.clip(id);
                if (c != null) clips.add(c);
            }
            long delta = timeAt(ui.mx) - anchorTime;
            snapLine = -1;
            if (s.snapping && !ui.alt() && !clips.isEmpty()) {
                // snap the group: test its leading AND trailing edges
                long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
                for (var c : clips) {
                    min = Math.min(min, c.start);
                    max = Math.max(max, c.end());
                }
                var sn = dev.zenrerex.core.timeline.Snapper.build(p, s.playhead(), originals.keySet());
                delta += sn.snapRange(min + delta, max + delta, snapThreshold());
                snapLine = sn.lastSnap;
            }
            delta = Time.snapToFrame(delta, p.settings.fps);
            Row r = rowAt(ui.my);
            // With the mouse off every row, the row delta is 0, so clips stay on their tracks.
            int rowDelta = r == null ? 0 : rows.indexOf(r) - anchorRow;
            int trackDelta = -rowDelta; // rows are displayed reversed, so invert
            // If the track shift is refused, the clips are restored and moved in time only; if
            // that also fails, they stay at their press positions.
            if (!TimelineOps.move(p, clips, delta, trackDelta)) {
                // can't move across tracks: restore and just slide in time
                restoreOriginals(p);
                if (!TimelineOps.move(p, clips, delta, 0)) restoreOriginals(p);
            }
            // Marks the project changed every frame so the live preview updates.
            s.changed();
        } else {
            if (!moved) {
                // On a click without a drag, a pending modifier toggle takes priority; otherwise a
                // plain click narrows the selection to the pressed clip.
                if (pendingToggle != null) {
                    var c = p.clip(pendingToggle);
                    if (c != null) s.toggle(c);
                } else if (!pressedAdditive && pressedClip != null) {
                    var c = p.clip(pressedClip);
                    if (c != null) s.select(c, false);
                }
                // Cancelling discards the empty edit, so a plain click leaves no undo step.
                s.undoStack().cancel();
            } else {
                s.endEdit();
                Sounds.drop();
            }
            drag = Drag.NONE;
            pendingToggle = null;
            snapLine = -1;
        }
    }

    /**
     * While held, replaces each snapshotted clip's live object with a fresh copy of its press
     * state, then trims to the snapped, frame-aligned mouse time. Linked clips are trimmed only
     * when their edge on the dragged side matched the grabbed clip's at press time. On release it
     * commits if anything moved and otherwise cancels.
     */
    private void doTrim(Ui ui, EditorSession s) {
        Project p = s.project();
        if (ui.down(0)) {
            // Trimming starts after 1 px of movement, which is more sensitive than the 2 px
            // threshold for moves.
            if (!ui.dragMoved(1) && !moved) return;
            moved = true;
            var orig = trimOriginals.get(trimClip);
            if (orig == null) return;
            // restore then apply live
            for (var o : trimOriginals.values()) {
                var live = p.clip(o.id);
                if (live == null) continue;
                var t = p.trackOf(live);
                // Replacing the list entry with a new copy means each frame trims from the press
                // state, never from the previous frame's result.
                var fresh = o.copy();
                fresh.id = o.id;
                int idx = t.clips.indexOf(live);
                t.clips.set(idx, fresh);
            }
            // The target time is clamped to 0 before snapping.
            long t = Math.max(0, timeAt(ui.mx));
            snapLine = -1;
            if (s.snapping && !ui.alt()) {
                var sn = dev.zenrerex.core.timeline.Snapper.build(p, s.playhead(), trimOriginals.keySet());
                t = sn.snap(t, snapThreshold());
                snapLine = sn.lastSnap;
            }
            t = Time.snapToFrame(t, p.settings.fps);
            for (var o : trimOriginals.values()) {
                var live = p.clip(o.id);
                if (live == null) continue;
                if (drag == Drag.TRIM_L) {
                    // Only clips whose start or end matched the grabbed clip's at press time
                    // follow the drag; linked clips with other edges stay put.
                    if (o.start == orig.start) TimelineOps.trimStart(p, live, t);
                } else if (o.end() == orig.end())
                    TimelineOps.trimEnd(p, live, t);
            }
            s.changed();
        } else {
            // The edit is committed only when the edge actually moved.
            if (moved) s.endEdit(); else s.undoStack().cancel();
            drag = Drag.NONE;
            pendingToggle = null;
            trimOriginals.clear();
            snapLine = -1;
        }
    }

    /**
     * Does nothing until the button is released. A tiny rectangle then counts as a click that
     * moves the playhead; otherwise every clip whose row and span touch the rectangle is added to
     * the selection.
     */
    private void doMarquee(Ui ui, EditorSession s) {
        if (ui.down(0)) return; // still dragging
        int x0 = Math.min(marqueeX, ui.mx), x1 = Math.max(marqueeX, ui.mx);
        int y0 = Math.min(marqueeY, ui.my), y1 = Math.max(marqueeY, ui.my);
        // Up to 3 px in both directions counts as a click.
        if (x1 - x0 <= 3 && y1 - y0 <= 3) {
            // a click on empty space: move the playhead
            s.setPlayhead(Time.snapToFrame(Math.max(0, timeAt(ui.mx)), s.project().settings.fps));
        } else {
            for (Row r : rows) {
                // Rows that lie fully above or below the box are skipped.
                if (r.y + r.h < y0 || r.y > y1) continue;
                // The overlap test includes both ends, so a clip that just touches the box edge is
                // selected; clips already selected are skipped.
                for (var c : r.track.clips)
                    if (xOf(c.end()) >= x0 && xOf(c.start) <= x1 && !s.isSelected(c))
                        s.select(c, true);
            }
        }
        drag = Drag.NONE;
    }

    /** Ghost rectangle while dragging a library item / file over the tracks. */
    private void dropPreview(Ui ui, EditorSession s) {
        // The ghost is shown only while a payload is dragged with button 0 held and the mouse is
        // over a row's body.
        if (ui.dragPayload == null || !ui.down(0)) return;
        Row r = rowAt(ui.my);
        if (r == null || !ui.hover(bodyX, r.y, bodyW, r.h)) return;
        long t = Math.max(0, timeAt(ui.mx));
        // This default length is used when the payload has no known duration, such as a plain
        // file.
        long dur = 3528000000L;
        if (ui.dragPayload instanceof MediaItem m && m.info.duration > 0) dur = m.info.duration;
        int x0 = xOf(t), x1 = xOf(t + dur);
        ui.round(x0, r.y + 1, Math.max(4, x1 - x0), r.h - 2, 3, 0x6048C860);
        ui.roundBorder(x0, r.y + 1, Math.max(4, x1 - x0), r.h - 2, 3, Theme.ACCENT);
    }

    /**
     * Builds the clip menu. It holds selection actions, speed presets, reverse and freeze for
     * clips with a source, a transition toggle for visual clips, link and group toggles,
     * type-specific actions and rename. The actions run later, when chosen, using the c and p
     * captured here.
     */
    private void contextMenu(Ui ui, EditorSession s, Clip c) {
        Project p = s.project();
        List<Ui.MenuItem> m = new ArrayList<>();
        // Splitting is enabled only when this clip contains the playhead.
        m.add(Ui.MenuItem.of("Split at playhead", Shortcuts.label("split"), c.contains(s.playhead()), () -> { s.split(); Sounds.cut(); }));
        m.add(Ui.MenuItem.of("Duplicate", Shortcuts.label("duplicate"), true, s::duplicateSelection));
        m.add(Ui.MenuItem.of("Copy", Shortcuts.label("copy"), true, s::copySelection));
        m.add(Ui.MenuItem.of("Cut", Shortcuts.label("cut"), true, s::cutSelection));
        m.add(Ui.MenuItem.of("Delete", Shortcuts.label("delete"), true, () -> { s.deleteSelection(false); Sounds.delete(); }));
        m.add(Ui.MenuItem.of("Ripple delete", Shortcuts.label("ripple"), true, () -> { s.deleteSelection(true); Sounds.delete(); }));
        m.add(Ui.MenuItem.sep());
        if (c.type.hasSource()) {
            // Speed labels drop the decimal for whole values, so 2 shows as 2x and 0.25 as 0.25x.
            // An entry is checked only for a constant speed within 1e-6 of it.
            for (double sp : new double[]{0.25, 0.5, 1, 2, 4})
                m.add(Ui.MenuItem.check("Speed " + (sp == (int) sp ? String.valueOf((int) sp) : String.valueOf(sp)) + "x",
                        !c.speed.animated() && Math.abs(c.speed.value - sp) < 1e-6,
                        () -> s.edit("Speed", () -> TimelineOps.setSpeed(p, c, sp))));
            m.add(Ui.MenuItem.check("Reverse", c.reverse, () -> s.edit("Reverse", () -> c.reverse = !c.reverse)));
            // Freeze frame is offered for source clips other than audio and is enabled only when
            // the clip contains the playhead.
            if (c.type != ClipType.AUDIO)
                m.add(Ui.MenuItem.of("Freeze frame here", "", c.contains(s.playhead()), () -> s.freezeFrame(1411200000L)));
            m.add(Ui.MenuItem.sep());
        }
        if (c.type.visual()) {
            // The entry adds a crossfade on the clip's in edge, or removes the existing transition
            // of any type.
            m.add(Ui.MenuItem.of(c.transitionIn == null ? "Add transition (crossfade)" : "Remove transition", () -> s.edit("Transition", () ->
                    c.transitionIn = c.transitionIn == null
                            ? new dev.zenrerex.core.project.Transition("crossfade", 352800000L) : null)));
        }
        // The choice between link and unlink follows this clip's link id, but the action applies
        // to the whole selection.
        m.add(Ui.MenuItem.of(c.linkId == null ? "Link with selection" : "Unlink", () -> {
            if (c.linkId == null) s.linkSelection(); else s.unlinkSelection();
        }));
        m.add(Ui.MenuItem.of(c.groupId == null ? "Group selection" : "Ungroup", () -> {
            if (c.groupId == null) s.groupSelection(); else s.ungroupSelection();
        }));
        if (c.type == ClipType.REPLAY) m.add(Ui.MenuItem.of("Open Camera Studio", ed::openStudio));
        if (c.type == ClipType.VIDEO)
            m.add(Ui.MenuItem.of("Extract audio to file", () -> dev.zenrerex.mc.media.MediaManager.extractAudio(s, p.media(c.mediaId))));
        m.add(Ui.MenuItem.of("Rename…", () -> ed.openDialog(new dev.zenrerex.mc.editor.dialogs.InputDialog(ed,
                "Rename clip", "Clip name", c.name, n -> s.edit("Rename", () -> c.name = n)))));
        ui.openMenu("clip:ctx", ui.mx, ui.my, m);
    }
}
