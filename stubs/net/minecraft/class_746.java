// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

/** The client player. */
public class class_746 extends class_1657 {
    public class_746(com.mojang.authlib.GameProfile profile) {
        super(profile);
    }
}
