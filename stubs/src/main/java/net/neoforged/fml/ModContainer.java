/* Stand-in for FML's mod container, which is not served here: the mod's info, read from neoforge.mods.toml. */
package net.neoforged.fml;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public class ModContainer {
    private final IModInfo modInfo;

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public interface IModInfo {
        ArtifactVersion getVersion();
    }
}
