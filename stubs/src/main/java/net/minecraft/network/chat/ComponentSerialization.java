/* Stand-in for Minecraft's component codec, which is not served here: a string, or an object's "text" string. */
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

public final class ComponentSerialization {

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            Optional<String> text = ops.getStringValue(input).result()
                    .or(() -> ops.get(input, "text").result().flatMap(field -> ops.getStringValue(field).result()));
            return text.map(value -> DataResult.success(Component.literal(value))).orElseGet(DataResult::error);
        }
    };

    private ComponentSerialization() {}
}
