package dev.valvovik.fabric;

import dev.valvovik.game.api.GameClientFactory;
import dev.valvovik.game.api.RenderTargetInfo;

import java.nio.file.Path;
import java.util.ServiceLoader;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Fabric client entry point. Finds the game-version {@link GameClientFactory}
 * through {@link ServiceLoader} and lets it create and install the runtime.
 */
@Environment(EnvType.CLIENT)
public final class ValvoVikFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The config file sits in the loader's config directory and is handed on as a path;
        // nothing here reads or creates it.
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve("hero-renderer.json");
        // Only the first factory found is used, so one game-version module should be on the
        // classpath. With none, startup fails here with an exception.
        GameClientFactory factory = ServiceLoader.load(GameClientFactory.class)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "No GameClientFactory found; is the game version seam on the classpath?"));
        // The target is passed as a method reference so each query reads the live window size
        // rather than the size at startup.
        factory.createAndInstall(configFile, "opengl", ValvoVikFabric::currentTarget);
    }

    /** Reads the current render target from the game window, falling back to 854x480. */
    private static RenderTargetInfo currentTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        // Before the game or its window exists, this falls back to the fixed default size.
        if (minecraft != null && minecraft.getWindow() != null) {
            int width = minecraft.getWindow().getWidth();
            int height = minecraft.getWindow().getHeight();
            // Window sizes must be positive or the record constructor throws.
            return RenderTargetInfo.of(width, height);
        }
        return RenderTargetInfo.of(854, 480);
    }
}
