/* Stand-in for Minecraft's InputConstants, which are not served here: a key is a device type and a number. */
package com.mojang.blaze3d.platform;

public final class InputConstants {

    private InputConstants() {}

    public enum Type {
        MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {}
}
