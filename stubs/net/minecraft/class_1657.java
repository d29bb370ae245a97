// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player, with its profile (its UUID is the profile's) and abilities. */
public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1656 abilities = new class_1656();

    protected class_1657(GameProfile profile) {
        super(class_1299.PLAYER);
        eyeHeight = 1.62f;
        this.profile = profile;
        if (profile != null) method_5826(profile.getId());
    }

    public GameProfile method_7334() {
        return profile;
    }

    public class_1656 method_31549() {
        return abilities;
    }
}
