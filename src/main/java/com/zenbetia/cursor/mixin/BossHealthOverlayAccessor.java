/*
 * Mixin accessor that exposes BossHealthOverlay's private events map, keyed by boss event UUID, so
 * LocalHover can find and rename a bar.
 */
package com.zenbetia.cursor.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BossHealthOverlay.class)
public interface BossHealthOverlayAccessor {
    @Accessor("events")
    Map<UUID, LerpingBossEvent> zenbetiaCursor$events();
}
