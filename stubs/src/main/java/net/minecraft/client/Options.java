/* Stand-in for Minecraft's options, which are not served here: the two mouse key mappings (SDL buttons 1 and 3). */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyAttack = new KeyMapping(InputConstants.Type.MOUSE.getOrCreate(1));
    public final KeyMapping keyUse = new KeyMapping(InputConstants.Type.MOUSE.getOrCreate(3));
}
