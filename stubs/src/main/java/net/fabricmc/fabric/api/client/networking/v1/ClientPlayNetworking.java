/* Stand-in for Fabric API's client networking, which is not served here: sends through, and receives from, the connection. */
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<CustomPacketPayload>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {}

    /** Joined to a server that takes the channel, with a serverbound codec for it. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.accepts(type.id())
                && PayloadTypeRegistry.serverboundPlay().codec(type.id()) != null;
    }

    public static void send(CustomPacketPayload payload) {
        Minecraft.getInstance().getConnection().send(payload, PayloadTypeRegistry.serverboundPlay().codec(payload.type().id()));
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type.id(), (PlayPayloadHandler<CustomPacketPayload>) handler);
    }

    /** A frame from the server: decoded with the clientbound codec and handed to its receiver. */
    public static void receive(Identifier channel, ByteBuf frame) {
        PlayPayloadHandler<CustomPacketPayload> handler = RECEIVERS.get(channel);
        if (handler != null) {
            handler.receive(PayloadTypeRegistry.clientboundPlay().codec(channel).decode(frame), Minecraft::getInstance);
        }
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
