/*
 * Tests the pixel pipeline from the bottom up: effect chains on frames, neutral settings as
 * identity, ColorUtil's clamping, blending, interpolation and colour conversions, transitions, and
 * the compositor rendering a whole project frame. Frames hold packed ARGB ints, so the tests build
 * small frames and compare exact pixel values, with each expected number derived from the inputs.
 */
package dev.zenrerex.core.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenrerex.core.Fixtures;
import dev.zenrerex.core.effects.EffectContext;
import dev.zenrerex.core.effects.EffectRegistry;
import dev.zenrerex.core.effects.Transitions;
import dev.zenrerex.core.image.ColorUtil;
import dev.zenrerex.core.image.Frame;
import dev.zenrerex.core.keyframe.AnimatedValue;
import dev.zenrerex.core.project.Clip;
import dev.zenrerex.core.project.ClipType;
import dev.zenrerex.core.project.EffectInstance;
import dev.zenrerex.core.project.MediaInfo;
import dev.zenrerex.core.project.MediaItem;
import dev.zenrerex.core.project.MediaKind;
import dev.zenrerex.core.project.Project;
import dev.zenrerex.core.time.Time;
import dev.zenrerex.core.timeline.TimelineOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Effects, transitions, the compositor and the pixel rules under them. */
class RenderTest {
    /**
     * Creates the registry effect with its defaults; a non-null key overrides one parameter with a
     * constant value, and a null key keeps the defaults, as the LUT effect needs.
     */
    private static EffectInstance effect(String id, String key, double value) {
        EffectInstance e = EffectRegistry.get(id).create();
        if (key != null) e.params.put(key, AnimatedValue.of(value));
        return e;
    }

    /**
     * Shared by chains that need no LUT lookup; its last argument is null.
     */
    private static final EffectContext CTX = new EffectContext(0, 0, 1.0, null);

    @Test
    void effectChainRunsColourFilterAndLut(@TempDir Path dir) throws IOException {
        // A size-2 cube holds 2*2*2 = 8 rows, one per lattice corner.
        Path cube = Files.writeString(dir.resolve("invert.cube"), "TITLE \"invert\"\nLUT_3D_SIZE 2\n"
                + "1 1 1\n0 1 1\n1 0 1\n0 0 1\n1 1 0\n0 1 0\n1 0 0\n0 0 0\n");
        Frame f = new Frame(4, 4);
        // Pixel i (row-major, so (x, y) is index y*4+x) gets grey level i*10, from 0 to 150.
        for (int i = 0; i < 16; i++) f.argb[i] = ColorUtil.argb(255, i * 10, i * 10, i * 10);
        // Disabled, so the chain must skip it; the unknown id "nope" must also be passed over
        // without an error.
        EffectInstance off = effect("contrast", "amount", 1);
        off.enabled = false;
        EffectInstance lut = effect("lut", null, 0);
        lut.strings.put("file", cube.toString());
        List<EffectInstance> chain = List.of(effect("brightness", "amount", 0.2), off, new EffectInstance("nope"),
                effect("pixelate", "size", 2), lut);
        Frame out = EffectRegistry.applyChain(f, chain,
                new EffectContext(0, 0, 1.0, Fixtures.stills()::lut));
        // Brightness adds 51, each 2x2 block takes its mean (76 and 96), the LUT inverts it.
        assertEquals(0xFFB3B3B3, out.get(1, 1));
        // The top-right block holds 20, 30, 60 and 70, which become 71 to 121 with mean 96, and
        // 255-96 = 159 = 0x9F.
        assertEquals(0xFF9F9F9F, out.get(2, 0));
        assertEquals(out.get(0, 0), out.get(1, 0));
    }

    @Test
    void neutralEffectSettingsLeavePixelsUnchanged() {
        Frame f = new Frame(256, 1);
        // Alpha and all three channels vary across the row, so any effect that touches a channel
        // at its neutral setting shows up.
        for (int i = 0; i < 256; i++) f.argb[i] = ColorUtil.argb(255 - i / 2, i, 255 - i, i * 7 & 255);
        Map<String, EffectInstance> neutral = Map.of("contrast", effect("contrast", "amount", 0),
                "brightness", effect("brightness", "amount", 0), "saturation", effect("saturation", "amount", 1),
                "exposure", effect("exposure", "stops", 0), "gamma", effect("gamma", "gamma", 1),
                "hue", effect("hue", "degrees", 0), "colorgrade", effect("colorgrade", "temperature", 0));
        // Colour grade is neutral only when vibrance is zero as well as temperature.
        neutral.get("colorgrade").params.put("vibrance", AnimatedValue.of(0));
        // Each effect runs on a copy, so f stays the untouched reference; the effect id labels any
        // failure.
        neutral.forEach((id, e) -> assertArrayEquals(f.argb,
                EffectRegistry.applyChain(f.copy(), List.of(e), CTX).argb, id));
    }

    @Test
    void pixelRules() {
        // NaN maps to 0, out-of-range values clamp, and rounding is to nearest with .5 going up
        // (127.5 to 128, 254.49 to 254).
        assertEquals(0, ColorUtil.clampF(Double.NaN));
        assertEquals(0, ColorUtil.clampF(-3));
        assertEquals(255, ColorUtil.clampF(300));
        assertEquals(128, ColorUtil.clampF(127.5f));
        assertEquals(254, ColorUtil.clampF(254.49));
        // Source-over onto a transparent layer keeps the colour; opacity scales the source alpha.
        assertEquals(0x80FF0000, ColorUtil.over(0x0000FF00, 0x80FF0000, 1));
        // White at opacity 0.5 over opaque black gives 255*0.5 = 127.5, rounded to 0x80, and the
        // result stays opaque.
        assertEquals(0xFF808080, ColorUtil.over(0xFF000000, 0xFFFFFFFF, 0.5));
        assertEquals(0xFF102030, ColorUtil.over(0xFF102030, 0xFFFFFFFF, 0));
        // Channels are not premultiplied: halfway from transparent black to opaque white gives
        // 0x80 in alpha and in every colour.
        assertEquals(0x80808080, ColorUtil.lerp(0, 0xFFFFFFFF, 0.5));
        // Weights (1, 0) pick the second corner and (0, 1) the third; the fourth corner, 0,
        // carries no weight in either case.
        assertEquals(0xFFFF0000, ColorUtil.bilerp(0xFF000000, 0xFFFF0000, 0xFF0000FF, 0, 1, 0));
        assertEquals(0xFF0000FF, ColorUtil.bilerp(0xFF000000, 0xFFFF0000, 0xFF0000FF, 0, 0, 1));
        assertEquals(0x80808080, ColorUtil.bilerp(0, 0xFFFFFFFF, 0xFFFFFFFF, 0, 0.5, 0.5));
        // Luma uses the Rec. 709 weights and ignores alpha, since a fully transparent green still
        // gives 0.7152.
        assertEquals(1, ColorUtil.luma(0xFFFFFFFF), 1e-6);
        assertEquals(0.7152, ColorUtil.luma(0x0000FF00), 1e-6);
        // Hue is in degrees, S and V in 0..1: max 0.6 gives V, (0.6-0.2)/0.6 = 2/3 gives S, and
        // blue as the maximum puts the hue at 210.
        assertArrayEquals(new float[] {210, 2 / 3f, 0.6f}, ColorUtil.rgbToHsv(0.2f, 0.4f, 0.6f), 1e-5f);
        // The round trip gives 0.2*255 = 51 = 0x33, 0x66 and 0x99, and the given alpha passes
        // through.
        assertEquals(0x80336699, ColorUtil.hsvToRgb(210, 2 / 3f, 0.6f, 0x80));
        // Hue 360 wraps to 0, which is red.
        assertEquals(0xFFFF0000, ColorUtil.hsvToRgb(360, 1, 1, 255));
        assertArrayEquals(new float[] {300, 1, 1}, ColorUtil.rgbToHsv(1, 0, 1), 1e-5f);
    }

    @Test
    void crossfadeBlendsIntoANewFrame() {
        Frame a = new Frame(2, 2), b = new Frame(2, 2);
        a.fill(0xFF000000);
        b.fill(0xFFFFFFFF);
        // A quarter of the way from black to white is 255*0.25 = 63.75, rounded to 0x40; a must
        // keep its pixels, so blend returns a new frame.
        Frame out = Transitions.blend("crossfade", 0, a, b, 0.25, 0, 1);
        assertEquals(0xFF404040, out.get(1, 1));
        assertEquals(0xFF000000, a.get(1, 1));
        // A progress of 2, past the end, yields the full b frame.
        assertEquals(0xFFFFFFFF, Transitions.blend("fade_black", 0, a, b, 2, 0, 1).get(0, 0));
    }

    @Test
    void compositesAnImageAndATitleOverTheBackground(@TempDir Path dir) throws IOException {
        Project p = Project.createDefault("Comp");
        MediaItem m = Fixtures.item(Fixtures.png(dir, "red.png", 8, 8, 0xFFFF0000), MediaKind.IMAGE, new MediaInfo());
        p.media.add(m);
        Clip img = TimelineOps.placeMedia(p, m, null, 0);
        img.transform.opacity.value = 0.5;
        Clip text = TimelineOps.placeGenerated(p, ClipType.TEXT, null, 0, Time.ofSeconds(2));
        text.text.text = "HI";
        text.text.size = 300;
        // With the shadow off, only the title's own colour can brighten the green channel.
        text.text.shadow = false;

        Compositor.Result r = new Compositor().render(p, Time.ofSeconds(1), 160, 90, Fixtures.stills(), true);
        assertTrue(r.complete());
        Frame f = r.frame();
        // The square image fitted to 160x90 becomes 90x90 and centred, which leaves 35-pixel bars
        // on each side; x=5 falls in the left bar.
        assertEquals(0xFF000000, f.get(5, 45), "background beside the fitted image");
        // Red at half opacity over black gives 255*0.5 rounded to 0x80 in the red channel.
        assertEquals(0xFF800000, f.get(40, 5), "the 8x8 image fitted to 90x90 at half opacity");
        long white = 0;
        // The red image and the black background have no green, so only title pixels can pass the
        // green > 200 test.
        for (int c : f.argb) if ((c >> 8 & 255) > 200) white++;
        assertTrue(white > 20, "the title is drawn on top");
    }
}
