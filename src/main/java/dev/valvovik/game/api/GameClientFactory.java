package dev.valvovik.game.api;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Implemented by each game-version module. ServiceLoader target that
 * the loader entry point discovers and uses to create and install the
 * active {@link GameRuntime}.
 */
public interface GameClientFactory {
    /**
     * Creates, installs, and returns the runtime for this game build.
     *
     * @param configFile       where the engine persists its config tree
     * @param preferredBackend preferred rendering backend
     * @param targetSupplier   queries the live render target
     */
    GameRuntime createAndInstall(
            Path configFile,
            String preferredBackend,
            Supplier<RenderTargetInfo> targetSupplier);
}
