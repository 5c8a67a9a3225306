/*
 * Wraps each zenbetia:customui frame as an opaque byte array for Minecraft's custom-payload
 * pipeline. The codec writes the bytes unchanged and reads back every readable byte, so all
 * framing and meaning is left to CursorProtocol.
 */
package com.zenbetia.cursor;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Carries the raw {@code zenbetia:customui} channel through vanilla's packet pipeline.
 */
public record CursorPayload(byte[] data) implements CustomPacketPayload {

    /** Fail early on absurd packets. */
    private static final int MAX_BYTES = 1024 * 1024;

    /**
     * Spells the channel identifier with literals that must stay equal to CursorProtocol.CHANNEL.
     */
    public static final Type<CursorPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("zenbetia", "customui"));

    public static final StreamCodec<ByteBuf, CursorPayload> CODEC = CustomPacketPayload.codec(
            (CursorPayload payload, ByteBuf buf) -> buf.writeBytes(payload.data()),
            (ByteBuf buf) -> {
                // The frame has no length prefix; everything still readable in the buffer is the
                // frame. Anything over 1 MiB is refused before the array is allocated.
                int length = buf.readableBytes();
                if (length > MAX_BYTES) {
                    throw new IllegalArgumentException("zenbetia:customui payload too large: " + length);
                }
                byte[] data = new byte[length];
                buf.readBytes(data);
                return new CursorPayload(data);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
