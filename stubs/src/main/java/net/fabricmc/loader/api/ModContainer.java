/* Stand-in for Fabric Loader's mod container, which is not served here: its metadata's version. */
package net.fabricmc.loader.api;

public interface ModContainer {

    Metadata getMetadata();

    interface Metadata {
        Version getVersion();
    }

    interface Version {
        String getFriendlyString();
    }
}
