/*
 * Draws the editor's preview stage, letterboxed to the project aspect, with header controls,
 * optional safe-area guides, and one of two interaction modes. Either a fly camera moves inside
 * the replay clip under the playhead, or a move/scale/rotate gizmo works on the selected visual
 * clip. render runs every frame and calls updateFly while flying, otherwise gizmo, so the two
 * never run in the same frame and can share the gizmoStart drag snapshot. Fly mode edits flyCam in
 * place, publishes it through LiveCamera.set and invalidates the preview renderer so the next
 * update re-renders. Camera keyframes and gizmo drags are written through the EditorSession, the
 * drags bracketed by beginEdit/endEdit.
 */
package dev.zenrerex.mc.editor;

import dev.zenrerex.core.camera.CameraKey;
import dev.zenrerex.core.camera.CameraMode;
import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.camera.CameraState;
import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.keyframe.Interpolation;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.TextStyle;
import dev.zenrerex.core.project.Track;
import dev.zenrerex.core.project.Transform;
import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.replay.ReplayFormat;
import dev.zenrerex.core.text.TextRenderer;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.ClipTimeMapper;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.mc.media.FrameTexture;
import dev.zenrerex.mc.media.LiveCamera;
import dev.zenrerex.mc.media.McFrameSources;
import dev.zenrerex.mc.ui.Icons;
import dev.zenrerex.mc.ui.Sounds;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Toasts;
import dev.zenrerex.mc.ui.Ui;
import org.lwjgl.glfw.GLFW;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * The canvas preview panel: the composited frame texture, transform gizmo over the selected clip,
 * and the camera fly mode + keyframe button that operate on replay clips.
 */
public final class PreviewPanel {
    private final EditorScreen ed;
    /**
     * Toggled by the header layout button; when true, render draws rectangles at 90% and 80% of
     * the stage plus a 9 px centre cross.
     */
    public boolean guides;

    private boolean flying;
    /**
     * Id of the clip being flown; updateFly looks it up every frame and ends fly mode once the
     * clip is gone or the playhead leaves it.
     */
    private String flyClip;
    /**
     * Mutated in place by updateFly, so addCameraKeyframe stores a copy rather than this object.
     */
    private CameraState flyCam;
    /**
     * Camera units per second, since movement is flySpeed times the frame delta in seconds;
     * scrolling multiplies it by 1.25 or 0.8 within [0.5, 60].
     */
    private double flySpeed = 6.0;
    /**
     * Reset when fly mode starts, so the first frame delta does not include the time spent before
     * flying.
     */
    private long lastFlyNanos;
    /**
     * Drag-start snapshot shared by both modes: mouse-look stores {mx, my, yaw, pitch}, while the
     * gizmo stores 11 values (mode, mouse x/y, posX, posY, scale, rotation degrees, press distance
     * and angle from centre, centre x/y).
     */
    private double[] gizmoStart;
    /**
     * Text measurements keyed by style fields; textBounds empties it once it holds more than 64
     * entries and a new key arrives.
     */
    private final Map<String, Rectangle2D> textBounds = new HashMap<>();

    PreviewPanel(EditorScreen ed) {
        this.ed = ed;
    }

    public boolean flying() {
        return flying;
    }

    public void render(Ui ui, int x, int y, int w, int h) {
        ui.rect(x, y, w, h, 0xFF0E0F11);
        Panels.header(ui, x, y, w, "Preview");
        EditorSession s = ed.session();
        if (s == null) {
            return;
        }
        Project p = s.project();
        PreviewRenderer pr = ed.state.preview();

        // Header controls: quality, guides, fly camera, camera keyframe, camera studio
        String[] q = new String[PreviewRenderer.Quality.values().length];
        // Labels follow enum order, so the dropdown index equals the Quality ordinal used both for
        // the selection and for setQuality.
        for (int i = 0; i < q.length; i++) {
            q[i] = PreviewRenderer.Quality.values()[i].label;
        }
        int sel = ui.dropdown("prev:quality", x + w - 84, y + 2, 80, 12, q, pr.quality.ordinal(),
                "Preview quality: lower is faster (export always renders at full quality)");
        if (sel != pr.quality.ordinal()) {
            ed.setQuality(PreviewRenderer.Quality.values()[sel]);
        }
        // Header buttons are laid out right to left in 14 px steps, starting just left of the 80
        // px quality dropdown.
        int bx = x + w - 100;
        if (ui.iconButton("prev:guides", bx, y + 2, 12, Icons.LAYOUT, "Safe-area guides", guides)) {
            guides = !guides;
        }
        bx -= 14;
        Clip replayClip = replayClipAtPlayhead(s);
        // Enabled while flying even without a replay clip under the playhead, so fly mode can
        // still be switched off.
        if (ui.iconButton("prev:fly", bx, y + 2, 12, Icons.CAMERA,
                "Fly the camera inside the replay (" + Shortcuts.label("fly") + ")\n"
                        + "WASD move, Space/Shift up/down, drag to look, scroll = speed",
                flying, replayClip != null || flying)) {
            toggleFly();
        }
        bx -= 14;
        if (ui.iconButton("prev:key", bx, y + 2, 12, Icons.KEYFRAME,
                "Add camera keyframe at the playhead (" + Shortcuts.label("camKey") + ")",
                false, replayClip != null)) {
            addCameraKeyframe();
        }
        bx -= 14;
        if (ui.iconButton("prev:studio", bx, y + 2, 12, Icons.FILM,
                "Open the fullscreen Camera Studio (" + Shortcuts.label("studio") + ")",
                false, replayClip != null)) {
            ed.openStudio();
        }
        // Canvas resolution and last render time
        ui.text(String.format("%dx%d  %.0f ms", pr.canvasSize(p)[0], pr.canvasSize(p)[1],
                pr.lastRenderMs), x + 80, y + 4, Theme.TEXT_FAINT);

        // Stage area: 6 px side insets, below the 16 px header plus a 4 px gap.
        int ax = x + 6;
        int ay = y + 16 + 4;
        int aw = w - 12;
        int ah = h - 16 - 8;
        // Fit the project aspect inside the area. For a 600x300 area and a 1920x1080 project, vh =
        // 337 exceeds 300, so vh = 300 and vw = 533, centred with a 33 px side margin.
        double aspect = (double) p.settings.width / p.settings.height;
        int vw = aw;
        int vh = (int) (aw / aspect);
        if (vh > ah) {
            vh = ah;
            vw = (int) (ah * aspect);
        }
        int vx = ax + (aw - vw) / 2;
        int vy = ay + (ah - vh) / 2;
        // Stage border and background
        ui.rect(vx - 1, vy - 1, vw + 2, vh + 2, Theme.BORDER);
        ui.rect(vx, vy, vw, vh, 0xFF000000);

        FrameTexture tex = pr.texture();
        // Until the texture is ready the black stage fill stays visible.
        if (tex.ready()) {
            ui.texture(tex.id(), vx, vy, vw, vh, tex.width(), tex.height());
        }

        if (guides) {
            drawGuide(ui, vx, vy, vw, vh, 0.9, 0x50FFFFFF);  // action-safe-ish
            drawGuide(ui, vx, vy, vw, vh, 0.8, 0x38FFFFFF);  // title safe
            // Vertical and horizontal 9 px bars crossing at the stage centre.
            ui.rect(vx + vw / 2, vy + vh / 2 - 4, 1, 9, 0x60FFFFFF);
            ui.rect(vx + vw / 2 - 4, vy + vh / 2, 9, 1, 0x60FFFFFF);
        }
        if (!ed.mc.hasFFmpeg()) {
            ui.round(vx + 8, vy + 8, Math.min(vw - 16, 300), 24, 3, 0xC0402020);
            ui.icon(Icons.WARNING, vx + 13, vy + 15, Theme.GOLD);
            ui.text("FFmpeg not found: video/audio disabled.", vx + 26, vy + 11, Theme.TEXT);
            ui.text("File > Settings to set its location.", vx + 26, vy + 21, Theme.TEXT_DIM);
        }
        // Shown only when a replay clip is under the playhead and ed.game.field_1687 is null.
        if (replayClip != null && ed.game.field_1687 == null) {
            ui.textCentered("Join a world to preview replay clips", vx + vw / 2, vy + vh / 2, Theme.GOLD);
        }

        // While flying the gizmo is neither drawn nor interactive, and the mouse drag is used for
        // looking instead.
        if (flying) {
            updateFly(ui, vx, vy, vw, vh);
            ui.round(vx + 6, vy + vh - 18, 214, 13, 3, 0xA0000000);
            ui.text("FLY  WASD/Space/Shift  drag=look  C=keyframe  Esc=exit",
                    vx + 10, vy + vh - 15, Theme.ACCENT);
        } else {
            gizmo(ui, s, vx, vy, vw, vh);
        }

        // Drop a media item onto the canvas to add it at the playhead
        if (ui.dropping() && ui.hover(vx, vy, vw, vh) && ui.dragPayload instanceof MediaItem m) {
            // The media is added at the current playhead, with null passed as the second argument.
            s.addMedia(m, null, s.playhead());
        }
    }

    /**
     * Centred rectangle at fraction f of the stage, e.g. w = 533 and f = 0.9 give gw = 479 and a
     * 27 px left offset.
     */
    private static void drawGuide(Ui ui, int x, int y, int w, int h, double f, int col) {
        int gw = (int) (w * f);
        int gh = (int) (h * f);
        ui.border(x + (w - gw) / 2, y + (h - gh) / 2, gw, gh, col);
    }

    /**
     * Prefers the selected clip when it is a replay covering the playhead. Otherwise it scans the
     * visible tracks in visualTracks order and keeps the last match.
     */
    private Clip replayClipAtPlayhead(EditorSession s) {
        Clip sel = s.primarySelection();
        if (sel != null && sel.type == ClipType.REPLAY && sel.contains(s.playhead())) {
            return sel;
        }
        Clip found = null;
        for (Track t : s.project().visualTracks()) {
            if (t.hidden) {
                continue;
            }
            Clip c = t.clipAt(s.playhead());
            if (c != null && c.type == ClipType.REPLAY) {
                // Overwritten on each match, so a later track in the list wins.
                found = c;
            }
        }
        return found;
    }

    // region Fly camera ----------------------------------------------------------------------

    public void toggleFly() {
        // A second call while flying leaves fly mode instead of starting it.
        if (flying) {
            stopFly();
            return;
        }
        EditorSession s = ed.session();
        if (s == null) {
            return;
        }
        Clip c = replayClipAtPlayhead(s);
        if (c == null) {
            Toasts.error("Fly camera", "Move the playhead over a replay clip");
            return;
        }
        // A null camera means the media is missing or its replay data is not loaded yet.
        CameraState cam = currentCamera(s, c);
        if (cam == null) {
            Toasts.error("Fly camera", "The replay is still loading");
            return;
        }
        // Playback is stopped so the playhead stays inside the clip; updateFly ends fly mode as
        // soon as it leaves.
        ed.state.playback().stop();
        flying = true;
        flyClip = c.id;
        flyCam = cam;
        // Starting the delta clock here keeps the first updateFly step from jumping.
        lastFlyNanos = System.nanoTime();
        // The published camera is the one that will be rendered; invalidate sets the renderer's
        // invalid flag so the next update re-renders.
        LiveCamera.set(c.id, flyCam);
        ed.state.preview().invalidate();
    }

    /**
     * flyCam is left as is; it is only read while flying is true.
     */
    public void stopFly() {
        flying = false;
        flyClip = null;
        LiveCamera.clear();
        ed.state.preview().invalidate();
    }

    /**
     * Maps the playhead to source time, converts it to replay ticks, and passes the clip-local
     * offset, returning null whenever the media or replay data is unavailable.
     */
    private CameraState currentCamera(EditorSession s, Clip c) {
        MediaItem m = s.project().media(c.mediaId);
        if (m == null) {
            return null;
        }
        ReplayData d = ed.mc.scenes().dataIfReady(m.file(), ed.mc.io());
        if (d == null) {
            return null;
        }
        long st = ClipTimeMapper.sourceTime(c, s.playhead());
        return McFrameSources.camera(c, d, s.playhead() - c.start, ReplayFormat.ticks(st));
    }

    private void updateFly(Ui ui, int vx, int vy, int vw, int vh) {
        EditorSession s = ed.session();
        Clip c = s == null ? null : s.project().clip(flyClip);
        if (c == null || !c.contains(s.playhead())) {      // playhead left the replay span: stop
            stopFly();
            return;
        }
        // Capped at 0.1 s so a stall does not fling the camera: a 250 ms hitch moves it as if only
        // 100 ms had passed.
        double dt = Math.min(0.1, (System.nanoTime() - lastFlyNanos) / 1e9);
        lastFlyNanos = System.nanoTime();
        if (ui.hover(vx, vy, vw, vh) && ui.scrollAvailable()) {
            // Each scroll step changes speed 6 to 7.5 (up) or 6 to 4.8 (down).
            flySpeed = Math.max(0.5, Math.min(60, flySpeed * (ui.takeScroll() > 0 ? 1.25 : 0.8)));
        }
        // Horizontal forward vector from yaw only, pitch ignored: yaw 0 gives (0, 1) along +z, yaw
        // 90 gives (-1, 0). Right is (-fz, fx), so at yaw 0 it is (-1, 0).
        double yaw = Math.toRadians(flyCam.yaw);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double rx = -fz;
        double rz = fx;
        double mvx = 0, mvy = 0, mvz = 0;
        if (ui.isDown(GLFW.GLFW_KEY_W)) {
            mvx += fx;
            mvz += fz;
        }
        if (ui.isDown(GLFW.GLFW_KEY_S)) {
            mvx -= fx;
            mvz -= fz;
        }
        if (ui.isDown(GLFW.GLFW_KEY_A)) {
            mvx -= rx;
            mvz -= rz;
        }
        if (ui.isDown(GLFW.GLFW_KEY_D)) {
            mvx += rx;
            mvz += rz;
        }
        if (ui.isDown(GLFW.GLFW_KEY_SPACE)) {
            mvy += 1;
        }
        if (ui.isDown(GLFW.GLFW_KEY_LEFT_SHIFT)) {
            mvy -= 1;
        }
        if (ui.isDown(GLFW.GLFW_KEY_Q)) {
            // Q/E roll at 45 degrees per second.
            flyCam.roll -= 45 * dt;
        }
        if (ui.isDown(GLFW.GLFW_KEY_E)) {
            flyCam.roll += 45 * dt;
        }
        // Captured before mouse-look, which sets changed separately below.
        boolean changed = mvx != 0 || mvy != 0 || mvz != 0 || ui.isDown(GLFW.GLFW_KEY_Q) || ui.isDown(GLFW.GLFW_KEY_E);
        // Ctrl triples the step: at speed 6 and a 16 ms frame, one frame moves 0.096 units, or
        // 0.288 with Ctrl.
        double sp = flySpeed * dt * (ui.ctrl() ? 3 : 1);
        flyCam.x += mvx * sp;
        flyCam.y += mvy * sp;
        flyCam.z += mvz * sp;
        // Mouse-drag look
        if (ui.press("prev:look", vx, vy, vw, vh, 0)) {
            // Yaw and pitch are taken relative to the values at the press, not accumulated per
            // frame.
            gizmoStart = new double[]{ui.mx, ui.my, flyCam.yaw, flyCam.pitch};
        }
        if (ui.isActive("prev:look") && ui.down(0) && gizmoStart != null) {
            // 0.4 degrees per pixel: dragging 100 px right adds 40 degrees of yaw; pitch is
            // clamped to ±90.
            flyCam.yaw = gizmoStart[2] + (ui.mx - gizmoStart[0]) * 0.4;
            flyCam.pitch = Math.max(-90, Math.min(90, gizmoStart[3] + (ui.my - gizmoStart[1]) * 0.4));
            changed = true;
        }
        // Only real movement publishes the camera and forces a re-render; an idle fly frame
        // renders nothing new.
        if (changed) {
            LiveCamera.set(flyClip, flyCam);
            ed.state.preview().invalidate();
        }
    }

    /** Add (or replace) a camera keyframe at the playhead from the current replay camera. */
    public void addCameraKeyframe() {
        EditorSession s = ed.session();
        if (s == null) {
            return;
        }
        Clip c = replayClipAtPlayhead(s);
        if (c == null) {
            Toasts.error("Camera keyframe", "Move the playhead over a replay clip");
            return;
        }
        // Uses a copy of the live fly camera when flying this clip, so further flying does not
        // alter the stored key. Otherwise it reads the replay camera and returns silently if that
        // is unavailable.
        CameraState cam = flying && c.id.equals(flyClip) ? flyCam.copy() : currentCamera(s, c);
        if (cam == null) {
            return;
        }
        addCameraKeyframe(s, c, cam);
    }

    /** Add (or replace) a camera keyframe of clip c at the playhead, at cam. */
    static void addCameraKeyframe(EditorSession s, Clip c, CameraState cam) {
        // Keys are stored in clip-local time, the same offset the gizmo and fly camera use.
        long local = s.playhead() - c.start;
        s.edit("Camera keyframe", () -> {
            if (c.camera == null) {
                c.camera = new CameraRig();
            }
            CameraRig rig = c.camera;
            // Any mode that does not use keys, and STATIC, is switched to PATH so the new key
            // takes effect.
            if (!rig.mode.usesKeys() || rig.mode == CameraMode.STATIC) {
                rig.mode = CameraMode.PATH;
            }
            // The third argument is half of one frame's duration at the project fps.
            CameraKey k = rig.addOrReplace(local, cam, Time.frameDuration(s.project().settings.fps) / 2);
            // Catmull-Rom is set only in PATH mode; other key-using modes keep the interpolation
            // addOrReplace returned.
            if (rig.mode == CameraMode.PATH) {
                k.interp = Interpolation.CATMULL_ROM;
            }
        });
        Sounds.tick();
        // The key count is read after the edit, so it includes the new or replaced key.
        Toasts.show("Camera keyframe",
                "Keyframe " + c.camera.keys.size() + " at " + Time.timecode(s.playhead(), s.project().settings.fps));
    }
    // endregion

    // region Transform gizmo -----------------------------------------------------------------

    private void gizmo(Ui ui, EditorSession s, int vx, int vy, int vw, int vh) {
        Clip c = s.primarySelection();
        Project p = s.project();
        // Nothing to draw for no selection, non-visual or adjustment clips, or when the playhead
        // is outside the clip.
        if (c == null || !c.type.visual() || c.type == ClipType.ADJUSTMENT || !c.contains(s.playhead())) {
            return;
        }
        long local = s.playhead() - c.start;
        // Content size in canvas pixels
        double cw = p.settings.width;
        double ch = p.settings.height;
        // Defaults to the full canvas with no offset, used for clip types without measured
        // content.
        double sw = cw, sh = ch;
        double offX = 0, offY = 0;
        MediaItem m = p.media(c.mediaId);
        // Fits media inside the canvas keeping its aspect: 1280x720 on 1920x1080 gives f = 1.5 and
        // fills it, while 1000x1000 gives f = 1.08 and a 1080x1080 box.
        if ((c.type == ClipType.VIDEO || c.type == ClipType.IMAGE) && m != null && m.info.width > 0) {
            double f = Math.min(cw / m.info.width, ch / m.info.height);
            sw = m.info.width * f;
            sh = m.info.height * f;
        } else if (c.type == ClipType.TEXT && c.text != null) {
            // Text is measured on a 480x270 reference and scaled to the canvas with 8 px padding.
            // Bounds of 100x20 centred at (240, 100) on 1920x1080 give sw = 408, sh = 88, offX =
            // 0, offY = -140.
            Rectangle2D b = textBounds(c.text, p);
            sw = b.getWidth() * cw / 480.0 + 8;
            sh = b.getHeight() * ch / 270.0 + 8;
            offX = (b.getCenterX() - 240.0) * cw / 480.0;
            offY = (b.getCenterY() - 135.0) * ch / 270.0;
        }
        Transform tr = c.transform;
        double scale = tr.scale.at(local);
        double rot = Math.toRadians(tr.rotation.at(local));
        // On-screen center & half extents
        double k = vw / cw;
        // posX/posY are fractions of stage size, while offX/offY are canvas pixels scaled by the
        // clip scale and by k (screen pixels per canvas pixel).
        double cx = vx + vw / 2.0 + tr.posX.at(local) * vw + offX * scale * k;
        double cy = vy + vh / 2.0 + tr.posY.at(local) * vh + offY * scale * k;
        double hw = sw / 2 * scale * k;
        double hh = sh / 2 * scale * k;
        double cos = Math.cos(rot);
        double sin = Math.sin(rot);
        double[][] corners = new double[4][];
        // Corners in order top-left, top-right, bottom-right, bottom-left around the centre,
        // rotated; this order gives the box edges and the polygon for insidePoly.
        double[][] loc = {{-hw, -hh}, {hw, -hh}, {hw, hh}, {-hw, hh}};
        for (int i = 0; i < 4; i++) {
            corners[i] = new double[]{cx + loc[i][0] * cos - loc[i][1] * sin,
                    cy + loc[i][0] * sin + loc[i][1] * cos};
        }
        // Draw bounding box
        for (int i = 0; i < 4; i++) {
            line(ui, corners[i], corners[(i + 1) % 4], Theme.ACCENT_2);
        }
        for (double[] cc : corners) {
            ui.rect((int) cc[0] - 2, (int) cc[1] - 2, 5, 5, 0xFFFFFFFF);
        }
        // Rotation handle sits 12 px above the top edge along the rotated vertical axis.
        double[] rotHandle = {cx + 0 * cos - (-hh - 12) * sin, cy + 0 * sin + (-hh - 12) * cos};
        ui.round((int) rotHandle[0] - 3, (int) rotHandle[1] - 3, 7, 7, 3, Theme.ACCENT_2);

        String id = "gizmo:" + c.id;
        boolean overCorner = false;
        for (double[] cc : corners) {
            // Corners have a 4 px hit tolerance, the rotation handle 5 px.
            if (Math.abs(ui.mx - cc[0]) <= 4 && Math.abs(ui.my - cc[1]) <= 4) {
                overCorner = true;
            }
        }
        boolean overRot = Math.abs(ui.mx - rotHandle[0]) <= 5 && Math.abs(ui.my - rotHandle[1]) <= 5;
        boolean inside = insidePoly(ui.mx, ui.my, corners);
        // Interaction only while the mouse is within 20 px of the stage, but a drag still ends on
        // its release anywhere.
        if (!ui.hover(vx - 20, vy - 20, vw + 40, vh + 40) && !(id.equals(ui.active) && ui.released(0))) {
            return;
        }
        // On a press the rotation handle takes priority over a corner, and a corner over the body;
        // consumePress keeps the press from reaching other widgets.
        if (ui.pressed(0) && (overCorner || overRot || inside)) {
            ui.consumePress();
            ui.active = id;
            int mode = overRot ? 2 : (overCorner ? 1 : 0);
            // Everything the drag needs is frozen here, so later frames compute from the press
            // state rather than accumulating errors.
            gizmoStart = new double[]{mode, ui.mx, ui.my, tr.posX.at(local), tr.posY.at(local),
                    scale, Math.toDegrees(rot),
                    Math.hypot(ui.mx - cx, ui.my - cy), Math.atan2(ui.my - cy, ui.mx - cx), cx, cy};
            // One undoable edit spans the whole drag: begun on press, s.changed() each dragged
            // frame, ended on release.
            s.beginEdit("Transform");
        }
        if ((overCorner || overRot || inside)) {
            ui.setHovered(id, overRot ? "Drag to rotate" : (overCorner ? "Drag to scale" : "Drag to move"));
        }
        if (id.equals(ui.active) && gizmoStart != null) {
            if (ui.down(0)) {
                int mode = (int) gizmoStart[0];
                if (mode == 0) {
                    // Mouse delta as a fraction of the stage: moving 53 px on a 533 px stage adds
                    // about 0.1 to posX.
                    double nx = gizmoStart[3] + (ui.mx - gizmoStart[1]) / vw;
                    double ny = gizmoStart[4] + (ui.my - gizmoStart[2]) / vh;
                    // Snap to center within 1% unless Alt
                    if (!ui.alt()) {
                        if (Math.abs(nx) < 0.01) {
                            nx = 0;
                        }
                        if (Math.abs(ny) < 0.01) {
                            ny = 0;
                        }
                    }
                    setAnimated(tr.posX, local, nx);
                    setAnimated(tr.posY, local, ny);
                } else if (mode == 1) {
                    // Scale grows with distance from the press-time centre: pressed 50 px away at
                    // scale 1 and dragged to 100 px gives scale 2. The start distance is floored
                    // at 1 and the result at 0.01.
                    double d = Math.hypot(ui.mx - gizmoStart[9], ui.my - gizmoStart[10]);
                    setAnimated(tr.scale, local, Math.max(0.01, gizmoStart[5] * d / Math.max(1, gizmoStart[7])));
                } else {
                    // Adds the change in mouse angle around the centre; Shift rounds to 15
                    // degrees, so 37 becomes 30.
                    double a = Math.atan2(ui.my - gizmoStart[10], ui.mx - gizmoStart[9]);
                    double deg = gizmoStart[6] + Math.toDegrees(a - gizmoStart[8]);
                    if (ui.shift()) {
                        deg = Math.round(deg / 15) * 15L;
                    }
                    setAnimated(tr.rotation, local, deg);
                }
                s.changed();
            } else {
                // Releasing ends the edit and clears the snapshot so no further drag frames apply.
                s.endEdit();
                gizmoStart = null;
            }
        }
    }

    private Rectangle2D textBounds(TextStyle st, Project p) {
        String key = st.text + "|" + st.font + "|" + st.size + "|" + st.bold + st.italic
                + st.outlineWidth + st.background + st.backgroundPadding;
        // Cleared on a miss, before the new entry is added (not inside computeIfAbsent, which a
        // change to the map would break).
        if (textBounds.size() > 64 && !textBounds.containsKey(key)) {
            textBounds.clear();
        }
        // Measured on the same 480x270 reference that gizmo scales from.
        return textBounds.computeIfAbsent(key, k -> TextRenderer.measure(st, 480, 270));
    }

    /**
     * Animated values get a smoothstep key at the clip-local time; otherwise the constant value is
     * overwritten.
     */
    static void setAnimated(AnimatedValue v, long local, double value) {
        if (v.animated()) {
            v.setKey(local, value, Interpolation.SMOOTHSTEP);
        } else {
            v.value = value;
        }
    }

    private static void line(Ui ui, double[] a, double[] b, int col) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        // n is the longer axis extent in pixels; the diagonal loop plots n + 1 points so both
        // endpoints are drawn.
        int n = (int) Math.max(Math.abs(dx), Math.abs(dy));
        if (n == 0) {
            return;
        }
        // Near-horizontal and near-vertical edges are drawn as one rectangle instead of per-pixel.
        if (Math.abs(dy) < 0.5) { // horizontal
            ui.rect((int) Math.min(a[0], b[0]), (int) a[1], (int) Math.abs(dx) + 1, 1, col);
            return;
        }
        if (Math.abs(dx) < 0.5) { // vertical
            ui.rect((int) a[0], (int) Math.min(a[1], b[1]), 1, (int) Math.abs(dy) + 1, col);
            return;
        }
        for (int i = 0; i <= n; i++) {
            ui.rect((int) (a[0] + dx * i / n), (int) (a[1] + dy * i / n), 1, 1, col);
        }
    }

    /**
     * Even-odd ray casting: each edge crossing a horizontal ray to the right of the point flips
     * the result. The y-straddle test guarantees the two y values differ, so the division never
     * divides by zero.
     */
    private static boolean insidePoly(double px, double py, double[][] poly) {
        boolean in = false;
        for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
            if ((poly[i][1] > py) != (poly[j][1] > py)
                    && px < (poly[j][0] - poly[i][0]) * (py - poly[i][1]) / (poly[j][1] - poly[i][1])
                    + poly[i][0]) {
                in = !in;
            }
        }
        return in;
    }
    // endregion
}
