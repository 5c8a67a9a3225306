/* Stand-in for Minecraft's boss bar overlay, which can't be had here: drawing a bar prints its id and name. */
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    /** The server adds a bar, or names an existing one anew. */
    public void update(UUID id, Component name) {
        events.computeIfAbsent(id, key -> new LerpingBossEvent()).setName(name);
    }

    public void render(GuiGraphicsExtractor graphics) {
        events.forEach((id, event) -> System.out.println("bossbar " + id + " " + event.getName().getString()));
    }
}
