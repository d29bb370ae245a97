// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft.server.packs.resources;

/** Called after resources are (re)loaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(net.minecraft.class_3300 manager);
}
