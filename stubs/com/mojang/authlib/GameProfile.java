// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package com.mojang.authlib;

/** A player profile: its name. */
public class GameProfile {
    private final String name;

    public GameProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
