/* Stand-in for Minecraft's DeltaTracker, which is not served here: the HUD hands one to every element. */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {};
}
