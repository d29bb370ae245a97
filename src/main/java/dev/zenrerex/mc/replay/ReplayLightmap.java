/*
 * Builds a 16×16 light-map texture whose column is the block-light level and whose row is the
 * sky-light level. The texture is registered once with the texture manager under ID and bound to
 * shader texture unit 2 on demand. Callers derive the sky brightness through skyAngle and
 * skyBrightness, then call update. update rebuilds the pixels only when the brightness moves by at
 * least 0.002 or the darkened flag flips. All state is static and shared, and bindIfActive binds
 * nothing until update has created the texture.
 */
package dev.zenrerex.mc.replay;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Light-map texture rebuilt from the captured sky-brightness and darken flag, bound to texture unit 2. */
public final class ReplayLightmap {
    private static final class_2960 ID = class_2960.method_60655("zenrerex", "dynamic/replay_lightmap");
    private static class_1043 texture;
    private static boolean active;
    /**
     * -1 differs by at least 0.002 from any non-negative brightness, so the first update always
     * rebuilds.
     */
    private static float lastSky = -1f;
    private static boolean lastDark;

    private ReplayLightmap() {}

    /** Sky-angle curve: time of day → [0,1). */
    public static float skyAngle(long timeOfDay) {
        double d = class_3532.method_15385(timeOfDay / 24000.0 - 0.25);
        // Blends the linear value d with a cosine-eased e at a 2:1 weight; d = 0.5 gives e = 0.5
        // and a result of 0.5.
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0f;
    }

    /** Sky brightness from time of day and weather. */
    public static float skyBrightness(long timeOfDay, float rain, float thunder) {
        float f = skyAngle(timeOfDay);
        // f = 0 gives 1 - 2.2, clamped to 0 and inverted to 1, for full daylight; f = 0.5 gives
        // 2.8, clamped to 1 and inverted to 0.
        float b = 1.0f - ((float) Math.cos(f * (Math.PI * 2)) * 2.0f + 0.2f);
        b = Math.max(0.0f, Math.min(1.0f, b));
        b = 1.0f - b;
        b *= 1.0f - rain * 5.0f / 16.0f;
        // Full rain and full thunder together scale the brightness by (11/16)², about 0.47.
        b *= 1.0f - thunder * 5.0f / 16.0f;
        // Maps the result into [0.2, 1.0].
        return b * 0.8f + 0.2f;
    }

    /** Rebuild the texture (cheap: 256 pixels; skipped when the inputs barely change). */
    public static void update(float skyBrightness, boolean darkened, float ambientLight) {
        var client = class_310.method_1551();
        if (texture == null) {
            texture = new class_1043(16, 16, false);
            client.method_1531().method_4616(ID, texture);
        }
        // ambientLight is not compared here, so a change to it alone does not trigger a rebuild.
        if (Math.abs(skyBrightness - lastSky) < 0.002f && darkened == lastDark) return;
        lastSky = skyBrightness;
        lastDark = darkened;

        class_1011 image = texture.method_4525();
        // A 0.05 floor keeps some sky contribution even at zero brightness.
        float skyFactor = skyBrightness * 0.95f + 0.05f;
        Vector3f skyColor = new Vector3f(skyBrightness, skyBrightness, 1.0f)
            .lerp(new Vector3f(1f, 1f, 1f), 0.35f);
        // The gamma option is used as the blend weight toward the ease-out curve; negative values
        // count as 0.
        float gamma = client.field_1690.method_42473().method_41753().floatValue();
        Vector3f color = new Vector3f();
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                float skyL = lightCurve(ambientLight, sky) * skyFactor;
                // Block light is scaled by 1.5 and clamped later, so mid levels already saturate.
                float blockL = lightCurve(ambientLight, block) * 1.5f;
                // Gives a warm tint by letting green and blue fall off faster; blockL 0.5 gives
                // green 0.41 and blue 0.275.
                color.set(
                    blockL,
                    blockL * ((blockL * 0.6f + 0.4f) * 0.6f + 0.4f),
                    blockL * (blockL * blockL * 0.6f + 0.4f)
                );
                // In darkened scenes the sky light is ignored entirely, so every row of the
                // texture is the same.
                if (darkened) color.lerp(new Vector3f(0.99f, 1.12f, 1.0f), 0.25f);
                else {
                    color.add(new Vector3f(skyColor).mul(skyL));
                    color.lerp(new Vector3f(0.75f, 0.75f, 0.75f), 0.04f);
                }
                clamp(color);
                Vector3f quart = new Vector3f(easeOutQuart(color.x), easeOutQuart(color.y), easeOutQuart(color.z));
                color.lerp(quart, Math.max(0f, gamma));
                color.lerp(new Vector3f(0.75f, 0.75f, 0.75f), 0.04f);
                clamp(color);
                int r = (int) (color.x * 255), g = (int) (color.y * 255), b = (int) (color.z * 255);
                // Red sits in the low byte and blue at bit 16; x is the block level and y is the
                // sky level.
                image.method_4305(block, sky, 0xFF000000 | (b << 16) | (g << 8) | r);
            }
        }
        // Uploads the changed pixels to the GPU.
        texture.method_4524();
    }

    private static float lightCurve(float ambient, int level) {
        float f = level / 15.0f;
        // Maps level 0 to 0 and 15 to 1; level 7 gives 0.467 / 2.6, about 0.18.
        float g = f / (4.0f - 3.0f * f);
        // ambient lifts the floor: with ambient 0.1, level 0 still yields 0.1.
        return ambient + (1.0f - ambient) * g;
    }

    private static float easeOutQuart(float x) {
        float f = 1.0f - x;
        return 1.0f - f * f * f * f;
    }

    private static void clamp(Vector3f v) {
        v.set(Math.max(0f, Math.min(1f, v.x)), Math.max(0f, Math.min(1f, v.y)), Math.max(0f, Math.min(1f, v.z)));
    }

    /** Enables or disables the replay lightmap; binds it right away when enabled. */
    public static void setActive(boolean value) {
        active = value;
        // Binding is skipped until update has created the texture.
        if (value) bindIfActive();
    }

    public static boolean bindIfActive() {
        if (!active || texture == null) return false;
        var client = class_310.method_1551();
        RenderSystem.setShaderTexture(2, ID);
        client.method_1531().method_22813(ID);
        // Linear filtering for both minification and magnification.
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        RenderSystem.texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        // true tells the caller that unit 2 now holds the replay light map.
        return true;
    }
}
