/* Stand-in for Minecraft's client boss bar, which is not served here: its name. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class LerpingBossEvent {
    private Component name;

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }
}
