/*
 * Connects the shared cursor client to Fabric's client lifecycle at startup. It registers the
 * payload type in both directions. It then gives CursorClient a platform adapter that sends bytes
 * and reports a version, along with a config loaded from the config directory. Finally it routes
 * incoming payloads, disconnects and two HUD hooks to CursorClient's static methods.
 */
package com.zenbetia.cursor.fabric;

import com.zenbetia.cursor.CursorClient;
import com.zenbetia.cursor.CursorConfig;
import com.zenbetia.cursor.CursorPayload;
import com.zenbetia.cursor.CursorPlatform;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

/** Client entrypoint for Fabric. */
public final class ZenbetiaCursorFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Register the cursor payload in both directions.
        PayloadTypeRegistry.clientboundPlay().register(CursorPayload.TYPE, CursorPayload.CODEC);
        // Both registrations use the same type and codec, because this client receives it as
        // clientbound and sends it as serverbound through send below.
        PayloadTypeRegistry.serverboundPlay().register(CursorPayload.TYPE, CursorPayload.CODEC);

        // Read once at startup; "?" when the mod container can't be found.
        final String version = FabricLoader.getInstance().getModContainer("zenbetia_cursor")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("?");

        // Init runs before the receiver and HUD hooks below are registered, so none of them can
        // call into CursorClient before it has its platform and config.
        CursorClient.init(new CursorPlatform() {
            @Override
            public void send(byte[] data) {
                // Only send when the server accepts the channel.
                if (ClientPlayNetworking.canSend(CursorPayload.TYPE)) {
                    ClientPlayNetworking.send(new CursorPayload(data));
                }
            }

            @Override
            public String modVersion() {
                // A friendly version of 1.2.0 yields "fabric-1.2.0", and a missing container
                // yields "fabric-?".
                return "fabric-" + version;
            }
        }, CursorConfig.load(FabricLoader.getInstance().getConfigDir().resolve("zenbetia-cursor.json")));

        // Only the payload's raw bytes reach CursorClient.onPayload, and the networking context is
        // ignored.
        ClientPlayNetworking.registerGlobalReceiver(CursorPayload.TYPE,
                (payload, context) -> CursorClient.onPayload(payload.data()));

        // On disconnect, reset the client state on the client thread.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) ->
            client.execute(CursorClient::onDisconnect));

        // Runs just before the vanilla boss bars are drawn.
        HudElementRegistry.attachElementBefore(VanillaHudElements.BOSS_BAR,
                Identifier.fromNamespaceAndPath("zenbetia_cursor", "hover"),
                (graphics, delta) -> CursorClient.beforeBossBars());

        // Last in the stack, so the cursor draws above the other HUD elements.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("zenbetia_cursor", "cursor"),
                (graphics, delta) -> CursorClient.render(graphics));
    }
}
