/* Stand-in for DataFixerUpper's Codec, which is not served here: reads a value out of any format's data. */
package com.mojang.serialization;

public interface Codec<A> {

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
