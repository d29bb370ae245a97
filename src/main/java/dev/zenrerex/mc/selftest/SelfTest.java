/*
 * Runs a scripted end-to-end check of the editor inside a live game, advancing one step per client
 * tick through a state machine held in step, with wait skipping ticks while the game catches up.
 * Phase 1 records a replay in a generated world, then checks the replay data and offscreen
 * renders, exports several built projects through background ExportJob threads, and tests error
 * handling. It then saves a project and reopens it, and calls the MCP server over HTTP from a
 * separate thread. Phase 2 runs in a fresh process and compares the saved project against the
 * snapshot that phase 1 left in phase2.json. Every check goes into a report list, which finish
 * writes to OUT.
 */
package dev.zenrerex.mc.selftest;

import com.google.gson.JsonObject;

import dev.zenrerex.core.camera.CameraMode;
import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.camera.CameraSolver;
import dev.zenrerex.core.camera.CameraState;
import dev.zenrerex.core.export.ExportJob;
import dev.zenrerex.core.export.ExportSettings;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.keyframe.Interpolation;
import dev.zenrerex.core.media.FFmpeg;
import dev.zenrerex.core.media.MediaException;
import dev.zenrerex.core.media.MediaProbe;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.project.ProjectIO;
import dev.zenrerex.core.project.ProjectStore;
import dev.zenrerex.core.project.Transition;
import dev.zenrerex.core.render.Compositor;
import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.replay.ReplayWorld;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.core.timeline.TimelineOps;
import dev.zenrerex.core.util.Log;
import dev.zenrerex.mc.ZenreRex;
import dev.zenrerex.mc.editor.CameraStudioScreen;
import dev.zenrerex.mc.editor.EditorScreen;
import dev.zenrerex.mc.editor.EditorState;
import dev.zenrerex.mc.editor.TitlePresets;
import dev.zenrerex.mc.media.McFrameSources;
import dev.zenrerex.mc.media.MediaManager;
import dev.zenrerex.mc.record.RecordingController;
import dev.zenrerex.mc.replay.RenderOptions;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.class_1132;
import net.minecraft.class_1157;
import net.minecraft.class_1267;
import net.minecraft.class_1299;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_364;
import net.minecraft.class_3730;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_442;
import net.minecraft.class_525;
import net.minecraft.class_8032;
import net.minecraft.class_8100;

/**
 * Scripted end-to-end verification of the editor.
 * Enabled with {@code -Dzenrerex.selftest=<mode>}; runs on the client tick loop,
 * drives the real game (no mocks), and writes a report to
 * {@code zenrerex-selftest/report.txt} plus screenshots to the same folder.
 *
 * Modes:
 *  - shorts, showcase : handed over to {@link Shorts} and {@link Showcase}
 *  - phase2 : run after closing and reopening the game to verify that a
 *             timeline with keyframed camera, effects, text, audio fades and
 *             linked audio was persisted and restores exactly
 *  - any other value : the whole workflow in one run (record, both camera
 *             types, all media kinds, transitions, effects, text, keyframed
 *             audio, UI screenshots, project round-trip, MCP control)
 */
public final class SelfTest {
	/**
	 * An empty value turns the whole test off. "shorts" and "showcase" are handed to other
	 * classes, "phase2" jumps to step 200, and any other value runs phase 1.
	 */
	private static final String MODE = System.getProperty("zenrerex.selftest", "");
	private static final String WORLD = "ZenreRexTest";
	/**
	 * Reports, screenshots, generated media, renders and phase2.json all go here, resolved once to
	 * an absolute path.
	 */
	private static final Path OUT = Path.of("zenrerex-selftest").toAbsolutePath();

	/**
	 * Created lazily on the first enabled tick and kept for the life of the process, so all steps
	 * share one context.
	 */
	private static SelfTest instance;

	/**
	 * State-machine position: 0 to 20 for phase 1, and 200 to 201 for phase 2. Any other value
	 * falls to the empty default case.
	 */
	private int step;
	/**
	 * Number of upcoming ticks that run skips entirely. For example, wait = 60 delays the next
	 * step by 60 client ticks.
	 */
	private int wait;
	private final List<String> report = new ArrayList<>();
	/**
	 * Sticky. Once any fail call sets it, the report header reads FAILED, even if later checks
	 * pass.
	 */
	private boolean failed;

	// shared test context
	private Path replayFile;
	/**
	 * The most recent export. Later steps poll job.finished() instead of blocking the tick thread.
	 */
	private ExportJob job;
	/**
	 * Frame sources for the current export. startExport closes the previous one before it creates
	 * a new one.
	 */
	private McFrameSources exportSources;
	private Thread jobThread;
	private Path mp4, wav, png;
	private EditorSession session;
	private Path projectFile;
	/**
	 * Player position captured on the server thread in step 2. Later steps build every world and
	 * camera coordinate relative to it.
	 */
	private class_2338 base;
	/**
	 * Start of the run, used by the 20-minute (1,200,000 ms) time-out in run.
	 */
	private long startedAt = System.currentTimeMillis();
	/**
	 * Counts the ticks of the motion phase in step 4, which stops at 120.
	 */
	private int tickCounter;
	/**
	 * Completed by the MCP background thread with an "OK ..." or failure string. Step 20 polls
	 * isDone so the tick thread never blocks.
	 */
	private java.util.concurrent.CompletableFuture<String> mcpResult;

	private SelfTest() {}

	/**
	 * Entry point called each client tick. Any Throwable from a step is recorded as a failure, and
	 * finish is called, so a crash still produces a report and stops further ticks.
	 */
	public static void tick(class_310 client) {
		if (MODE.isEmpty()) return;
		if (MODE.equals("shorts")) { Shorts.tick(client); return; }
		if (MODE.equals("showcase")) { Showcase.tick(client); return; }
		if (instance == null) instance = new SelfTest();
		// Set by finish, so no step runs again after the report is written.
		if (MODE_DONE[0]) return;
		try {
			instance.run(client);
		} catch (Throwable t) {
			Log.error("Self test crashed", t);
			instance.fail("Self test crashed: " + t);
			instance.finish(client);
		}
	}

	/**
	 * Report lines start with a fixed-width tag: "PASS  ", "FAIL  ", or six spaces for info. This
	 * keeps the report text aligned.
	 */
	private void pass(String s) { report.add("PASS  " + s); Log.info("[SELFTEST] PASS {}", s); }
	private void fail(String s) { failed = true; report.add("FAIL  " + s); Log.warn("[SELFTEST] FAIL {}", s); }
	private void check(boolean ok, String s) { if (ok) pass(s); else fail(s); }
	private void info(String s) { report.add("      " + s); Log.info("[SELFTEST] {}", s); }

	/**
	 * Consumes one tick of the wait budget. It returns true while ticks remain, so run exits
	 * before doing any step work.
	 */
	private boolean waiting() {
		if (wait > 0) { wait--; return true; }
		return false;
	}

	/**
	 * Runs at most one step per call. Steps that wait for a condition simply return without
	 * changing step, so they are retried on the next tick.
	 */
	private void run(class_310 client) throws Exception {
		// Dismiss the pause menu so the test keeps running.
		if (client.field_1755 instanceof class_433) client.method_1507(null);
		// The time-out check sits after the wait check, so waiting ticks still count toward the
		// 20-minute limit because startedAt is wall-clock time.
		if (waiting()) return;
		if (System.currentTimeMillis() - startedAt > 1_200_000) {
			fail("Timed out at step " + step);
			finish(client);
			return;
		}
		ZenreRex mc = ZenreRex.get();

		switch (step) {
			case 0 -> {
				client.field_1690.field_1837 = false;
				client.field_1690.field_1875 = class_1157.field_5653;
				if (client.field_1755 instanceof class_8032) {
					client.field_1690.field_41785 = false;
					client.field_1690.method_1640();
					client.method_1507(new class_442());
					return;
				}
				// Only proceeds once both conditions hold. Until then, this case returns without
				// changing step and is retried every tick.
				if (client.field_1755 instanceof class_442 && client.method_18506() == null) {
					Files.createDirectories(OUT);
					// Phase 2 skips world creation and recording, because it only needs the
					// project file written by phase 1.
					if ("phase2".equals(MODE)) { step = 200; break; }
					// Create (or reuse) a dedicated flat creative world.
					if (client.method_1586().method_230(WORLD)) {
						client.method_41735().method_57784(WORLD, () -> client.method_1507(new class_442()));
						// Both branches lead to step 2, which waits until the world is joined.
						// Step 1 is needed only to fill in the creation screen.
						step = 2;
					} else {
						class_525.method_31130(client, client.field_1755);
						step = 1;
					}
				}
			}
			case 1 -> {
				// Does nothing until the creation screen is showing, so this step may take several
				// ticks.
				if (client.field_1755 instanceof class_525 cws) {
					class_8100 wc = cws.method_48657();
					wc.method_48710(WORLD);
					wc.method_48704(class_8100.class_4539.field_20626);
					wc.method_48696(class_1267.field_5801);
					// Flat generator.
					for (var t : wc.method_48732()) {
						if (t.comp_1238() != null && t.comp_1238().method_40230()
								.map(k -> k.method_29177().method_12832().equals("flat")).orElse(false)) {
							wc.method_48705(t);
						}
					}
					// Finds the create button by comparing its label with the translated
					// "selectWorld.create" text, so the match works in any client language.
					for (class_364 w : cws.method_25396()) {
						if (w instanceof class_4185 b
								&& b.method_25369().getString().equals(class_2561.method_43471("selectWorld.create").getString())) {
							b.method_25306();
							step = 2;
							break;
						}
					}
				}
			}
			case 2 -> {
				// Waits until the client has both of these fields set and no screen is open before
				// it touches the server.
				if (client.field_1687 != null && client.field_1724 != null && client.field_1755 == null) {
					info("World joined; FFmpeg " + (mc.hasFFmpeg() ? mc.ffmpeg().version : "MISSING"));
					check(mc.hasFFmpeg(), "FFmpeg located");
					class_1132 server = client.method_1576();
					// World edits and the player lookup run on the server thread through execute.
					// base is assigned there, which is why the 60-tick wait follows before any
					// later step reads it.
					server.execute(() -> {
						class_3218 w = server.method_30002();
						w.method_29199(6000);
						class_3222 sp = server.method_3760().method_14571().get(0);
						base = sp.method_24515();
						sp.method_31549().field_7479 = true;
						sp.method_7355();
						// Platform and a few marker blocks for colour variety.
						for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++)
							w.method_8501(base.method_10069(x, -1, z), class_2246.field_10056.method_9564());
						// Two four-block-high columns at the back corners (-5,-5) and (5,-5).
						for (int y = 0; y < 4; y++) {
							w.method_8501(base.method_10069(-5, y, -5), class_2246.field_10431.method_9564());
							w.method_8501(base.method_10069(5, y, -5), class_2246.field_10431.method_9564());
						}
						w.method_8501(base.method_10069(0, 0, -4), class_2246.field_10382.method_9564());
						w.method_8501(base.method_10069(2, 0, -4), class_2246.field_10336.method_9564());
						w.method_8501(base.method_10069(-2, 0, -4), class_2246.field_10034.method_9564());
					});
					wait = 60; // let the client receive chunks
					step = 3;
				}
			}
			case 3 -> {
				// Start recording and spawn a pig.
				String err = mc.recorder().start(RecordingController.Mode.REPLAY, 32);
				check(err == null, "Replay recording started" + (err == null ? "" : ": " + err));
				class_1132 server = client.method_1576();
				server.execute(() -> class_1299.field_6093.method_47821(
						server.method_30002(), base.method_10069(3, 0, 3), class_3730.field_16462));
				step = 4;
				tickCounter = 0;
			}
			// Each tick moves the player by 0.05 radians around a radius-3 circle centred on the
			// middle of the base block. Over 120 ticks that is 6 radians, just short of one full
			// turn (about 6.28).
			case 4 -> { // 120 ticks of motion: move the player in a circle
				tickCounter++;
				class_1132 server = client.method_1576();
				// Copied into a local variable so the server task uses this tick's value, not
				// tickCounter as it may be later.
				int t = tickCounter;
				server.execute(() -> {
					class_3222 sp = server.method_3760().method_14571().get(0);
					double ang = t * 0.05;
					sp.field_13987.method_14363(base.method_10263() + 0.5 + Math.sin(ang) * 3, base.method_10264(),
							base.method_10260() + 0.5 + Math.cos(ang) * 3, (float) -Math.toDegrees(ang), 10f);
					// A block placement and removal mid-recording.
					class_3218 w = server.method_30002();
					// The writes at offset (0,0,0) on ticks 30 and 90 form the place-then-clear
					// pair that verifyReplay later searches for at the base coordinates.
					if (t == 30) w.method_8501(base.method_10069(0, 0, 0), class_2246.field_10205.method_9564());
					if (t == 50) w.method_8501(base.method_10069(1, 0, 0), class_2246.field_10201.method_9564());
					if (t == 70) w.method_8501(base.method_10069(1, 1, 0), class_2246.field_10171.method_9564());
					if (t == 90) w.method_8501(base.method_10069(0, 0, 0), class_2246.field_10124.method_9564());
				});
				if (tickCounter >= 120) {
					mc.recorder().stop();
					step = 5;
				}
			}
			case 5 -> {
				// Polls until the recorder has finished writing and reports a file. Before that,
				// lastReplay may still be null or the file may be incomplete.
				if (!mc.recorder().finishing() && mc.recorder().lastReplay() != null) {
					replayFile = mc.recorder().lastReplay();
					check(Files.isRegularFile(replayFile), "Replay file written: " + replayFile.getFileName()
							+ " (" + Files.size(replayFile) / 1024 + " KB)");
					verifyReplay(client);
					step = 6;
					wait = 5;
				}
			}

			case 6 -> {
				renderReplayViews(client); // Test B
				step = 7;
			}
			// Tests run in the order C, D, A, F, E. The step numbers follow that order, not the
			// letters.
			case 7 -> { // Test C: cinematic camera (keyframed path) over the replay
				prepareMedia(mc);
				Project p = cinematicProject(mc);
				startExport(mc, p, OUT.resolve("testC_cinematic.mp4"), 640, 360, false);
				step = 8;
			}
			case 8 -> {
				// Each export runs on its own daemon thread. This case re-checks every tick until
				// the job reports finished, then starts the next export in the same tick.
				if (job.finished()) {
					check(job.state() == ExportJob.State.DONE, "Test C cinematic export: " + job.message());
					verifyCameraSmooth();
					Project p = mixedProject(mc); // Test D prep
					startExport(mc, p, OUT.resolve("testD_mixed.mp4"), 1280, 720, true);
					step = 9;
				}
			}
			case 9 -> {
				if (job.finished()) {
					check(job.state() == ExportJob.State.DONE, "Test D mixed media export: " + job.message());
					if (job.state() == ExportJob.State.DONE) {
						// Probes the written file, so the check covers what FFmpeg actually
						// produced, not the requested settings.
						MediaProbe.Probed pr = MediaProbe.probe(mc.ffmpeg(), OUT.resolve("testD_mixed.mp4"));
						check(pr.info().hasAudio && pr.info().width == 1280,
								"Test D output has 1280x720 video + audio (" +
										String.format(Locale.ROOT, "%.2fs", Time.toSeconds(pr.info().duration)) + ")");
						extractFrames(mc, OUT.resolve("testD_mixed.mp4"), "testD_frame");
						extractFrames(mc, OUT.resolve("testC_cinematic.mp4"), "testC_frame");
					}
					step = 10;
				}
			}
			case 10 -> { // Test A: basic edit
				Project p = basicProject(mc);
				startExport(mc, p, OUT.resolve("testA_basic.mp4"), 640, 360, true);
				step = 11;
			}
			case 11 -> {
				if (job.finished()) {
					check(job.state() == ExportJob.State.DONE, "Test A basic edit export: " + job.message());
					step = 12;
				}
			}
			case 12 -> { // Test F: error handling
				errorHandling(mc);
				step = 13;
			}
			case 13 -> { // wait for the missing-media export to finish, then cancellation
				if (job.finished()) {
					check(job.state() == ExportJob.State.DONE,
							"Test F export with offline media still completes: " + job.message());
					// Cancel an export mid-way.
					Project p = mixedProject(mc);
					startExport(mc, p, OUT.resolve("testF_cancel.mp4"), 1280, 720, true);
					step = 14;
				}
			}
			case 14 -> {
				// Cancels once at least 3 frames are done. If the job already finished before
				// that, the cancel comes too late, the state is DONE rather than CANCELLED, and
				// the step 15 check fails.
				if (job.framesDone() >= 3 || job.finished()) {
					job.cancel();
					step = 15;
				}
			}
			case 15 -> {
				if (job.finished()) {
					// Passes only if the job reports CANCELLED and no output file remains at the
					// target path.
					check(job.state() == ExportJob.State.CANCELLED && !Files.exists(OUT.resolve("testF_cancel.mp4")),
							"Test F cancelled export stops and removes the partial file");
					step = 16;
				}
			}
			case 16 -> { // Test E persistence prep + UI + MCP
				Project p = mixedProject(mc);
				p.name = "SelfTest Mixed";
				Path dir = mc.store.projectsDir().resolve("SelfTest Mixed");
				// Removes any project left from an earlier run, so store.create starts from an
				// empty folder.
				if (Files.exists(dir)) ProjectStore.deleteRecursive(dir);
				projectFile = mc.store.create(p);
				EditorState.get().open(projectFile);
				session = EditorState.get().session();
				session.setPlayhead(Time.ofSeconds(1.5));
				// Selects the first replay clip, or null if there is none. The editor then opens
				// with a replay clip active at 1.5 s.
				session.select(session.project().allClips().stream().filter(c -> c.type == ClipType.REPLAY).findFirst().orElse(null), false);
				client.method_1507(new EditorScreen());
				wait = 80; // preview renders several real frames
				step = 17;
			}
			case 17 -> {
				screenshot(client, "ui_editor.png");
				// Open the text style panel.
				session.select(session.project().allClips().stream().filter(c -> c.type == ClipType.TEXT).findFirst().orElse(null), false);
				wait = 30;
				step = 18;
			}
			case 18 -> {
				// Capture the text panel, then open the camera studio.
				screenshot(client, "ui_editor_text.png");
				Clip rc = session.project().allClips().stream().filter(c -> c.type == ClipType.REPLAY).findFirst().orElse(null);
				// Casts the current screen to EditorScreen. This relies on the editor still being
				// open from step 16.
				if (rc != null) client.method_1507(new CameraStudioScreen((EditorScreen) client.field_1755, rc.id));
				wait = 80;
				step = 19;
			}
			case 19 -> {
				screenshot(client, "ui_camera_studio.png");
				client.method_1507(null);
				// Remember the snapshot and flush the timeline to disk.
				String snap = ProjectIO.snapshot(session.project());
				EditorState.get().saveNow();
				// Verify the file on disk immediately (no relaunch needed).
				Project reread = ProjectStore.open(projectFile);
				check(normalize(ProjectIO.snapshot(reread)).equals(normalize(snap)),
						"Test E project saved and re-read identically");
				// Stores the project path and snapshot for phase 2, which runs in a later process
				// and has no other record of them.
				Files.writeString(OUT.resolve("phase2.json"), new com.google.gson.Gson()
						.toJson(Map.of("project", projectFile.toString(), "snapshot", snap)));
				// MCP round trip from a background thread (it blocks on game code).
				mcpResult = new java.util.concurrent.CompletableFuture<>();
				// The MCP round trip blocks on game code, so it runs off the tick thread. Any
				// exception is turned into an "ERROR ..." result, so the future is always
				// completed.
				Thread t = new Thread(() -> {
					try { mcpResult.complete(mcpRoundTrip()); }
					catch (Throwable e) { mcpResult.complete("ERROR " + e); }
				}, "SelfTest-MCP");
				t.setDaemon(true);
				t.start();
				step = 20;
			}
			case 20 -> {
				if (mcpResult.isDone()) {
					String r = mcpResult.join();
					// Only results beginning with "OK" pass. "FAIL ..." and "ERROR ..." strings go
					// into the report as they are.
					check(r.startsWith("OK"), "MCP server: " + r);
					info("Phase 1 finished; restart with -Dzenrerex.selftest=phase2 to verify persistence across restarts");
					finish(client);
				}
			}
			case 200 -> { // phase 2: fresh JVM, check persistence
				Path f = OUT.resolve("phase2.json");
				// Without the phase 1 file there is nothing to compare, so the run ends at once
				// with a failure.
				if (!Files.isRegularFile(f)) { fail("Phase 2: phase2.json missing (run phase 1 first)"); finish(client); return; }
				// Gson reads the JSON into a raw Map. Both values were written as strings in step
				// 19, hence the String casts.
				Map<?, ?> m = new com.google.gson.Gson().fromJson(Files.readString(f), Map.class);
				Path pf = Path.of((String) m.get("project"));
				EditorState.get().open(pf);
				Project p = EditorState.get().session().project();
				String expected = normalize((String) m.get("snapshot"));
				String actual = normalize(ProjectIO.snapshot(p));
				// Compares the snapshot of the reopened project with the saved one. Both are
				// normalized, so the modified and playhead values are ignored.
				check(actual.equals(expected), "Test E timeline preserved after closing and reopening Minecraft ("
						+ p.allClips().size() + " clips, " + p.tracks.size() + " tracks)");
				client.method_1507(new EditorScreen());
				wait = 60;
				step = 201;
			}
			case 201 -> { screenshot(client, "ui_editor_reopened.png"); finish(client); }
			default -> {}
		}
	}

	// ---------------- tests ----------------

	private static String mcpRoundTrip() throws Exception {
		// Sends JSON-RPC calls in sequence: initialize, tools/list, get_timeline, preview_frame,
		// and finally tools/list without a token. It passes only if there are at least 20 tools,
		// the timeline call is not an error, an image comes back, and the request without a token
		// gets HTTP 401.
		ZenreRex mc = ZenreRex.get();
		if (!mc.mcp().running()) return "FAIL not running: " + mc.mcp().error();
		java.net.http.HttpClient http = java.net.http.HttpClient.newHttpClient();
		// Every authorized call sends the configured bearer token and parses the body as a JSON
		// object. Checked exceptions are wrapped in RuntimeException, so they escape to the
		// thread's catch and become an ERROR result.
		java.util.function.Function<String, JsonObject> rpc = body -> {
			try {
				var req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(mc.mcp().url()))
						.header("Content-Type", "application/json")
						.header("Accept", "application/json, text/event-stream")
						.header("Authorization", "Bearer " + mc.config.mcpToken)
						.POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build();
				var resp = http.send(req, java.net.http.HttpResponse.BodyHandlers.ofString());
				return com.google.gson.JsonParser.parseString(resp.body()).getAsJsonObject();
			} catch (Exception e) { throw new RuntimeException(e); }
		};
		JsonObject init = rpc.apply("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\","
				+ "\"params\":{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"selftest\",\"version\":\"1\"}}}");
		// Only this first reply is checked for a result field. A later reply without one throws
		// from getAsJsonObject or get, and that surfaces as ERROR.
		if (!init.has("result")) return "FAIL initialize " + init;
		JsonObject list = rpc.apply("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}");
		int n = list.getAsJsonObject("result").getAsJsonArray("tools").size();
		JsonObject tl = rpc.apply("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\","
				+ "\"params\":{\"name\":\"get_timeline\",\"arguments\":{}}}");
		boolean tlOk = !tl.getAsJsonObject("result").get("isError").getAsBoolean();
		JsonObject img = rpc.apply("{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/call\","
				+ "\"params\":{\"name\":\"preview_frame\",\"arguments\":{\"time\":1.5,\"width\":320}}}");
		com.google.gson.JsonArray content = img.getAsJsonObject("result").getAsJsonArray("content");
		// Requires the first content item to have type "image". Its base64 data is decoded and
		// saved as a PNG so the preview can be inspected.
		boolean imgOk = content.size() > 0 && content.get(0).getAsJsonObject().get("type").getAsString().equals("image");
		if (imgOk) {
			byte[] png = java.util.Base64.getDecoder().decode(
					content.get(0).getAsJsonObject().get("data").getAsString());
			Files.write(OUT.resolve("mcp_preview_frame.png"), png);
		}
		// auth enforced?
		var noAuth = java.net.http.HttpRequest.newBuilder(java.net.URI.create(mc.mcp().url()))
				.header("Content-Type", "application/json")
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString(
						"{\"jsonrpc\":\"2.0\",\"id\":9,\"method\":\"tools/list\"}")).build();
		int code = http.send(noAuth, java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode();
		if (n >= 20 && tlOk && imgOk && code == 401)
			return "OK " + n + " tools, timeline and preview image over HTTP, unauthenticated request refused (401)";
		return "FAIL tools=" + n + " timeline=" + tlOk + " image=" + imgOk + " noauth=" + code;
	}

	/**
	 * Strips the "modified" and "playhead" keys with their numeric values, so only the timeline
	 * content is compared. For example, {"modified":123,"a":1} becomes {,"a":1}, and the same
	 * happens on both sides.
	 */
	private static String normalize(String json) {
		return json.replaceAll("\"modified\":\\d+", "").replaceAll("\"playhead\":\\d+", "");
	}

	/**
	 * Loads the recorded file and checks its duration, chunks, player states, the pig, and the
	 * block history. It then uses ReplayWorld seeks to confirm that the block at base is rebuilt
	 * correctly when seeking both forward and backward.
	 */
	private void verifyReplay(class_310 client) throws Exception {
		ReplayData d = ReplayData.load(replayFile);
		info(String.format(Locale.ROOT, "Replay: %d ticks, %d chunk snapshots, %d block changes, %d entities, %d particles, %d sounds",
				d.meta.durationTicks, d.chunks.size(), d.blocks.count, d.entities.size(), d.particles.size(), d.sounds.size()));
		// At least 110 ticks are required, out of the 120 ticks of motion driven in step 4.
		check(d.meta.durationTicks >= 110, "Replay duration recorded (" + d.meta.durationTicks + " ticks)");
		check(!d.chunks.isEmpty(), "Chunk data captured");
		var player = d.entities.get(d.meta.playerEntityId);
		check(player != null && player.count > 50, "Player movement captured (" +
				(player == null ? 0 : player.count) + " states)");
		boolean pig = d.entities.values().stream().anyMatch(e -> e.type.equals("minecraft:pig"));
		check(pig, "Spawned entity (pig) captured");
		// Gold block placed and later removed: reconstruct at three different times.
		int gold = -1, air = -1;
		// Finds the string-table indexes used for block ids. If a name appears more than once, the
		// last index is kept, and -1 means the name is absent.
		for (int i = 0; i < d.strings.size(); i++) {
			if (d.strings.get(i).equals("minecraft:gold_block")) gold = i;
			if (d.strings.get(i).equals("minecraft:air")) air = i;
		}
		check(gold >= 0, "Block placement captured (gold block in log)");
		ReplayWorld w = new ReplayWorld(d);
		int bx = base.method_10263(), by = base.method_10264(), bz = base.method_10260();
		int placeTick = -1, breakTick = -1;
		// placeTick is the first gold entry at the base position. breakTick is the last air entry
		// after it, so a later re-placement would move breakTick but not placeTick.
		for (int i = 0; i < d.blocks.count; i++) {
			if (d.blocks.x[i] == bx && d.blocks.y[i] == by && d.blocks.z[i] == bz) {
				if (d.blocks.newId[i] == gold && placeTick < 0) placeTick = d.blocks.tick[i];
				if (d.blocks.newId[i] == air && placeTick >= 0) breakTick = d.blocks.tick[i];
			}
		}
		// With placement at tick 30 and removal at 90, for example, the seeks go to 29 (expect no
		// gold), 60 (gold), 92 (no gold), and then back to 60. That last seek tests backward
		// seeking.
		if (placeTick > 0 && breakTick > placeTick) {
			w.seek(placeTick - 1);
			boolean before = w.blockAt(bx, by, bz) != gold;
			w.seek((placeTick + breakTick) / 2);
			boolean during = w.blockAt(bx, by, bz) == gold;
			w.seek(breakTick + 2);
			boolean after = w.blockAt(bx, by, bz) != gold;
			w.seek((placeTick + breakTick) / 2);
			boolean back = w.blockAt(bx, by, bz) == gold; // backward seek
			check(before && during && after && back,
					"Replay seeking forward/backward reconstructs the block at ticks "
							+ placeTick + ".." + breakTick);
		} else {
			fail("Gold block placement/removal not found in the log");
		}
		// Keep a copy of the replay for inspection.
		Files.copy(replayFile, OUT.resolve("test_replay.mcreplay"), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Test B: render the replay scene from two cameras and verify they differ and that a repeated render matches. */
	private void renderReplayViews(class_310 client) throws Exception {
		ZenreRex mc = ZenreRex.get();
		// loadBlocking gives the replay data used only for the entity-count info line. The scene
		// itself comes from the scenes cache.
		ReplayData d = mc.scenes().loadBlocking(replayFile, mc.io());
		var scene = mc.scenes().scene(replayFile, mc.io(), true);
		// All three renders use replay tick 60 and 640x360, so the only variable is the camera: a,
		// then b, then a again.
		double tick = 60;
		CameraState a = new CameraState().set(base.method_10263() + 8, base.method_10264() + 5, base.method_10260() + 8, 135, 25);
		CameraState b = new CameraState().set(base.method_10263() - 8, base.method_10264() + 3, base.method_10260() - 2, -110, 10);
		RenderOptions o = new RenderOptions();
		o.complete = true;
		var fbA = mc.renderService().renderToFbo(scene, a, tick, 640, 360, o);
		Frame fa = readFb(fbA, 640, 360);
		var fbB = mc.renderService().renderToFbo(scene, b, tick, 640, 360, o);
		Frame fb = readFb(fbB, 640, 360);
		// Same camera and tick again: should be nearly identical (pausing state).
		var fbA2 = mc.renderService().renderToFbo(scene, a, tick, 640, 360, o);
		Frame fa2 = readFb(fbA2, 640, 360);
		// Rebind the game's main render target.
		client.method_1522().method_1235(true);
		save(fa, "testB_view_a.png");
		save(fb, "testB_view_b.png");
		double diffAB = diff(fa, fb);
		double diffAA = diff(fa, fa2);
		// Needing more than 40 colour buckets means the frame holds real world geometry, not a
		// flat fill or sky.
		int distinct = distinctColors(fa);
		check(distinct > 40, "Replay scene renders world geometry (" + distinct + " distinct colours)");
		// diff runs from 0 (identical) to 1 (every channel fully opposite). A mean change of 0.05
		// across channels counts as a distinct view, and under 0.01 counts as the same.
		check(diffAB > 0.05, String.format(Locale.ROOT, "Independent cameras give different views (diff %.3f)", diffAB));
		check(diffAA < 0.01, String.format(Locale.ROOT, "Paused replay renders identically twice (diff %.4f)", diffAA));
		info("Replay data for scene: " + d.entities.size() + " entities");
	}

	/**
	 * Reads BGRA pixels from the framebuffer's id. Row y of the frame comes from buffer row h-1-y,
	 * because the GL rows run bottom-up. For h = 360, frame row 0 reads buffer row 359.
	 */
	private static Frame readFb(class_276 fb, int w, int h) {
		com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, fb.field_1476);
		java.nio.IntBuffer buf = org.lwjgl.system.MemoryUtil.memAllocInt(w * h);
		Frame f = new Frame(w, h);
		org.lwjgl.opengl.GL11.glReadPixels(0, 0, w, h, org.lwjgl.opengl.GL12.GL_BGRA, org.lwjgl.opengl.GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buf);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
			f.argb[y * w + x] = buf.get((h - 1 - y) * w + x) | 0xFF000000;
		// memAllocInt memory is off-heap and not garbage-collected, so it has to be freed here
		// explicitly.
		org.lwjgl.system.MemoryUtil.memFree(buf);
		return f;
	}

	/**
	 * Mean absolute difference of R, G and B, ignoring alpha, normalized by pixel count times 3
	 * times 255. All-black against all-white gives 1.0. It assumes both frames have the same size.
	 */
	private static double diff(Frame a, Frame b) {
		long sum = 0;
		for (int i = 0; i < a.argb.length; i++) {
			int x = a.argb[i], y = b.argb[i];
			sum += Math.abs(((x >> 16) & 255) - ((y >> 16) & 255))
					+ Math.abs(((x >> 8) & 255) - ((y >> 8) & 255))
					+ Math.abs((x & 255) - (y & 255));
		}
		return sum / (a.argb.length * 3.0 * 255.0);
	}

	private static int distinctColors(Frame f) {
		Set<Integer> s = new HashSet<>();
		// Keeps the top 4 bits of each channel, giving at most 4096 buckets. For example, 0x123456
		// and 0x1F3A5B both map to 0x103050, so slight shading and noise do not inflate the count.
		for (int c : f.argb) s.add(c & 0xF0F0F0);
		return s.size();
	}

	private static void save(Frame f, String name) throws Exception {
		BufferedImage img = new BufferedImage(f.width, f.height, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(0, 0, f.width, f.height, f.argb, 0, f.width);
		ImageIO.write(img, "png", OUT.resolve(name).toFile());
	}

	// ---------------- project builders ----------------

	private void prepareMedia(ZenreRex mc) throws Exception {
		// Generates the media once per run. Later project builders reuse the same three files.
		if (mp4 != null) return;
		FFmpeg ff = mc.ffmpeg();
		mp4 = OUT.resolve("input_test.mp4");
		wav = OUT.resolve("input_music.wav");
		png = OUT.resolve("input_overlay.png");
		// A 6-second 960x540, 30 fps test pattern with a 330 Hz tone, encoded as H.264 and AAC.
		// -shortest ends the file when the shorter input ends.
		FFmpeg.run(ff.cmd("-v", "error", "-y",
				"-f", "lavfi", "-i", "testsrc2=size=960x540:rate=30",
				"-f", "lavfi", "-i", "sine=frequency=330:sample_rate=48000",
				"-t", "6", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", mp4.toString()),
				60_000);
		// A 10-second 523 Hz beeping tone, longer than any clip that uses it.
		FFmpeg.run(ff.cmd("-v", "error", "-y",
				"-f", "lavfi", "-i", "sine=frequency=523:sample_rate=44100:beep_factor=4",
				"-t", "10", wav.toString()), 60_000);
		BufferedImage img = new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(255, 200, 40, 230));
		g.fillRoundRect(0, 0, 256, 128, 40, 40);
		g.setColor(Color.BLACK);
		g.setFont(new Font("SansSerif", Font.BOLD, 40));
		g.drawString("PNG overlay", 14, 78);
		g.dispose();
		ImageIO.write(img, "png", png.toFile());
		check(Files.size(mp4) > 1000 && Files.size(wav) > 1000, "Test media generated (MP4, WAV, PNG)");
	}

	/**
	 * Probes synchronously and registers the item in the project. A MediaException from an
	 * unreadable file propagates to the caller.
	 */
	private MediaItem importBlocking(Project p, Path f) throws MediaException {
		MediaItem m = MediaManager.probe(f); // metadata synchronously for determinism
		p.media.add(m);
		return m;
	}

	/** Test C: replay + cinematic camera with a visible duration and keyframes. */
	private Project cinematicProject(ZenreRex mc) throws Exception {
		Project p = Project.createDefault("SelfTest Cinematic");
		p.settings.width = 640;
		p.settings.height = 360;
		MediaItem r = importBlocking(p, replayFile);
		Clip c = TimelineOps.placeMedia(p, r, null, 0);
		TimelineOps.trimEnd(p, c, Time.ofSeconds(3));
		CameraRig rig = c.camera;
		rig.mode = CameraMode.PATH;
		rig.hidePlayer = false;
		double bx = base.method_10263(), by = base.method_10264(), bz = base.method_10260();
		CameraState k1 = new CameraState().set(bx + 10, by + 6, bz + 10, 135, 25);
		CameraState k2 = new CameraState().set(bx + 10, by + 4, bz - 6, 50, 15);
		CameraState k3 = new CameraState().set(bx - 8, by + 3, bz - 4, -60, 10);
		// Three Catmull-Rom keyframes at 0, 1.5 and 3 seconds. They match the 3-second clip length
		// set by trimEnd above.
		rig.addOrReplace(0, k1, 0).interp = Interpolation.CATMULL_ROM;
		rig.addOrReplace(Time.ofSeconds(1.5), k2, 0).interp = Interpolation.CATMULL_ROM;
		rig.addOrReplace(Time.ofSeconds(3), k3, 0).interp = Interpolation.CATMULL_ROM;
		// A copy taken when the project is built, so verifyCameraSmooth samples these keyframes
		// without going through the exported project.
		cinematicRig = rig.copy();
		return p;
	}

	private CameraRig cinematicRig;

	/** Sample the cinematic path at export fps and check motion is smooth (no jitter). */
	private void verifyCameraSmooth() {
		if (cinematicRig == null) return;
		// A scene stub that supplies null for every entity pose and recorded camera lookup. The
		// solve here uses only the rig copy's keyframes.
		CameraSolver.Scene none = new CameraSolver.Scene() {
			@Override public double[] entityPose(int id, double t) { return null; }
			@Override public CameraState recordedCamera(double t) { return null; }
		};
		double maxAccel = 0, maxYawStep = 0;
		CameraState prev = null, prev2 = null;
		// Samples 91 frames at 30 fps, frames 0 to 90, which covers the full 3 seconds including
		// the last keyframe.
		for (int f = 0; f <= 90; f++) {
			CameraState s = CameraSolver.solve(cinematicRig, Time.frameStart(f, 30), 0, none);
			// Largest raw yaw change between consecutive frames, in degrees. It must stay under 6.
			if (prev != null) maxYawStep = Math.max(maxYawStep, Math.abs(s.yaw - prev.yaw));
			if (prev2 != null) {
				// The second difference s - 2*prev + prev2 estimates per-frame acceleration. For x
				// values 0, 1, 2 it is 0 (steady motion), and for 0, 1, 3 it is 1 block.
				double ax = s.x - 2 * prev.x + prev2.x, ay = s.y - 2 * prev.y + prev2.y, az = s.z - 2 * prev.z + prev2.z;
				maxAccel = Math.max(maxAccel, Math.sqrt(ax * ax + ay * ay + az * az));
			}
			prev2 = prev; prev = s;
		}
		check(maxAccel < 0.08 && maxYawStep < 6,
				String.format(Locale.ROOT, "Test C camera motion is smooth (max per-frame accel %.4f blocks, max yaw step %.2f deg)", maxAccel, maxYawStep));
	}

	/** Test D: replay base + MP4 overlay + PNG overlay + WAV + title text + transition + effect. */
	private Project mixedProject(ZenreRex mc) throws Exception {
		// Built three times (steps 8, 13 and 16), each time as a new Project with freshly imported
		// media.
		prepareMedia(mc);
		Project p = Project.createDefault("SelfTest Mixed");
		p.settings.width = 1280;
		p.settings.height = 720;
		MediaItem r = importBlocking(p, replayFile);
		MediaItem v = importBlocking(p, mp4);
		MediaItem i = importBlocking(p, png);
		MediaItem a = importBlocking(p, wav);
		Clip rc = TimelineOps.placeMedia(p, r, null, 0);
		TimelineOps.trimEnd(p, rc, Time.ofSeconds(4));
		rc.camera.mode = CameraMode.ORBIT;
		rc.camera.targetEntity = -1;
		rc.camera.orbitRadius.value = 9;
		rc.camera.orbitHeight.value = 4;
		rc.effects.add(dev.zenrerex.core.effects.EffectRegistry.get("vignette").create());
		Clip vc = TimelineOps.placeMedia(p, v, null, Time.ofSeconds(1));
		TimelineOps.trimEnd(p, vc, Time.ofSeconds(4));
		vc.transform.scale.value = 0.35;
		vc.transform.posX.value = 0.28;
		vc.transform.posY.value = -0.26;
		vc.transitionIn = new Transition("crossfade", Time.ofSeconds(0.5));
		// Turn down the video's linked audio.
		for (Clip c : p.allClips()) if (c.linkId != null && c.type == ClipType.AUDIO) c.audio.volume.value = 0.3;
		Clip ic = TimelineOps.placeMedia(p, i, null, Time.ofSeconds(0.5));
		TimelineOps.trimEnd(p, ic, Time.ofSeconds(3.5));
		ic.transform.scale.value = 0.25;
		ic.transform.posX.value = -0.33;
		ic.transform.posY.value = 0.3;
		Clip ac = TimelineOps.placeMedia(p, a, null, 0);
		TimelineOps.trimEnd(p, ac, Time.ofSeconds(4));
		ac.audio.fadeIn = Time.ofSeconds(0.5);
		ac.audio.fadeOut = Time.ofSeconds(1);
		Clip tc = TimelineOps.placeGenerated(p, ClipType.TEXT, null, Time.ofSeconds(0.2), Time.ofSeconds(3));
		// Uses a copy of the preset, so changing the text does not alter the shared preset in
		// TitlePresets.
		tc.text = TitlePresets.all().get("Big title (Minecraft font)").copy();
		tc.text.text = "ZENREREX";
		tc.transform.posY.value = -0.3;
		tc.name = "ZENREREX";
		return p;
	}

	/** Test A: MP4-only project, trimmed, moved, with audio. */
	private Project basicProject(ZenreRex mc) throws Exception {
		prepareMedia(mc);
		Project p = Project.createDefault("SelfTest Basic");
		p.settings.width = 640;
		p.settings.height = 360;
		MediaItem v = importBlocking(p, mp4);
		MediaItem a = importBlocking(p, wav);
		Clip vc = TimelineOps.placeMedia(p, v, null, 0);
		TimelineOps.trimStart(p, vc, Time.ofSeconds(1));
		TimelineOps.trimEnd(p, vc, Time.ofSeconds(4));
		// Trim the linked audio to match, then move both together.
		for (Clip c : p.allClips()) if (c.linkId != null && c != vc) {
			TimelineOps.trimStart(p, c, vc.start);
			TimelineOps.trimEnd(p, c, vc.end());
		}
		Set<Clip> linked = TimelineOps.expandLinked(p, List.of(vc), false);
		// Moves the video and its linked clips together by minus one second, which offsets the
		// one-second start trim.
		TimelineOps.move(p, linked, -Time.ofSeconds(1), 0);
		Clip ac = TimelineOps.placeMedia(p, a, null, 0);
		TimelineOps.trimEnd(p, ac, Time.ofSeconds(3));
		// Preview frame through the real compositor (not exported yet).
		McFrameSources src = McFrameSources.export();
		Compositor.Result r = new Compositor().render(p, Time.ofSeconds(1), 640, 360, src, true);
		src.close();
		save(r.frame(), "testA_preview.png");
		// Passes only if the compositor reports a complete frame with more than 20 colour buckets.
		check(r.complete() && distinctColors(r.frame()) > 20, "Test A preview frame rendered from trimmed MP4");
		return p;
	}

	/** Test F: corrupted file rejected, missing media detected and exported. */
	private void errorHandling(ZenreRex mc) throws Exception {
		// Corrupted file.
		Path bad = OUT.resolve("not_a_video.mp4");
		// Writes plain text under a .mp4 name. Passing requires probe to throw MediaException; any
		// other exception propagates and ends the run as a crash.
		Files.write(bad, "definitely not a video".getBytes(StandardCharsets.UTF_8));
		try {
			MediaManager.probe(bad);
			fail("Test F invalid file was accepted");
		} catch (MediaException e) {
			pass("Test F invalid file rejected: " + e.getMessage());
		}
		// Missing media: remove the source file after import and re-verify.
		Path copy = OUT.resolve("will_be_deleted.mp4");
		Files.copy(mp4, copy, StandardCopyOption.REPLACE_EXISTING);
		Project p = Project.createDefault("SelfTest Missing");
		p.settings.width = 640;
		p.settings.height = 360;
		MediaItem m = importBlocking(p, copy);
		TimelineOps.placeMedia(p, m, null, 0);
		Files.delete(copy);
		// The copy is deleted after import, so verify should change this item's status to MISSING.
		MediaManager.verify(p);
		check(m.status == MediaItem.Status.MISSING, "Test F removed media is detected as missing");
		// Compositor renders a placeholder without crashing.
		Compositor.Result r = new Compositor().render(p, Time.ofSeconds(1), 320, 180, McFrameSources.preview(() -> {}), false);
		check(r.frame() != null, "Test F compositor renders offline placeholder without crashing");
		// Export with a missing file must still complete.
		startExport(mc, p, OUT.resolve("testF_missing.mp4"), 640, 360, false);
	}

	/**
	 * Each call replaces job and exportSources. Any earlier job thread is not waited for, so
	 * callers only start an export after the previous one has finished.
	 */
	private void startExport(ZenreRex mc, Project p, Path out, int w, int h, boolean audio) throws Exception {
		if (exportSources != null) exportSources.close();
		// Deleting first means a later existence check (as in step 15) reflects only this export.
		Files.deleteIfExists(out);
		// Resets every item except MISSING ones to OK, so offline media from Test F stays offline
		// during export.
		for (MediaItem m : p.media) if (m.status != MediaItem.Status.MISSING) m.status = MediaItem.Status.OK;
		ExportSettings es = new ExportSettings();
		es.width = w;
		es.height = h;
		es.fps = 30;
		es.quality = ExportSettings.Quality.MEDIUM;
		es.includeAudio = audio;
		es.outputPath = out.toString();
		exportSources = McFrameSources.export();
		// The job receives a deep copy of the project, which the export thread works from.
		job = new ExportJob(mc.ffmpeg(), ProjectIO.deepCopy(p), es, exportSources, mc.audio(), mc.tempDir);
		jobThread = new Thread(job, "SelfTest-Export");
		jobThread.setDaemon(true);
		jobThread.start();
	}

	/**
	 * Writes one PNG per second of video, named prefix_01.png, prefix_02.png and so on. A failure
	 * is only logged as info and does not fail the test.
	 */
	private void extractFrames(ZenreRex mc, Path video, String prefix) {
		try {
			FFmpeg.run(mc.ffmpeg().cmd("-v", "error", "-y", "-i", video.toString(),
					"-vf", "fps=1", OUT.resolve(prefix + "_%02d.png").toString()), 60_000);
		} catch (Exception e) {
			info("Frame extraction failed: " + e);
		}
	}

	private void screenshot(class_310 client, String name) {
		// The image is closed by try-with-resources. A failed screenshot is logged as info and
		// does not fail the test.
		try (var img = class_318.method_1663(client.method_1522())) {
			img.method_4314(OUT.resolve(name));
			info("Screenshot " + name);
		} catch (Exception e) {
			info("Screenshot failed: " + e);
		}
	}

	/**
	 * Writes the report even if it fails part-way: any error is logged, then MODE_DONE is set and
	 * the client call below still runs.
	 */
	private void finish(class_310 client) {
		try {
			Files.createDirectories(OUT);
			List<String> lines = new ArrayList<>();
			lines.add("ZenreRex self test (" + MODE + ") - " + new Date());
			// The header holds the mode and the run time, followed by an overall result based on
			// the sticky failed flag.
			lines.add(failed ? "RESULT: FAILED" : "RESULT: ALL PASSED");
			lines.addAll(report);
			// Phase 2 writes its own file, so the phase 1 report is kept.
			Files.write(OUT.resolve("phase2".equals(MODE) ? "report_phase2.txt" : "report.txt"), lines, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.error("Could not write self-test report", e);
		}
		MODE_DONE[0] = true;
		client.method_1592();
	}

	/**
	 * A one-element static flag shared by every tick. tick checks it before running any step.
	 */
	private static final boolean[] MODE_DONE = {false};
}
