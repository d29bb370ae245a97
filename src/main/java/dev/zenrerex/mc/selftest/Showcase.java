/*
 * Runs a scripted demo as a state machine that advances once per client tick. Each call to tick
 * runs one step of run, where step picks the stage and wait counts the ticks to skip first. The
 * stages prepare a world, record a replay while moving the server player and placing blocks, build
 * an edit project from the replay in buildProject, and export it on a background thread. They then
 * open the editor, its dialogs and the camera studio, saving a screenshot of each under OUT.
 * Fields carry data from one stage to the next, and any throw sets done, after which tick returns
 * at once.
 */
package dev.zenrerex.mc.selftest;

import dev.zenrerex.core.export.ExportJob;
import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.editor.EditorState;
import dev.zenrerex.mc.media.McFrameSources;
import dev.zenrerex.mc.record.RecordingController;
import dev.zenrerex.mc.ui.Ui;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_1041;
import net.minecraft.class_2338;
import net.minecraft.class_310;

/**
 * Scripted self-test driven from client ticks: records a replay, builds a flyover project from it,
 * exports it to mp4, takes screenshots of the editor and its dialogs, then quits.
 */
final class Showcase {
    /**
     * The path is resolved against the working directory at class load. Screenshots, the generated
     * WAV, the mp4 and the extracted frame PNGs are all written here.
     */
    private static final Path OUT = Path.of("zenrerex-showcase").toAbsolutePath();
    private static final String WORLD = "ZenreRexShowcase";

    /**
     * Created lazily on the first tick and never replaced, so the script runs at most once per
     * process.
     */
    private static Showcase instance;
    /**
     * step selects the case in run. wait is the number of ticks to skip before that case runs
     * again. ticks counts the ticks of step 4 and is then reused, without a reset, as the log
     * counter of step 7.
     */
    private int step, wait, ticks;
    /**
     * Set inside the task queued to the server in step 2. It is read later by the step 4 server
     * tasks, by buildProject and by step 12.
     */
    private class_2338 center;
    private Path replay;
    private ExportJob job;
    private McFrameSources sources;
    private EditorScreen editor;
    private boolean done;

    /**
     * Catching Throwable means any failure, errors included, ends the script exactly once: the
     * failure is logged, done is set, and method_1592 is called on the client, the same call step
     * 13 makes on success.
     */
    static void tick(class_310 client) {
        if (instance == null) instance = new Showcase();
        if (instance.done) return;
        try {
            instance.run(client);
        } catch (Throwable t) {
            Log.error("Showcase failed", t);
            instance.done = true;
            client.method_1592();
        }
    }

    private void log(String s) {
        Log.info("[SHOWCASE] {}", s);
    }

    /**
     * Writes the current frame from method_1522 to OUT under the given name. A failed capture is
     * only logged, so a missing screenshot does not stop the script.
     */
    private void shot(class_310 client, String name) {
        // park the cursor in the bottom-right corner so nothing is hovered
        class_1041 win = client.method_22683();
        org.lwjgl.glfw.GLFW.glfwSetCursorPos(win.method_4490(), win.method_4480() - 12, win.method_4507() - 4);
        // try-with-resources closes the image even when writing it throws.
        try (class_1011 img = net.minecraft.class_318.method_1663(client.method_1522())) {
            img.method_4314(OUT.resolve(name));
            log("screenshot " + name);
        } catch (Exception e) {
            log("screenshot failed " + e);
        }
    }

    private void run(class_310 client) throws Exception {
        // This check runs on every tick, even during a wait, so a class_433 screen never stays
        // open between steps.
        if (client.field_1755 instanceof net.minecraft.class_433) client.method_1507(null);
        // A step that sets wait = 200 resumes after 200 skipped ticks. Nothing else in run runs
        // during that time.
        if (wait > 0) { wait--; return; }
        ZenreRex mc = ZenreRex.get();
        switch (step) {
            // If the current screen matches neither branch below, step stays 0 and the settings
            // are applied again on the next tick until it does.
            case 0 -> { // clean UI settings, then open or create the world
                Ui.suppressTooltips = true;
                client.field_1690.field_1837 = false;
                client.field_1690.field_1875 = net.minecraft.class_1157.field_5653;
                client.field_1690.field_1842 = false;
                if (client.field_1755 instanceof net.minecraft.class_8032) {
                    // leave the first-run screen for the title screen
                    client.field_1690.field_41785 = false;
                    client.method_1507(new net.minecraft.class_442());
                } else if (client.field_1755 instanceof net.minecraft.class_442 && client.method_18506() == null) {
                    java.nio.file.Files.createDirectories(OUT);
                    // When method_230 reports WORLD, the script calls method_57784 with it and
                    // jumps to step 2, skipping creation. Otherwise it calls
                    // class_525.method_31130, and step 1 waits for a class_525 screen.
                    if (client.method_1586().method_230(WORLD)) {
                        client.method_41735().method_57784(WORLD, () -> client.method_1507(new net.minecraft.class_442()));
                        step = 2;
                    } else {
                        net.minecraft.class_525.method_31130(client, client.field_1755);
                        step = 1;
                    }
                }
            }
            case 1 -> { // fill the create-world screen and press Create
                if (client.field_1755 instanceof net.minecraft.class_525 cws) {
                    net.minecraft.class_8100 wc = cws.method_48657();
                    wc.method_48710(WORLD);
                    wc.method_48704(net.minecraft.class_8100.class_4539.field_20626);
                    wc.method_48696(net.minecraft.class_1267.field_5801); // peaceful
                    wc.method_48716("8814206911");
                    // The Create button is found by comparing its text with the translated
                    // "selectWorld.create" string. If nothing matches, step stays 1 and the fields
                    // are filled again on the next tick.
                    for (var widget : cws.method_25396()) {
                        if (widget instanceof net.minecraft.class_4185 b
                                && b.method_25369().getString().equals(net.minecraft.class_2561.method_43471("selectWorld.create").getString())) {
                            b.method_25306();
                            step = 2;
                            break;
                        }
                    }
                }
            }
            case 2 -> { // wait for the world, set the stage
                // Setup waits until field_1687 and field_1724 are set and no screen is open. The
                // setup then runs as a task on the server returned by method_1576, not on the
                // client thread.
                if (client.field_1687 != null && client.field_1724 != null && client.field_1755 == null) {
                    net.minecraft.class_1132 server = client.method_1576();
                    server.execute(() -> {
                        net.minecraft.class_3218 world = server.method_30002();
                        world.method_29199(5000L);
                        world.method_27910(12000, 0, false, false);
                        // Uses the first entry of the player list, so at least one player must be
                        // present when the task runs.
                        net.minecraft.class_3222 player = server.method_3760().method_14571().get(0);
                        center = world.method_8598(net.minecraft.class_2902.class_2903.field_13203, player.method_24515());
                        player.method_31549().field_7479 = true;
                        player.method_7355();
                        var animals = new net.minecraft.class_1299<?>[]{
                                net.minecraft.class_1299.field_6115, net.minecraft.class_1299.field_6115,
                                net.minecraft.class_1299.field_6115, net.minecraft.class_1299.field_6085,
                                net.minecraft.class_1299.field_6085, net.minecraft.class_1299.field_6139,
                                net.minecraft.class_1299.field_6093, net.minecraft.class_1299.field_6132,
                                net.minecraft.class_1299.field_6132};
                        // Animals are spread along a spiral with angle i × 2.39 rad and radius 3 +
                        // i. For example, i = 2 gives an angle of 4.78 with cos ≈ 0.07 and sin ≈
                        // -1.0, radius 5, and an offset of (0, -4) after int truncation.
                        // method_8598 then supplies each spawn height.
                        for (int i = 0; i < animals.length; i++) {
                            double a = i * 2.39;
                            net.minecraft.class_2338 pos = world.method_8598(
                                    net.minecraft.class_2902.class_2903.field_13203,
                                    center.method_10069((int) (Math.cos(a) * (3 + i)), 0, (int) (Math.sin(a) * (3 + i))));
                            animals[i].method_47821(world, pos, net.minecraft.class_3730.field_16462);
                        }
                        // Places the player at center + (9.5, 5, 0.5) with yaw 90 and pitch 20,
                        // the position from which recording starts.
                        player.field_13987.method_14363(center.method_10263() + 9.5, center.method_10264() + 5,
                                center.method_10260() + 0.5, 90, 20);
                    });
                    wait = 200;
                    step = 3;
                }
            }
            case 3 -> {
                // A null result means recording started; any other value is an error text that
                // ends the script, as no replay would ever come.
                String err = mc.recorder().start(RecordingController.Mode.REPLAY, 64);
                log("recording " + (err == null ? "started" : err));
                if (err != null) throw new IllegalStateException(err);
                // Resetting ticks makes the timings in step 4 count from the start of recording.
                ticks = 0;
                step = 4;
            }
            case 4 -> { // circle the center while blocks are placed
                ticks++;
                net.minecraft.class_1132 server = client.method_1576();
                // The tick count is copied into a final local because the lambda runs later on the
                // server, while ticks keeps changing.
                final int tc = ticks;
                server.execute(() -> {
                    net.minecraft.class_3222 player = server.method_3760().method_14571().get(0);
                    // The player moves 0.012 rad per tick on a circle of radius 9. By tick 300
                    // that is 3.6 rad, about 206°, so a bit more than half a circle.
                    double a = tc * 0.012;
                    double x = center.method_10263() + 0.5 + Math.cos(a) * 9;
                    double z = center.method_10260() + 0.5 + Math.sin(a) * 9;
                    // face the center while circling
                    dev.zenrerex.core.camera.CameraState look = new dev.zenrerex.core.camera.CameraState()
                            .set(x, center.method_10264() + 5, z, 0, 0);
                    look.lookAt(center.method_10263() + 0.5, center.method_10264() + 1, center.method_10260() + 0.5);
                    player.field_13987.method_14363(x, center.method_10264() + 5, z,
                            (float) look.yaw, (float) look.pitch);
                    net.minecraft.class_3218 world = server.method_30002();
                    // A block is placed at tc = 20, 40, …, 180 at height h - 1 with h = tc / 20.
                    // That gives nine blocks from center + 0 up to center + 8.
                    if (tc % 20 == 0 && tc <= 180) { // raise a pillar block by block
                        int h = tc / 20;
                        world.method_8501(center.method_10069(0, h - 1, 0),
                                net.minecraft.class_2246.field_10431.method_9564());
                    }
                    // The test |dx| + |dz| <= 3 drops only the four corners of the 5×5 square,
                    // leaving 21 blocks at y + 9. One more block then goes in the middle at y +
                    // 10.
                    if (tc == 200) { // blocks on top of the pillar
                        for (int dx = -2; dx <= 2; dx++)
                            for (int dz = -2; dz <= 2; dz++)
                                if (Math.abs(dx) + Math.abs(dz) <= 3) {
                                    world.method_8501(center.method_10069(dx, 9, dz),
                                            net.minecraft.class_2246.field_10503.method_9564());
                                }
                        world.method_8501(center.method_10069(0, 10, 0),
                                net.minecraft.class_2246.field_10171.method_9564());
                    }
                });
                if (ticks == 120) shot(client, "recording-hud.png");
                // Recording stops after 300 ticks, and step 5 then polls for the finished file.
                if (ticks >= 300) {
                    mc.recorder().stop();
                    step = 5;
                }
            }
            case 5 -> {
                // Both checks are needed: the step waits until the recorder has stopped finishing
                // and also reports a last replay path.
                if (!mc.recorder().finishing() && mc.recorder().lastReplay() != null) {
                    replay = mc.recorder().lastReplay();
                    // The size is integer-divided, so a file under 1024 bytes logs as 0 KB.
                    log("replay " + replay + " " + java.nio.file.Files.size(replay) / 1024 + " KB");
                    buildProject(mc);
                    step = 6;
                }
            }
            case 6 -> { // kick off the export on a background thread
                // The export works on a deep copy, so edits made later in the editor do not reach
                // the running job, and forcing every media status to OK changes only the copy.
                dev.zenrerex.core.project.Project snap = dev.zenrerex.core.project.ProjectIO
                        .deepCopy(EditorState.get().session().project());
                for (var m : snap.media) m.status = dev.zenrerex.core.project.MediaItem.Status.OK;
                dev.zenrerex.core.export.ExportSettings es = new dev.zenrerex.core.export.ExportSettings();
                es.width = 1920;
                es.height = 1080;
                es.fps = 30;
                es.quality = dev.zenrerex.core.export.ExportSettings.Quality.HIGH;
                es.rangeStart = 0;
                // The range covers the whole project, from 0 to snap.duration().
                es.rangeEnd = snap.duration();
                es.outputPath = OUT.resolve("zenrerex-demo.mp4").toString();
                sources = McFrameSources.export();
                job = new ExportJob(mc.ffmpeg(), snap, es, sources, mc.audio(), mc.tempDir);
                Thread th = new Thread(job, "Showcase-Export");
                // As a daemon thread, the export does not keep the JVM running on its own if the
                // client exits first.
                th.setDaemon(true);
                th.start();
                step = 7;
            }
            case 7 -> {
                // ticks still holds 300 from step 4, so progress is logged on the first tick here
                // and then every 100 ticks.
                if (ticks++ % 100 == 0) log("export " + Math.round(job.progress() * 100.0) + "%");
                if (job.finished()) {
                    log("export " + job.state() + " " + job.message());
                    sources.close();
                    // A single frame is taken from the mp4 at each time. Names use the truncated
                    // second, so 10.5 s becomes frame-10.png.
                    for (double t : new double[]{1.5, 4.5, 7.5, 10.5}) {
                        dev.zenrerex.core.media.FFmpeg.run(mc.ffmpeg().cmd("-v", "error", "-y", "-ss", String.valueOf(t),
                                "-i", OUT.resolve("zenrerex-demo.mp4").toString(), "-frames:v", "1",
                                OUT.resolve("frame-" + (int) t + ".png").toString()), 60_000);
                    }
                    editor = new EditorScreen();
                    var session = EditorState.get().session();
                    session.setPlayhead(dev.zenrerex.core.time.Time.ofSeconds(7.0));
                    // select the replay clip
                    session.select(session.project().allClips().stream()
                            .filter(cl -> cl.type == dev.zenrerex.core.project.ClipType.REPLAY).findFirst().orElse(null), false);
                    // The 200-tick wait gives the editor time before step 8 takes its screenshot.
                    client.method_1507(editor);
                    wait = 200;
                    step = 8;
                }
            }
            case 8 -> {
                shot(client, "editor.png");
                var session = EditorState.get().session();
                // Each step from here on screenshots what the previous step opened, then sets up
                // the next view and a shorter wait.
                session.setPlayhead(dev.zenrerex.core.time.Time.ofSeconds(1.6)); // title on screen
                session.select(session.project().allClips().stream()
                        .filter(cl -> cl.type == dev.zenrerex.core.project.ClipType.TEXT).findFirst().orElse(null), false);
                wait = 80;
                step = 9;
            }
            case 9 -> {
                shot(client, "editor-text.png");
                // The dialog is opened on the editor kept in the field, which is still the current
                // screen from step 7.
                editor.openDialog(new dev.zenrerex.mc.editor.dialogs.EffectsDialog(editor, false));
                wait = 60;
                step = 10;
            }
            case 10 -> {
                shot(client, "effects.png");
                editor.openDialog(new dev.zenrerex.mc.editor.dialogs.SettingsDialog(editor, 2)); // AI page
                wait = 30;
                step = 11;
            }
            case 11 -> {
                shot(client, "ai-assistants.png");
                editor.openDialog(new dev.zenrerex.mc.editor.dialogs.RecordDialog(editor));
                wait = 30;
                step = 12;
            }
            case 12 -> {
                shot(client, "record-dialog.png");
                var session = EditorState.get().session();
                var rc = session.project().allClips().stream()
                        .filter(cl -> cl.type == dev.zenrerex.core.project.ClipType.REPLAY).findFirst().orElseThrow();
                // The playhead is placed 6 s into the replay clip, measured from its start on the
                // timeline rather than from zero.
                session.setPlayhead(rc.start + dev.zenrerex.core.time.Time.ofSeconds(6.0));
                var studio = new dev.zenrerex.mc.editor.CameraStudioScreen(new EditorScreen(), rc.id);
                // free camera with a high overview of the scene
                dev.zenrerex.core.camera.CameraState overview = new dev.zenrerex.core.camera.CameraState()
                        .set(center.method_10263() + 22, center.method_10264() + 20, center.method_10260() + 22, 0, 0);
                overview.lookAt(center.method_10263(), center.method_10264() + 4, center.method_10260());
                overview.fov = 75;
                studio.setFreeCamera(overview);
                client.method_1507(studio);
                wait = 200; // let the view load
                step = 13;
            }
            case 13 -> {
                shot(client, "camera-studio.png");
                client.method_1507(null);
                // The project is saved and done is set before method_1592, so later ticks return
                // at once in tick.
                EditorState.get().saveNow();
                log("done");
                done = true;
                client.method_1592();
            }
        }
    }

    // -- project construction ----------------------------------------------------------

    private void buildProject(ZenreRex mc) throws Exception {
        // generated soundtrack, faded at both ends
        Path music = OUT.resolve("theme.wav");
        // The 14 s, 48 kHz tone sums sines at 220, 277.2, 329.6 and 440 Hz, the last with a slight
        // 5 Hz wobble. That sum is scaled by a pulse between 0.1 and 1.0 twice a second, so before
        // the echo it peaks at 0.16 + 0.12 + 0.1 + 0.08 = 0.46.
        dev.zenrerex.core.media.FFmpeg.run(mc.ffmpeg().cmd("-v", "error", "-y", "-f", "lavfi", "-i",
                "aevalsrc=(0.16*sin(2*PI*220*t)+0.12*sin(2*PI*277.2*t)+0.1*sin(2*PI*329.6*t)"
                        + "+0.08*sin(2*PI*440*t*(1+0.002*sin(2*PI*5*t))))*(0.55+0.45*sin(2*PI*2*t))"
                        + ":s=48000:d=14",
                "-af", "afade=t=in:d=1.5,afade=t=out:st=11:d=3,aecho=0.8:0.7:180:0.25", music.toString()), 60_000);

        // fresh project in the library
        Path dir = mc.store.projectsDir().resolve("Spawn flyover");
        // Any project already stored under the same name is deleted, so each run builds from an
        // empty project instead of adding to an old one.
        if (Files.exists(dir)) dev.zenrerex.core.project.ProjectStore.deleteRecursive(dir);
        EditorState.get().newProject("Spawn flyover", 1920, 1080, 30);
        var session = EditorState.get().session();
        var p = session.project();
        // Both files are probed before the edit, so the edit closure only adds finished media
        // items.
        var replayItem = dev.zenrerex.mc.media.MediaManager.probe(replay);
        var musicItem = dev.zenrerex.mc.media.MediaManager.probe(music);

        // All timeline changes go into one session edit named "Showcase".
        session.edit("Showcase", () -> {
            p.media.add(replayItem);
            p.media.add(musicItem);
            var rc = dev.zenrerex.core.timeline.TimelineOps.placeMedia(p, replayItem, null, 0);
            rc.sourceIn = dev.zenrerex.core.time.Time.ofSeconds(1.0); // skip the first second
            // Skipping 1 s and keeping 12 s uses seconds 1 to 13 of the recording.
            rc.duration = dev.zenrerex.core.time.Time.ofSeconds(12.0);
            // keyframed camera path around the center, player hidden
            rc.camera.mode = dev.zenrerex.core.camera.CameraMode.PATH;
            rc.camera.hidePlayer = true;
            double cx = center.method_10263() + 0.5, cy = center.method_10264(), cz = center.method_10260() + 0.5;
            // The five keys fall at 0, 3, 6, 9 and 12 s, ending where the 12 s clip ends. The look
            // target climbs from cy + 3 to cy + 7, and the fov narrows from 70 to 58.
            double[][] deltas = {{24, 15, 4}, {9, 13, 23}, {-19, 16, 11}, {-14, 22, -17}, {9, 28, -20}};
            for (int i = 0; i < deltas.length; i++) {
                dev.zenrerex.core.camera.CameraState k = new dev.zenrerex.core.camera.CameraState()
                        .set(cx + deltas[i][0], cy + deltas[i][1], cz + deltas[i][2], 0, 0);
                k.lookAt(cx, cy + 3 + i, cz);
                k.fov = 70 - i * 3; // narrow the fov along the path
                var key = rc.camera.addOrReplace(dev.zenrerex.core.time.Time.ofSeconds(i * 3.0),
                        k, 0);
                key.interp = dev.zenrerex.core.keyframe.Interpolation.CATMULL_ROM;
            }
            rc.camera.constantSpeed = true;
            // colour grade + vignette
            var grade = dev.zenrerex.core.effects.EffectRegistry.get("colorgrade").create();
            grade.params.put("temperature", dev.zenrerex.core.keyframe.AnimatedValue.of(0.12));
            grade.params.put("vibrance", dev.zenrerex.core.keyframe.AnimatedValue.of(0.25));
            grade.params.put("gammaMid", dev.zenrerex.core.keyframe.AnimatedValue.of(1.08));
            rc.effects.add(grade);
            var vig = dev.zenrerex.core.effects.EffectRegistry.get("vignette").create();
            vig.params.put("amount", dev.zenrerex.core.keyframe.AnimatedValue.of(0.35));
            rc.effects.add(vig);
            rc.transitionIn = new dev.zenrerex.core.project.Transition("fade_black",
                    dev.zenrerex.core.time.Time.ofSeconds(1.0));

            // generated music track
            var mu = dev.zenrerex.core.timeline.TimelineOps.placeMedia(p, musicItem, null, 0);
            // Only 12 s of the 14 s WAV is used, with a 2 s fade out added on top of the fade
            // baked into the file.
            mu.duration = dev.zenrerex.core.time.Time.ofSeconds(12.0);
            mu.audio.fadeOut = dev.zenrerex.core.time.Time.ofSeconds(2.0);

            // big title at the start, later an advancement toast
            var title = dev.zenrerex.core.timeline.TimelineOps.placeGenerated(p,
                    dev.zenrerex.core.project.ClipType.TEXT, null,
                    dev.zenrerex.core.time.Time.ofSeconds(0.6), dev.zenrerex.core.time.Time.ofSeconds(3.4));
            // The title and the toast both copy a preset found by name in TitlePresets.all(), so
            // get returns null if that name is missing.
            title.text = dev.zenrerex.mc.editor.TitlePresets.all().get("Big title (Minecraft font)").copy();
            title.text.text = "SPAWN";
            title.text.size = 150;
            title.name = "SPAWN";
            var toast = dev.zenrerex.core.timeline.TimelineOps.placeGenerated(p,
                    dev.zenrerex.core.project.ClipType.TEXT, null,
                    dev.zenrerex.core.time.Time.ofSeconds(8.0), dev.zenrerex.core.time.Time.ofSeconds(4.0));
            toast.text = dev.zenrerex.mc.editor.TitlePresets.all().get("Advancement toast").copy();
            toast.text.text = "Advancement Made!\nFilmed with ZenreRex";
            toast.transform.posX.value = 0.30;
            toast.transform.posY.value = -0.36;
            toast.name = "Advancement";
        });
        // verify runs on the finished project before it is saved.
        dev.zenrerex.mc.media.MediaManager.verify(p);
        EditorState.get().saveNow();
        log("project built: " + p.allClips().size() + " clips");
    }

    /** Files expected in the output directory. */
    static java.util.List<String> outputs() {
        // The four frame PNGs and theme.wav are also written to OUT, but they are not in this
        // list.
        return java.util.List.of("editor.png", "editor-text.png", "camera-studio.png", "effects.png",
                "ai-assistants.png", "record-dialog.png", "recording-hud.png", "zenrerex-demo.mp4");
    }
}
