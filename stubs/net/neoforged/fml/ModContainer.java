// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

/** A loaded mod: its metadata. */
public abstract class ModContainer {
    private final IModInfo info;

    protected ModContainer(IModInfo info) {
        this.info = info;
    }

    public IModInfo getModInfo() {
        return info;
    }
}
