// Stand-in for NeoForge (not the real loader): only what dev.zenrerex calls.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

/** A mod's metadata: its version. */
@FunctionalInterface
public interface IModInfo {
    ArtifactVersion getVersion();
}
