package dev.valvovik.game.api;

import dev.valvovik.engine.ValvoVik;

/**
 * The game-side surface of the installed Hero Renderer runtime: the
 * {@link ValvoVik} engine plus the target/world/camera accessors.
 */
public interface GameRuntime {
    /**
     * Implementations may return themselves for several accessors.
     */
    ValvoVik engine();

    TargetAccess targets();

    /**
     * This may be null until a world has been set.
     */
    WorldAccess world();

    CameraAccess camera();
}
