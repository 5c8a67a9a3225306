/*
 * Stand-in for Minecraft's Gui, which can't be had here: the open screen and the HUD, an ordered
 * list of layers that starts with the vanilla boss bars and that the loaders' registries extend.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.resources.Identifier;

public class Gui {
    public static final Identifier BOSS_BAR = Identifier.fromNamespaceAndPath("minecraft", "boss_bar");

    public final Hud hud = new Hud();
    private final List<Identifier> ids = new ArrayList<>(List.of(BOSS_BAR));
    private final List<BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers =
            new ArrayList<>(List.of((graphics, delta) -> hud.getBossOverlay().render(graphics)));
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    /** Puts a layer just before the one named, or last when that is null. */
    public void addLayer(Identifier before, Identifier id, BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
        int at = before == null ? ids.size() : ids.indexOf(before);
        ids.add(at, id);
        layers.add(at, layer);
    }

    /** Draws every layer in order. */
    public void render(GuiGraphicsExtractor graphics) {
        for (BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer : layers) {
            layer.accept(graphics, DeltaTracker.ZERO);
        }
    }

    public static class Hud {
        private final BossHealthOverlay bossOverlay = new BossHealthOverlay();

        public BossHealthOverlay getBossOverlay() {
            return bossOverlay;
        }
    }

    public static class Screen {}
}
