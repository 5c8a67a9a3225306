/* Stand-in for NeoForge's Dist, which is not served here: the two sides a mod class can be loaded on. */
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
