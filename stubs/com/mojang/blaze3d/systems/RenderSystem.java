// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.class_5944;
import net.minecraft.class_6854;
import net.minecraft.class_8251;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/** Render state; the stand-in keeps only a real model-view stack and draws nothing. */
public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    /**
     * Always null here because setShader below drops its supplier. In the game it gives the shader
     * program that setShader last installed.
     */
    public static class_5944 getShader() {
        return null;
    }

    public static void applyModelViewMatrix() {
    }

    public static void backupProjectionMatrix() {
    }

    public static void restoreProjectionMatrix() {
    }

    public static void setProjectionMatrix(Matrix4f matrix, class_8251 sorter) {
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }

    public static void defaultBlendFunc() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableDepthTest() {
    }

    public static void depthFunc(int func) {
    }

    public static void depthMask(boolean mask) {
    }

    public static void setShader(Supplier<class_5944> shader) {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    public static void setShaderFogColor(float r, float g, float b) {
    }

    public static void setShaderFogStart(float start) {
    }

    public static void setShaderFogEnd(float end) {
    }

    public static void setShaderFogShape(class_6854 shape) {
    }

    public static void setShaderTexture(int unit, class_2960 id) {
    }

    public static void texParameter(int target, int name, int value) {
    }
}
