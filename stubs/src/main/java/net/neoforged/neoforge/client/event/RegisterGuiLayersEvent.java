/* Stand-in for NeoForge's GUI layer registration event, which is not served here: places layers in the game's HUD. */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class RegisterGuiLayersEvent extends Event {

    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        Minecraft.getInstance().gui.addLayer(other, id, layer::render);
    }

    public void registerAboveAll(Identifier id, GuiLayer layer) {
        Minecraft.getInstance().gui.addLayer(null, id, layer::render);
    }
}
