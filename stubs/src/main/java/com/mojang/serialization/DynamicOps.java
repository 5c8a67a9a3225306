/* Stand-in for DataFixerUpper's DynamicOps, which are not served here: the reads a text codec needs. */
package com.mojang.serialization;

public interface DynamicOps<T> {

    DataResult<String> getStringValue(T input);

    DataResult<T> get(T input, String key);
}
