/* Stand-in for the host (Minecraft / Fabric loader), not the real API: the host's part of a run. */
package net.minecraft.client.main;

import dev.valvovik.engine.profiler.FrameTimeSnapshot;
import dev.valvovik.game.common.HeroFrameRenderer;
import dev.valvovik.game.v26.ValvoVik26Client;

import java.lang.reflect.Field;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL30C;

/**
 * The launcher: runs the mods' client entry points as Fabric does (config dir {@code <gameDir>/config}),
 * constructs the game, renders 3 title-screen frames (no level, no player yet), sets a generated
 * level of 4 x 4 chunk columns with the player standing on it, renders {@code --frames} frames
 * (default 120) with one window resize halfway, clears the level, stops the game and prints a
 * report. Arguments: {@code --gameDir DIR} (default run), {@code --frames N}.
 */
public final class Main {
    /** What a run showed; read before the game stops. */
    public record Report(String backend, int titleFrames, int titleTopRightRgb, int titleCancels, int frames,
                         FrameTimeSnapshot frameTimes, int sectionsResident, int vanillaLevelFrames, int topRightRgb,
                         Path config) {
        @Override
        public String toString() {
            return "ValvoVik in the stand-in game\n"
                    + "  backend: " + backend + "\n"
                    + "  title screen (no level): " + titleFrames + " frames, top-right pixel "
                    + String.format("#%06x", titleTopRightRgb) + ", vanilla rendering cancelled: "
                    + (titleCancels == 0 ? "no" : "yes (" + titleCancels + " calls)") + "\n"
                    + "  frames rendered: " + frames + "\n"
                    + "  frame times: " + frameTimes + "\n"
                    + "  chunk sections resident: " + sectionsResident + "\n"
                    + "  vanilla world rendering cancelled: " + (vanillaLevelFrames == 0 ? "yes" : "no")
                    + " (vanilla drew the level in " + vanillaLevelFrames + " of " + frames + " frames)\n"
                    + "  window top-right pixel: " + String.format("#%06x", topRightRgb) + "\n"
                    + "  config saved: " + config;
        }
    }

    private Main() {
    }

    public static void main(String[] args) {
        System.out.println(run(args));
    }

    public static Report run(String[] args) {
        Path gameDir = Path.of("run");
        int frames = 120;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                case "--frames" -> frames = Integer.parseInt(args[i + 1]);
                // Unknown options throw here, but Minecraft's own main accepts unrecognized
                // options, so a real launch tolerates extra arguments.
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        System.setProperty("fabric.configDir", gameDir.resolve("config").toAbsolutePath().toString());
        // Client entry points run before the game is constructed here, whereas Fabric calls them
        // from inside Minecraft's constructor.
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }

        Minecraft minecraft = new Minecraft();
        // The title screen: frames before any level or player exists.
        int titleFrames = 3;
        int titleTopRightRgb = 0;
        int cancelsBefore = Mixins.cancels();
        for (int frame = 0; frame < titleFrames; frame++) {
            minecraft.render(true);
            titleTopRightRgb = topRightPixel(minecraft);
            minecraft.getWindow().updateDisplay();
        }
        int titleCancels = Mixins.cancels() - cancelsBefore;
        ClientLevel level = ClientLevel.generate(-2, 1);
        minecraft.setLevel(level);
        // The player stands on the level's highest point (the top of the glass pillar), so that
        // the mod's view, from the player's eyes, looks over the terrain.
        int peakX = 0;
        int peakZ = 0;
        for (int x = -32; x < 32; x++) {
            for (int z = -32; z < 32; z++) {
                if (level.surfaceY(x, z) > level.surfaceY(peakX, peakZ)) {
                    peakX = x;
                    peakZ = z;
                }
            }
        }
        minecraft.player = new LocalPlayer(new Vec3(peakX + 0.5, level.surfaceY(peakX, peakZ) + 1, peakZ + 0.5), -90f, 25f);
        int topRightRgb = 0;
        for (int frame = 0; frame < frames; frame++) {
            if (frame == frames / 2) resize(minecraft, 1024, 576);
            minecraft.render(true);
            if (frame == frames - 1) topRightRgb = topRightPixel(minecraft);
            minecraft.getWindow().updateDisplay();
        }

        ValvoVik26Client client = ValvoVik26Client.instance();
        Report report = new Report(
                client.engine().device().backendName() + " on " + GL11C.glGetString(GL11C.GL_RENDERER)
                        + ", OpenGL " + GL11C.glGetString(GL11C.GL_VERSION),
                titleFrames, titleTopRightRgb, titleCancels,
                frames, client.engine().frameProfiler().snapshot(), sectionsResident(minecraft),
                minecraft.gameRenderer.levelFrames(), topRightRgb,
                FabricLoader.getInstance().getConfigDir().resolve("hero-renderer.json"));
        minecraft.clearClientLevel();
        minecraft.stop();
        minecraft.destroy();
        return report;
    }

    /** Asks for a new window size and waits (up to 2 s) for the window system's resize event. */
    private static void resize(Minecraft minecraft, int width, int height) {
        minecraft.getWindow().setWindowed(width, height);
        for (int i = 0; i < 40 && minecraft.getWindow().getScreenWidth() != width; i++) {
            GLFW.glfwWaitEventsTimeout(0.05);
        }
    }

    /** Sections in the chunk renderer of the frame renderer that a mixin keeps on the game renderer. */
    private static int sectionsResident(Minecraft minecraft) {
        for (Object mixin : Mixins.appliedTo(minecraft.gameRenderer)) {
            for (Field field : mixin.getClass().getSuperclass().getDeclaredFields()) {
                if (field.getType() != HeroFrameRenderer.class) continue;
                try {
                    field.setAccessible(true);
                    HeroFrameRenderer renderer = (HeroFrameRenderer) field.get(mixin);
                    return renderer == null ? 0 : renderer.chunks().sectionCount();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return 0;
    }

    /** The rendered frame's pixel at the window's top-right corner, as 0xRRGGBB. */
    private static int topRightPixel(Minecraft minecraft) {
        int[] rgba = new int[1];
        GL30C.glBindFramebuffer(GL30C.GL_READ_FRAMEBUFFER, 0);
        GL11C.glReadBuffer(GL11C.GL_BACK);
        GL11C.glReadPixels(minecraft.getWindow().getWidth() - 1, minecraft.getWindow().getHeight() - 1, 1, 1,
                GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, rgba);
        return Integer.reverseBytes(rgba[0]) >>> 8;
    }
}
