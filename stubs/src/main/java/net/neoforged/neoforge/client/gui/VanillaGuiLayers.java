/* Stand-in for NeoForge's vanilla GUI layer ids, which are not served here. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.Gui;
import net.minecraft.resources.Identifier;

public final class VanillaGuiLayers {
    public static final Identifier BOSS_OVERLAY = Gui.BOSS_BAR;

    private VanillaGuiLayers() {}
}
