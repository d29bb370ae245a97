/*
 * Joins a world, starts recording with F7, moves the player three times, stops with F7 and waits
 * for the save toast, then loads the single saved replay. The checks read back the metadata, the
 * player's and a pig's tracks, the camera samples, and block states from a ReplayWorld seeked to
 * the last tick.
 */
package dev.zenrerex.mc.record;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenrerex.core.replay.EntityState;
import dev.zenrerex.core.replay.ReplayData;
import dev.zenrerex.core.replay.ReplayData.EntityTrack;
import dev.zenrerex.core.replay.ReplayWorld;
import dev.zenrerex.mc.ui.Toasts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_332;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Records a replay on the stand-in game with the record key (F7, the default REPLAY mode) and
 * reads back what the recorder took from the world. Needs a display (Xvfb).
 */
class RecordingTest {
    @Test
    void f7RecordsTheWorldIntoAReplay(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/zenrerex.json"), "{\"mcpEnabled\": false}");
        Game game = Game.start(dir);
        Path recordings = dir.resolve("zenrerex/recordings");

        game.command("join");
        game.command("key f7");
        // The waits after the first F7 add up to 3 + 3 × 2 = 9, the floor asserted for
        // durationTicks below.
        game.command("wait 3");
        assertTrue(drawn(game, "REC "), "the recording indicator shows");
        // x takes 2, 5 and 8, so the player moves to x 2.5, 5.5 and 8.5, always at y -60 and z
        // 0.5.
        for (int x = 2; x <= 8; x += 3) {
            game.command("move " + (x + 0.5) + " -60 0.5");
            game.command("wait 2");
        }
        game.command("key f7");
        // The save runs off the client thread; its toast comes back through the client task queue.
        for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; ) {
            game.command("wait 1");
            // latest may be null before any toast has been shown, hence the check.
            Toasts.Note n = Toasts.latest();
            if (n != null && n.title().equals("Recording stopped")) break;
        }
        // If the loop ran out without the stopped toast, this fails and prints the latest message.
        assertTrue(Toasts.latest().message().startsWith("Replay saved"), Toasts.latest().message());
        List<Path> saved = files(recordings);
        assertEquals(1, saved.size());
        game.command("quit");

        ReplayData d = ReplayData.load(saved.get(0));
        assertEquals("minecraft:overworld", d.meta.dimension);
        assertEquals("Player", d.meta.playerName);
        assertTrue(d.meta.durationTicks >= 9, "ticks: " + d.meta.durationTicks);
        EntityTrack player = d.entities.get(d.meta.playerEntityId);
        assertEquals(List.of("minecraft:player", "Player"), List.of(player.type, player.name));
        // The player starts at x 0.5 and ends at the last move, 8.5.
        assertEquals(0.5, player.stateAt(0).x, 1e-9);
        EntityState last = player.stateAt(d.meta.durationTicks);
        assertEquals(List.of(8.5, -60.0, 0.5), List.of(last.x, last.y, last.z));
        // At least the starting state plus one per move: 1 + 3 = 4.
        assertTrue(player.count >= 4, "one state per move: " + player.count);
        // The camera samples, at the player's eyes, follow the moves.
        assertTrue(d.camera.count >= d.meta.durationTicks, "samples: " + d.camera.count);
        // The camera y is the feet plus 1.62: -60 + 1.62 = -58.38; only the first three values of
        // each sample are compared.
        assertArrayEquals(new double[] {0.5, -58.38, 0.5}, Arrays.copyOf(d.camera.at(0, false), 3), 1e-6);
        assertArrayEquals(new double[] {8.5, -58.38, 0.5},
                Arrays.copyOf(d.camera.at(d.meta.durationTicks, false), 3), 1e-6);
        EntityTrack pig = d.entities.values().stream()
                .filter(t -> t.type.equals("minecraft:pig")).findFirst().orElseThrow();
        assertEquals(4.5, pig.stateAt(0).x, 1e-9);

        // The flat world's layers: grass on dirt on bedrock, and the pig's log.
        ReplayWorld world = new ReplayWorld(d);
        // Block lookups below answer for the world as it stands at the last recorded tick.
        world.seek(d.meta.durationTicks);
        assertEquals("minecraft:grass_block[snowy=false]", d.str(world.blockAt(0, -61, 0)));
        assertEquals("minecraft:bedrock", d.str(world.blockAt(-20, -64, 30)));
        assertEquals("minecraft:oak_log[axis=x]", d.str(world.blockAt(4, -60, 3)));
        assertEquals("minecraft:air", d.str(world.blockAt(0, -60, 0)));
    }

    private static List<Path> files(Path dir) throws Exception {
        try (Stream<Path> s = Files.list(dir)) {
            // Only .mcreplay files count, and the listing stream is closed by the try.
            return s.filter(p -> p.toString().endsWith(".mcreplay")).toList();
        }
    }

    private static boolean drawn(Game game, String prefix) {
        // True when any text the game has drawn starts with the prefix.
        return game.drawn().stream().map(class_332.Text::text).anyMatch(t -> t.startsWith(prefix));
    }
}
