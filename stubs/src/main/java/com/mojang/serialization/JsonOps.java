/* Stand-in for DataFixerUpper's JsonOps, which are not served here: DynamicOps over Gson's tree. */
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Errors here carry no message, unlike DataFixerUpper's JsonOps, which describes each failure.
 */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {}

    @Override
    public DataResult<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive primitive && primitive.isString()
                ? DataResult.success(primitive.getAsString()) : DataResult.error();
    }

    @Override
    public DataResult<JsonElement> get(JsonElement input, String key) {
        return input instanceof JsonObject object && object.has(key) ? DataResult.success(object.get(key)) : DataResult.error();
    }
}
