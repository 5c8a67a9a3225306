/* Stand-in for DataFixerUpper's DataResult, which is not served here: a value, or none on an error. */
package com.mojang.serialization;

import java.util.Optional;

public record DataResult<R>(Optional<R> result) {

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(Optional.of(value));
    }

    public static <R> DataResult<R> error() {
        return new DataResult<>(Optional.empty());
    }
}
