/* Stand-in for the host (Minecraft / Fabric loader), not the real API: only what ValvoVik calls. */
package net.minecraft.client.renderer;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/** Renders a frame: the level while one is set (counted, as vanilla drawing is not stood in for). */
public class GameRenderer {
    private final Minecraft minecraft;
    private int levelFrames;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        if (minecraft.level != null) renderLevel(deltaTracker);
        Mixins.inject(this, "render", "TAIL", deltaTracker, advanceGameTime);
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        if (Mixins.inject(this, "renderLevel", "HEAD", deltaTracker).isCancelled()) return;
        levelFrames++;
    }

    /** Frames in which vanilla's level rendering ran to its end. */
    public int levelFrames() { return levelFrames; }
}
