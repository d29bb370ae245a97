// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.api.distmarker;

/** The side a mod runs on. */
public enum Dist {
    CLIENT
}
