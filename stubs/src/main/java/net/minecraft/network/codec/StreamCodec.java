/* Stand-in for Minecraft's StreamCodec, which is not served here: reads a value from a buffer and writes one to it. */
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {

    V decode(B buffer);

    void encode(B buffer, V value);
}
