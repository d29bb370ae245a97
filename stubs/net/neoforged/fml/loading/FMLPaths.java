// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The game's directories: the game directory and its config/; created when asked for. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    /** Stand-in: the game directory, which the stand-in game sets (the working directory until then). */
    public static Path gameDir = Path.of("");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path dir = gameDir.toAbsolutePath().resolve(relative);
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
