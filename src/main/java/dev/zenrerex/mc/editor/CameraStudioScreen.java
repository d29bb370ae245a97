package dev.zenrerex.mc.editor;

import dev.zenrerex.core.camera.CameraKey;
import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.camera.CameraSolver;
import dev.zenrerex.core.camera.CameraState;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.replay.ReplayFormat;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.ClipTimeMapper;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.mc.media.FrameTexture;
import dev.zenrerex.mc.media.LiveCamera;
import dev.zenrerex.mc.media.McFrameSources;
import dev.zenrerex.mc.ui.Theme;
import dev.zenrerex.mc.ui.Ui;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Camera Studio: one replay clip fullscreen, seen from a free camera (flown as in the preview's
 * fly mode), with the clip's camera path and keys drawn over it. The camera key shortcut stores a
 * key at the playhead from the free camera; Escape returns to the editor.
 */
public final class CameraStudioScreen extends class_437 {
    private final EditorScreen parent;
    private final String clipId;
    private final Ui ui = new Ui();
    /** The preview's replay path (render service, live camera), rendered into our own texture. */
    private final McFrameSources sources = McFrameSources.preview(() -> {});
    private final FrameTexture texture = new FrameTexture("studio");
    private Frame shown;

    private CameraState cam;
    private double speed = 6.0;
    private long lastNanos = System.nanoTime();
    /** Look drag start: mx, my, yaw, pitch. */
    private double[] lookStart;

    public CameraStudioScreen(EditorScreen parent, String clipId) {
        super(class_2561.method_43470("Camera Studio"));
        this.parent = parent;
        this.clipId = clipId;
    }

    /** Seed the free camera (otherwise it starts at the clip's solved camera at the playhead). */
    public void setFreeCamera(CameraState s) {
        cam = s.copy();
        LiveCamera.set(clipId, cam);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        parent.state.tick();
        ui.begin(ctx, mouseX, mouseY, parent.mc.config.uiScale);
        int W = ui.width;
        int H = ui.height;
        ui.rect(0, 0, W, H, 0xFF000000);
        EditorSession s = parent.session();
        Clip c = s == null ? null : s.project().clip(clipId);
        MediaItem m = c == null ? null : s.project().media(c.mediaId);
        if (c == null || m == null) {   // clip or project gone: back to the editor
            ui.end();
            method_25419();
            return;
        }
        // The studio stays inside its clip.
        if (!c.contains(s.playhead())) {
            s.setPlayhead(Math.max(c.start, Math.min(c.end() - 1, s.playhead())));
        }
        long local = s.playhead() - c.start;
        long st = ClipTimeMapper.sourceTime(c, s.playhead());

        // Fit the project aspect into the screen, as the preview does.
        int[] size = parent.state.preview().canvasSize(s.project());
        double aspect = (double) s.project().settings.width / s.project().settings.height;
        int vw = W;
        int vh = (int) (W / aspect);
        if (vh > H) {
            vh = H;
            vw = (int) (H * aspect);
        }
        int vx = (W - vw) / 2;
        int vy = (H - vh) / 2;

        if (cam == null) {
            ReplayData d = parent.mc.scenes().dataIfReady(m.file(), parent.mc.io());
            if (d != null) {
                setFreeCamera(McFrameSources.camera(c, d, local, ReplayFormat.ticks(st)));
            }
        }
        if (cam != null) {
            fly(vx, vy, vw, vh);
            if (m.usable()) {
                Frame f = sources.replay(c, m, st, local, size[0], size[1], false);
                if (f != null && f != shown) {
                    texture.upload(f);
                    shown = f;
                }
            }
        }
        if (texture.ready()) {
            ui.texture(texture.id(), vx, vy, vw, vh, texture.width(), texture.height());
        } else {
            ui.textCentered(parent.game.field_1687 == null ? "Join a world to preview replay clips"
                    : "Loading replay...", W / 2, H / 2, Theme.GOLD);
        }
        if (cam != null) {
            drawPath(c.camera, vx, vy, vw, vh);
        }
        keys(s, c);

        int fps = s.project().settings.fps;
        int n = c.camera == null ? 0 : c.camera.keys.size();
        ui.round(6, 6, 300, 13, 3, 0xA0000000);
        ui.text(ui.ellipsize(c.name, 120) + "  " + Time.timecode(s.playhead(), fps) + "  "
                + n + " keys  speed " + String.format("%.1f", speed), 10, 9, Theme.TEXT);
        ui.round(6, H - 19, 360, 13, 3, 0xA0000000);
        ui.text("WASD/Space/Shift  Q/E roll  drag=look  scroll=speed  " + Shortcuts.label("camKey")
                + "=keyframe  Left/Right=frame  Esc=back", 10, H - 16, Theme.ACCENT);
        ui.end();
    }

    /** Free camera movement, as in the preview's fly mode. */
    private void fly(int vx, int vy, int vw, int vh) {
        double dt = Math.min(0.1, (System.nanoTime() - lastNanos) / 1e9);
        lastNanos = System.nanoTime();
        if (ui.scrollAvailable()) {
            speed = Math.max(0.5, Math.min(60, speed * (ui.takeScroll() > 0 ? 1.25 : 0.8)));
        }
        double yaw = Math.toRadians(cam.yaw);
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double f = (ui.isDown(GLFW.GLFW_KEY_W) ? 1 : 0) - (ui.isDown(GLFW.GLFW_KEY_S) ? 1 : 0);
        double r = (ui.isDown(GLFW.GLFW_KEY_D) ? 1 : 0) - (ui.isDown(GLFW.GLFW_KEY_A) ? 1 : 0);
        double u = (ui.isDown(GLFW.GLFW_KEY_SPACE) ? 1 : 0) - (ui.isDown(GLFW.GLFW_KEY_LEFT_SHIFT) ? 1 : 0);
        double roll = (ui.isDown(GLFW.GLFW_KEY_E) ? 1 : 0) - (ui.isDown(GLFW.GLFW_KEY_Q) ? 1 : 0);
        boolean changed = f != 0 || r != 0 || u != 0 || roll != 0;
        double sp = speed * dt * (ui.ctrl() ? 3 : 1);
        // Right is forward turned a quarter: (-fz, fx).
        cam.x += (f * fx - r * fz) * sp;
        cam.z += (f * fz + r * fx) * sp;
        cam.y += u * sp;
        cam.roll += roll * 45 * dt;
        if (ui.press("studio:look", vx, vy, vw, vh, 0)) {
            lookStart = new double[]{ui.mx, ui.my, cam.yaw, cam.pitch};
        }
        if (ui.isActive("studio:look") && ui.down(0) && lookStart != null) {
            cam.yaw = lookStart[2] + (ui.mx - lookStart[0]) * 0.4;
            cam.pitch = Math.max(-90, Math.min(90, lookStart[3] + (ui.my - lookStart[1]) * 0.4));
            changed = true;
        }
        if (changed) {
            LiveCamera.set(clipId, cam);
        }
    }

    /**
     * The rig's path (CameraSolver.samplePath) and keys, projected with the same view as the
     * replay render (ReplayScene), so they sit where they are in the world.
     */
    private void drawPath(CameraRig rig, int vx, int vy, int vw, int vh) {
        if (rig == null || !rig.mode.usesKeys()) {
            return;
        }
        Quaternionf view = new Quaternionf()
                .rotationYXZ((float) Math.PI - (float) Math.toRadians(cam.yaw), -(float) Math.toRadians(cam.pitch), 0)
                .rotateZ((float) Math.toRadians(cam.roll)).conjugate();
        double focal = vh / 2.0 / Math.tan(Math.toRadians(cam.fov) / 2);
        ui.pushClip(vx, vy, vw, vh);
        double[] prev = null;
        for (double[] p : CameraSolver.samplePath(rig, 24)) {
            double[] q = project(view, focal, p[0], p[1], p[2], vx, vy, vw, vh);
            if (q != null && prev != null) {
                // One dot per pixel along the segment (at most 2000), clipped to the view.
                double dx = q[0] - prev[0];
                double dy = q[1] - prev[1];
                int n = (int) Math.min(2000, Math.max(Math.abs(dx), Math.abs(dy)));
                for (int i = 0; i <= n; i++) {
                    double t = n == 0 ? 0 : (double) i / n;
                    ui.rect((int) (prev[0] + dx * t), (int) (prev[1] + dy * t), 1, 1, Theme.ACCENT_2);
                }
            }
            prev = q;
        }
        for (CameraKey k : rig.keys) {
            double[] q = project(view, focal, k.x, k.y, k.z, vx, vy, vw, vh);
            if (q != null) {
                ui.round((int) q[0] - 2, (int) q[1] - 2, 5, 5, 2, Theme.GOLD);
            }
        }
        ui.popClip();
    }

    /** Screen point of a world point, or null when it is behind the camera. */
    private double[] project(Quaternionf view, double focal, double x, double y, double z,
                             int vx, int vy, int vw, int vh) {
        Vector3f v = view.transform(new Vector3f((float) (x - cam.x), (float) (y - cam.y), (float) (z - cam.z)));
        if (v.z > -0.05f) {
            return null;
        }
        return new double[]{vx + vw / 2.0 + v.x / -v.z * focal, vy + vh / 2.0 - v.y / -v.z * focal};
    }

    /** Camera key and playhead steps, through the editor's shortcut bindings. */
    private void keys(EditorSession s, Clip c) {
        for (int[] k : ui.keys()) {
            if (Shortcuts.matches("camKey", k[0], k[1])) {
                if (cam != null) PreviewPanel.addCameraKeyframe(s, c, cam.copy());
            } else if (Shortcuts.matches("prevFrame", k[0], k[1])) {
                s.stepFrames(-1);
            } else if (Shortcuts.matches("nextFrame", k[0], k[1])) {
                s.stepFrames(1);
            } else if (Shortcuts.matches("back1s", k[0], k[1])) {
                s.setPlayhead(s.playhead() - Time.PER_SECOND);
            } else if (Shortcuts.matches("fwd1s", k[0], k[1])) {
                s.setPlayhead(s.playhead() + Time.PER_SECOND);
            }
        }
    }

    // --- Input --------------------------------------------------------------------------------

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        ui.onPress(button);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        ui.onRelease(button);
        return true;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        ui.onScroll(vertical);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        ui.onKey(keyCode, modifiers);
        return true;
    }

    /** Returns to the editor. */
    @Override
    public void method_25419() {
        parent.game.method_1507(parent);
    }

    /** Drops the live camera and the texture when another screen, or none, replaces the studio. */
    @Override
    public void method_25432() {
        LiveCamera.clear();
        texture.close();
        shown = null;
        parent.state.preview().invalidate();
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // No vanilla background; the studio fills the screen itself.
    }
}
