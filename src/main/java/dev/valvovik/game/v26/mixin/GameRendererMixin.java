package dev.valvovik.game.v26.mixin;

import dev.valvovik.game.common.HeroFrameRenderer;
import dev.valvovik.game.v26.ValvoVik26Client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * GameRendererMixin — the ValvoVik frame pipeline hook.
 *
 * <p>At the end of {@code render} the ValvoVik backend draws a frame
 * at the window size and presents its output. While a world is loaded,
 * vanilla world rendering is skipped unless disabled in the config.
 */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {

    /**
     * Created lazily once the engine is running and its resources are loaded.
     */
    @Unique private HeroFrameRenderer heroFrameRenderer;

    /**
     * Does nothing until the client, a running engine and its resources all exist, so the frame
     * hook can call this every frame and the renderer is built once, on the first frame where all
     * are ready.
     */
    @Unique
    private void ensureFrameRenderer() {
        if (heroFrameRenderer != null) return;
        var client = ValvoVik26Client.instance();
        if (client == null) return;
        var engine = client.engine();
        if (engine == null || !engine.isRunning()) return;
        if (engine.resources() == null) return;
        heroFrameRenderer = new HeroFrameRenderer(engine);
    }

    /**
     * Injected at TAIL so the backend draws and presents after the rest of render has run, on
     * every frame once the renderer exists.
     */
    @Inject(method = "render(Lnet/minecraft/client/DeltaTracker;Z)V",
            at = @At("TAIL"))
    private void valvoVik$renderFrame(DeltaTracker dt, boolean advanceGame, CallbackInfo ci) {
        var client = ValvoVik26Client.instance();
        if (client == null) return;

        // Forward the frame delta (in ticks of 50 ms) as nanoseconds before rendering.
        client.onRenderTick((long)(dt.getRealtimeDeltaTicks() * 50.0e6));

        ensureFrameRenderer();
        // Frames before the engine and its resources are ready only forward the tick and draw
        // nothing.
        if (heroFrameRenderer == null) return;

        Minecraft mc = Minecraft.getInstance();
        var window = mc.getWindow();
        int w = window.getWidth();
        int h = window.getHeight();

        // A fresh command queue is taken from the device on every frame, and the same queue is
        // used to render and then to present.
        var cmd = client.engine().device().createCommandQueue();
        heroFrameRenderer.renderFrame(cmd, client, client.world(), w, h);

        // Present the backend's output at the window size.
        cmd.present(heroFrameRenderer.presentTarget(), w, h);
    }

    /**
     * Cancels vanilla world rendering while a world is loaded, unless the
     * {@code render.replaceVanilla} config option (default on) is false.
     */
    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;)V",
            at = @At("HEAD"), cancellable = true)
    private void valvoVik$cancelVanillaWorld(DeltaTracker dt, CallbackInfo ci) {
        var client = ValvoVik26Client.instance();
        if (client == null) return;
        // A missing engine or config means no cancel. A missing key counts as true, and any value
        // that is not Boolean TRUE, such as a string "true", leaves vanilla rendering on.
        boolean replace = client.engine() != null
                && client.engine().config() != null
                && Boolean.TRUE.equals(
                    client.engine().config().tree().section("render")
                          .getOrDefault("replaceVanilla", Boolean.TRUE));
        // With no world loaded, vanilla rendering always runs, so menus still draw.
        if (replace && client.world() != null) {
            ci.cancel();
        }
    }
}
