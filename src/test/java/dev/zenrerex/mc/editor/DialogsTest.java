/*
 * UI tests that drive the editor's dialogs through the game's text commands (click, key, drag,
 * wait) and find widgets by the text strings the game reports as drawn. The game starts once for
 * the class and opens the editor to its welcome dialog; each test opens a dialog from there and
 * closes it in a finally block, so the next test starts from the same screen. startGame and find
 * are shared with EditorTest.
 */
package dev.zenrerex.mc.editor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.zenrerex.mc.ZenreRex;
import net.minecraft.class_332;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's dialogs on the stand-in game, clicked and keyed as a user does from the welcome
 * dialog; each test leaves it as it found it. Needs a display (Xvfb).
 */
class DialogsTest {
    /**
     * Static because the game starts once, in BeforeAll, and runs in this directory for every
     * test.
     */
    @TempDir
    static Path dir;
    static Game game;

    @BeforeAll
    static void openEditor() throws Exception {
        game = startGame(dir);
        click("ZenreRex");
    }

    /** Starts the stand-in game in dir, with the MCP server off; also used by EditorTest. */
    static Game startGame(Path dir) throws Exception {
        // The config is written before the start so the game reads mcpEnabled false from the
        // beginning.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/zenrerex.json"), "{\"mcpEnabled\": false}");
        return Game.start(dir);
    }

    @Test
    void aClickOnAnOpenListReachesTheListAlone() {
        click("New project");
        try {
            click("1920 x 1080 (1080p)");
            // The 720p row lies on the Frame rate list's header.
            click("1280 x 720 (720p)");
            assertTrue(shown("1280 x 720 (720p)"));
            assertFalse(shown("24 fps (film)"), "the Frame rate list stays shut");
        } finally {
            // Escape closes the dialog even when an assertion failed, so later tests start from
            // the welcome dialog.
            game.command("key escape");
        }
    }

    @Test
    void escEndsAShortcutCaptureAndKeepsTheOldBinding() {
        click("Settings");
        try {
            click("Keyboard shortcuts");
            click("Ctrl+B");
            assertTrue(shown("press keys…"));
            // Escape during capture must end the capture without binding Escape.
            game.command("key escape");
            game.command("wait 1");
            assertFalse(shown("press keys…"));
            assertTrue(shown("Ctrl+B") && shown("Keyboard shortcuts"), "the binding and the dialog stay");
        } finally {
            if (shown("Done")) click("Done");
        }
    }

    @Test
    void aDraggedAutosaveIntervalIsSaved() throws Exception {
        click("Settings");
        try {
            class_332.Text t = game.drawn().stream().filter(d -> d.text().equals("Autosave every")).findFirst().orElseThrow();
            // Drags 20 pixels to the right along the label's row; the new interval, 100, must be
            // written to the config file at once.
            game.command("drag " + (t.x() + 48) + " " + (t.y() + 2) + " " + (t.x() + 68) + " " + (t.y() + 2));
            assertTrue(Files.readString(dir.resolve("config/zenrerex.json")).contains("\"autosaveSeconds\": 100"));
        } finally {
            // Resets the interval in memory only; the file still holds 100.
            ZenreRex.get().config.autosaveSeconds = 60;
            if (shown("Done")) click("Done");
        }
    }

    /**
     * Offsets of 4 and 2 pixels from the text origin land the click inside the label, and the wait
     * lets the game handle it before the next step.
     */
    private static void click(String text) {
        class_332.Text t = find(game, text);
        game.command("click " + (t.x() + 4) + " " + (t.y() + 2));
        game.command("wait 1");
    }

    /**
     * Fails with the missing text in the message rather than a bare NoSuchElementException.
     */
    static class_332.Text find(Game game, String text) {
        return game.drawn().stream().filter(d -> d.text().equals(text)).findFirst().orElseThrow(
                () -> new AssertionError("not drawn: " + text));
    }

    /**
     * Matches the whole string exactly, like find.
     */
    private static boolean shown(String text) {
        return game.drawn().stream().anyMatch(d -> d.text().equals(text));
    }
}
