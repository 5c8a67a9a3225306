/*
 * Keeps one boss bar's hover layer on the client: hitboxes in cursor space and text variants that
 * replace the bar's name depending on which hitbox the cursor is over. set parses the variants off
 * the main thread and installs them back on the client thread. Any update calls that arrive
 * meanwhile are queued in pending and replayed once the layer lands. apply, given cursor
 * coordinates, picks the first matching hitbox, writes its variant as the boss event's name and
 * records whether that hitbox is clickable. The generation counter, bumped by every clear, lets a
 * superseded async parse discard its own result.
 */
package com.zenbetia.cursor;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.zenbetia.cursor.mixin.BossHealthOverlayAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.RegistryOps;

final class LocalHover {
    /**
     * UUID of the boss event whose name gets swapped; null means no layer is installed.
     */
    private UUID bar;
    private List<CursorProtocol.Hitbox> hitboxes = List.of();
    private List<Component> variants = List.of();
    private boolean clickable;

    /**
     * Captured by set before its async parse starts; any later clear changes it, so the stale
     * completion returns without touching state.
     */
    private int generation;
    /**
     * Variant updates received while parsing is true; replayed in arrival order after the layer
     * installs, dropped if the parse fails.
     */
    private final List<CursorProtocol.Variant> pending = new ArrayList<>();
    private boolean parsing;

    boolean active() {
        // A layer with hitboxes but no variants is never active, so apply and update both ignore
        // it.
        return this.bar != null && !this.variants.isEmpty();
    }

    boolean clickable() {
        return this.clickable;
    }

    void clear() {
        this.generation++;
        this.bar = null;
        this.hitboxes = List.of();
        this.variants = List.of();
        this.clickable = false;
        this.pending.clear();
        this.parsing = false;
    }

    void set(CursorProtocol.Layer layer) {
        clear();
        // An empty layer leaves the hover cleared and starts no parse.
        if (layer.hitboxes().isEmpty() && layer.variants().isEmpty()) {
            return;
        }

        // Variants are parsed off-thread; the generation check drops results that a newer layer replaced.
        int mine = this.generation;
        this.parsing = true;
        Minecraft minecraft = Minecraft.getInstance();
        CompletableFuture.supplyAsync(() -> {
            var parsed = new ArrayList<Component>(layer.variants().size());
            for (String json : layer.variants()) {
                Component component = parse(json);
                // One bad variant aborts the whole layer: the null result makes the completion
                // handler leave the hover cleared.
                if (component == null) {
                    return null;
                }
                parsed.add(component);
            }
            return parsed;
        }).whenComplete((parsed, error) -> minecraft.execute(() -> {
            if (this.generation != mine) {
                return;
            }
            this.parsing = false;
            if (parsed == null) {
                if (error != null) {
                    CursorClient.LOGGER.warn("[Zenbetia Cursor] Hover layer failed: {}", error.toString());
                }
                this.pending.clear();
                return;
            }

            this.bar = new UUID(layer.barHigh(), layer.barLow());
            this.hitboxes = layer.hitboxes();
            this.variants = parsed;
            // parsing is already false here, so each queued update is applied directly rather than
            // re-queued.
            for (CursorProtocol.Variant variant : List.copyOf(this.pending)) {
                update(variant);
            }
            this.pending.clear();
        }));
    }

    void update(CursorProtocol.Variant variant) {
        if (this.parsing) {
            this.pending.add(variant);
            return;
        }
        // Out-of-range indexes are ignored, e.g. index 3 when there are three variants.
        if (!active() || variant.index() < 0 || variant.index() >= this.variants.size()) {
            return;
        }
        Component component = parse(variant.json());
        if (component == null) {
            // A replacement that fails to parse drops the whole layer instead of leaving a stale
            // variant showing.
            clear();
            return;
        }
        // variants is the ArrayList built in set, because active() excludes the empty immutable
        // default, so replacing an element in place is allowed.
        this.variants.set(variant.index(), component);
    }

    void apply(Minecraft minecraft, double x, double y) {
        if (!active()) {
            return;
        }
        int target = -1;
        // Reset on each call so it reflects only the hitbox under the cursor now; the first match
        // in list order wins over later overlapping hitboxes.
        this.clickable = false;
        for (CursorProtocol.Hitbox hitbox : this.hitboxes) {
            if (hitbox.contains(x, y)) {
                target = hitbox.target();
                this.clickable = hitbox.clickable();
                break;
            }
        }
        // Variant 0 is the default; hitbox targets are shifted by one, and an index past the end
        // falls back to the default.
        int index = target + 1;
        // No hit leaves target at -1, giving index 0; target 2 with three variants gives index 3,
        // which falls back to 0.
        if (index >= this.variants.size()) {
            index = 0;
        }
        Component wanted = this.variants.get(index);

        // The overlay's private events map is read through the mixin accessor; once the bar is
        // gone the lookup is null and nothing changes.
        LerpingBossEvent event = ((BossHealthOverlayAccessor) minecraft.gui.hud.getBossOverlay())
            .zenbetiaCursor$events().get(this.bar);
        // Reference comparison: the name is only reassigned when a different Component object is
        // wanted, so repeated frames on the same variant do nothing.
        if (event != null && event.getName() != wanted) {
            event.setName(wanted);
        }
    }

    private static Component parse(String json) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Without a connection there is no registry access to build the serialization context, so
        // the variant counts as unparsed.
        if (connection == null) {
            return null;
        }
        try {
            RegistryOps<JsonElement> ops = connection.registryAccess().createSerializationContext(JsonOps.INSTANCE);
            // Codec failures come back as an empty result rather than an exception; only malformed
            // JSON text reaches the catch below.
            Component component = ComponentSerialization.CODEC.parse(ops, JsonParser.parseString(json)).result().orElse(null);
            if (component == null) {
                CursorClient.LOGGER.warn("[Zenbetia Cursor] A hover variant did not parse; the server keeps the hover.");
            }
            return component;
        } catch (JsonParseException e) {
            CursorClient.LOGGER.warn("[Zenbetia Cursor] Bad hover variant: {}", e.toString());
            return null;
        }
    }
}
