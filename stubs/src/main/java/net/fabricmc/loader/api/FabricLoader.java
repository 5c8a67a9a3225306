/* Stand-in for Fabric Loader, which is not served here: the loaded mods' versions and the config directory. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new HashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The host adds each mod it read from fabric.mod.json. */
    public void addMod(String id, String version) {
        ModContainer.Version friendly = () -> version;
        mods.put(id, () -> () -> friendly);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** The game directory is the working directory. */
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
