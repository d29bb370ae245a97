// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player profile: its id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
