package dev.valvovik.game.v26;

import dev.valvovik.game.api.GameClientFactory;
import dev.valvovik.game.api.GameRuntime;
import dev.valvovik.game.api.RenderTargetInfo;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * ServiceLoader entry point. Creates the {@link ValvoVik26Client}
 * runtime and installs it so the mixins can find it via the static
 * singleton.
 */
public final class Game26ClientFactory implements GameClientFactory {
    @Override
    public GameRuntime createAndInstall(
            Path configFile,
            String requestedBackend,
            Supplier<RenderTargetInfo> targetSupplier) {
        // Constructing the client builds the engine but does not start it; onClientStart does
        // that.
        ValvoVik26Client client = new ValvoVik26Client(
                configFile, requestedBackend, targetSupplier);
        // Install throws if a client is already installed, so this factory can succeed only once
        // per process.
        ValvoVik26Client.install(client);
        return client;
    }
}
