/*
 * Draws the sun and the moon as two textured quads that turn with the time of day and fade out as
 * rain rises. The angle from ReplayLightmap.skyAngle becomes a turn about X that follows a fixed
 * -90° turn about Y. The sun sits 100 units up the rotated Y axis and the moon 100 units down it,
 * so the two always stay opposite. Blend and depth state is set once before both draws and
 * restored afterwards.
 */
package dev.zenrerex.mc.replay;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/** Draws sun + moon sky bodies for cinematic replays. */
final class SkyRenderer {

    private SkyRenderer() {
    }

    private static final class_2960 SUN = class_2960.method_60656("textures/environment/sun.png");
    private static final class_2960 MOON = class_2960.method_60656("textures/environment/moon_phases.png");

    /**
     * Each call issues its own state changes and two immediate draws, so it must run on the render
     * thread while a frame is being drawn.
     */
    static void renderCelestial(long timeOfDay, float rain, Matrix4f view, Matrix4f proj) {
        float angle = ReplayLightmap.skyAngle(timeOfDay);
        float alpha = 1f - rain;
        // The early return comes before any render state is touched, so nothing needs restoring on
        // this path; with rain at 0.99 or more nothing is drawn.
        if (alpha <= 0.01f) return;

        Matrix4f modelMatrix = new Matrix4f().rotateY((float) Math.toRadians(-90f))
                .rotateX((float) Math.toRadians(angle * 360f));

        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        // Colour is added on top of the sky (source times alpha plus destination), so the dark
        // corners of the textures vanish, while the alpha channel keeps the source value.
        RenderSystem.blendFuncSeparate(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ZERO);
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);

        float size = 30f;

        RenderSystem.setShaderTexture(0, SUN);
        class_287 buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        buffer.method_22918(modelMatrix, -size, 100f, -size).method_22913(0f, 0f);
        buffer.method_22918(modelMatrix, size, 100f, -size).method_22913(1f, 0f);
        buffer.method_22918(modelMatrix, size, 100f, size).method_22913(1f, 1f);
        buffer.method_22918(modelMatrix, -size, 100f, size).method_22913(0f, 1f);
        class_286.method_43433(buffer.method_60800());

        float mSize = 20f;
        // Adding 8 before the second modulo keeps negative times in range: for -30000, -30000 /
        // 24000 is -1, giving phase 7, which is column 3 and row 1 of the 4×2 moon sheet.
        int phase = (int) ((timeOfDay / 24000L) % 8L + 8L) % 8;
        int col = phase % 4;
        int row = (phase / 4) % 2;
        float u0 = col / 4f;
        float v0 = row / 2f;
        float u1 = (col + 1) / 4f;
        float v1 = (row + 1) / 2f;

        RenderSystem.setShaderTexture(0, MOON);
        buffer = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        // The moon quad uses u1 at -mSize and u0 at +mSize, so its texture is mirrored compared
        // with the sun's mapping.
        buffer.method_22918(modelMatrix, -mSize, -100f, mSize).method_22913(u1, v1);
        buffer.method_22918(modelMatrix, mSize, -100f, mSize).method_22913(u0, v1);
        buffer.method_22918(modelMatrix, mSize, -100f, -mSize).method_22913(u0, v0);
        buffer.method_22918(modelMatrix, -mSize, -100f, -mSize).method_22913(u1, v0);
        class_286.method_43433(buffer.method_60800());

        // Shader colour, blend and depth writes are global state, so they are reset here before
        // later draws inherit them.
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
    }
}
