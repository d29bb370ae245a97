/*
 * Draws the on-screen indicator from RecordingController state on each call. While a save is
 * running, it shows a saving message. While recording, it draws a box with a blinking dot, the
 * elapsed time, and either the replay's chunk and size counts or the mode label. Nothing is drawn
 * when idle, or in video modes with indicatorInVideo off.
 */
package dev.zenrerex.mc.record;

import dev.zenrerex.mc.ZenreRex;

import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Draws the recording indicator in the corner of the game screen. */
public final class RecordingHud {
    private RecordingHud() {}

    public static void render(class_332 ctx, class_9779 tickCounter) {
        ZenreRex mc = ZenreRex.get();
        // Nothing is drawn before the ZenreRex instance exists.
        if (mc == null) {
            return;
        }
        RecordingController controller = mc.recorder();
        class_310 client = class_310.method_1551();
        // This check comes first because stop nulls the recorders before saving. recording() is
        // already false then, and only this flag shows the save.
        if (controller.finishing()) {
            ctx.method_25303(client.field_1772, "Saving recording\u2026", 6, 6, 0xFFF2C14E);
            return;
        }
        if (!controller.recording()) {
            return;
        }
        // In video modes the indicator is only drawn when it is wanted in the video.
        if (controller.mode() == RecordingController.Mode.REPLAY || mc.config.indicatorInVideo) {
            long ms = controller.elapsedMillis();
            // Toggles every 500 ms: 0–499 ms is bright, 500–999 ms dark, and so on.
            boolean blink = (ms / 500) % 2 == 0;
            int x = 6, y = 6;
            ctx.method_25294(x, y, x + 122, y + 22, 0x90000000);
            ctx.method_25294(x + 4, y + 7, x + 10, y + 13, blink ? 0xFFE5484D : 0xFF7A2020);
            // For example, 125000 ms gives 125000/60000 = 2 and (125000/1000) % 60 = 5, which
            // prints "REC 2:05".
            String text = String.format(Locale.ROOT, "REC %d:%02d", ms / 60000, (ms / 1000) % 60);
            ctx.method_25303(client.field_1772, text, x + 14, y + 3, 0xFFFFFFFF);
            ReplayRecorder replayRec = controller.replay();
            // VIDEO mode has no replay recorder, so its label is shown instead. Size is whole KB,
            // so 5000 bytes shows 4 KB.
            String info = replayRec == null ? controller.mode().label : String.format(Locale.ROOT, "%d chunks  %d KB",
                replayRec.capturedChunks(), replayRec.bytes() / 1024);
            ctx.method_25303(client.field_1772, info, x + 14, y + 12, 0xFFAAAAAA);
        }
    }
}
