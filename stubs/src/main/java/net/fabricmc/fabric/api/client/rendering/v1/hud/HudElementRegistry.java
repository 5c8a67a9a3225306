/* Stand-in for Fabric API's HUD element registry, which is not served here: places elements in the game's HUD. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {

    private HudElementRegistry() {}

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        Minecraft.getInstance().gui.addLayer(beforeThis, id, element::render);
    }

    public static void addLast(Identifier id, HudElement element) {
        Minecraft.getInstance().gui.addLayer(null, id, element::render);
    }
}
