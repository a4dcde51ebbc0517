package dev.valvovik.game.v26.mixin;

import com.mojang.blaze3d.platform.Window;

import dev.valvovik.game.v26.Minecraft26WorldAccess;
import dev.valvovik.game.v26.ValvoVik26Client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin into {@code net.minecraft.client.Minecraft}.
 *
 * <p>Hook order:
 * <ol>
 *   <li>{@code Minecraft#<init>} -&gt; {@link ValvoVik26Client#onClientStart()}
 *       at construction time so the engine is live before the first
 *       frame. Uses {@code TAIL} so MC's own setup has run.</li>
 *   <li>{@code Minecraft#stop()} -&gt; {@link ValvoVik26Client#onShutdown()}
 *       lets the engine shut down during the close path. Uses
 *       {@code HEAD} so it runs before MC's own cleanup.</li>
 *   <li>{@code Minecraft#updateLevelInEngines(ClientLevel)} -&gt;
 *       {@link ValvoVik26Client#setWorld} with the new level, or null when it is cleared.</li>
 *   <li>{@code Minecraft#resizeDisplay()} -&gt; {@link ValvoVik26Client#onResize}.</li>
 * </ol>
 */
@Mixin(Minecraft.class)
public abstract class Minecraft26Mixin {
    /**
     * TAIL runs after the game constructor finishes, so the client is started only once the game's
     * own setup is done.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void valvoVik$onClientInit(CallbackInfo ci) {
        ValvoVik26Client client = ValvoVik26Client.instance();
        // When nothing is installed, the hook does nothing.
        if (client != null) client.onClientStart();
    }

    /**
     * HEAD runs before the game's own stop logic, so the engine shuts down while game state is
     * still intact.
     */
    @Inject(
            method = "stop",
            at = @At("HEAD"))
    private void valvoVik$onClientStop(CallbackInfo ci) {
        ValvoVik26Client client = ValvoVik26Client.instance();
        if (client != null) client.onShutdown();
    }

    /**
     * The game calls this with each level it sets and with null when the level is cleared.
     */
    @Inject(
            method = "updateLevelInEngines(Lnet/minecraft/client/multiplayer/ClientLevel;)V",
            at = @At("TAIL"))
    private void valvoVik$onSetLevel(ClientLevel level, CallbackInfo ci) {
        ValvoVik26Client client = ValvoVik26Client.instance();
        if (client != null) client.setWorld(level == null ? null : new Minecraft26WorldAccess(level));
    }

    /**
     * TAIL runs once the game has taken the new window size.
     */
    @Inject(method = "resizeDisplay", at = @At("TAIL"))
    private void valvoVik$onResize(CallbackInfo ci) {
        ValvoVik26Client client = ValvoVik26Client.instance();
        Window window = Minecraft.getInstance().getWindow();
        if (client != null) client.onResize(window.getWidth(), window.getHeight());
    }
}
