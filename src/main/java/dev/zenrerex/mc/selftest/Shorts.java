/*
 * Runs a tick-driven state machine on the client that creates a new world, stages a timed scene
 * through tasks queued on the server, records it as one replay, then builds three editor projects
 * from that replay and exports each in turn. `tick` is the entry point. `step` picks the stage and
 * `wait` holds stages back for a number of ticks. The server tasks write `house`, `tnt` and
 * `build`, and later client stages read them. Each export runs on its own background thread, which
 * the state machine polls. Any exception ends the whole run.
 */
package dev.zenrerex.mc.selftest;

import dev.zenrerex.core.camera.CameraMode;
import dev.zenrerex.core.camera.CameraState;
import dev.zenrerex.core.effects.EffectRegistry;
import dev.zenrerex.core.export.ExportJob;
import dev.zenrerex.core.export.ExportSettings;
import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.keyframe.Interpolation;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.EffectInstance;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.ProjectIO;
import dev.zenrerex.core.project.ProjectStore;
import dev.zenrerex.core.project.Track;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.TimelineOps;
import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.editor.EditorState;
import dev.zenrerex.mc.editor.TitlePresets;
import dev.zenrerex.mc.media.McFrameSources;
import dev.zenrerex.mc.media.MediaManager;
import dev.zenrerex.mc.record.RecordingController;
import dev.zenrerex.mc.ui.Ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1132;
import net.minecraft.class_1157;
import net.minecraft.class_1267;
import net.minecraft.class_1299;
import net.minecraft.class_1541;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3481;
import net.minecraft.class_364;
import net.minecraft.class_3730;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_442;
import net.minecraft.class_525;
import net.minecraft.class_8032;
import net.minecraft.class_8100;

/**
 * Creates, saves and exports three short videos made from ONE recorded replay:
 *
 * 1. Build speedrun   - the build itself played back at 2x, camera orbits above it.
 * 2. Slow motion      - a TNT explosion in a 0.2x time ramp, then back to real time.
 * 3. One replay, four angles - identical footage cut between four very different
 *    cameras (recorded view, dolly, orbit, top-down).
 *
 * Output: zenrerex-shorts/short-N-*.mp4
 */
final class Shorts {
    /**
     * Absolute output folder. Step 0 creates it, and each export writes `name + ".mp4"` into it.
     */
    private static final Path OUT = Path.of("zenrerex-shorts").toAbsolutePath();
    /**
     * Used both as the new world's name and as the folder deleted before each run.
     */
    private static final String WORLD = "ZenreRexShorts";

    // one capture, timed for three different edits
    private static final int BUILD_TICKS = 400;     // build appears (tick t sets slice t)
    /**
     * Ten ticks after the build's last slice at `BUILD_TICKS`, so the TNT lands after the house is
     * finished.
     */
    private static final int TNT_PLACE = 410;       // TNT blocks are placed
    /**
     * Thirty ticks after placing. With `FUSE`, the first charge goes off at tick 440 + 80 = 520,
     * which is 26 s at the 20 ticks a second implied by the build comment. That matches `blast` in
     * `tntShort`.
     */
    private static final int TNT_PRIME = 440;
    /**
     * Base fuse in ticks. Each further primed block adds 3, so six blocks get fuses of 80, 83, …
     * 95.
     */
    private static final int FUSE = 80;
    /**
     * Last scene tick. At 660 the recorder is stopped, giving about 33 s of replay.
     */
    private static final int END = 660;

    /**
     * Created lazily by `tick` and kept for the whole run, so all stage state survives between
     * client ticks.
     */
    private static Shorts instance;
    /**
     * `ticks` is reused: it counts scene ticks in step 3 and export polls in step 6. `current`
     * indexes the three shorts (0–2).
     */
    private int step, wait, ticks, current;
    /**
     * `house` is the ground anchor that all house and camera offsets use. `tnt` sits 19 blocks
     * along +z from it.
     */
    private class_2338 house, tnt;
    private record Place(class_2338 pos, class_2680 state) {}
    /**
     * Order matters: `scene` places entries strictly by index, so the list order is the order the
     * build appears in the replay.
     */
    private final List<Place> build = new ArrayList<>();
    private Path replay;
    private ExportJob job;
    private McFrameSources sources;
    private boolean done;

    /**
     * Called once per client tick. After `done` is set, by success or by failure, every later call
     * returns at once.
     */
    static void tick(class_310 client) {
        if (instance == null) instance = new Shorts();
        if (instance.done) return;
        try {
            instance.run(client);
        } catch (Throwable t) {
            Log.error("Shorts failed", t);
            instance.done = true;
            client.method_1592();
        }
    }

    private void log(String s) { Log.info("[SHORTS] {}", s); }

    private void run(class_310 client) throws Exception {
        // Runs before the `wait` countdown, so a screen of this type is closed even on ticks where
        // a stage is waiting.
        if (client.field_1755 instanceof class_433) client.method_1507(null);
        if (wait > 0) { wait--; return; }
        ZenreRex mc = ZenreRex.get();
        switch (step) {
            case 0 -> {
                Ui.suppressTooltips = true;
                client.field_1690.field_1837 = false;
                client.field_1690.field_1875 = class_1157.field_5653;
                // Step 0 re-runs each tick until one of the two screen checks matches. The second
                // check also needs `method_18506()` to be null.
                if (client.field_1755 instanceof class_8032) {
                    client.field_1690.field_41785 = false;
                    client.method_1507(new class_442());
                    return;
                }
                if (client.field_1755 instanceof class_442 && client.method_18506() == null) {
                    var dir = client.method_1586().method_19636().resolve(WORLD);
                    // Removing a leftover folder with the same name lets the world be created
                    // fresh on every run.
                    if (Files.exists(dir)) ProjectStore.deleteRecursive(dir);
                    Files.createDirectories(OUT);
                    class_525.method_31130(client, client.field_1755);
                    // Jumps to step 10. That step clicks the create button and sets step 1, so the
                    // step numbers are not visited in numeric order.
                    step = 10;
                }
            }
            case 1 -> {
                // Waits for both fields to be set and no screen to be open. Until then the stage
                // breaks and is retried next tick.
                if (client.field_1687 == null || client.field_1724 == null || client.field_1755 != null) break;
                class_1132 server = client.method_1576();
                // All world edits run as one task on the server via `execute`. `house` and `tnt`
                // are assigned inside the task and read later from the client thread.
                server.execute(() -> {
                    class_3218 w = server.method_30002();
                    w.method_29199(1800);
                    w.method_27910(12000, 0, false, false);
                    class_3222 sp = server.method_3760().method_14571().get(0);
                    class_2338 spawn = w.method_43126();
                    // The anchor is found 40 blocks toward −x and 30 toward +z from the world
                    // spawn position, then dropped by `ground` onto a listed surface block.
                    house = ground(w, spawn.method_10069(-40, 0, 30));
                    // level the lot and queue the house blocks
                    prepareSite(w);
                    // Must be set before `clearSet`, which flattens a pad around `tnt`.
                    tnt = house.method_10069(0, 0, 19); // TNT spot in front of the house
                    clearSet(w);
                    class_1299<?>[] animals = {
                        class_1299.field_6115, class_1299.field_6115, class_1299.field_6085, class_1299.field_6093,
                        class_1299.field_6132
                    };
                    for (int i = 0; i < animals.length; i++) {
                        // Spreads the animals around a circle of radius 8. For i = 0, a = 0.4: cos
                        // × 8 = 7.37 and sin × 8 = 3.11 truncate to 7 and 3, giving offset (7, 0,
                        // 1) after the −2 on z.
                        double a = i * 1.3 + 0.4;
                        animals[i].method_47821(w, w.method_8598(class_2902.class_2903.field_13203,
                            house.method_10069((int) (Math.cos(a) * 8), 0, (int) (Math.sin(a) * 8) - 2)),
                            class_3730.field_16462);
                    }
                    sp.method_31549().field_7479 = true;
                    sp.method_7355();
                    // Same call shape as `look`: position, then the two angles. It places the
                    // player 12 blocks toward +x of the house and 8 above it.
                    sp.field_13987.method_14363(house.method_10263() + 12.5, house.method_10264() + 8,
                        house.method_10260() + 0.5, 90, 25);
                });
                // The client waits 220 ticks after queuing the setup task before step 2 starts
                // recording and logs `house`.
                wait = 220;
                step = 2;
            }
            case 2 -> {
                // A null return means the recording started. Any message is thrown, and `tick`
                // catches it and ends the run.
                String err = mc.recorder().start(RecordingController.Mode.REPLAY, 64);
                log("recording " + (err == null ? "started at " + house : err));
                if (err != null) throw new IllegalStateException(err);
                ticks = 0;
                step = 3;
            }
            case 3 -> {
                ticks++;
                // Copied into a local because the lambda needs an effectively final value while
                // `ticks` keeps changing. `scene` therefore sees 1, 2, … END.
                int t = ticks;
                class_1132 server = client.method_1576();
                server.execute(() -> scene(server, t));
                // The scene for tick `END` is queued before `stop` is called on the same client
                // tick.
                if (ticks >= END) {
                    mc.recorder().stop();
                    step = 4;
                }
            }
            case 4 -> {
                // Polled each tick until the recorder has finished writing and reports a replay
                // path.
                if (mc.recorder().finishing() || mc.recorder().lastReplay() == null) break;
                replay = mc.recorder().lastReplay();
                // Integer division, so for example 1536 bytes logs as 1 KB.
                log("replay " + replay + " " + Files.size(replay) / 1024 + " KB");
                current = 0;
                step = 5;
            }
            case 5 -> {
                // `current` only reaches 0–2 here. Any value other than 0 or 1 builds the angles
                // short.
                String name = switch (current) {
                    case 0 -> buildShort(mc);
                    case 1 -> tntShort(mc);
                    default -> anglesShort(mc);
                };
                // export works from a copy with every media item marked OK
                var snap = ProjectIO.deepCopy(EditorState.get().session().project());
                // The statuses are changed on `snap`, not on the project object held by the editor
                // session.
                for (MediaItem m : snap.media) m.status = MediaItem.Status.OK;
                ExportSettings es = new ExportSettings();
                es.width = 1080; es.height = 1920; es.fps = 30;
                es.quality = ExportSettings.Quality.HIGH;
                // The export range spans the whole copied project, from 0 to its duration.
                es.rangeStart = 0; es.rangeEnd = snap.duration();
                es.outputPath = OUT.resolve(name + ".mp4").toString();
                // A new frame source is made for each export and closed in step 6 once that job
                // finishes.
                sources = McFrameSources.export();
                job = new ExportJob(mc.ffmpeg(), snap, es, sources, mc.audio(), mc.tempDir);
                // A daemon thread keeps the client tick loop free. Step 6 polls `job` instead of
                // blocking on it.
                Thread th = new Thread(job, "Shorts-Export");
                th.setDaemon(true);
                th.start();
                ticks = 0;
                step = 6;
            }
            case 6 -> {
                // Post-increment logs on polls 0, 100, 200 and so on, so the first poll always
                // logs.
                if (ticks++ % 100 == 0) log("export " + current + " " + Math.round(job.progress() * 100.0) + "%");
                if (job.finished()) {
                    // The final state and message are logged whatever the outcome, and the loop
                    // moves on to the next short either way.
                    log("export " + current + " " + job.state() + " " + job.message());
                    sources.close();
                    current++;
                    // Goes back to step 5 for shorts 1 and 2. After the third, it saves the editor
                    // state and marks the run done.
                    if (current < 3) step = 5;
                    else {
                        EditorState.get().saveNow();
                        log("done");
                        done = true;
                        client.method_1592();
                    }
                }
            }
            case 10 -> {
                if (client.field_1755 instanceof class_525 cws) {
                    class_8100 wc = cws.method_48657();
                    wc.method_48710(WORLD);
                    wc.method_48704(class_8100.class_4539.field_20626);
                    wc.method_48696(class_1267.field_5801);
                    wc.method_48716("8814206911");
                    // The button is found by comparing each label with the text built from this
                    // key, not by its position among the children.
                    String create = class_2561.method_43471("selectWorld.create").getString();
                    for (class_364 wd : cws.method_25396()) {
                        if (wd instanceof class_4185 b
                            && b.method_25369().getString().equals(create)) {
                            // Clicks the first match and moves to step 1. If nothing matches, step
                            // stays 10 and the search repeats next tick.
                            b.method_25306();
                            step = 1;
                            break;
                        }
                    }
                }
            }
            default -> {}
        }
    }

    /**
     * Levels the pad under the house and queues the house blocks in placing order.
     */
    private void prepareSite(class_3218 w) {
        // Only used in the log line at the end.
        int y0 = house.method_10264();
        // level the pad: air above, dirt and grass below
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            for (int dy = 0; dy <= 14; dy++) w.method_8501(house.method_10069(dx, dy, dz), class_2246.field_10124.method_9564());
            for (int dy = -4; dy <= -2; dy++) w.method_8501(house.method_10069(dx, dy, dz), class_2246.field_10566.method_9564());
            w.method_8501(house.method_10069(dx, -1, dz), class_2246.field_10219.method_9564());
        }
        // the house, in placing order: floor, walls, roof, door and torches
        build.clear();
        // A 9×9 floor at the anchor's height. The outer ring uses one block and the inside
        // another.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++)
            build.add(new Place(house.method_10069(dx, 0, dz), Math.abs(dx) == 4 || Math.abs(dz) == 4
                ? class_2246.field_10445.method_9564() : class_2246.field_9975.method_9564()));
        for (int y = 1; y <= 4; y++) for (int i = -4; i <= 4; i++)
            for (int[] s : new int[][]{{i, -4}, {4, i}, {-i, 4}, {-4, -i}}) {
                int dx = s[0], dz = s[1];
                // Leaves a two-high opening at the centre of the −z wall, at heights 1 and 2.
                if (dz == -4 && dx == 0 && y <= 2) continue; // doorway
                boolean corner = Math.abs(dx) == 4 && Math.abs(dz) == 4;
                // Windows sit two columns from the centre on each side, at heights 2 and 3. For
                // the −z wall that is dx = ±2, and for the +x wall dz = ±2.
                boolean window = !corner && (y == 2 || y == 3) && (Math.abs(dx) == 2 || Math.abs(dz) == 2);
                class_2680 state = corner ? class_2246.field_10436.method_9564()
                    : window ? class_2246.field_10285.method_9564()
                    : (y == 4 ? class_2246.field_9975.method_9564() : class_2246.field_10161.method_9564());
                class_2338 p = house.method_10069(dx, y, dz);
                // Drops the duplicate corners. Each height then adds 32 positions, or 31 at the
                // two doorway heights, for 126 wall blocks in total.
                if (build.stream().noneMatch(b -> b.pos.equals(p))) build.add(new Place(p, state));
            }
        // A stepped roof. Layer 0 at height 5 is 11×11, one block wider than the walls on every
        // side, and it narrows to a single block at height 10. That adds 121+81+49+25+9+1 = 286
        // blocks.
        for (int layer = 0; layer <= 5; layer++) {
            int e = 5 - layer;
            for (int dx = -e; dx <= e; dx++) for (int dz = -e; dz <= e; dz++)
                build.add(new Place(house.method_10069(dx, 5 + layer, dz),
                    layer == 5 ? class_2246.field_10171.method_9564() : class_2246.field_10075.method_9564()));
        }
        // These last three positions are on the z = −5 line, just outside the front wall. With 81
        // floor, 126 wall and 286 roof blocks, `build` ends with 496 entries.
        build.add(new Place(house.method_10069(0, 1, -5), class_2246.field_10563.method_9564()));
        build.add(new Place(house.method_10069(-1, 3, -5), class_2246.field_16541.method_9564()));
        build.add(new Place(house.method_10069(1, 3, -5), class_2246.field_16541.method_9564()));
        log("site ready at y " + y0 + ", " + build.size() + " blocks to place");
    }

    private static class_2338 ground(class_3218 w, class_2338 at) {
        class_2338 p = w.method_8598(class_2902.class_2903.field_13203, at);
        // Moves down one block at a time until the block beneath is one of the six listed, or the
        // minimum build height plus one is reached, which bounds the loop.
        while (p.method_10264() > w.method_31607() + 1) {
            class_2680 below = w.method_8320(p.method_10074());
            if (below.method_27852(class_2246.field_10219) || below.method_27852(class_2246.field_10566)
                || below.method_27852(class_2246.field_10102) || below.method_27852(class_2246.field_10340)
                || below.method_27852(class_2246.field_10382) || below.method_27852(class_2246.field_10255)) break;
            p = p.method_10074();
        }
        return p;
    }

    /** Removes blocks with the two tags below from the set, then flattens the TNT spot. */
    private void clearSet(class_3218 w) {
        // Scans a 45 × 53 × 34 box around the anchor. The z range reaches +30 so that it covers
        // the TNT area 19 blocks away.
        for (int dx = -22; dx <= 22; dx++) for (int dz = -22; dz <= 30; dz++) for (int dy = -3; dy <= 30; dy++) {
            class_2338 p = house.method_10069(dx, dy, dz);
            class_2680 s = w.method_8320(p);
            if (s.method_26164(class_3481.field_15503) || s.method_26164(class_3481.field_15475))
                w.method_8652(p, class_2246.field_10124.method_9564(), 18);
        }
        // a flat grass pad with open air above at the TNT spot
        for (int dx = -6; dx <= 6; dx++) for (int dz = -6; dz <= 6; dz++) {
            // Fills seven layers under the TNT spot (−7 to −2 with one block and −1 with another)
            // and clears nine layers above it. This gives the charges a level surface.
            for (int dy = -7; dy <= -2; dy++) w.method_8501(tnt.method_10069(dx, dy, dz), class_2246.field_10566.method_9564());
            w.method_8501(tnt.method_10069(dx, -1, dz), class_2246.field_10219.method_9564());
            for (int dy = 0; dy <= 8; dy++) w.method_8501(tnt.method_10069(dx, dy, dz), class_2246.field_10124.method_9564());
        }
    }

    private void scene(class_1132 server, int t) {
        class_3218 w = server.method_30002();
        class_3222 sp = server.method_3760().method_14571().get(0);
        if (t <= BUILD_TICKS) {
            // one slice per tick: the build assembles itself over 20 seconds
            int from = (t - 1) * build.size() / BUILD_TICKS, to = t * build.size() / BUILD_TICKS;
            for (int i = from; i < to; i++) w.method_8501(build.get(i).pos, build.get(i).state);
            // 0.016 radians per tick. At tick 400 the angle is 6.4, just over one full turn, with
            // the camera 13 blocks out and 8 up, aimed 3 above the anchor.
            double ang = t * 0.016;
            double x = house.method_10263() + 0.5 + Math.cos(ang) * 13;
            double z = house.method_10260() + 0.5 + Math.sin(ang) * 13;
            look(sp, x, house.method_10264() + 8, z, house.method_10263() + 0.5, house.method_10264() + 3,
                house.method_10260() + 0.5);
        } else {
            // `k` ramps from 1/60 at tick 401 to 1 at tick 460 and stays at 1. The camera glides
            // 12 blocks toward +x and 4 toward +z while aiming at the TNT spot.
            double k = Math.min(1.0, (t - BUILD_TICKS) / 60.0);
            double x = house.method_10263() + 0.5 + 12 * k;
            double z = house.method_10260() + 6 + 4 * k;
            look(sp, x, house.method_10264() + 6, z, tnt.method_10263() + 0.5, tnt.method_10264(),
                tnt.method_10260() + 0.5);
        }
        // Puts a 3×2 block group on the surface found by the heightmap query at each column in
        // front of the TNT spot.
        if (t == TNT_PLACE) for (int dx = -1; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++) {
            class_2338 c = w.method_8598(class_2902.class_2903.field_13203, tnt.method_10069(dx, 0, dz));
            w.method_8501(c, class_2246.field_10375.method_9564());
        }
        if (t == TNT_PRIME) {
            int i = 0;
            for (int dx = -1; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++) {
                // The heightmap query now returns the position above each placed block, so
                // `method_10074()` steps down onto it. The check that follows skips columns where
                // the block is missing.
                class_2338 p = w.method_8598(class_2902.class_2903.field_13203, tnt.method_10069(dx, 0, dz)).method_10074();
                if (w.method_8320(p).method_27852(class_2246.field_10375)) {
                    w.method_8650(p, false);
                    class_1541 e = new class_1541(w, p.method_10263() + 0.5, p.method_10264(), p.method_10260() + 0.5, null);
                    // `i` counts only the blocks actually replaced, so the fuse stagger has no
                    // gaps even if a column was skipped.
                    e.method_6967(FUSE + i * 3);
                    w.method_8649(e);
                    i++;
                }
            }
        }
    }

    private static void look(class_3222 sp, double x, double y, double z, double tx, double ty, double tz) {
        var c = new dev.zenrerex.core.camera.CameraState().set(x, y, z, 0, 0);
        c.lookAt(tx, ty, tz);
        // `lookAt` sets the angles on the temporary `CameraState`. They are cast to `float` for
        // the call.
        sp.field_13987.method_14363(x, y, z, (float) c.yaw, (float) c.pitch);
    }

    /**
     * Deletes any saved project folder of the same name first, so repeated runs replace earlier
     * projects. The editor then gets a new 1080×1920, 30 fps project.
     */
    private Project fresh(ZenreRex mc, String name) throws Exception {
        var dir = mc.store.projectsDir().resolve(name);
        if (Files.exists(dir)) ProjectStore.deleteRecursive(dir);
        EditorState.get().newProject(name, 1080, 1920, 30);
        return EditorState.get().session().project();
    }

    /**
     * Adds the colour grade first and then the vignette to the clip's effect list, with constant
     * parameters.
     */
    private static void grade(Clip c) {
        EffectInstance g = EffectRegistry.get("colorgrade").create();
        g.params.put("temperature", AnimatedValue.of(0.10));
        g.params.put("vibrance", AnimatedValue.of(0.30));
        g.params.put("gammaMid", AnimatedValue.of(1.06));
        c.effects.add(g);
        EffectInstance v = EffectRegistry.get("vignette").create();
        v.params.put("amount", AnimatedValue.of(0.30));
        c.effects.add(v);
    }

    /** Text clip styled from a title preset, then placed at height y in the frame. */
    private static Clip text(Project p, String text, double at, double len, double y, double size, String preset) {
        Clip c = TimelineOps.placeGenerated(p, ClipType.TEXT, null, Time.ofSeconds(at), Time.ofSeconds(len));
        c.text = TitlePresets.all().get(preset).copy();
        c.text.text = text;
        c.text.size = size;
        c.transform.posY.value = y;
        // Newlines become spaces, so a two-line title gets a one-line clip name.
        c.name = text.replace('\n', ' ');
        return c;
    }

    private static void endCard(Project p, double at, double len) {
        text(p, "ZenreRex", at, len, -0.06, 120, "Big title (Minecraft font)");
        // Starts 0.25 s after the title and is 0.25 s shorter, so both end together at `at + len`.
        Clip sub = text(p, "free Minecraft mod", at + 0.25, len - 0.25, 0.03, 44, "Grey subtitle");
        sub.text.color = 0xffe8e8e8;
    }

    /**
     * `sourceIn` is where in the replay the clip starts reading. Every replay clip hides the
     * player and gets the same grade.
     */
    private Clip replayClip(Project p, MediaItem r, double at, double sourceIn, double len) {
        Clip c = TimelineOps.placeMedia(p, r, null, Time.ofSeconds(at));
        c.sourceIn = Time.ofSeconds(sourceIn);
        c.duration = Time.ofSeconds(len);
        c.camera.hidePlayer = true;
        grade(c);
        return c;
    }

    /** Camera state at (x, y, z) looking at (tx, ty, tz) with the given field of view. */
    private static CameraState aim(double x, double y, double z, double tx, double ty, double tz, double fov) {
        // `set` is given 0, 0 for its last two arguments before `lookAt`. `fov` is applied
        // afterwards.
        var s = new CameraState().set(x, y, z, 0, 0);
        s.lookAt(tx, ty, tz);
        s.fov = fov;
        return s;
    }

    /*========= 1. Build speedrun ========= */

    private String buildShort(ZenreRex mc) throws Exception {
        Project p = fresh(mc, "Short - build");
        var s = EditorState.get().session();
        MediaItem r = MediaManager.probe(replay);
        double hx = house.method_10263() + 0.5, hy = house.method_10264(), hz = house.method_10260() + 0.5;
        s.edit("Shorts", () -> {
            p.media.add(r);
            // the build at 2x
            Clip c = replayClip(p, r, 0, 0.5, 12.5);
            c.speed = AnimatedValue.of(2.0);
            // orbit around the house, dropping lower at the end
            c.camera.mode = CameraMode.ORBIT;
            c.camera.targetEntity = Integer.MAX_VALUE;
            var k0 = c.camera.addOrReplace(0, aim(hx, hy + 3, hz, hx, hy + 3, hz + 1, 80), 0);
            // Overrides the yaw on the keyframe returned by `addOrReplace`, after `aim` has
            // computed its own.
            k0.yaw = 200;
            c.camera.orbitRadius = AnimatedValue.of(17.0);
            c.camera.orbitHeight = AnimatedValue.of(9.0);
            // With a constant 9 until this key, the height holds at 9 until 9 s, then eases down
            // to 4 by 12.5 s, the clip's end.
            c.camera.orbitHeight.setKey(Time.ofSeconds(9.0), 9.0, Interpolation.EASE_IN_OUT);
            c.camera.orbitHeight.setKey(Time.ofSeconds(12.5), 4.0, Interpolation.EASE_IN_OUT);
            c.camera.orbitSpeed = AnimatedValue.of(26.0);
            c.camera.fov = AnimatedValue.of(82.0);
            // Captions run 0.3–4.7 s and 5.0–9.4 s. The end card then fills 9.8–12.5 s, ending
            // with the clip.
            text(p, "Recorded while\nI was building", 0.3, 4.4, -0.33, 58, "Big title (Minecraft font)");
            text(p, "Camera added\nafterwards", 5.0, 4.4, -0.33, 58, "Big title (Minecraft font)");
            endCard(p, 9.8, 2.7);
        });
        MediaManager.verify(p);
        EditorState.get().saveNow();
        return "short-1-build";
    }

    /*========= 2. Slow motion ========= */

    private String tntShort(ZenreRex mc) throws Exception {
        Project p = fresh(mc, "Short - slow motion");
        var s = EditorState.get().session();
        MediaItem r = MediaManager.probe(replay);
        double tx = tnt.method_10263() + 0.5, ty = tnt.method_10264() + 0.5, tz = tnt.method_10260() + 0.5;
        // Source time 26 s matches the first fuse ending at tick 520. The clip starts reading 1.7
        // s earlier, at 24.3 s.
        double blast = 26.0; // source-video time of the blast frame
        s.edit("Shorts", () -> {
            p.media.add(r);
            // speed ramp: normal, 0.2x around the blast, then normal again
            Clip c = replayClip(p, r, 0, blast - 1.7, 11.0);
            c.speed = AnimatedValue.of(1.0);
            // The speed is 1.0 until 1.1 s, ramps linearly to 0.2 by 1.9 s, holds until 8.4 s, and
            // returns to 1.0 at 9.4 s. Integrated, the first 1.9 s read 1.1 + 0.8 × 0.6 = 1.58 s
            // of replay, reaching 25.88 s, just before the blast.
            c.speed.setKey(0, 1.0, Interpolation.LINEAR);
            c.speed.setKey(Time.ofSeconds(1.1), 1.0, Interpolation.LINEAR);
            c.speed.setKey(Time.ofSeconds(1.9), 0.2, Interpolation.LINEAR);
            c.speed.setKey(Time.ofSeconds(8.4), 0.2, Interpolation.LINEAR);
            c.speed.setKey(Time.ofSeconds(9.4), 1.0, Interpolation.LINEAR);
            // a slow dolly toward the TNT
            c.camera.mode = CameraMode.DOLLY;
            // Two dolly keys, at 0 and 11 s (the clip's end), move the camera from offset (13, 8,
            // 10) to (9, 6, 7) from the TNT, always aimed one block above it.
            c.camera.addOrReplace(0, aim(tx + 13, ty + 8, tz + 10, tx, ty + 1, tz, 78), 0);
            c.camera.addOrReplace(Time.ofSeconds(11), aim(tx + 9, ty + 6, tz + 7, tx, ty + 1, tz, 78), 0);
            text(p, "Wait for it", 0.2, 1.8, -0.33, 64, "Big title (Minecraft font)");
            // The label shows 2.2–8.2 s, inside the 1.9–8.4 s span where the speed is held at 0.2.
            Clip slow = text(p, "0.2x", 2.2, 6.0, -0.34, 130, "Diamond pop");
            slow.name = "0.2x";
            Clip note = text(p, "the world is played\nagain, not stretched", 2.6, 5.6, -0.245, 32, "Grey subtitle");
            note.text.color = 0xffe8e8e8;
            // Starts at 8.6 s and lasts 2.4 s, ending with the 11 s clip.
            endCard(p, 8.6, 2.4);
        });
        MediaManager.verify(p);
        EditorState.get().saveNow();
        return "short-2-slow-motion";
    }

    /*========= 3. One replay, four angles ========= */

    private String anglesShort(ZenreRex mc) throws Exception {
        Project p = fresh(mc, "Short - angles");
        var s = EditorState.get().session();
        MediaItem r = MediaManager.probe(replay);
        double hx = house.method_10263() + 0.5, hy = house.method_10264(), hz = house.method_10260() + 0.5;
        // Every clip reads from replay time 11 s, and cuts start every 2.5 s on the timeline.
        double src = 11.0, cut = 2.5; // every cut starts at the same source moment
        String[] labels = {"Recorded view", "Dolly", "Orbit", "Top down"};
        s.edit("Shorts", () -> {
            p.media.add(r);
            Track track = null;
            for (int i = 0; i < 4; i++) {
                double len = i == 3 ? 4.5 : cut; // the last cut runs longer
                // The first clip is placed with a null track. Each later clip goes on the track of
                // the one before, so all four sit in one row.
                Clip c = TimelineOps.placeMedia(p, r, track, Time.ofSeconds(i * cut));
                track = p.trackOf(c);
                c.sourceIn = Time.ofSeconds(src);
                c.duration = Time.ofSeconds(len);
                // Only the recorded view keeps the player visible.
                c.camera.hidePlayer = i != 0;
                grade(c);
                switch (i) {
                    case 0 -> c.camera.mode = CameraMode.ORIGINAL;
                    case 1 -> {
                        c.camera.mode = CameraMode.DOLLY;
                        c.camera.addOrReplace(0, aim(hx - 10, hy + 1.6, hz - 9, hx, hy + 3.5, hz, 88), 0);
                        // The end key sits at the clip's own length, so the dolly move finishes
                        // exactly at the cut.
                        c.camera.addOrReplace(Time.ofSeconds(len), aim(hx - 3, hy + 1.6, hz - 11, hx, hy + 3.5, hz, 88), 0);
                    }
                    case 2 -> {
                        c.camera.mode = CameraMode.ORBIT;
                        c.camera.targetEntity = Integer.MAX_VALUE;
                        var k0 = c.camera.addOrReplace(0, aim(hx, hy + 2.5, hz, hx, hy, hz + 1, 85), 0);
                        k0.yaw = 40;
                        c.camera.orbitRadius = AnimatedValue.of(11.0);
                        c.camera.orbitHeight = AnimatedValue.of(3.0);
                        c.camera.orbitSpeed = AnimatedValue.of(48.0);
                        c.camera.fov = AnimatedValue.of(85.0);
                    }
                    default -> {
                        c.camera.mode = CameraMode.STATIC;
                        // Placed 30 blocks above the anchor with the last argument at 89.9, and
                        // held by a single key in `STATIC` mode.
                        var top = new CameraState().set(hx, hy + 30, hz, 0, 89.9);
                        top.fov = 60;
                        c.camera.addOrReplace(0, top, 0);
                    }
                }
                // Each label starts 0.1 s after its cut and lasts 2.3 s, so it ends 0.1 s before
                // the next cut.
                Clip l = text(p, labels[i], i * cut + 0.1, cut - 0.2, -0.25, 42, "Grey subtitle");
                l.text.color = 0xffffff55;
            }
            // Covers 0–9.9 s, the first three cuts plus most of the fourth.
            Clip head = text(p, "One recording,\nfour cameras", 0, 4 * cut - 0.1, -0.33, 58, "Big title (Minecraft font)");
            head.text.animIn = "fade";
            // Starts at 10.1 s with length 3 × 2.5 + 4.5 − 10 − 0.1 = 1.9 s, so it ends at 12.0 s,
            // the end of the 4.5 s last clip that began at 7.5 s.
            endCard(p, 4 * cut + 0.1, 3 * cut + 4.5 - 4 * cut - 0.1);
        });
        MediaManager.verify(p);
        EditorState.get().saveNow();
        return "short-3-angles";
    }
}
