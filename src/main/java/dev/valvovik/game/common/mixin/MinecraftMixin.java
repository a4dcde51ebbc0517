package dev.valvovik.game.common.mixin;

import dev.valvovik.game.common.ValvoVikClient;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies ValvoVikClient when the client itself starts and stops.
 *
 * <p>Hooks the end of the client constructor and the start of {@code stop},
 * giving one start and one stop notification.
 */
@Mixin(class_310.class)
public abstract class MinecraftMixin {

    /**
     * TAIL runs after the constructor finishes. If the client instance does not exist yet, the
     * start notice is dropped and never sent again.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void valvoVik$onClientInit(CallbackInfo ci) {
        ValvoVikClient client = ValvoVikClient.instance();
        if (client != null) client.onClientStart();
    }

    /**
     * HEAD sends the shutdown notice before the client's own stop logic runs.
     */
    @Inject(method = "stop", at = @At("HEAD"))
    private void valvoVik$onClientStop(CallbackInfo ci) {
        ValvoVikClient client = ValvoVikClient.instance();
        if (client != null) client.onShutdown();
    }
}
