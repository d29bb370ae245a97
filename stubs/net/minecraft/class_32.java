// Stand-in for Minecraft (not the real game): only what dev.zenrerex calls.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Level storage: the saved worlds, a folder each in the saves folder (made when missing). */
public class class_32 {
    private final Path saves;

    class_32(Path saves) {
        try {
            this.saves = Files.createDirectories(saves);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether a saved world of this folder name exists. */
    public boolean method_230(String name) {
        return Files.isDirectory(saves.resolve(name));
    }

    public Path method_19636() {
        return saves;
    }
}
