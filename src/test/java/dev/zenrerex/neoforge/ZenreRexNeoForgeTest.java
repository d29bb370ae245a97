package dev.zenrerex.neoforge;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenrerex.mc.editor.EditorScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_442;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the mod through ZenreRexNeoForge on the stand-in game, as the game's main class does.
 * Needs a display (Xvfb).
 */
class ZenreRexNeoForgeTest {
    @Test
    void startsOnTheTitleScreenOpensTheEditorAndSavesTheConfigAtExit(@TempDir Path dir) throws Exception {
        // No MCP server in the test; every other setting is left out and is written only at exit.
        Path config = Files.createDirectories(dir.resolve("config")).resolve("zenrerex.json");
        Files.writeString(config, "{\"mcpEnabled\": false}");
        Game game = Game.start(dir);
        class_310 client = class_310.method_1551();
        assertInstanceOf(class_442.class, client.field_1755);
        class_332.Text button = game.drawn().stream()
                .filter(t -> t.text().equals("ZenreRex")).findFirst().orElseThrow();
        game.command("click " + button.x() + " " + button.y());
        assertInstanceOf(EditorScreen.class, client.field_1755);

        // In a world no screen is open, so the key reaches the M key binding.
        game.command("join");
        assertNull(client.field_1755);
        game.command("key m");
        game.command("wait 1");
        assertInstanceOf(EditorScreen.class, client.field_1755);

        game.command("quit");
        assertTrue(Files.readString(config).contains("\"recordRadius\""));
    }
}
