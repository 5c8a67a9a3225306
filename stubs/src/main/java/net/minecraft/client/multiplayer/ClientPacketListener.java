/*
 * Stand-in for Minecraft's connection to a server, which can't be had here. Frames the client sends
 * go to the stand-in server; frames from the server go to the receiver the loader installs.
 */
package net.minecraft.client.multiplayer;

import com.mojang.serialization.DynamicOps;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;

/**
 * Unlike the game's class, which sends packets over a network connection, this stub hands each
 * encoded frame straight to the server callback and drops incoming frames until setReceiver
 * installs a receiver.
 */
public class ClientPacketListener {
    private final Set<Identifier> serverChannels;
    private final BiConsumer<Identifier, ByteBuf> server;
    private BiConsumer<Identifier, ByteBuf> receiver = (channel, frame) -> {};

    public ClientPacketListener(Set<Identifier> serverChannels, BiConsumer<Identifier, ByteBuf> server) {
        this.serverChannels = serverChannels;
        this.server = server;
    }

    public RegistryAccess registryAccess() {
        return new RegistryAccess();
    }

    public boolean accepts(Identifier channel) {
        return serverChannels.contains(channel);
    }

    public void send(CustomPacketPayload payload, StreamCodec<ByteBuf, CustomPacketPayload> codec) {
        ByteBuf frame = Unpooled.buffer();
        codec.encode(frame, payload);
        server.accept(payload.type().id(), frame);
    }

    public void setReceiver(BiConsumer<Identifier, ByteBuf> receiver) {
        this.receiver = receiver;
    }

    public void receive(Identifier channel, ByteBuf frame) {
        receiver.accept(channel, frame);
    }

    public static class RegistryAccess {
        public <T> RegistryOps<T> createSerializationContext(DynamicOps<T> ops) {
            return new RegistryOps<>(ops);
        }
    }
}
