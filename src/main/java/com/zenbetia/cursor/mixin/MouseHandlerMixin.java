/*
 * Mixin on MouseHandler's button and scroll handlers, loaded on both loaders: every mouse button
 * and wheel event passes through CursorClient's input hooks before the game's own handling, and a
 * true return keeps the event from the game.
 */
package com.zenbetia.cursor.mixin;

import com.zenbetia.cursor.CursorClient;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void zenbetiaCursor$onButton(long window, int button, int action, CallbackInfo info) {
        if (CursorClient.onButton(button, action)) {
            info.cancel();
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void zenbetiaCursor$onScroll(long window, double xOffset, double yOffset, CallbackInfo info) {
        if (CursorClient.onScroll(yOffset)) {
            info.cancel();
        }
    }
}
