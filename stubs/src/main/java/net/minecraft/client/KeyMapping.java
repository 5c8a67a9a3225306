/* Stand-in for Minecraft's KeyMapping, which is not served here: a key bound to a held state. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<InputConstants.Key, KeyMapping> BY_KEY = new HashMap<>();
    private boolean down;

    public KeyMapping(InputConstants.Key key) {
        BY_KEY.put(key, this);
    }

    public static void set(InputConstants.Key key, boolean down) {
        KeyMapping mapping = BY_KEY.get(key);
        if (mapping != null) {
            mapping.setDown(down);
        }
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
