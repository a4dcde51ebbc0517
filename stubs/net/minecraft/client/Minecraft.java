/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

/** The game: its window (854x480), renderer, options, level and player. */
public class Minecraft {
    private static Minecraft instance;

    public final Options options = new Options();
    public final GameRenderer gameRenderer;
    public ClientLevel level;
    public LocalPlayer player;
    private final Window window;
    private long lastFrameNanos = System.nanoTime();

    public Minecraft() {
        instance = this;
        this.window = new Window(854, 480, "Minecraft* (stand-in)", this::resizeDisplay);
        this.gameRenderer = new GameRenderer(this);
        Mixins.inject(this, "<init>", "TAIL");
    }

    public static Minecraft getInstance() { return instance; }

    public Window getWindow() { return window; }

    public void setLevel(ClientLevel level) {
        this.level = level;
        updateLevelInEngines(level);
    }

    public void clearClientLevel() {
        level = null;
        player = null;
        updateLevelInEngines(null);
    }

    private void updateLevelInEngines(ClientLevel level) {
        Mixins.inject(this, "updateLevelInEngines", "TAIL", level);
    }

    /** Renders one frame into the back buffer, with the real time since the last one. */
    public void render(boolean advanceGameTime) {
        long now = System.nanoTime();
        DeltaTracker deltaTracker = new DeltaTracker((now - lastFrameNanos) / 50_000_000f);
        lastFrameNanos = now;
        gameRenderer.render(deltaTracker, advanceGameTime);
    }

    /** Called by the window when its framebuffer size changed. */
    public void resizeDisplay() {
        Mixins.inject(this, "resizeDisplay", "TAIL");
    }

    public void stop() {
        // Only fires the HEAD hooks; Minecraft's stop() also ends the game loop.
        Mixins.inject(this, "stop", "HEAD");
    }

    public void destroy() {
        window.close();
    }
}
