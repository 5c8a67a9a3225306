/* Stand-in for Fabric API's vanilla HUD element ids, which are not served here. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.gui.Gui;
import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier BOSS_BAR = Gui.BOSS_BAR;

    private VanillaHudElements() {}
}
