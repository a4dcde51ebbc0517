/*
 * Each call asks the loader-supplied function for the live target size.
 */
package dev.valvovik.game.api;

/** Render-target queries. */
public interface TargetAccess {
    RenderTargetInfo currentTarget();
}
