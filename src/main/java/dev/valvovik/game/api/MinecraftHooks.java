package dev.valvovik.game.api;

/** Lifecycle hooks fired by the game's mixin layer. */
public interface MinecraftHooks {
    void onClientStart();
    /**
     * The frame time is given in nanoseconds.
     */
    void onRenderTick(long frameTimeNanos);
    void onResize(int width, int height);
    void onShutdown();
}
