/*
 * Stand-in for NeoForge's payload registrar, which is not served here: one codec and client handler
 * per channel, and the dispatch of the server's frames to them.
 */
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<Identifier, StreamCodec<? super ByteBuf, ? extends CustomPacketPayload>> CODECS = new HashMap<>();
    private static final Map<Identifier, IPayloadHandler<? extends CustomPacketPayload>> CLIENT_HANDLERS = new HashMap<>();

    /** Every server here takes the channel, so there is nothing to negotiate. */
    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> clientHandler, IPayloadHandler<T> serverHandler) {
        CODECS.put(type.id(), codec);
        CLIENT_HANDLERS.put(type.id(), clientHandler);
        return this;
    }

    /** The codec registered for the channel, or null. */
    @SuppressWarnings("unchecked")
    public static StreamCodec<ByteBuf, CustomPacketPayload> codec(Identifier channel) {
        return (StreamCodec<ByteBuf, CustomPacketPayload>) CODECS.get(channel);
    }

    /** A frame from the server: decoded with the channel's codec and handed to its client handler. */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier channel, ByteBuf frame) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) CLIENT_HANDLERS.get(channel);
        if (handler != null) {
            handler.handle(codec(channel).decode(frame), new IPayloadHandler.IPayloadContext() {});
        }
    }
}
