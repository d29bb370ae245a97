/*
 * Builds an empty replay of 10 ticks and a clip with one static camera key, then paints the replay
 * frame over and over through paint(), which returns whether the source asks for another paint.
 * With no world joined the render fails, and the test checks that the failure stops the requests.
 * After join, painting goes on until a frame has arrived and no repaint is asked, and a changed
 * focus must make it ask again.
 */
package dev.zenrerex.mc.media;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenrerex.core.Fixtures;
import dev.zenrerex.core.camera.CameraKey;
import dev.zenrerex.core.camera.CameraMode;
import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.MediaInfo;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.MediaKind;
import dev.zenrerex.core.replay.ReplayFormat;
import dev.zenrerex.core.replay.ReplayMeta;
import dev.zenrerex.core.replay.ReplayWriter;
import dev.zenrerex.mc.ZenreRex;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor preview's replay frames on the stand-in game, painted as the preview does: a frame,
 * then whether it asks for another paint. Needs a display (Xvfb).
 */
class McFrameSourcesTest {
    private Game game;
    private McFrameSources sources;
    private Clip clip;
    private MediaItem replay;
    private Frame last;

    @Test
    void aFailedRenderAsksForNoMorePaintsAndANewFocusIsRendered(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/zenrerex.json"), "{\"mcpEnabled\": false}");
        game = Game.start(dir);
        Path file = dir.resolve("match" + ReplayFormat.EXT);
        try (ReplayWriter w = new ReplayWriter(dir.resolve("tmp"))) {
            ReplayMeta meta = new ReplayMeta();
            // The replay holds no events, only metadata with a 10-tick duration.
            meta.durationTicks = 10;
            w.finish(meta, file);
        }
        replay = Fixtures.item(file, MediaKind.REPLAY, new MediaInfo());
        clip = new Clip();
        clip.camera = new CameraRig();
        clip.camera.mode = CameraMode.STATIC;
        CameraKey key = new CameraKey();
        key.dof = 1;
        clip.camera.keys.add(key);
        // The repaint callback does nothing, because the test polls consumeStale itself.
        sources = McFrameSources.preview(() -> { });

        // No world is joined, so the render fails once the replay has loaded.
        var renders = ZenreRex.get().renderService();
        // Paints until the render service has a job pending, each paint having to ask for another,
        // within 30 seconds.
        for (long end = System.nanoTime() + 30_000_000_000L; ; game.command("wait 1")) {
            assertTrue(System.nanoTime() < end, "a render is submitted");
            assertTrue(paint(), "loading and rendering ask for another paint");
            if (renders.pending() > 0) break;
        }
        // Gives the failing job up to 100 waits to leave the queue before the no-repaint checks.
        for (int i = 0; i < 100 && renders.pending() > 0; i++) game.command("wait 1");
        assertFalse(paint(), "the failed render is not asked for again");
        game.command("wait 1");
        assertFalse(paint());

        game.command("join");
        boolean again = true;
        // Runs until a paint both returned a frame and asked for no further paint.
        for (long end = System.nanoTime() + 30_000_000_000L; again || last == null; ) {
            assertTrue(System.nanoTime() < end, "the frame is rendered in the world");
            game.command("wait 1");
            again = paint();
        }
        // Changing the key's focus after the frame has settled must mark the preview stale again.
        key.focus = 20;
        assertTrue(paint(), "a new focus distance is rendered anew");
        game.command("quit");
    }

    private boolean paint() {
        // Same arguments on every call, so only the clip and game state differ between paints;
        // last keeps the returned frame for the loop above.
        last = sources.replay(clip, replay, 0, 0, 64, 36, false);
        return sources.consumeStale();
    }
}
