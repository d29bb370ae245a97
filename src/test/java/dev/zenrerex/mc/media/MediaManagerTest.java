/*
 * Runs a proxy encode twice against a fake ffmpeg that leaves a partial output file and then
 * fails, watching the latest toast to see when each job ends. Both attempts must end in Proxy
 * failed, and the video must still have no proxy path, so the partial file from the first run is
 * not taken as a proxy by the second.
 */
package dev.zenrerex.mc.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenrerex.core.Fixtures;
import dev.zenrerex.core.project.MediaInfo;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.MediaKind;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.mc.ui.Toasts;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Media jobs on the stand-in game, with an ffmpeg that starts writing its output and then fails.
 * Needs a display (Xvfb) and a POSIX shell.
 */
class MediaManagerTest {
    @Test
    void aFailedProxyEncodeIsNotTakenForAProxyLater(@TempDir Path dir) throws Exception {
        Path bin = Files.createDirectories(dir.resolve("ffmpeg"));
        // The script succeeds for -version and -encoders; for anything else it writes partial into
        // its last argument, the output path, and exits 1.
        String script = "#!/bin/sh\ncase \"$*\" in *-version*) echo 'ffmpeg version 9'; exit 0;;"
                + " *-encoders*) exit 0;; esac\nfor a; do out=$a; done\necho partial > \"$out\"\nexit 1\n";
        // ffmpeg and ffprobe get the same script, and each must be made executable or the
        // assertion fails.
        for (String name : new String[] {"ffmpeg", "ffprobe"}) {
            assertTrue(Files.writeString(bin.resolve(name), script).toFile().setExecutable(true));
        }
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/zenrerex.json"),
                "{\"mcpEnabled\": false, \"ffmpegPath\": \"" + bin + "\"}");
        Game game = Game.start(dir);
        MediaItem video = Fixtures.item(Files.writeString(dir.resolve("clip.mp4"), "video"), MediaKind.VIDEO,
                new MediaInfo());
        Project p = new Project();
        p.media.add(video);
        EditorSession session = new EditorSession(p, null);

        // The second attempt starts with the first failure's leftover file already in place.
        for (int attempt = 0; attempt < 2; attempt++) {
            MediaManager.createProxy(session, video);
            // While the latest toast still reads Creating proxy the job is running; the game
            // advances until that changes, for up to 30 seconds.
            for (long end = System.nanoTime() + 30_000_000_000L; Toasts.latest().title().equals("Creating proxy"); ) {
                assertTrue(System.nanoTime() < end, "the proxy job ends");
                game.command("wait 1");
            }
            assertEquals("Proxy failed", Toasts.latest().title());
        }
        assertNull(video.proxyPath);
        game.command("quit");
    }
}
