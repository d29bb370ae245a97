// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package com.mojang.blaze3d.platform;

/** GL state; the stand-in changes none. */
public final class GlStateManager {
    public static void _glBindFramebuffer(int target, int framebuffer) {
    }
}
