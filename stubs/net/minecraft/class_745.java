// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player of another client (as replays show players). */
public class class_745 extends class_1657 {
    public class_745(class_638 world, GameProfile profile) {
        super(profile);
    }
}
