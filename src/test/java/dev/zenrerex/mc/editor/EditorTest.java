/*
 * Drives the editor's panels and project lifecycle inside the running game: each test opens a new
 * project through fresh(), then acts with mouse commands or calls the editor state as its menus
 * do, and checks the session, the undo stack or the files on disk. run() sends each command
 * followed by a one-frame wait and fails the test if the game prints "Command failed", so a crash
 * while drawing fails even tests without assertions. Save tests block the editor's I/O threads or
 * the temp file path to check autosave, recovery and close ordering.
 */
package dev.zenrerex.mc.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import dev.zenrerex.core.camera.CameraKey;
import dev.zenrerex.core.camera.CameraRig;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.ProjectIO;
import dev.zenrerex.core.project.ProjectStore;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.EditorSession;
import dev.zenrerex.mc.ZenreRex;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.client.main.Game;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The editor's panels and project state on the stand-in game: each test opens a new project and
 * works on it with the mouse as a user does, or through the editor state as its menus do. Needs a
 * display (Xvfb).
 */
class EditorTest {
    @TempDir
    static Path dir;
    static Game game;
    static EditorScreen ed;

    @BeforeAll
    static void openEditor() throws Exception {
        game = DialogsTest.startGame(dir);
        class_332.Text t = find("ZenreRex");
        run("click " + (t.x() + 4) + " " + (t.y() + 2));
        // The click must have opened the editor; otherwise the cast of
        // class_310.method_1551().field_1755 to EditorScreen fails here.
        ed = (EditorScreen) class_310.method_1551().field_1755;
    }

    @Test
    void rightClickingTheFirstOfThreeMarkersRemovesItAlone() {
        EditorSession s = fresh();
        for (int i = 1; i <= 3; i++) { s.setPlayhead(Time.ofSeconds(i)); s.setMarker(); }
        class_332.Text t = find("0:01");
        // Clicks just left of the "0:01" label, on the first marker; the trailing 1 picks the
        // mouse button.
        run("click " + (t.x() - 2) + " " + t.y() + " 1");
        assertEquals(2, s.project().markers.size());
        // Only the 1 s marker is gone, so the 2 s marker now comes first.
        assertEquals(Time.ofSeconds(2), s.project().markers.get(0).time);
    }

    @Test
    void thePreviewMeasuresManyTextsOfATitle() {
        Clip c = addText(fresh());
        // Seventy different titles, one frame each; the test passes when no frame fails to draw.
        for (int i = 0; i < 70; i++) {
            c.text.text = "Title " + i;
            run("");
        }
    }

    @Test
    void aGizmoDragReleasedFarOffTheStageIsOneUndoStep() {
        EditorSession s = fresh();
        Clip c = addText(s);
        class_332.Text size = find("Half"), canvas = find("00:00:00:00");
        // Aims between the preview header and the canvas, on the new title, then drags 190 pixels
        // down, far past the stage.
        int x = (find("PREVIEW").x() + size.x()) / 2 + 20, y = (size.y() + canvas.y()) / 2;
        run("drag " + x + " " + y + " " + x + " " + (y + 190));
        assertTrue(c.transform.posY.value > 0);
        // The drag must finish as one committed "Transform" step with nothing left pending.
        assertFalse(s.undoStack().pending());
        assertEquals("Transform", s.undoStack().undoLabel());
    }

    @Test
    void draggingACameraKeyPastTheNextMovesThatKeyAlone() {
        EditorSession s = fresh();
        // A 10 s replay clip with camera keys at 1 s and 2 s whose x equals their time, so each
        // key can be told apart after moving.
        Clip c = s.addGenerated(ClipType.REPLAY, null, 0, Time.ofSeconds(10));
        c.camera = new CameraRig();
        for (int i = 1; i <= 2; i++) {
            CameraKey k = new CameraKey();
            k.time = Time.ofSeconds(i);
            k.x = i;
            c.camera.keys.add(k);
        }
        run("");
        class_332.Text row = find("00:00:01:00");
        // Selects the first key's row so the Time field below edits that key.
        run("click " + (row.x() + 4) + " " + (row.y() + 2));
        run("scroll " + row.x() + " " + row.y() + " -10");
        class_332.Text time = find("Time");
        // Drags the Time field 120 pixels right, taking the first key from 1 s to 3.4 s, past the
        // 2 s key.
        run("drag " + (time.x() + 45) + " " + (time.y() + 2) + " " + (time.x() + 165) + " " + (time.y() + 2));
        // The keys are re-sorted: the untouched 2 s key comes first, and only the dragged key
        // changed time.
        assertEquals(2, c.camera.keys.get(0).x);
        assertEquals(2, Time.toSeconds(c.camera.keys.get(0).time), 1e-6);
        assertEquals(1, c.camera.keys.get(1).x);
        assertEquals(3.4, Time.toSeconds(c.camera.keys.get(1).time), 1e-6);
    }

    @Test
    void closingAProjectThatCannotBeWrittenKeepsItsEditsForRecovery() throws Exception {
        EditorSession s = fresh();
        addText(s);
        Path file = s.file();
        Path blocker = Files.createDirectory(file.resolveSibling(file.getFileName() + ".tmp"));
        try {
            ed.state.closeProject();
            assertTrue(ProjectStore.hasRecovery(file));
            assertEquals(1, ProjectStore.openRecovery(file).allClips().size());
        } finally {
            // Removed so that later tests can save.
            Files.delete(blocker);
        }
    }

    @Test
    void openingAnotherProjectSavesTheOpenOne() throws Exception {
        EditorSession s = fresh();
        addText(s);
        // Opening a new project writes the open one to disk first.
        fresh();
        assertEquals(1, ProjectIO.load(s.file()).allClips().size());
    }

    @Test
    void closingDuringABackgroundSaveLeavesTheNewestState() throws Exception {
        EditorSession s = fresh();
        addText(s);
        // Both I/O threads are busy, so the background save starts only after the close.
        CountDownLatch busy = new CountDownLatch(1);
        // Two tasks block on the latch, so the queued save cannot start before closeProject.
        for (int i = 0; i < 2; i++) ZenreRex.get().io().submit(() -> { busy.await(); return null; });
        ed.state.save();
        addText(s);
        // Releases the latch after 300 ms, while or after the close runs.
        new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            busy.countDown();
        }).start();
        Path file = s.file();
        ed.state.closeProject();
        busy.await();
        // Waits up to 100 frames for the background save to end before checking the file.
        for (int i = 0; i < 100 && ed.state.saving(); i++) run("wait 1");
        assertFalse(ed.state.saving());
        // Both titles must be in the file, including the one added after save() was called.
        assertEquals(2, ProjectIO.load(file).allClips().size());
    }

    /** A new, empty project in the editor. */
    private static EditorSession fresh() {
        try {
            // newProject throws a checked exception, which is rethrown as AssertionError.
            ed.state.newProject("Test", 1920, 1080, 30);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ed.closeWelcome();
        run("");
        return ed.session();
    }

    private static Clip addText(EditorSession s) {
        ed.addText(null);
        run("");
        return s.primarySelection();
    }

    /** Runs a game command; one that fails, as a crash while drawing, fails the test. */
    private static void run(String command) {
        // Standard output is captured because the game reports a failed command only by printing;
        // the finally block restores it even when the command throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            game.command(command);
            game.command("wait 1");
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("Command failed"), printed.toString());
    }

    private static class_332.Text find(String text) {
        return DialogsTest.find(game, text);
    }
}
