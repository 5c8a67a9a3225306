/*
 * Client-only NeoForge entry point that connects the shared CursorClient to this platform. The
 * constructor gives CursorClient a platform that sends raw bytes as a CursorPayload and reports
 * the mod version, together with the config loaded from the config directory. It then subscribes
 * the payload, GUI layer and logout handlers. Incoming payload bytes go to CursorClient.onPayload,
 * and each frame the two GUI layers drive the hover name swap and cursor drawing.
 */
package com.zenbetia.cursor.neoforge;

import com.zenbetia.cursor.CursorClient;
import com.zenbetia.cursor.CursorConfig;
import com.zenbetia.cursor.CursorPayload;
import com.zenbetia.cursor.CursorPlatform;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The NeoForge entry and client wiring.
 */
@Mod(value = "zenbetia_cursor", dist = Dist.CLIENT)
public final class ZenbetiaCursorNeoForge {
    public ZenbetiaCursorNeoForge(IEventBus modBus, ModContainer container) {
        // Read once here, then prefixed with "neoforge-" each time modVersion is asked.
        String version = container.getModInfo().getVersion().toString();
        CursorClient.init(new CursorPlatform() {
            @Override
            public void send(byte[] data) {
                // Outside a server session there is no connection, so sends made then are silently
                // dropped.
                if (Minecraft.getInstance().getConnection() == null) {
                    return;
                }
                ClientPacketDistributor.sendToServer(new CursorPayload(data));
            }

            @Override
            public String modVersion() {
                return "neoforge-" + version;
            }
        }, CursorConfig.load(FMLPaths.CONFIGDIR.get().resolve("zenbetia-cursor.json")));

        // Payload and layer registration are mod-bus events; logout is a game event, hence
        // NeoForge.EVENT_BUS.
        modBus.addListener(ZenbetiaCursorNeoForge::registerPayloads);
        modBus.addListener(ZenbetiaCursorNeoForge::registerLayers);
        NeoForge.EVENT_BUS.addListener(ZenbetiaCursorNeoForge::onLoggingOut);
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Channel version "1"; optional() lets the client join servers that don't register this
        // payload, and the server-bound handler is a no-op because this mod only runs on the
        // client.
        event.registrar("1")
            .optional()
            .playBidirectional(CursorPayload.TYPE, CursorPayload.CODEC,
                (payload, context) -> CursorClient.onPayload(payload.data()),
                (payload, context) -> {});
    }

    /**
     * Running as its own layer below the boss overlay means the swapped name is already in place
     * when the bars draw in the same frame.
     */
    private static void registerLayers(RegisterGuiLayersEvent event) {
        // The hover names are swapped in just before the boss bars draw.
        event.registerBelow(VanillaGuiLayers.BOSS_OVERLAY,
            Identifier.fromNamespaceAndPath("zenbetia_cursor", "hover"),
            (graphics, deltaTracker) -> CursorClient.beforeBossBars());
        // Registered above all other layers so the cursor draws over the whole HUD.
        event.registerAboveAll(Identifier.fromNamespaceAndPath("zenbetia_cursor", "cursor"),
            (graphics, deltaTracker) -> CursorClient.render(graphics));
    }

    /**
     * Fires when the client player leaves a server; teardown is left to CursorClient.onDisconnect.
     */
    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        CursorClient.onDisconnect();
    }
}
